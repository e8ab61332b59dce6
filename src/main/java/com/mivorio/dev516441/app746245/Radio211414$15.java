/*
 * Callback for a track-info fetch for one AudioItem. Metadata is passed to the radio's
 * showTrackInfo, and errors -3 and -1 record the file as lastBadHtml.
 */
package com.mivorio.dev516441.app746245;

final class Radio211414$15 implements TrackInfoLoader.FetchCallback {
	final Radio211414 radio;
	final AudioItem item;
	
	Radio211414$15(Radio211414 r, AudioItem ai) {
		this.radio = r;
		this.item = ai;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this.radio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String file, int errorCode) {
    	// Any other error code is ignored.
    	if (errorCode == -3 || errorCode == -1) {
   	 		this.radio.lastBadHtml = file;
   		}	
    }

}
