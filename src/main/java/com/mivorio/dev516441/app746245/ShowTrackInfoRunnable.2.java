/*
 * Shows track info for an AudioItem without fetched metadata. It removes dialog 3, cancels and
 * clears any track-info request, fills the owner's fields with the item's title and URL plus empty
 * text, refreshes, then shows dialog 2.
 */
package com.mivorio.dev516441.app746245;

final class ShowTrackInfoRunnable implements Runnable
{
    final Radio211427 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio211427 radio211427, AudioItem audioitem)
    {
        owner = radio211427;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.cancelTrackInfoRequest();
        owner.clearTrackInfoCallbacks();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoDetails = "";
        owner.trackInfoComment = "";
        owner.trackInfoUrl = item.url;
        owner.refreshTrackInfo();
        owner.trackInfoAvailable = true;
        owner.showDialog(2);
    }
}
