package com.mivorio.dev516441.app746245;

import android.util.Log;

/**
 * Status of a SHOUTcast v1 server, as given by its /7.html page. The page body is one line,
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE,
 * wrapped in html and body tags.
 */
public class TrackMetadata {
    private static final String TAG = "TrackMetadata";
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the server has a source connected. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;

    private TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                          int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The shared "no metadata" instance. Callers compare with it by reference.
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * Parses the text of a 7.html page fetched for url.
     *
     * @return the metadata, or null when html is not a status page
     */
    public static TrackMetadata parse(String html, String url) {
        if (html != null) {
            // The song title is last and may itself contain commas, so the split stops at 7 parts.
            String[] parts = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (parts.length == 7) {
                try {
                    return new TrackMetadata(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                            Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[3].trim()),
                            Integer.parseInt(parts[4].trim()), Integer.parseInt(parts[5].trim()), parts[6]);
                } catch (NumberFormatException e) {
                    // Falls through to the log below.
                }
            }
        }
        Log.w(TAG, "Not a status page: " + url);
        return null;
    }

    /**
     * The current song title; empty, never null, when the server has none.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
