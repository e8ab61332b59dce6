/*
 * Fills the owner's track-info fields from a TrackInfo result, using empty artist, album and
 * details when the result is null; the title and URL come from the stored AudioItem. Dialog 3 is
 * removed and the request cancelled first, and dialog 2 is shown last, after the info is marked
 * available and the callbacks are cleared.
 */
package com.mivorio.dev516441.app746245;

final class TrackInfoDialogCallback implements TrackInfoCallback
{
    final Radio211427 owner;
    final AudioItem item;

    TrackInfoDialogCallback(Radio211427 radio211427, AudioItem audioitem)
    {
        owner = radio211427;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.cancelTrackInfoRequest();
        owner.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoDetails = trackinfo.details;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoDetails = "";
        }
        owner.trackInfoComment = "";
        owner.trackInfoUrl = item.url;
        owner.refreshTrackInfo();
        owner.trackInfoAvailable = true;
        owner.clearTrackInfoCallbacks();
        owner.showDialog(2);
    }
}
