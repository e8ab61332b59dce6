/*
 * Callback bound to one Radio211430 and one AudioItem that swaps dialog 3 for dialog 2, taking
 * title and description from the item and artist, album and year from the fetched TrackInfo.
 */
package com.mivorio.dev516441.app746245;

final class Radio211430TrackInfoCallback implements TrackInfoCallback {
    final Radio211430 owner;
    final AudioItem item;

    Radio211430TrackInfoCallback(Radio211430 radio211430, AudioItem audioitem)
    {
        owner = radio211430;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year set to empty
        // strings.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        // Unlike the show-task runnable, here the dialog is prepared after updateTrackInfo rather
        // than before the fields are set.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
