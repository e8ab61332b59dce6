/*
 * Fetch callback for one audio item: metadata goes to the radio's showTrackInfo, and for error
 * codes -1 or -3 the returned HTML is kept in mLastBadHtml.
 */
package com.mivorio.dev516441.app746245;

final class Radio211432$15 implements TrackInfoLoader.FetchCallback {

	final AudioItem item;
	final Radio211432 radio;

	Radio211432$15(Radio211432 radio, AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata shoutcastInfo) {
		this.radio.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String htmlString, int error) {
		switch (error) {
			case -3:
			case -1:
				radio.mLastBadHtml = htmlString;
				break;
			default:
				break;
		}
	}
}
