/*
 * Track-info result handler: removes dialog 3, clears the radio's track fields, and refills them
 * from the item's title and description and the result's artist, album and year. It then applies
 * and displays the fields and shows dialog 2.
 */
package com.mivorio.dev516441.app746245;

final class Radio211413$16 implements TrackInfoCallback
{
    final Radio211413 radio;
    final AudioItem item;
    
    Radio211413$16(final Radio211413 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoFields();
        this.radio.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackArtist = trackInfo.artist;
            this.radio.trackAlbum = trackInfo.album;
            this.radio.trackYear = trackInfo.year;
        }
        else {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
        }
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        this.radio.applyTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.displayTrackInfo();
        this.radio.showDialog(2);
    }
}
