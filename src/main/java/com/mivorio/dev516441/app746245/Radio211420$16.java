/*
 * Fills the track-info fields of a Radio211420 when a lookup for one AudioItem finishes, then
 * shows dialog 2. Title and description always come from the item; artist, album and year come
 * from trackInfo, or are empty strings when it is null.
 */
package com.mivorio.dev516441.app746245;

final class Radio211420$16 implements TrackInfoCallback {
    Radio211420$16(final Radio211420 this$0, final AudioItem val$item) {
        this.radio = this$0;
        this.item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Remove the progress dialog
        this.radio.removeDialog(3);

        Radio211420.access$5200(this.radio);

        // Set the track info details
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, so nothing from an earlier item carries over.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;

        Radio211420.access$5000(this.radio);
        // showingTrackInfo is set only after every field is filled and access$5000 has run.
        this.radio.showingTrackInfo = true;

        Radio211420.access$5400(this.radio);

        // Show the track info dialog
        this.radio.showDialog(2);
    }

    final Radio211420 radio;
    final AudioItem item;
}
