/*
 * Runs playlist work on an IntentService worker thread: a load intent reads a playlist file and
 * accepts it only if it is young enough, an expand intent builds a new playlist from the current
 * one plus four string-array resources and may save it, and a save intent writes the current
 * playlist to a file. Each step records a PlaylistStatus in a field and in private
 * SharedPreferences, which the static is* queries read back. Each outcome is announced by a local
 * broadcast. The static currentPlaylist links the steps, and cancel requests are caught in
 * onStartCommand on the main thread.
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

public class Radio211408_PlaylistManager extends IntentService {
    /**
     * Action strings start with this prefix and so do the broadcast names below, while the extra
     * keys use the separate EXTRA_PREFIX.
     */
    private static final String PREFIX             = "com.mivorio.dev516441.app746245.Radio211408.PlaylistManager.";
    private static final String ACTION_LOAD        = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND      = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE        = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL      = PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX   = PREFIX + "broadcast.";
    /**
     * Receivers read FILENAME, PLAYLIST_ID and STATUS extras from these broadcasts; which extras
     * are present depends on the outcome, as set in onHandleIntent, savePlaylist and
     * broadcastError.
     */
    public static final String PLAYLIST_LOADED     = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED   = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED      = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ERROR               = BROADCAST_PREFIX + "ERROR";
    public static final String EXTRA_PREFIX             = "com.mivorio.dev516441.app746245.PlaylistManager.extra.";
    public static final String PLAYLIST_ID              = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String FILENAME                 = EXTRA_PREFIX + "FILENAME";
    public static final String STATUS                   = EXTRA_PREFIX + "STATUS";
    /**
     * If a load intent lacks this extra, DEFAULT_MAX_AGE is used; a value of zero or less accepts
     * a playlist of any age.
     */
    public static final String MAX_AGE_MILLISECS        = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String TRACK_TYPES_RES_ID       = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID      = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String FILES_RES_ID             = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String TITLES_RES_ID            = EXTRA_PREFIX + "TITLES_RES_ID";
    /**
     * This flag is ignored when FILENAME is the empty string; with a null FILENAME it is still
     * read, and the save then fails with ERROR_SAVING.
     */
    public static final String SAVE_AFTER_EXPANDING     = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String PREFS_NAME = "com.mivorio.dev516441.app746245.Radio211408.PlaylistManager";
    /**
     * Key under which setStatus stores the enum's name().
     */
    private static final String STATUS_PREFERENCE = "STATUS";
    
    private static final long DEFAULT_MAX_AGE = 86400000L; // 24 hours in ms
    
    /**
     * onHandleIntent writes these fields on the worker thread, and onStartCommand and onDestroy
     * read them on the main thread, so they are volatile and a cancel is seen at once.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a cancel request sets this, and it stays true for the rest of this instance's life, so
     * any later load or expand handled here reports as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Shared by all instances and by static callers; it is replaced after a successful load or
     * expand, and it is the input for expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * False in every new process, so getStatus ignores a persisted status until setStatus has run
     * in this process.
     */
    private static volatile boolean statusSetInThisProcess;
    private LocalBroadcastManager broadcastManager = null;

    public Radio211408_PlaylistManager() {
        super("Radio211408_PlaylistManager");
    }
    
    /**
     * Callers use this to build or match names that share the action prefix, including the
     * broadcast names.
     */
    public static String getActionPrefix() {
        return PREFIX;
    }
    
    /**
     * A max age of 0 makes loadPlaylist accept the stored playlist however old it is, instead of
     * falling back to the default.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio211408_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * EXPANDING counts as both loading and saving, because an expand intent can end by saving its
     * result.
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    private static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A status stored by an earlier process is ignored: its work died with that process.
        if (statusSetInThisProcess && (settings != null) && settings.contains(STATUS_PREFERENCE)) {
            // setStatus stores the enum's name(), which valueOf maps back to the constant.
            status = PlaylistStatus.valueOf(settings.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
    /**
     * Seeds the playlist that a later expand or save works on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Fetched once so that every broadcast goes through the app-local LocalBroadcastManager.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // During a save, loader holds the saver created by savePlaylist, so it is left to finish;
        // otherwise a pending or running load is marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Keeps the field, the process flag and the stored preference in step; commit writes
     * synchronously, so static status queries see the new value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        statusSetInThisProcess = true;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS_PREFERENCE, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns the playlist only when it loads and passes the age check, otherwise null with status
     * STALE, NOT_FOUND or ERROR_LOADING; if the loader is cancelled or failed, it returns null and
     * leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from when the request started.
                final long now = System.currentTimeMillis();

                // make the loader load the playlist into the data object, then
                // if it wants to, get the data object and treat it as a playlist
                loader.load(this, filename);

                // get out if the loader finished prematurely (eg. cancelled)
                if (loader.isCancelled() || loader.isFailed()) {
                    return playlist;
                }
                
                // With maxAgeMillis 86400000 and a timestamp one hour before now, age is 3600000
                // and the playlist is FRESH; a timestamp later than now gives a negative age,
                // which is STALE unless maxAgeMillis is 0 or less.
                final long age = now - loader.timestamp;
                if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    
                    // Set the playlist in AudioService immediately because we need it right away
                    // for calculating the cache sizes.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an ERROR broadcast; on
     * success the status becomes SAVED and PLAYLIST_SAVED carries the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            
            // Replaces the loader field, so a cancel that arrives now reaches this saver, while
            // onDestroy skips it because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                // broadcast that we are finished
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * STATUS is the current status field, so callers set the failing status first; filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playListId) {
        // broadcast error
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(FILENAME, filename);
        }
        if (playListId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID, playListId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still queued by super.onStartCommand below, and
                // onHandleIntent ignores it.
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // A missing extra means the 24-hour default, not the no-limit 0 that
                // createLoadIntent sets.
                final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The cancel check comes first, so a playlist that did finish loading is still
                    // dropped and reported as CANCELLED_LOADING.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // broadcast play list load
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so that a receiver calling
                            // getCurrentPlaylist gets this playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(FILENAME, filename);
                            broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // broadcast that we didn't get a data file

                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS tells receivers the reason: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when the loader failed without throwing.
                        broadcastIntent.putExtra(STATUS, status.name());
                        broadcastIntent.putExtra(FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
    
                Playlist playlist = null;
                Playlist playlist2; // Don't mess with original
                // The original is only read; the expander builds a separate playlist, and
                // currentPlaylist is swapped only on success.
                playlist2 = currentPlaylist;
                String playlistId = null;
                if (playlist2 != null) {
                    playlistId = playlist2.id;
                    // Missing ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that is not a string-array resource,
                    // so all four extras are required.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(FILENAME);
                    boolean save = false;
                    // An empty FILENAME turns saving off, but a null one does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    }
    
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist2.id);
                        return;
                    } else if (playlist2 != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // expand the playlist adding data from the resources
                            expander = new Playlist.PlaylistExpander(playlist2.id, playlist2.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] types = resources.getStringArray(typesResId);
                                // Playlist-level fields are copied from the current playlist so
                                // the expanded one keeps them; the arrays passed to expand supply
                                // the rest.
                                expander.folder = playlist2.folder;
                                expander.expandMode = playlist2.expandMode;
                                expander.creator = playlist2.creator;
                                expander.annotation = playlist2.annotation;
                                expander.image = playlist2.image;
                                expander.info = playlist2.info;
    
                                playlist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
    
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before the broadcast
                        // receivers are told.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	        	        currentPlaylist = playlist;
    	                    broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
    	                    broadcastManager.sendBroadcast(broadcastIntent);
                       }
                        // The status then moves from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING, and the save sends its own second broadcast.
                        if (save) {
                            // save it back to the file so next time we don't have to do it all again
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // no expanded playlist, ie. an error occurred
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist to expand, the error carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if nothing has been loaded, expanded or
                // set, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            	;
            }
        }
    }

}
