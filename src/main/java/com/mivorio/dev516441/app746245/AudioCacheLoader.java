package com.mivorio.dev516441.app746245;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file on the worker thread and registers the map with
 * AudioCacheService.putCacheMap under the file name before reporting LOADED. Every result
 * carries FILENAME and MERGE_AND_DELETE as they were requested.
 */
public class AudioCacheLoader extends IntentService {
    //region broadcast actions
    public static final String ACTION_LOADED = "com.mivorio.dev516441.app746245.AudioCacheLoader.broadcast.LOADED";
    public static final String ACTION_FILE_NOT_FOUND = "com.mivorio.dev516441.app746245.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String ACTION_CANCELLED = "com.mivorio.dev516441.app746245.AudioCacheLoader.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.mivorio.dev516441.app746245.AudioCacheLoader.broadcast.ERROR";
    //endregion
    //region extras
    public static final String EXTRA_FILENAME = "com.mivorio.dev516441.app746245.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev516441.app746245.extra.MERGE_AND_DELETE";
    //endregion
    /**
     * Set on the main thread in onDestroy, read on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String action;
        try {
            AudioCacheMap map = AudioCacheMap.read(this, filename);
            if (cancelled) {
                action = ACTION_CANCELLED;
            } else {
                AudioCacheService.putCacheMap(filename, map);
                action = ACTION_LOADED;
            }
        } catch (FileNotFoundException e) {
            action = ACTION_FILE_NOT_FOUND;
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // IllegalArgumentException comes from a state name that is not a CacheState
            e.printStackTrace();
            action = ACTION_ERROR;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
