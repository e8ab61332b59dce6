/*
 * Shows dialog 2 for one AudioItem using only its title and description, with artist, album, year
 * and shoutcast cleared; here prepareTrackInfoDialog runs before the fields are set.
 */
package com.mivorio.dev516441.app746245;

final class Radio211431$17
    implements Runnable
{

    final Radio211431 outer;
    private final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Radio211431.clearPendingTrackInfo(outer);
        Radio211431.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio211431.refreshTrackInfoView(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Radio211431$17(Radio211431 outer, AudioItem audioitem)
    {
        this.outer = outer;
        item = audioitem;
    }
}
