/*
 * Runnable that removes dialog 3 and resets the radio's track fields, calling displayTrackInfo
 * before they are refilled. It sets only the item's title and description, blanks the rest, then
 * applies them and shows dialog 2.
 */
package com.mivorio.dev516441.app746245;

final class Radio211413$17 implements Runnable
{
    final Radio211413 radio;
    final AudioItem item;
    
    Radio211413$17(final Radio211413 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoFields();
        this.radio.displayTrackInfo();
        this.radio.trackTitle = this.item.title;
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        this.radio.applyTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
