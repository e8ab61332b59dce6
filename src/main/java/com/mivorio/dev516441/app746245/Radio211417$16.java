/*
 * Receives the track info for one AudioItem, fills the Radio211417 info fields from it and from
 * the item, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev516441.app746245;

final class Radio211417$16
        implements TrackInfoCallback
{
    
    Radio211417$16(Radio211417 radio211417, AudioItem audioitem)
    {
        outer = radio211417;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.hideRefreshProgress();
        outer.infoTitle = item.title;
        // With no track info, the artist, album and year fields become empty strings; the
        // Shoutcast field is emptied in both cases.
        if(trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoYear = trackinfo.year;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.clearTrackInfoViews();
        outer.updateTrackInfoText();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Radio211417 outer;
    final AudioItem item;
}
