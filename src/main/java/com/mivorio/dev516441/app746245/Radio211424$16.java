/*
 * Handles a finished track-info lookup for one audio item. It closes dialog 3, restarts the
 * progress runnable, fills the activity's track-info fields, starts artwork loading and opens
 * dialog 2. Title and description come from the audio item. Artist, album and year come from the
 * lookup, or are blank when it returns null.
 */
package com.mivorio.dev516441.app746245;

final class Radio211424$16 implements TrackInfoCallback {
    @Override
    public void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.cancelShowInetProgressRunnable();
        activity.trackInfoTitle = val$audioItem.title;
        if(trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$audioItem.description;
        activity.loadTrackArtwork();
        activity.showingTrackInfo = true;
        activity.startShowInetProgressRunnable();
        activity.showDialog(2);
    }

    Radio211424$16(Radio211424 radio211424, AudioItem audioItem) {
        activity = radio211424;
        val$audioItem = audioItem;
    }

    final Radio211424 activity;
    final AudioItem val$audioItem;
}
