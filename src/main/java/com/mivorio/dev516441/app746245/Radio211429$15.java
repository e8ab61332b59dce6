/*
 * Callback for a track-info fetch tied to one AudioItem: metadata goes to radio.showTrackInfo for
 * that item, and for error codes -3 and -1 only the message is kept in radio.lastBadHtml; other
 * errors are dropped.
 */
package com.mivorio.dev516441.app746245;

final class Radio211429$15 implements TrackInfoLoader.FetchCallback {

    final Radio211429 radio;
    final AudioItem item;

    Radio211429$15(Radio211429 radio1, AudioItem audioitem) {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackinfo) {
        radio.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1)
            radio.lastBadHtml = s;
    }
}
