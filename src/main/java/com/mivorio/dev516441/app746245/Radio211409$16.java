/*
 * Fills Radio211409's track-info fields from a TrackInfo result for one AudioItem, then shows
 * dialog 2.
 */
package com.mivorio.dev516441.app746245;

final class Radio211409$16 implements TrackInfoCallback
{
    final Radio211409 radio;
    final AudioItem item;

    Radio211409$16(Radio211409 radio2, AudioItem audioitem)
    {
        radio = radio2;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so that no values from an earlier lookup
        // remain; title and description always come from the item.
        if(trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The fields are set before the views are updated, so the dialog shows this track.
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
