package com.mivorio.dev516441.app746245;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService.putCacheMap under FILENAME to the app-private
 * file of that name. Every result carries FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    //region broadcast actions
    public static final String ACTION_SAVED = "com.mivorio.dev516441.app746245.AudioCacheSaver.broadcast.SAVED";
    public static final String ACTION_CANCELLED = "com.mivorio.dev516441.app746245.AudioCacheSaver.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.mivorio.dev516441.app746245.AudioCacheSaver.broadcast.ERROR";
    //endregion
    public static final String EXTRA_FILENAME = "com.mivorio.dev516441.app746245.extra.FILENAME";
    /**
     * The saver and the updater each have their own id, apart from AudioCacheService's, so that
     * one leaving the foreground does not remove another's notification.
     */
    private static final int NOTIFICATION_ID = 0x5a7e;
    /**
     * Set on the main thread in onDestroy, read on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification shown while the saver or the updater is in the foreground. It uses the
     * "audio_cache" channel that AudioCacheService creates.
     */
    static Notification createNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so each start must enter the foreground on
        // API 26 and later. Leaving it happens when the service stops after its last request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, createNotification(this));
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
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action;
        if (map == null) {
            action = ACTION_ERROR;
        } else if (cancelled) {
            action = ACTION_CANCELLED;
        } else {
            try {
                map.write(this, filename);
                action = ACTION_SAVED;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                action = ACTION_ERROR;
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
