package com.mivorio.dev516441.app746245;

/**
 * Marker for AudioCacheService. It declares nothing; each screen holds a field of this type, which it clears
 * when the cache service disconnects.
 */
public interface AudioCacheHandle {
}
