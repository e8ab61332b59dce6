/*
 * Shows dialog 2 for one AudioItem with only the item's title and description, every other
 * track-info field of the Radio211420 set to an empty string.
 */
package com.mivorio.dev516441.app746245;

final class Radio211420$17 implements Runnable {
    Radio211420$17(final Radio211420 this$0, final AudioItem val$item) {
        this.radio = this$0;
        this.item = val$item;
    }

    @Override
    public final void run() {
        // Remove the progress dialog
        this.radio.removeDialog(3);

        Radio211420.access$5200(this.radio);

        // Unlike Radio211420$16, access$5400 runs here before the fields are set rather than after
        // them.
        Radio211420.access$5400(this.radio);

        // Set the basic track info details
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;

        Radio211420.access$5000(this.radio);
        this.radio.showingTrackInfo = true;

        // Show the dialog
        this.radio.showDialog(2);
    }

    final Radio211420 radio;
    final AudioItem item;
}
