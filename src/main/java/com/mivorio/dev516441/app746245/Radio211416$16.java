/*
 * Fills the activity's track info fields when a lookup answers, then shows them.
 */
package com.mivorio.dev516441.app746245;

final class Radio211416$16 implements TrackInfoCallback {
    final Radio211416 this$0;
    final AudioItem val$item;

    Radio211416$16(final Radio211416 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is the track info progress dialog
        this.this$0.removeDialog(3);
        // Reset runs first so the values assigned below replace whatever it leaves.
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title; 
        if (trackInfo != null) {
        	this.this$0.trackInfoArtist = trackInfo.artist;
        	this.this$0.trackInfoAlbum = trackInfo.album;
        	this.this$0.trackInfoYear = trackInfo.year;
        } else {
        	this.this$0.trackInfoArtist = ""; 
        	this.this$0.trackInfoAlbum = "";
        	this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateDuration();
        this.this$0.showingTrackInfo = true;
        // Called only after every field is set, unlike the runnable that runs switchLink before
        // filling them.
        this.this$0.switchLink();
        // Dialog 2 shows the track info
        this.this$0.showDialog(2);
    }
}
