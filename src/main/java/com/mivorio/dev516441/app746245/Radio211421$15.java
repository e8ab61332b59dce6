/*
 * Fetch callback tied to the radio object and one audio item: metadata is passed to showTrackInfo
 * together with that item, and errors may keep the response text on the radio object.
 */
package com.mivorio.dev516441.app746245;

final class Radio211421$15 implements TrackInfoLoader.FetchCallback {
	
	Radio211421$15(Radio211421 radio,
		AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
		
	@Override
	public final void onMetadata(TrackMetadata sci) {
		radio.showTrackInfo(item, sci);
	}

	@Override
	public final void onError(String html, int httpResponseCode) {

		// keep the response text for error codes -3 and -1
		if (httpResponseCode == -3 || httpResponseCode == -1) {
			radio.lastBad7HtmlUri = html;				
		}				
	}
		
	final Radio211421 radio;
	final AudioItem item;
}
