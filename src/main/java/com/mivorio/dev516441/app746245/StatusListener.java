package com.mivorio.dev516441.app746245;

/**
 * Told by an AudioCacheMap each time the state of one of its items is set.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
