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
 * A service that handles asynchronous playlist loading, saving and expanding actions. Communication
 * is via intents.
 */
public class Radio211432_PlaylistManager extends IntentService {
    // Package-wide constants ---------------------------------------------------------------------

    static final String STATUS = "STATUS";

    // Private constants ========================================================================

    /**
     * A prefix for {@link #ACTION_LOAD}, {@link #ACTION_SAVE}, {@link #ACTION_CANCEL} and {@link
     * #ACTION_EXPAND} intents, also used as the name of the status preferences.
     */
    private static final String ACTION_PREFIX =
            "com.mivorio.dev516441.app746245.Radio211432.PlaylistManager";

    /**
     * An intent action specifying that a playlist is to be loaded lazily
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";

    /**
     * An intent action specifying that the in-memory current playlist is to be saved
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";

    /**
     * An intent action specifying that any outstanding action is to be cancelled
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    /**
     * An intent action specifying a PlaylistTrack expansion operation to be started or continued.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";

    /**
     * An intent action specifying that {@link Playlist} loading has completed successfully.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";


    /**
     * An intent action specifying that an error has occurred.
     */
    private static final String ACTION_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

    /**
     * An intent action specifying that {@link Playlist} loading has failed for some reason and that
     * the playlist is therefore not available to other components that may need to make use of it.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";


    /**
     * An intent action specifying that {@link Playlist} expansion has been completed successfully
     */
    private static final String ACTION_PLAYLIST_EXPANDED =
            ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";

    /**
     * An intent action specifying that {@link Playlist} saving has been completed successfully
     */
    private static final String ACTION_PLAYLIST_SAVED =
            ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";

    /**
     * An integer extra specifying a resource id for a StringArray, - the file names to associate
     * with a newly expanded playlist.
     */
    static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev516441.app746245.PlaylistManager.extra.FILES_RES_ID";

    /**
     * An integer extra specifying a resource id for a StringArray, - the titles to associate with a
     * newly expanded playlist.
     */
    static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev516441.app746245.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * An integer extra specifying a resource id for a StringArray, - the descriptions to associate
     * with a newly expanded playlist.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev516441.app746245.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * An integer extra specifying a resource id for a StringArray, - the track types to associate
     * with a newly expanded playlist.
     */
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev516441.app746245.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * A String extra specifying a file to use for an operation
     */
    static final String EXTRA_FILENAME =
            "com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME";

    /**
     * A String extra specifying a playlist id to use for an operation
     */
    static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev516441.app746245.PlaylistManager.extra.PLAYLIST_ID";


    /**
     * A String extra specifying a status from the PlaylistStatus enum
     */
    static final String EXTRA_STATUS =
            "com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS";

    /**
     * A long extra specifying the maximum age in milliseconds of a playlist to be loaded
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev516441.app746245.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * A boolean extra that can be used to request automatic saving of an expansion operation
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev516441.app746245.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Private members ==========================================================================

    /**
     * The broadcast manager
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The PlaylistLoader, kept so that it can be cancelled asynchronously
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The PlaylistExpander, kept so that it can be cancelled asynchronously
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The PlaylistStatus
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Whether a cancel action has been received
     */
    private volatile boolean cancelled;

    /**
     * The most recently loaded or expanded playlist (in memory)
     */
    private static Playlist currentPlaylist;

    /**
     * Set by setStatus; until then a stored status is from an earlier process
     */
    private static volatile boolean statusSetInThisProcess;

    /**
     * The name passed to IntentService names its single worker thread. That thread runs
     * onHandleIntent for one intent at a time, in arrival order.
     */
    public Radio211432_PlaylistManager() {
        super("Radio211432_PlaylistManager");
    }

    // Package-wide static ========================================================================

    /**
     * Creates an intent for loading a particular playlist file
     *
     * @param context  the {@link android.content.Context}
     * @param filename the file to load
     * @return the intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The max age is set to 0, which loadPlaylist treats as "no maximum". An intent that lacks
        // this extra gets the 24-hour default in onHandleIntent instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio211432_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Loads a playlist from the file with the given name
     *
     * @param filename          the file to load from
     * @param maxAgeMilliSeconds the maximum age for the playlist (zero or less means no maximum)
     * @return the loaded playlist (or null)
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
        // Kept in a field so that a cancel handled on the main thread in onStartCommand can mark
        // this loader while the worker thread is blocked in open.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The start time is taken before open, so the age is measured from when the
                // request began, not from when the file finished opening.
                long start = System.currentTimeMillis();
                // NB blocks here
                loader.load(this, filename);
                // Returns null without changing the status. The caller tells cancellation apart
                // from failure by checking the loader and the cancelled flag afterwards.
                if (loader.isCancelled() || loader.isFailed()) {
                    return null;
                }
                long age = start - loader.timestamp;
                // The age limit applies only when it is positive. A timestamp in the future
                // (negative age) also counts as stale. For example, with a limit of 86,400,000 ms
                // and a file stamped 25 hours earlier, the age is 90,000,000 ms, so the result is
                // STALE and read is skipped.
                if (maxAgeMilliSeconds > 0 && (age < 0 || age > maxAgeMilliSeconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                Playlist playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before the caller stores it as
                // currentPlaylist and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Returns the prefix used for broadcast intent actions (used to give a common initial element
     * for intent filter actions)
     *
     * @return the prefix
     */
    public static String getActionPrefix() {
        // The trailing dot lets a filter match every broadcast action by this common prefix.
        return ACTION_PREFIX + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Private ==================================================================================

    /**
     * Saves the given playlist to the specified file
     *
     * @param playlist the playlist to be saved
     * @param filename the filename to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, is reported as ERROR_SAVING. The error
        // broadcast then carries no filename when the filename was null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the loader starts, so onDestroy sees it and leaves this save
        // running.
        setStatus(PlaylistStatus.SAVING);
        // This replaces any loader left from a previous load, so a later cancel targets the saving
        // loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            // NB blocks here
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set and persist the given status
     *
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        statusSetInThisProcess = true;
        // The status is persisted under ACTION_PREFIX so the static isLoading, isSaving and
        // isExpanding can read it without a service instance.
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                // commit writes synchronously, so a status read straight after this call sees the
                // new value. This blocks only the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error with the current status for the given file or playlist
     *
     * @param filename   the filename
     * @param playlistId the playlist id
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error carries the current status, so every caller must call setStatus before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns whether the manager is expanding
     *
     * @param context a ContextWrapper
     * @return true if the manager is expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns whether playlist loading or expanding is in progress
     *
     * @param context a ContextWrapper
     * @return true if playlist loading or expanding is in progress
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as both loading and saving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether playlist saving or expanding is in progress
     *
     * @param context a ContextWrapper
     * @return true if playlist saving or expanding is in progress
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the persisted status
     *
     * @param context a ContextWrapper
     * @return the PlaylistStatus
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has ever been stored. valueOf throws
        // IllegalArgumentException if the stored string is not a PlaylistStatus name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        // A status stored by an earlier process is ignored: its work died with that process.
        if (statusSetInThisProcess && prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Overridden methods -------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must be set here before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. This lets a cancel
        // take effect while the worker is still blocked on an earlier intent. The cancel intent is
        // still queued, and onHandleIntent ignores it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // This reads the in-memory status field, not the persisted one.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            // Saving is not cancelled, anything else is cancelled here
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Cancel the expansion, the service is going away
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and leaves the persisted status unchanged.
        if (intent == null) {
            return;
        }
        Playlist playlist = null;
        // NB actions are executed synchronously so as to avoid collisions in the use of memory and
        // file resources
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The 24-hour default (24*60*60*1000 = 86,400,000 ms) applies only when the extra is
            // missing.
            long maxAgeMilliSeconds =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAgeMilliSeconds);
            // Cancellation is checked after loading and overrides any result. A playlist loaded
            // just before the cancel is discarded, and currentPlaylist keeps its old value.
            if (cancelled ||
                    (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only on a successful load. A failed load leaves the
                    // previous playlist in place.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // This saves whatever currentPlaylist holds. If nothing has been loaded or expanded
            // yet, it is null and the save reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // This local copy keeps the playlist as it was before expansion, even after the static
            // field is replaced with the expanded result.
            Playlist currentPlaylist = Radio211432_PlaylistManager.currentPlaylist;
            if (currentPlaylist != null) {
                String currentId = currentPlaylist.id;
                // Each resource id defaults to 0 when its extra is absent.
                // Resources.getStringArray throws NotFoundException for an id that does not exist,
                // so all four extras are needed.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty check. savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(
                                currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descriptions = res.getStringArray(descriptionsId);
                            String[] trackTypes = res.getStringArray(trackTypesId);
                            // These fields are assigned by reference from the current playlist.
                            expander.folder = currentPlaylist.folder;
                            expander.expandMode = currentPlaylist.expandMode;
                            expander.creator = currentPlaylist.creator;
                            expander.annotation = currentPlaylist.annotation;
                            expander.image = currentPlaylist.image;
                            expander.info = currentPlaylist.info;
                            // NB blocks here
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expand takes precedence over any result, and currentPlaylist is
                // left unchanged.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces currentPlaylist before the save below, so
                        // the save writes the expanded version.
                        Radio211432_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (save) {
                        // The save runs after the expanded broadcast. Its own outcome replaces
                        // EXPANDED as the status, either SAVED or ERROR_SAVING with an error
                        // broadcast.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentId);
                }
                return;
            }
            // Reached only when there was no current playlist to expand. The error carries no
            // playlist id.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand in order to set the cancelled flag as soon as possible
        }
    }
}
