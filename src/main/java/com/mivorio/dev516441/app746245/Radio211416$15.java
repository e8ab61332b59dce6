/*
 * Callback for fetching track metadata for one audio item: it hands any metadata to the activity's
 * showTrackInfo, and keeps the error text on the activity for only two codes.
 */
package com.mivorio.dev516441.app746245;

final class Radio211416$15 implements TrackInfoLoader.FetchCallback {
    final Radio211416 this$0;
    final AudioItem val$item;

    Radio211416$15(final Radio211416 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onError(final String s, final int n) {
        // Any other error code is dropped without effect.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = s;
        }
    }

    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        this.this$0.showTrackInfo(this.val$item, trackMetadata);
    }
}
