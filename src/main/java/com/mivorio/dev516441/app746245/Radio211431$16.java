/*
 * Fills the outer Radio211431's track-info fields from one AudioItem and a TrackInfo result, then
 * swaps dialog 3 for dialog 2. A null trackInfo leaves artist, album and year empty, the shoutcast
 * field is always cleared, and title and description come from the item.
 */
package com.mivorio.dev516441.app746245;

final class Radio211431$16
    implements com.mivorio.dev516441.app746245.TrackInfoCallback
{

    final Radio211431 outer;
    private final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        Radio211431.clearPendingTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // All fields are set before the view refresh and the dialog call, so both see the new
        // values.
        Radio211431.refreshTrackInfoView(outer);
        outer.showingTrackInfo = true;
        Radio211431.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }

    Radio211431$16(Radio211431 outer, AudioItem audioitem)
    {
        this.outer = outer;
        item = audioitem;
    }
}
