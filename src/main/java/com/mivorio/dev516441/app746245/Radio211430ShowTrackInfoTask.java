/*
 * Runnable that removes dialog 3 and shows dialog 2 using only the item's own title and
 * description, leaving artist, album, year and shoutcast blank.
 */
package com.mivorio.dev516441.app746245;

final class Radio211430ShowTrackInfoTask implements Runnable {
    final Radio211430 owner;
    final AudioItem item;

    Radio211430ShowTrackInfoTask(Radio211430 radio211430, AudioItem audioitem) {
        owner = radio211430;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The fields are filled before updateTrackInfo reads them, and showingTrackInfo is set
        // before the dialog is shown.
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
