/*
 * Task that shows the track info dialog without any looked-up data: only the item's title and
 * description are used, and artist, album, year and shoutcast stay blank.
 */
package com.mivorio.dev516441.app746245;

final class Radio211416$17 implements Runnable {
    final Radio211416 this$0;
    final AudioItem val$item;

    Radio211416$17(final Radio211416 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        // Dialog 3 is the track info progress dialog
        this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        // Runs before the fields are filled, not after as in the callback path.
        this.this$0.switchLink();
        this.this$0.trackInfoTitle = this.val$item.title; 
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateDuration();
        this.this$0.showingTrackInfo = true;
        // Dialog 2 shows the track info
        this.this$0.showDialog(2);
    }
}
