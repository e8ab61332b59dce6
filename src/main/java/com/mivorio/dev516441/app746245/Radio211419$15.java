/*
 * Receives the result of a track-info fetch for one audio item: metadata goes to the radio
 * screen's showTrackInfo, and error responses may be kept in lastBadHtml.
 */
package com.mivorio.dev516441.app746245;

final class Radio211419$15 implements TrackInfoLoader.FetchCallback {
    final Radio211419 radio;
    final AudioItem item;

    Radio211419$15(Radio211419 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.radio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only these error codes keep the response
        if(errorCode != -3 && errorCode != -1) {
            return;
        }

        // Replaces any response kept earlier; for any other error code the earlier value stays
        // unchanged.
        this.radio.lastBadHtml = html;
    }
}
