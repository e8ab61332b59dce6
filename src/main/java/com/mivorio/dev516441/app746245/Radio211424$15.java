/*
 * Passes track-metadata fetch results to the Radio211424 activity for the audio item given at
 * construction: metadata is shown, and for error codes -1 and -3 the text is kept in lastBadHtml.
 */
package com.mivorio.dev516441.app746245;

final class Radio211424$15 implements TrackInfoLoader.FetchCallback {
    Radio211424$15(Radio211424 radio211424, AudioItem audioItem) {
        activity = radio211424;
        val$audioItem = audioItem;
    }
    @Override
    public void onMetadata(TrackMetadata shoutcastInfo) {
        activity.showTrackInfo(val$audioItem, shoutcastInfo);
    }
    @Override
    public void onError(String s, int i) {
        // Other codes are ignored.
        switch(i) {
        case -1:
        case -3: 
            activity.lastBadHtml = s;
            break;
        }
    }

    final Radio211424 activity;
    final AudioItem val$audioItem;
}
