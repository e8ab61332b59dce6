/*
 * Callback that fills the radio screen's track-info fields from a fetched TrackInfo for one item,
 * then closes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev516441.app746245;

final class Radio211419$16 implements TrackInfoCallback {
    final Radio211419 radio;
    final AudioItem item;

    Radio211419$16(Radio211419 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        // Clearing first resets fields left over from an earlier item before the new values are
        // written.
        Radio211419.clearTrackInfo(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        if(trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            // A null result still opens the dialog, showing the item's title and description with
            // empty artist, album and year.
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio211419.updateTrackInfoViews(this.radio);
        this.radio.showingTrackInfo = true;
        // The dialog is prepared only after the views are updated and showingTrackInfo is set.
        Radio211419.prepareTrackInfoDialog(this.radio);
        this.radio.showDialog(2);
    }
}
