/*
 * Keeps the app's current audio cache map and switches it between named cache files. Saving,
 * loading and downloading are handed to the AudioCacheSaver, AudioCacheLoader, FileDownloader and
 * AudioCacheUpdater services. Their results come back as local broadcasts to four inner receivers,
 * which update the map and the shared bookkeeping, then re-announce events under AudioCache
 * actions. Maps reach the saver and loader through a static registry keyed by cache filename. The
 * savingFile and loadingFile fields keep the same file from being saved or loaded twice at once.
 * The activeDownloads counter and pendingDownloads set decide when the service enters and leaves
 * the foreground. onCreate must run first, because every receiver and broadcast goes through the
 * broadcastManager it sets up.
 */
package com.mivorio.dev516441.app746245;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves two kinds of client. Bound clients get a ServiceBinder over this handle and call the
 * public methods directly. Started clients send AudioCache actions that onStartCommand dispatches.
 * Both paths act on the same map held in cache.
 */
public class AudioCacheService extends Service implements AudioCacheHandle {
    /**
     * Wall-clock millis of the latest status change or completed load. hasChanged compares it with
     * lastSaveTime to decide whether a save is needed.
     */
    private long lastChangeTime;
    /**
     * Copied from saveStartTime only when the saver confirms SAVED for savingFile. A cancelled or
     * failed save leaves it unchanged, so hasChanged stays true and the next saveIfChanged tries
     * again.
     */
    private long lastSaveTime;
    /**
     * Stamped by startSaver just before the saver service starts. It is kept until the matching
     * SAVED broadcast promotes it to lastSaveTime.
     */
    private long saveStartTime;
    /**
     * The inner receivers are created and registered in onCreate only while null, and are
     * unregistered and nulled in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update replaces the content of the same ongoing
     * notification instead of building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs with a download request in flight. It is set back to null whenever it empties, so null
     * means nothing is pending.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Number of download requests not yet finished. Every count-down clamps it at zero, and
     * reaching zero triggers a save-if-changed and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * The current cached file name
     */
    private String currentFile = "";
    /**
     * Filename of a file being saved
     */
    private String savingFile;
    /**
     * File to load if we were busy saving
     */
    private String pendingFile = "";
    /**
     * Filename of a file being loaded
     */
    private String loadingFile;

    /**
     * Given to every map this service owns. A map reporting a deleted file turns into a DELETED
     * broadcast, and a failed delete turns into an ERROR broadcast carrying a localised message
     * with the path.
     */
    private AudioCacheMap.Listener cacheListener = new AudioCacheMap.Listener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastError(key,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Static registry from cache filename to map, created lazily on the first put. startSaver
     * registers a map here and puts only the filename in the intent, so the map is found by key
     * rather than carried in the intent.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Null or empty filenames are ignored. A null map removes the entry for that filename instead
     * of storing it.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null when the filename is null or empty, when nothing has been registered yet, or
     * when the name has no entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * The map all public methods act on. switchCache and the merge branch of the loader receiver
     * replace it, onCreate reattaches its status listener, and onDestroy sets it to null.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheListener);
    private StatusListener listener;
    /**
     * Each status change stamps lastChangeTime, which makes hasChanged true until a later
     * confirmed save. It also broadcasts STATUS_CHANGE with the state's enum name and the item
     * key.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev516441.app746245.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev516441.app746245.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev516441.app746245.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Assigned in onCreate. LocalBroadcastManager delivers only within the app process, so all
     * events sent and received here stay inside the app.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Called when the download count drains to zero and from onDestroy. Nothing happens when there
     * are no unsaved changes, or when currentFile is empty, because startSaver ignores empty
     * names.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            System.currentTimeMillis();
            startSaver(currentFile, cache);
        }
    }

    private void saveFile(String key) {
        startSaver(key, cache);
    }

    /**
     * Starts AudioCacheLoader as a plain service with the filename. loadingFile blocks a second
     * request for the same key until the loader receiver clears it on LOADED, CANCELLED or a
     * failure. If this key was the queued pendingFile, the queue is cleared, since the request is
     * now under way.
     */
    final void loadFile(String key) {
        if (key != null && key.length() > 0) {
            // Don't load if we already loading it
            if (!key.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev516441.app746245.extra.FILENAME", key);
                loadingFile = key;
                startService(intent);
                if (key.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Records "notfound_<key>" as true in the private "AudioCacheService" preferences.
     * loadCacheIfNeeded reads this flag and sends no further merge requests for that key. apply()
     * writes the change to disk asynchronously.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Ignores empty filenames, a null map, and a file already being saved. Otherwise it registers
     * the map under the filename, records the file and start time, and starts the saver as a
     * foreground service. savingFile stays set until the saver receiver sees SAVED, CANCELLED or
     * ERROR for that name.
     */
    private void startSaver(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null) {
                // Don't save if already being saved
                if (!filename.equals(savingFile)) {
                    final Intent intent = new Intent(this, AudioCacheSaver.class);
                    putCacheMap(filename, map);
                    intent.putExtra("com.mivorio.dev516441.app746245.extra.FILENAME", filename);
                    savingFile = filename;
                    saveStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Handles the saver's outcome broadcasts, but only for the name in savingFile; reports for any
     * other filename are ignored. Each accepted outcome clears savingFile and then loads
     * pendingFile if one is queued. Only SAVED is re-broadcast as SAVED and advances lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app746245.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.FILENAME");
                if (key != null && key.equals(savingFile)) {
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev516441.app746245.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev516441.app746245.extra.FILENAME", key);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Clearing the name lets the next startSaver call for the same file go ahead.
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev516441.app746245.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.FILENAME");
                if (key != null && key.equals(savingFile)) {
                    broadcastCancelled(key);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev516441.app746245.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.FILENAME");
                if (key != null && key.equals(savingFile)) {
                    broadcastFailure();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's broadcasts in two modes, chosen by the MERGE_AND_DELETE extra. A plain
     * load, started by loadFile, switches to the loaded map if that file is still current. A merge
     * load, started by loadCacheIfNeeded, folds the current data into the loaded map, keeps it
     * under currentFile's name, and deletes the source file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app746245.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.FILENAME");
                if (key != null && key.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev516441.app746245.extra.MERGE_AND_DELETE", false);
                    if (!mergeAndDelete) {
                        // We've loaded a cache, so switch to it
                        if (key.equals(currentFile)) {
                            // If the registry entry for key is still the placeholder map that
                            // switchCache created, newMap equals cache and nothing is merged. If
                            // the entry now holds another map, the entries gathered in the
                            // placeholder while loading are merged into it.
                            switchCache(key, true);
                            if (key.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            // Marks the freshly loaded data as unsaved, so the next saveIfChanged
                            // writes it back under this name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                            loadingFile = "";
                        }
                    } else {
                        // Merging a file into itself is skipped. loadCacheIfNeeded also refuses
                        // the current file.
                        if (!key.equals(currentFile)) {
                            AudioCacheMap newMap = getCacheMap(key);
                            if (newMap != null) {
                                // The listeners are reattached so the adopted map reports
                                // deletions and status changes to this service.
                                newMap.deleteListener = cacheListener;
                                newMap.statusListener = cacheStatusListener;
                                if (newMap != cache) {
                                    if (cache != null) {
                                        // The identity check keeps a map from being merged with
                                        // itself when the registry already returned the current
                                        // map.
                                        newMap.merge(cache);
                                    }
                                }
                                cache = newMap;
                                // Make sure we save
                                putCacheMap(currentFile, cache);
                                // getFileStreamPath resolves the key inside the app's private
                                // files directory. The delete runs asynchronously, and its result
                                // is not used.
                                File file = getFileStreamPath(key);
                                String filepath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteComplete(boolean success) {
                                        }
                                    }).execute(filepath);
                                }
                                // And make sure we don't look for it next time
                                markNotFound(AudioCacheService.this, key);
                                // The merged data now lives only under currentFile, so the source
                                // key's registry entry is dropped.
                                if (key != null && key.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(key);
                                    }
                                }
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(key);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app746245.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.FILENAME");
                if (key != null && key.equals(loadingFile)) {
                    broadcastCancelled(key);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev516441.app746245.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev516441.app746245.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, key);
                } else {
                    if (key != null && key.equals(loadingFile)) {
                        broadcastFailure();
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev516441.app746245.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev516441.app746245.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (key != null && key.equals(loadingFile)) {
                        broadcastFailure();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Makes key the current cache. If no map is registered for it, a new empty map is registered
     * and a load is started; copyOld has no effect in that branch. Otherwise the registered map
     * gets this service's listeners and, when copyOld is set, the old map's entries are merged in.
     * currentFile is set last, but the loader's LOADED broadcast arrives later than that, so the
     * handler's currentFile check accepts it.
     */
    private void switchCache(String key, boolean copyOld) {
        AudioCacheMap newMap = getCacheMap(key);
        if (newMap == null) {
            // We have to create the map, and then try to load the data
            cache = new AudioCacheMap(cacheListener);
            cache.statusListener = cacheStatusListener;
            putCacheMap(key, cache);
            loadFile(key);
        } else {
            newMap.deleteListener = cacheListener;
            newMap.statusListener = cacheStatusListener;
            if (copyOld) {
                if (cache != null && newMap != cache) {
                    newMap.merge(cache);
                }
            }
            cache = newMap;
        }
        currentFile = key;
    }

    /**
     * Switch to the cache specified by the key. If another cache file is
     * current, it is saved before switching. If the key is the same as the
     * current cache, nothing will happen.
     *
     * @param key the name of the cache to use
     */
    public final void setCacheFile(String key) {
        // Only load it if not already this file
        if (key.length() > 0) {
            // A null cache occurs only after onDestroy; that case goes to the else branch, which
            // switches without copying.
            if (cache != null) {
                if (!key.equals(currentFile)) {
                    // Without a current file name the data in the map is kept
                    //     and copied into the new cache
                    if (currentFile == null || currentFile.length() <= 0) {
                        switchCache(key, true);
                    } else {
                        // The old map is registered under its own name before the save starts, so
                        // the saver finds it by that name. Example: with current "a",
                        // setCacheFile("b") saves "a", then either adopts the registered map for
                        // "b" or creates one and loads it.
                        putCacheMap(currentFile, cache);
                        saveFile(currentFile);
                        // Switch without copying the data in the old map
                        switchCache(key, false);
                    }
                }
            } else {
                // There is no old data so just switch to the new one
                switchCache(key, false);
            }
        }
    }

    /**
     * Merge the cache stored under the key into the current one, unless the
     * file has been marked as not found or is the current file.
     *
     * @param key the name of the cache to merge
     */
    public final void loadCacheIfNeeded(String key) {
        if (key.length() > 0) {
            boolean notFound = false;
            if (key.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (preferences != null) {
                    // The flag is set by markNotFound after a merge load found no file or consumed
                    // it.
                    notFound = preferences.getBoolean("notfound_" + key, false);
                }
            }
            // Example: with "x" not flagged and current "y", loadCacheIfNeeded("x") sends a merge
            // request; loadCacheIfNeeded("y") sends nothing.
            if (!notFound && !key.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev516441.app746245.extra.FILENAME", key);
                // The extra routes the loader's reply to the merge branch of
                // AudioCacheLoaderReceiver instead of the plain switch.
                intent.putExtra("com.mivorio.dev516441.app746245.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Read the notificationBuilder for the notifications. If it does not exists,
     * one is created.
     *
     * @return a notificationBuilder to use to create a notification
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Channel id "audio_cache" matches the channel that onCreate creates on Android O and
        // later. Ongoing with alert-once set, so repeated progress updates do not alert again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }
        return notificationBuilder;
    }

    /**
     * Mark a track as needing downloaded
     *
     * @param fromUri The track to be added to the download queue
     */
    private void addPending(String fromUri) {
        // ArraySet keeps one copy of each URI, so the adds from startDownload and from the
        // DOWNLOADING broadcast for the same URI leave a single entry.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Test if a track is needing downloaded, and not yet downloaded
     *
     * @param fromUri The track to be checked
     *
     * @return Returns true if track is not yet downloaded
     */
    final boolean isPending(String fromUri) {
        // Null-safe on both the set and the URI, so it returns false when nothing is pending.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Queue file to be downloaded
     *
     * @param fromUri File to be downloaded
     */
    public final boolean download(String fromUri) {
        // Convenience form of startDownload with overwrite and autoplay off and no autoplay
        // intent.
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Handles FileDownloader broadcasts. Each broadcast carries the cache filename that was
     * current when the request was made, because startDownload tags the request with currentFile.
     * Events for the current cache are always applied. Events for another cache are applied to
     * this map only when it already reports the URI as downloaded. Each action is tested on its
     * own, but an intent has one action, so at most one block runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Track if this is for the current cache?
            String cacheFile = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.AUDIO_CACHE_FILENAME");
            boolean current = cacheFile != null && cacheFile.equals(currentFile);
            if ("com.mivorio.dev516441.app746245.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // For another cache, only items known as downloaded are handled
                    if (current || cache.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.TO_PATH");
                        // The URI is added to the pending set here as well, so downloads started
                        // elsewhere still count for the bookkeeping below.
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPending(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivorio.dev516441.app746245.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.mivorio.dev516441.app746245.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.mivorio.dev516441.app746245.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.TO_PATH");
                        boolean was_pending = false;
                        // Marks the item saved before setting its status, so observers notified of
                        // DOWNLOADED already see it saved.
                        cache.setSaved(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // A cancelled PendingIntent throws CanceledException. It is caught so the
                        // pending and count bookkeeping below still runs.
                        if (intent.getBooleanExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", false)) {
                            PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                    //** Continue with processing
                                }
                            }
                        }
                        // Events for the current cache always count down. Events for another cache
                        // count down only if this service had the URI pending, so unrelated
                        // completions leave activeDownloads alone.
                        if (current || isPending(fromUri)) {
                            was_pending = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Don't count this down if this was none of our business
                        if (was_pending) {
                            // Example: with two downloads running, the first completion leaves 1.
                            // The second leaves 0, which saves if changed and removes the
                            // foreground notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // If this is for the current cache, then it has already
                    //     been added correctly above. If if it for a different
                    //     cache, we need to notify that cache
                    if (!current) {
                        String toPath = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.TO_PATH");
                        if (cacheFile != null && !cacheFile.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {

                            // Hands the result to AudioCacheUpdater as a foreground service, with
                            // the original extras plus the cache filename, key and path. This
                            // happens only when all three are non-empty. The updater's SAVED,
                            // CANCELLED and ERROR replies come back to AudioCacheUpdaterReceiver.
                            Intent intent2 = new Intent("com.mivorio.dev516441.app746245.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                intent2.putExtras(intent.getExtras());
                            }
                            intent2.putExtra("com.mivorio.dev516441.app746245.extra.AUDIO_CACHE_FILENAME", cacheFile);
                            intent2.putExtra("com.mivorio.dev516441.app746245.extra.KEY", fromUri);
                            intent2.putExtra("com.mivorio.dev516441.app746245.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, intent2);
                        }
                    }
                }
            }
            // Shows download progress in the same notification id that startDownload used for the
            // foreground notification, so the foreground notification itself is updated. Missing
            // byte extras default to 0.
            if ("com.mivorio.dev516441.app746245.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.isDownloaded(fromUri)) {
                        long toBytes = intent.getLongExtra("com.mivorio.dev516441.app746245.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev516441.app746245.extra.TOTAL_BYTES", 0);
                        String name = "";
                        String toPath = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.TO_PATH");
                        if (toPath != null) {
                            // The display name is the text after the last '/' or, failing that,
                            // the last '\'. Example: "/data/cache/song.mp3" gives "song.mp3", and
                            // a path with no separator is shown whole.
                            int i = toPath.lastIndexOf('/');
                            if (i < 0) {
                                i = toPath.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                name = toPath.substring(i + 1);
                            } else {
                                name = toPath;
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) totalBytes, (int) toBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.mivorio.dev516441.app746245.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.isDownloaded(fromUri)) {
                        // The item's status is set to CANCELLED even when the request was not
                        // pending here. Only the pending set and the counter depend on
                        // was_pending.
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        boolean was_pending = false;
                        if (current || isPending(fromUri)) {
                            was_pending = true;
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                        }
                        // Don't count this down if this was none of our business
                        if (was_pending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.mivorio.dev516441.app746245.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.isDownloaded(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.ERROR_MESSAGE");
                        // With a message, an ERROR broadcast carries the message and the URI.
                        // Without one, broadcastFailure sends ERROR with an empty FILE and no
                        // message.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev516441.app746245.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev516441.app746245.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.mivorio.dev516441.app746245.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastFailure();
                        }
                        boolean was_pending = false;
                        if (current || isPending(fromUri)) {
                            was_pending = true;
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                        }
                        // Don't count this down if this was none of our business
                        if (was_pending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that finished under another cache. SAVED
     * always re-broadcasts DOWNLOADED, while CANCELLED and ERROR send nothing. In all three cases,
     * only a URI in the pending set clears its entry and counts down.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app746245.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.PATH");
                    {
                        if (intent.getBooleanExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", false)) {
                            PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                    //** Continue with processing
                                }
                            }
                        }
                        // Both branches broadcast DOWNLOADED. Only the pending branch also clears
                        // the entry and counts down, since only requests this service counted
                        // should be subtracted.
                        if (!isPending(fromUri)) {
                            broadcastDownloaded(fromUri, toPath);
                        } else {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            broadcastDownloaded(fromUri, toPath);
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.mivorio.dev516441.app746245.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.mivorio.dev516441.app746245.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true without starting anything when the URI is already pending, so a repeated
     * request neither queues a second download nor bumps the counter. Returns true when the file
     * is already cached or the download was queued. Returns false when there is no cache, the URI
     * is empty, or caching is unavailable.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        final Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // activeDownloads counts requests in flight. Each DOWNLOADED, CANCELLED or ERROR for a
        // pending item counts it down, and reaching zero saves if changed and leaves the
        // foreground. The count is raised and the foreground entered before the checks below, on
        // every path past the pending test; a path that queues no download counts it down again.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry is reused only when its file still exists. A cached entry whose file
            // is gone falls through and is downloaded again to a fresh path.
            if (!overwrite && cache.isCached(fromUri)) {
                String toPath = cache.getPath(fromUri);
                if (new File(toPath).exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev516441.app746245.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev516441.app746245.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(intent);
                    finishUnqueuedDownload();
                    return true;
                }
            }
            // When CacheSettings reports no cache available, nothing is queued and the counter is
            // undone below.
            if (CacheSettings.isCacheAvailable()) {
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // Make sure the directory exists
                File file = new File(cache.getCacheDirectory());
                file.mkdirs();

                // A fresh path is created and stored before the intent is built, so the intent and
                // later lookups through getCachedPath use the same path.
                String toPath = cache.createPath(fromUri);
                cache.setPath(fromUri, toPath);
                // Download
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev516441.app746245.extra.TO_PATH", cache.getPath(fromUri));
                intent.putExtra("com.mivorio.dev516441.app746245.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", autoplay);
                // Tags the request with the current cache, which FileDownloaderReceiver compares
                // against currentFile when the replies arrive.
                intent.putExtra("com.mivorio.dev516441.app746245.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.mivorio.dev516441.app746245.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.mivorio.dev516441.app746245.extra.OVERWRITE", false);
                ArrayList<String> array = new ArrayList<>();
                // Don't allow html mime types
                array.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev516441.app746245.extra.UNACCEPTABLE_MIME_TYPES", array);
                startService(intent);
                // Added after the service start, so a repeated request for the same URI returns
                // early at the isPending check.
                addPending(fromUri);
                return true;
            }
        }
        finishUnqueuedDownload();
        return false;
    }

    /**
     * Undoes the increment for a request that queued no download. Example: with no other
     * downloads, 1 drops to 0, any change is saved, and the foreground is left at once.
     */
    private void finishUnqueuedDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Sends a CANCEL action only for items QUEUED or DOWNLOADING, tagged with the current cache.
     * No local state changes here; status and counters change when FileDownloader broadcasts
     * CANCELLED.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cache.getStatus(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev516441.app746245.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev516441.app746245.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev516441.app746245.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever caching is available and the key is cached, including the case of an
     * empty stored path, where nothing is done. An existing file is deleted asynchronously, and
     * the item is reset only on success. A missing file resets the item at once. Returns false
     * otherwise.
     */
    public final boolean deleteCache(final String file) {
        if (cache != null && file != null && file.length() > 0) {
            if (CacheSettings.isCacheAvailable()) {
                if (cache.isCached(file)) {
                    final String filepath = cache.getPath(file);
                    if (filepath != null && filepath.length() > 0) {
                        File localFile = new File(filepath);
                        if (localFile.exists()) {
                            // This will delete the file, and then set the relevant
                            //     cache to say it does not exist
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleteComplete(boolean success) {
                                    if (success) {
                                        // The item is marked not saved and READY, so startDownload
                                        // will download it again rather than report it already in
                                        // the cache.
                                        cache.setSaved(file, false);
                                        cache.setStatus(file, CacheItem.CacheState.READY);
                                        broadcastDeleted(file, filepath);
                                    } else {
                                        broadcastError(file,
                                                getString(R.string.unable_to_delete_file, filepath));
                                    }
                                }
                            }).execute(filepath);
                            return true;
                        } else {
                            cache.setSaved(file, false);
                            cache.setStatus(file, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no current map.
     */
    public final CacheItem getCacheItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Test if the file has been downloaded
     *
     * @param key The index of the item. Remember this cache uses a key string
     *            to index the items
     * @return true if file downloaded, false otherwise
     */
    public final boolean isDownloaded(String key) {
        if (cache != null) {
            return cache.isDownloaded(key);
        }
        return false;
    }

    /**
     * Test if the file has been cached
     *
     * @param key The index of the item. Remember this cache uses a key string
     *            to index the items
     * @return true if file cached, false otherwise
     */
    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    /**
     * Does nothing when there is no current map. Otherwise the change goes through the map, which
     * holds cacheStatusListener as its status listener.
     */
    public final void setStatus(String key, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setStatus(key, state);
        }
    }

    /**
     * Retrieve a full file path from the key.
     *
     * @param key The index of the item. Remember this cache uses a key string
     *            to index the items
     * @return the full file path, or an empty string if there is no cache
     */
    public final String getCachedPath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    /**
     * Set the progress of the download
     *
     * @param key        filename of cached file
     * @param percentage the new percentage progress
     */
    public final void setProgress2(String key, int percentage) {
        if (cache != null) {
            cache.setProgress(key, percentage);
        }
    }

    /**
     * Set the saved value
     *
     * @param key   filename of cached file
     * @param saved true if file has been saved in the cache, false otherwise
     */
    public final void setSaved(String key, boolean saved) {
        if (cache != null) {
            cache.setSaved(key, saved);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service, through which clients reach
        // the AudioCacheHandle methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when a client binds again later.
        return true;
    }

    /**
     * broadcastManager is set first because every receiver below registers through it. The
     * notification channel is created before any foreground notification can use it. The channel
     * is low importance, hidden on the lock screen, and has no badge, lights or vibration.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replace a missing or the shared empty map with a new one
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheListener);
        }
        // Reattached each time, since onDestroy clears the listeners on the map it drops.
        cache.statusListener = cacheStatusListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app746245.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev516441.app746245.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev516441.app746245.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev516441.app746245.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev516441.app746245.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app746245.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev516441.app746245.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev516441.app746245.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Resetting the guards lets the first save and load after creation start.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app746245.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app746245.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev516441.app746245.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev516441.app746245.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app746245.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev516441.app746245.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev516441.app746245.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no broadcast reaches state that is being torn down.
     * saveIfChanged must run before cache is set to null, because startSaver hands this map to the
     * saver.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches started-service actions. START and SET_ITEM have no effect. SAVE_CACHE and
     * LOAD_CACHE fall back to currentFile when no filename is given, and SAVE_CACHE with
     * ONLY_IF_CHANGED saves only when hasChanged is true. START_NOT_STICKY means Android does not
     * restart the service after killing it unless there are undelivered intents.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev516441.app746245.AudioCache.action.START")) {
            // This really does nothing
        } else if (action.equals("com.mivorio.dev516441.app746245.AudioCache.action.SAVE_CACHE")) {
            String key = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.FILENAME");
            if ((key == null || key.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                key = currentFile;
            }
            // Example: a change at 500 after a confirmed save started at 400 leads to a save; with
            // no change since, nothing is written.
            if (intent.getBooleanExtra("com.mivorio.dev516441.app746245.extra.ONLY_IF_CHANGED", false)) {
                if (hasChanged()) {
                    saveFile(key);
                }
            } else {
                saveFile(key);
            }
        } else if (action.equals("com.mivorio.dev516441.app746245.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.FILENAME");
            // If no key settings sent, use current one
            if ((key == null || key.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                key = currentFile;
            }
            loadFile(key);
        } else if (action.equals("com.mivorio.dev516441.app746245.AudioCache.action.SET_ITEM")) {
            // This really does nothing
        } else if (action.equals("com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev516441.app746245.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev516441.app746245.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.FROM_URI");
            deleteCache(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Each broadcast below uses CATEGORY_DEFAULT, matching the category the service adds to its
     * own receivers' filters.
     */
    final void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516441.app746245.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516441.app746245.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516441.app746245.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516441.app746245.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastError but with an empty FILE and no ERROR_MESSAGE, so
     * receivers can tell the two apart by the missing message.
     */
    final void broadcastFailure() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516441.app746245.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516441.app746245.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516441.app746245.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev516441.app746245.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for deletes started by deleteCache and for deletions that a map reports through
     * cacheListener.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516441.app746245.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev516441.app746245.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516441.app746245.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516441.app746245.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev516441.app746245.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Both times are wall-clock milliseconds. lastSaveTime is the time the confirmed save was
     * started, so changes stamped while it runs still count as unsaved. Example: a change at 1000
     * and a save started at 1200 and confirmed later give false; another change at 1300 gives true.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }
}
