package com.mivorio.dev516441.app746245;

/**
 * One record of the audio cache, kept in an AudioCacheMap under the track's URI. Callers get a
 * copy, so reading its fields never races with the service changing the record.
 */
public class CacheItem {
    /**
     * The download states are set by AudioCacheService, the playback states by the screens.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /**
     * True when the file has been saved in the cache
     */
    public boolean saved;
    /**
     * Name of the cached file inside the cache directory, or "" when none was set. A file
     * outside that directory keeps its full path.
     */
    public String fileName = "";
    /**
     * Percentage progress
     */
    public int progress;

    /**
     * A record with no state, no file and no progress.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.saved = saved;
        item.fileName = fileName;
        item.progress = progress;
        return item;
    }
}
