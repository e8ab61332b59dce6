/*
 * Loads, expands and saves a playlist in the background and reports each outcome by local
 * broadcast. LOAD reads a file through Playlist.PlaylistLoader and rejects it as STALE past a
 * maximum age. EXPAND builds a new playlist from four string-array resources plus the current
 * playlist's metadata, and may then save it. SAVE writes the current playlist to a file. LOAD and
 * EXPAND results go to the static currentPlaylist, which EXPAND and SAVE read, so a load or
 * setCurrentPlaylist must come first. Each step records a PlaylistStatus for the static status
 * queries, and CANCEL acts in onStartCommand by flagging the running loader or expander.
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

public class Radio211422_PlaylistManager extends IntentService
{

    /**
     * Returned by getActionPrefix; the action strings below begin with this text, so a receiver
     * can match them by prefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev516441.app746245.Radio211422.PlaylistManager.";
    private static final String ACTION_LOAD = "com.mivorio.dev516441.app746245.Radio211422.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev516441.app746245.Radio211422.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev516441.app746245.Radio211422.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev516441.app746245.Radio211422.PlaylistManager.action.CANCEL";
    /**
     * Result actions, sent only through the local broadcast manager, so only receivers in this
     * process see them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev516441.app746245.Radio211422.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev516441.app746245.Radio211422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev516441.app746245.Radio211422.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev516441.app746245.Radio211422.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev516441.app746245.Radio211422.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app746245.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app746245.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app746245.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app746245.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app746245.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app746245.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app746245.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file that holds the last status under PREF_STATUS, so readStatus can be called
     * from any component.
     */
    private static final String PREFS_NAME = "com.mivorio.dev516441.app746245.Radio211422.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Default max age when a LOAD intent has no max-age extra: 24 × 60 × 60 × 1000 = 86,400,000
     * ms.
     */
    private static final long MILLISECS_24HRS = 86400000L;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and write to these
     * while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set to true only by a CANCEL intent in onStartCommand, and never cleared in this class; LOAD
     * and EXPAND check it between phases.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance and is shared with setCurrentPlaylist and
     * getCurrentPlaylist for as long as the process lives.
     */
    private static Playlist currentPlaylist;
    /**
     * False in a new process until the first setStatus call, which lets readStatus ignore a status
     * left in preferences by an earlier process.
     */
    private static volatile boolean statusSetInThisProcess;
    /**
     * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast copy its name
     * into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio211422_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Radio211422_PlaylistManager");

    }

    /**
     * Builds an explicit LOAD intent for this service; the caller still has to start it.
     */
    static Intent createLoadIntent(Context context, String loadPlaylistPath)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio211422_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, loadPlaylistPath);
        // a max age of 0 turns off the age check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }



    /**
     * Returns null on cancellation, loader failure, expiry, a missing file or an I/O error.
     * Cancellation and failure set no status, so the status stays LOADING. Only a fresh playlist
     * is built and passed to AudioService, before onHandleIntent broadcasts it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist playlist = null;

        // Stored in the field, not a local, so that onStartCommand and onDestroy can cancel it
        // mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Read before load runs, so the age is measured from the start of the load.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed())
                {
                    return playlist;
                }

                // A timestamp in the future gives a negative age and counts as expired. Example:
                // with a max of 86,400,000 and a file stamped 25 h ago, age is 90,000,000, which
                // is more than the max, so the status is STALE.
                long age = now - loader.timestamp;
                if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds))
                    // playlist has expired
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public static String getActionPrefix() {

        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Needed by every broadcast, so it has to exist before the first intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING, the loader is left alone so that a save in progress is not
        // marked cancelled. A pending or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the single worker thread, one queued intent at a time; IntentService can pass
        // null here when the service is restarted.
        if (intent != null) {
            final String action = intent.getAction();
            String filename;
            Resources resources;
            Intent loadedIntent;
            if (Radio211422_PlaylistManager.ACTION_LOAD.equals(action))
            {
                // Set before the filename is checked, so isLoading reports true briefly even for a
                // load that fails with ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 24 hours only when the extra is absent; createLoadIntent always
                // puts 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_24HRS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // After the load phase, any of the three cancel signals ends in
                    // CANCELLED_LOADING, even if a playlist was returned.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) // check for cancel after each phase
                    {
                        if (playlist != null) {
                            loadedIntent = new Intent();
                            if (playlist != null) {
                                loadedIntent.setAction(Radio211422_PlaylistManager.ACTION_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast, so a receiver that calls
                                // getCurrentPlaylist gets the new playlist.
                                currentPlaylist = playlist;

                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // A null playlist without cancellation: EXTRA_STATUS is STALE,
                            // NOT_FOUND or ERROR_LOADING, or still LOADING if the loader reported
                            // failure.
                            loadedIntent = new Intent();
                            loadedIntent.setAction(Radio211422_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedIntent.putExtra(EXTRA_STATUS, status.name());
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }

                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (Radio211422_PlaylistManager.ACTION_EXPAND.equals(action))
            {
                // Works on currentPlaylist, not on a file; with no current playlist it ends in
                // ERROR_EXPANDING and broadcasts neither a filename nor an id.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    String playlistId = playlist.id;

                    // A missing resource-id extra reads as 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so saveAfter can be true.
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // check cancelled between phases
                    Playlist expandedPlaylist = null;
                    // A CANCEL that arrived before this point stops the job before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else // retrieve resource lists
                    {
                        if (playlist != null) {
                            resources = getResources();
                            if (resources != null) {
                                // Stored in the field so that a CANCEL intent or onDestroy can
                                // reach it while expand runs.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    String[] pathFiles = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The expander takes the folder and metadata from the current
                                    // playlist, not from the intent.
                                    expander.folder = playlist.folder;
                                    expander.expandMode = playlist.expandMode;
                                    expander.creator = playlist.creator;
                                    expander.annotation = playlist.annotation;
                                    expander.image = playlist.image;
                                    expander.info = playlist.info;
                                    expandedPlaylist = expander.expand(pathFiles, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // check cancelled after each phase
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // On success the order is: status EXPANDED, AudioService told,
                        // currentPlaylist replaced, broadcast sent, and only then the optional
                        // save, which moves the status to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            loadedIntent = new Intent();
                            loadedIntent.setAction(Radio211422_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist,filename);
                        }
                    } else
                    {
                        // Reached when no playlist was built and the expander was not cancelled,
                        // for example when getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }
            else if (Radio211422_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Always saves currentPlaylist; savePlaylist sets SAVING again and reports a null
                // playlist or an empty filename as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else
            if (Radio211422_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }

        }
    }

    /**
     * Needs a non-null playlist and a non-empty filename. The playlist is wrapped in a new loader
     * held in the loader field, so a CANCEL intent can still set that loader's state, while
     * onDestroy skips it because the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        Intent loadedIntent;
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    loadedIntent = new Intent();
                    loadedIntent.setAction(Radio211422_PlaylistManager.ACTION_PLAYLIST_SAVED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(loadedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    /**
     * Runs on the main thread for each start request, before IntentService queues the intent. This
     * is how CANCEL reaches a job that onHandleIntent is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
        {
            String action = intent.getAction();
            if (Radio211422_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // The CANCEL intent is still handed to super, so it is queued, and onHandleIntent
                // ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every status change goes to the field, to the process flag and to preferences. commit writes
     * synchronously, so the stored status is updated before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        statusSetInThisProcess = true;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Copies the current status field into the broadcast, so callers set the status first, as
     * every caller in this class does.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(Radio211422_PlaylistManager.ACTION_ERROR);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Returns UNKNOWN until this process has set a status, even if preferences still hold one.
     */
    private static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // A status stored by an earlier process is ignored: its work died with that process.
        if (statusSetInThisProcess && prefs != null && prefs.contains(PREF_STATUS))
        {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * These queries read the persisted status rather than the service field, so they work from any
     * component without a reference to the service.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets other code supply the playlist that later EXPAND and SAVE intents act on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist()
     {
         return currentPlaylist;
     }

}
