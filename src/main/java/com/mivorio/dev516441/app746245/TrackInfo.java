package com.mivorio.dev516441.app746245;

/**
 * Tags read from a media file. A tag the file does not have is null.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
