/*
 * Receives the result of a track-info fetch for one AudioItem on behalf of a Radio211420: metadata
 * is forwarded with the item to Radio211420.access$3100, and some error codes keep the returned
 * HTML.
 */
package com.mivorio.dev516441.app746245;

final class Radio211420$15 implements TrackInfoLoader.FetchCallback {
    Radio211420$15(final Radio211420 this$0, final AudioItem val$item) {
        this.radio = this$0;
        this.item = val$item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        Radio211420.access$3100(this.radio, this.item, metadata);
    }

    @Override
    public final void onError(final String html, final int responseCode) {
        switch (responseCode) {
            // Codes -3 and -1 store the HTML in lastBadHtml; any other code is ignored.
            case -3:
            case -1: {
                this.radio.lastBadHtml = html;
                break;
            }
            default: {
                return;
            }
        }
    }

    final Radio211420 radio;
    final AudioItem item;
}
