/*
 * Shows dialog 2 with only the item's title and description, leaving every other track-info field
 * blank.
 */
package com.mivorio.dev516441.app746245;

final class Radio211409$17
    implements Runnable
{
    final Radio211409 radio;
    final AudioItem item;

    Radio211409$17(Radio211409 radio2, AudioItem audioitem)
    {
        radio = radio2;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        // Unlike the TrackInfo callback, this prepares the dialog before the fields are filled in.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
