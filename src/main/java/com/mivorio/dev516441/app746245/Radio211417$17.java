/*
 * Runnable that shows dialog 2 with only the AudioItem's title and description, with artist,
 * album, year and Shoutcast left empty, after removing dialog 3 and the refresh progress.
 */
package com.mivorio.dev516441.app746245;

final class Radio211417$17
        implements Runnable
{
    
    Radio211417$17(Radio211417 radio211417, AudioItem audioitem)
    {
        outer = radio211417;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.hideRefreshProgress();
        // The views are cleared before the text fields are set and updateTrackInfoText runs.
        outer.clearTrackInfoViews();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.updateTrackInfoText();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Radio211417 outer;
    final AudioItem item;
}
