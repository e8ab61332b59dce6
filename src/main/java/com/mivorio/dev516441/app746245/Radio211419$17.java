/*
 * Runnable that shows the track-info dialog for one item using only its own title and description,
 * closing dialog 3 and opening dialog 2.
 */
package com.mivorio.dev516441.app746245;

final class Radio211419$17 implements Runnable {
    final Radio211419 radio;
    final AudioItem item;

    Radio211419$17(Radio211419 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio211419.clearTrackInfo(this.radio);
        // Unlike the TrackInfo callback, the dialog is prepared here before the fields are filled.
        Radio211419.prepareTrackInfoDialog(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // There is no fetched data on this path, so these fields are blanked.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio211419.updateTrackInfoViews(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
