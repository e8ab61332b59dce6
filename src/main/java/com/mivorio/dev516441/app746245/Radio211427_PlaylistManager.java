/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches LOAD to loadPlaylist, builds an
 * expanded playlist from string-array resources for EXPAND, and writes the current playlist for
 * SAVE. The static currentPlaylist is shared across instances: loaded and expanded broadcasts set
 * it, and EXPAND and SAVE read it. Each status change goes both to a field and to
 * SharedPreferences, where the static isLoading, isSaving and isExpanding helpers read it. CANCEL
 * is handled in onStartCommand on the main thread, so it can reach a load or expansion already
 * running on the worker thread.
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

public class Radio211427_PlaylistManager extends IntentService {

    public static String getActionPrefix() {
        return "com.mivorio.dev516441.app746245.Radio211427.PlaylistManager.";
    }

    /**
     * Preferences file that holds the latest status under the STATUS key; setStatus writes it and
     * readStatus reads it.
     */
    private static final String PREFS_NAME =
            "com.mivorio.dev516441.app746245.Radio211427.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Extra keys shared by request intents and broadcast replies; for example, EXTRA_FILENAME and
     * EXTRA_STATUS appear in both directions.
     */
    private static final String EXTRA_PREFIX =
            "com.mivorio.dev516441.app746245.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * These actions are sent through LocalBroadcastManager, so only receivers registered with it
     * in this process get them.
     */
    private static final String BROADCAST_PREFIX =
            "com.mivorio.dev516441.app746245.Radio211427.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String ACTION_PREFIX =
            "com.mivorio.dev516441.app746245.Radio211427.PlaylistManager.action.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age, whereas a LOAD intent without
     * this extra gets a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Radio211427_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Shared by every instance of the service, it is written by setCurrentPlaylist and by the
     * loaded and expanded broadcasts, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;

    /**
     * This is false at process start, so readStatus returns UNKNOWN until setStatus has run once
     * in this process.
     */
    private static volatile boolean statusSetInThisProcess;

    static void setCurrentPlaylist(final Playlist aCurrentPlaylist) {
        Radio211427_PlaylistManager.currentPlaylist = aCurrentPlaylist;
    }

    /**
     * Last status set by this instance; its name is sent in the NOT_LOADED and ERROR broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * These are volatile because onStartCommand and onDestroy touch them on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader fileHandler;
    /**
     * Once set by a CANCEL intent, the flag is never cleared on this instance; it is checked after
     * a load and before an expansion.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;


    static Playlist getCurrentPlaylist() { return currentPlaylist; }


    public Radio211427_PlaylistManager() { super("Radio211427_PlaylistManager"); }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers use this manager, so they depend on onCreate having run first.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The cancel intent is still passed to super below and so reaches onHandleIntent, where it
        // matches no branch and does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {  // STOP/CANCEL request:
            cancelled = true;
            if (fileHandler != null)
                fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A load in progress is cancelled, but a save is left alone because its status is SAVING;
        // an active expander is cancelled either way.
        if (status != PlaylistStatus.SAVING && fileHandler != null
                && (fileHandler.isRunning() || fileHandler.isPending())) {
            fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();

        String filename;
        String playlistId;
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L  * 60 * 60 * 1000);
            // max age is 1 day = 24 hours * 60 mins * 60 seconds * 1000 milliseconds
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Any cancellation, whether from the CANCEL flag, the loader or the expander, is
            // reported as CANCELLED_LOADING instead of a loaded or not-loaded result.
            if (cancelled || (fileHandler != null && fileHandler.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                broadcastPlaylistLoadedMessage(filename, playlist);
            } else {
                // The status sent here carries the reason loadPlaylist recorded, such as STALE,
                // NOT_FOUND or ERROR_LOADING.
                final Intent playlistNotLoaded = new Intent();
                playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(playlistNotLoaded);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on the shared current playlist, so a LOAD or a setCurrentPlaylist call
            // must have happened first.
            Playlist playlist = Radio211427_PlaylistManager.currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            playlistId = playlist.id;
            Playlist expandedPlaylist = null;
            int filesResID, titlesResID, descriptionsResID;

            // Each of these extras names a string-array resource that is read below, and each
            // defaults to 0 when absent.
            filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResID = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResID = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfter = false;
            // An empty filename never saves; a null filename still reads the flag, and
            // savePlaylist then reports ERROR_SAVING.
            if (!"".equals(filename))
                saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // A CANCEL that arrived before this intent was handled stops the work before any
            // resource is read.
            if (cancelled) {
                // report the cancellation once and stop here
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {

                final Resources resources = getResources();
                if (resources != null) {

                    // The expander copies the source playlist's metadata and then builds tracks
                    // from the four resource arrays.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {

                        final String[] playlistFiles = resources.getStringArray(filesResID);
                        final String[] playlistTitles = resources.getStringArray(titlesResID);
                        final String[] playlistDescriptions = resources.getStringArray(descriptionsResID);
                        final String[] trackTypes = resources.getStringArray(trackTypesResID);

                        expander.folder = playlist.folder;
                        expander.expandMode = playlist.expandMode;
                        expander.creator = playlist.creator;
                        expander.annotation = playlist.annotation;
                        expander.image = playlist.image;
                        expander.info = playlist.info;
                        expandedPlaylist = expander.expand(playlistFiles, playlistTitles,
                                playlistDescriptions, trackTypes).build();
                    }
                }
            }
            // Cancellation is checked before the null result, so a cancelled expansion reports
            // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // After this status, AudioService is notified, the broadcast makes the expanded
            // playlist current, and only then does the optional save write it, moving the status
            // on to SAVING and then SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist. The broadcast below makes it current.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            broadcastPlaylistExpandedMessage(expandedPlaylist);
            if (saveAfter) {
                savePlaylist(expandedPlaylist, filename);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // This saves whatever the shared current playlist holds when the intent is handled.
            savePlaylist(currentPlaylist, filename);
        }
    }

    /**
     * Each call stores a fresh loader in the field so that CANCEL and onDestroy can reach it; the
     * method returns null on cancel, failure, staleness, a missing file or an I/O error.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler == null) return null;
        Playlist playlist = null;

        try {
            // The start time is taken before the load, so the time spent loading does not count
            // toward the file's age.
            final long leadingEdge = System.currentTimeMillis();
            fileHandler.load(this, filename);
            if (fileHandler.isCancelled() || fileHandler.isFailed()) {
                return null;
            }

            // For example, a start time of 100,000 ms and a timestamp of 40,000 ms give an
            // age of 60,000 ms.
            final long playlistAge = leadingEdge - fileHandler.timestamp;

            // With a limit of 86,400,000 ms, an age of 90,000,000 ms is STALE, and so is a
            // negative age, where the timestamp lies after the start time; a limit of 0 or less
            // accepts any age.
            if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = fileHandler.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService is told about the playlist before the loaded broadcast makes it the
            // current playlist.
            AudioService.onPlaylistLoaded(playlist);

            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * The loader field is replaced with one that wraps this playlist, and because the status is
     * SAVING, onDestroy leaves it running.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        fileHandler = new Playlist.PlaylistLoader(playlist);
        if (fileHandler == null) return;

        try {
            fileHandler.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSavedMessage(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        statusSetInThisProcess = true;
        // commit() writes synchronously on this worker thread, so the stored status is in place
        // before any broadcast that follows it.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(STATUS, status.name());
        editor.commit();
    }

    private void broadcastPlaylistLoadedMessage(final String filename, final Playlist playlist) {
        if (playlist == null) return;
        final Intent playlistLoaded = new Intent();
        playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
        playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before sending, so receivers can read the new playlist through
        // getCurrentPlaylist.
        currentPlaylist = playlist;
        playlistLoaded.putExtra(EXTRA_FILENAME, filename);
        playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(playlistLoaded);
    }

    private void broadcastPlaylistExpandedMessage(final Playlist playlist) {
        if (playlist == null) return;
        final Intent playlistExpanded = new Intent();
        playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
        playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(playlistExpanded);
    }

    private void broadcastPlaylistSavedMessage(final String filename) {
        final Intent playlistSaved = new Intent();
        playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSaved.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(playlistSaved);
    }

    /**
     * The status explains the failure, and the filename and playlist ID are added only when the
     * caller knows them.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            error.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(error);
    }

    /**
     * The result is UNKNOWN unless a status was both set in this process and stored under the
     * STATUS key.
     */
    private static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus statusResult = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(Radio211427_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
        // A status stored by an earlier process is ignored: its work died with that process.
        if (statusSetInThisProcess && prefs != null && prefs.contains(Radio211427_PlaylistManager.STATUS)) {
            final String s = prefs.getString(Radio211427_PlaylistManager.STATUS,
                    PlaylistStatus.UNKNOWN.name());
            statusResult = PlaylistStatus.valueOf(s);
        }
        return statusResult;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * An expansion counts as loading here, and isSaving counts it as saving too.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

}
