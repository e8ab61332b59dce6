package com.mivorio.dev516441.app746245;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a live stream or an audio file on the web. The url is
 * the asset's name relative to the playlist folder, or an http(s) URL, and is also the key of the
 * track in the audio cache.
 */
public class AudioItem implements Parcelable {

    /**
     * Where the audio comes from.
     */
    public enum Source {
        // A file in the app's assets, under the playlist folder
        ASSET,
        // A live stream, which is never cached or used as a ringtone
        STREAM,
        // An audio file on the web, which can be downloaded into the cache
        FILE;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String url;
    public Source source;

    /**
     * Strings are never null, so callers can test them with length().
     */
    AudioItem(String url, String title, String description, Source source) {
        this.url = nonNull(url);
        this.title = nonNull(title);
        this.description = nonNull(description);
        this.artist = "";
        this.album = "";
        this.year = "";
        this.source = source;
    }

    private AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        url = in.readString();
        source = Source.valueOf(in.readString());
    }

    /**
     * A blank item that matches no track, for when the service plays another playlist.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Source.ASSET);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * Only audio files on the web can be downloaded into the cache.
     */
    public boolean isDownloadable() {
        return source == Source.FILE;
    }

    /**
     * Whether the url means something outside the app and may be shared.
     */
    public boolean hasUrl() {
        return !isAsset() && url != null && url.length() > 0;
    }

    /**
     * Two items are the same track when they have the same url.
     */
    public boolean isSameTrack(AudioItem other) {
        return other != null && url != null && url.equals(other.url);
    }

    /**
     * Null-safe isSameTrack: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return (a == null) ? (b == null) : a.isSameTrack(b);
    }

    private static String nonNull(String s) {
        return (s == null) ? "" : s;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(url);
        dest.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
