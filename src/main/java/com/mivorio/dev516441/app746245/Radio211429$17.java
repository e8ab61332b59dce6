/*
 * Removes dialog 3 and shows dialog 2 with track info taken only from the AudioItem's title and
 * description, leaving artist, album, year and shoutcast empty.
 */
package com.mivorio.dev516441.app746245;

final class Radio211429$17 implements Runnable {

    final Radio211429 radio;
    final AudioItem item;

    Radio211429$17(Radio211429 radio1, AudioItem audioitem) {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio211429.access$5200(radio);
        // Unlike Radio211429$16, access$5400 runs here before the fields are filled.
        Radio211429.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio211429.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
