package com.mivorio.dev516441.app746245;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: KEY is marked saved
 * and DOWNLOADED with PATH in the map of AUDIO_CACHE_FILENAME, which is then saved. The map
 * registered under that name is used when there is one, otherwise the file is read (or a new map
 * started when there is no file yet). Every result carries all the request's extras, among them
 * KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {
    //region broadcast actions
    public static final String ACTION_SAVED = "com.mivorio.dev516441.app746245.AudioCacheUpdater.broadcast.SAVED";
    public static final String ACTION_CANCELLED = "com.mivorio.dev516441.app746245.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.mivorio.dev516441.app746245.AudioCacheUpdater.broadcast.ERROR";
    //endregion
    //region extras
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev516441.app746245.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.mivorio.dev516441.app746245.extra.KEY";
    public static final String EXTRA_PATH = "com.mivorio.dev516441.app746245.extra.PATH";
    //endregion
    //region actions
    public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev516441.app746245.AudioCacheUpdater.action.SET_DOWNLOADED";
    //endregion
    private static final int NOTIFICATION_ID = 0x5a7f;
    /**
     * Set on the main thread in onDestroy, read on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so each start must enter the foreground on
        // API 26 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            if (cancelled) {
                action = ACTION_CANCELLED;
            } else {
                map.setSaved(key, true);
                map.setPath(key, path);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.write(this, filename);
                action = ACTION_SAVED;
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // IllegalArgumentException comes from a state name that is not a CacheState
            e.printStackTrace();
            action = ACTION_ERROR;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
