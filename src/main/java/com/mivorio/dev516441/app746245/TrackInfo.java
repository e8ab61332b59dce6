package com.mivorio.dev516441.app746245;

import android.media.MediaMetadataRetriever;

/**
 * Tags read from a media file. A tag the file does not have is null.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;

    /** The tags of the retriever's data source. */
    static TrackInfo of(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
