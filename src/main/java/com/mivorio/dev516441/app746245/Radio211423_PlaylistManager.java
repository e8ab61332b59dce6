/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a saved playlist file, rejects
 * it as stale past the allowed age, and makes it the process-wide current playlist. An expand
 * builds a new playlist from the current one plus four string-array resources and can then save
 * it; a save writes the current playlist to a file. Progress is recorded as a PlaylistStatus both
 * in a field and in private SharedPreferences, which the static is* queries read back. A cancel
 * request is caught in onStartCommand on the calling thread and flagged through volatile fields
 * that the running job checks after its work.
 */
package com.mivorio.dev516441.app746245;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio211423_PlaylistManager extends IntentService {
    /**
     * This is 86,400,000 ms, and the product fits in an int, so nothing overflows before widening
     * to long. It is the load age limit when a load intent carries no max-age extra.
     */
    private static final long MILLISECS_IN_DAY = 24 * 60 * 60 * 1000;
    /**
     * The extra keys use a different prefix from the actions and broadcasts below; only those
     * start with getActionPrefix().
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app746245.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app746245.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app746245.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app746245.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app746245.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app746245.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app746245.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries PlaylistStatus.name() in NOT_LOADED and ERROR broadcasts.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS";

    public static final String ACTION_LOAD = "com.mivorio.dev516441.app746245.Radio211423.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev516441.app746245.Radio211423.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev516441.app746245.Radio211423.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev516441.app746245.Radio211423.PlaylistManager.action.CANCEL";

    /**
     * These go out through LocalBroadcastManager, so they reach receivers in this process, and
     * each carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev516441.app746245.Radio211423.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev516441.app746245.Radio211423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev516441.app746245.Radio211423.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev516441.app746245.Radio211423.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev516441.app746245.Radio211423.PlaylistManager.broadcast.ERROR";
    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save, so onStartCommand and onDestroy act on whichever of the
     * two ran last.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcaster;

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a saved file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Radio211423_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns the loaded playlist, or null when the file is missing, unreadable, stale, cancelled
     * or failed; the status records which. When the loader ends cancelled or failed without
     * throwing, the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist p = null;
        if (playlistLoader != null) {
            try {
                // Taken before load so the time spent reading does not count toward the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(Radio211423_PlaylistManager.this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // a saved playlist older than the allowed age (or dated in the future) is not used
                    long age = now - playlistLoader.timestamp;
                    // With the default one-day limit, a file stamped 25 hours ago has age
                    // 90,000,000 > 86,400,000, so it is STALE and null is returned; a maxAgeMillis
                    // of 0 or less skips the check.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        p = null;
                    } else {
                        p = playlistLoader.createPlaylist(Radio211423_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent makes p the current playlist
                        // and broadcasts it.
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Static, so the same playlist is seen by every service instance and caller in the process; it
     * stays null until setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * With its trailing dot stripped, this also names the SharedPreferences file used by setStatus
     * and getStatus.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev516441.app746245.Radio211423.PlaylistManager.";
    }

    public Radio211423_PlaylistManager() {
        super("Radio211423_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is not marked cancelled while the status is SAVING, so a save on the worker thread
     * keeps running; a pending or running expander is cancelled regardless of status.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives one day; createLoadIntent passes 0 to disable the check.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_DAY);
                // Null and empty names both fail at once with ERROR_LOADING; a null name leaves
                // the filename extra out of the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist p = loadPlaylist(filename, maxAgeMillis);
                    // A cancel that arrived during the load wins over any result, even a playlist
                    // that was already built.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (p != null){
                        if (p != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is made current before sending, so a receiver that
                            // calls getCurrentPlaylist sees it.
                            setCurrentPlaylist(p);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Here p is null, and status holds STALE, NOT_FOUND or ERROR_LOADING from
                        // loadPlaylist, or still LOADING when the loader failed without throwing.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the current playlist; without one the request ends in
                // ERROR_EXPANDING with neither filename nor id in the broadcast.
                Playlist q = getCurrentPlaylist();
                Playlist p = null;
                if (q != null) {
                    String playlistId = q.id;
                    // Each of the four ids must name a string-array resource; the default 0 names
                    // none, and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, since only the empty string is excluded,
                    // and savePlaylist then rejects it with ERROR_SAVING.
                    boolean giveRefreshedList = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked once before expanding; a cancel during expansion is seen later
                    // through the expander's own state.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, q.id);
                        return;
                    } else if (q != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(q.id, q.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copying the folder keeps the asset tracks of the expanded list
                                // playable; the metadata is copied with it.
                                playlistExpander.folder = q.folder;
                                playlistExpander.expandMode = q.expandMode;
                                playlistExpander.creator = q.creator;
                                playlistExpander.annotation = q.annotation;
                                playlistExpander.image = q.image;
                                playlistExpander.info = q.info;
                                // build returns the new Playlist, which replaces the current one
                                // below.
                                p = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, q.id);
                    }
                    else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist p, before it becomes the current
                        // playlist.
                        AudioService.onPlaylistExpanded(p);
                        if (p != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(p);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so the final status is SAVED
                        // or ERROR_SAVING rather than EXPANDED, and a second SAVED or ERROR
                        // broadcast follows.
                        if (giveRefreshedList) {
                            savePlaylist(p, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * A null playlist and a null or empty filename are rejected before any writing. playlistLoader
     * is replaced by a loader around p, and onDestroy leaves that loader alone while the status is
     * SAVING.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(p);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(Radio211423_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The value goes to the field and, through a synchronous commit, to private preferences, so a
     * getStatus right after this call reads it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Records that this process has written a status, which getStatus requires before it reads
        // the stored value.
        statusSetInThisProcess = true;
        // The preferences file name is getActionPrefix() with its trailing dot removed by the \.$
        // pattern.
        SharedPreferences sharedPreferences = getSharedPreferences(getActionPrefix().replaceAll("\\.$", ""), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (sharedPreferences != null) {
            editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until setStatus has run in this process, or when nothing is stored. valueOf
     * throws IllegalArgumentException for a name that is not a PlaylistStatus constant; setStatus
     * stores only status.name().
     */
    private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(getActionPrefix().replaceAll("\\.$", ""), Context.MODE_PRIVATE);
        // A status stored by an earlier process is ignored: its work died with that process.
        if (statusSetInThisProcess && sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The status extra is read from the field, so callers set the status first; a null filename or
     * id leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * EXPANDING counts as loading too. Like the other queries, this returns false before this
     * process has set a status, because getStatus gives UNKNOWN then.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving here.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    private static Playlist currentPlaylist;

    /**
     * Static and not persisted, so it starts false in each new process; this is how getStatus
     * tells this process's statuses from stored ones.
     */
    private static volatile boolean statusSetInThisProcess;
}
