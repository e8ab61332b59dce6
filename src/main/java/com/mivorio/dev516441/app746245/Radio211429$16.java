/*
 * Fills the radio's track-info fields for one AudioItem from a TrackInfo result, then removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev516441.app746245;

final class Radio211429$16 implements TrackInfoCallback {

    final Radio211429 radio;
    final AudioItem item;

    Radio211429$16(Radio211429 radio1, AudioItem audioitem) {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        Radio211429.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings;
        // title and description always come from the item.
        if(trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio211429.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio211429.access$5400(radio);
        radio.showDialog(2);
    }
}
