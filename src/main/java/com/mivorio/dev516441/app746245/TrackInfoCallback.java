package com.mivorio.dev516441.app746245;

/**
 * Receives the tags read by AssetInfoTask or StreamInfoLoader, on the main thread.
 */
public interface TrackInfoCallback {
    /**
     * @param info the tags, or null when the file could not be read
     */
    void onTrackInfo(TrackInfo info);
}
