package com.mivorio.dev516441.app746245;

import android.os.Environment;

/**
 * Settings read by the cache service and by the screens' cache sync tasks.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /**
     * True when external storage is mounted, so files can be written to the cache directory.
     */
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when cached files may count as present.
     */
    public static boolean isCacheEnabled() {
        return true;
    }

    /**
     * True when items left QUEUED are handed back to the cache service for download.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
