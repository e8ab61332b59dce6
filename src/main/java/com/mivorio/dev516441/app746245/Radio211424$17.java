/*
 * Shows the track-info dialog for one audio item without a lookup result. It closes dialog 3,
 * restarts the progress runnable, keeps the item's title and description, blanks artist, album,
 * year and the shoutcast field, starts artwork loading and opens dialog 2.
 */
package com.mivorio.dev516441.app746245;

final class Radio211424$17 implements Runnable {

    @Override
    public void run() {
        activity.removeDialog(3);
        activity.cancelShowInetProgressRunnable();
        activity.startShowInetProgressRunnable();
        activity.trackInfoTitle = val$audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$audioItem.description;
        activity.loadTrackArtwork();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Radio211424$17(Radio211424 radio211424, AudioItem audioItem) {
        activity = radio211424;
        val$audioItem = audioItem;
    }

    final Radio211424 activity;
    final AudioItem val$audioItem;
}
