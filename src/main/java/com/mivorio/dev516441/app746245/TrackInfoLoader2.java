package com.mivorio.dev516441.app746245;

/**
 * Marker for AudioCacheService. It declares nothing; screens only hold a field of this type.
 */
public interface TrackInfoLoader2 {
}
