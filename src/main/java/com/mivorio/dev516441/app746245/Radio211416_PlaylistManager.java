/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, and
 * the action of each command intent selects the job. Each job records its progress through
 * setStatus, which keeps the status in a field and in a private preferences file, so static
 * helpers such as isLoading can query it from other components. Results go out as local
 * broadcasts. A successful load or expansion also replaces the static currentPlaylist, which an
 * expand job reads as its input and a save job writes to a file. Cancel intents are intercepted in
 * onStartCommand on the main thread, so they reach the loader or expander while a job is still
 * running.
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

public class Radio211416_PlaylistManager extends IntentService {
    // service
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the last value given to setStatus; it is volatile because the worker thread writes it
     * while onDestroy reads it on the main thread, and error and not-loaded broadcasts copy its
     * name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true only by a cancel intent in onStartCommand; the load branch tests it after
     * loading and the expand branch tests it before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader ran last, for a load or a save, so a cancel and onDestroy act on that
     * loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Each expand job creates a new expander, which stays here until the next expansion; the load
     * branch's cancellation test reads it too.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    // shared preferences file name
    private static final String PREFS = "com.mivorio.dev516441.app746245.Radio211416.PlaylistManager";

    // intent actions
    private static final String ACTION_PREFIX =
            "com.mivorio.dev516441.app746245.Radio211416.PlaylistManager.";
    /**
     * Every action and broadcast name below starts with this prefix, so outside code can build or
     * match them from it.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // intent broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = 
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    // prefix of the keys for extras
    private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app746245.PlaylistManager.extra.";

    // keys for extras in broadcast intents
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // keys for extras in command intents
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // playlist files older than this (1 day) are considered stale
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000;

    /**
     * Static, so it outlives the service instance; a successful load or expansion sets it, as does
     * setCurrentPlaylist, and the expand and save jobs read it as their input.
     */
    private static Playlist currentPlaylist;

    /**
     * Starts false in each new process and becomes true on the first setStatus call; readStatus
     * reports UNKNOWN until then.
     */
    private static volatile boolean statusSetInThisProcess;

    // Calls the super IntentService(String) constructor with the name for a worker thread.
    public Radio211416_PlaylistManager() {
        super("Radio211416_PlaylistManager");
    }

    /**
     * EXPANDING counts as loading here, and isSaving also accepts EXPANDING, so during an
     * expansion isLoading, isExpanding and isSaving all return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING
               || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING
               || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Lets other code replace the playlist that the next expand or save job will read.
     */
    static void setCurrentPlaylist(Playlist uncompressedPlaylist) {
        currentPlaylist = uncompressedPlaylist;
    }

    /**
     * Returns UNKNOWN when no STATUS key has been stored yet, as well as in the case described
     * below.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A status stored by an earlier process is ignored: its work died with that process.
        if (statusSetInThisProcess && (prefs != null) && prefs.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * The field is updated first; commit() then writes the name synchronously, so a readStatus
     * call made right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        statusSetInThisProcess = true;
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /*
     * Creates an intent for loading a playlist
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        // The intent names this class as its component, so starting it delivers ACTION_LOAD to
        // onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio211416_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // The cast stores the extra as a long, because getLongExtra would ignore an int extra and
        // fall back to the one-day default; a max age of 0 makes loadPlaylist accept a file of any
        // age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,(long) 0);
        return intent;
    }

    /*
     * Handles incoming intents
     * This is doing the real work: loading, expanding and saving the playlist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The worker thread calls this for one intent at a time, so two jobs never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // retrieve the arguments from the intent
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty name is never loaded; the status becomes ERROR_LOADING instead.
                if ((playlistFilename != null) && !"".equals(playlistFilename)) {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
                    // The check runs after loading because a cancel can arrive from the main
                    // thread while load runs; the loader and expander states also cover cancels
                    // set by onDestroy.
                    if (cancelled 
                            || ((playlistLoader != null) && playlistLoader.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else {
                        if (playlist != null) {
                            notifyPlaylistLoaded(playlist, playlistFilename);
                        } else {
                            // The file was stale, missing or unreadable, or the loader failed; the
                            // STATUS extra reads STALE, NOT_FOUND or ERROR_LOADING, or still
                            // LOADING for a failed loader.
                            notifyPlaylistNotLoaded(playlistFilename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A load or setCurrentPlaylist must have supplied this input first; without it the
                // job ends at ERROR_EXPANDING with neither a filename nor an id in the broadcast.
                Playlist compressedPlaylist = Radio211416_PlaylistManager.currentPlaylist;
                if (compressedPlaylist != null) {
                    String compressedPlaylistID = compressedPlaylist.id;
                    // get the arguments from the intent
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String newPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty name; a null name passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(newPlaylistFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist uncompressedPlaylist = null;
                    // A cancel that arrived before expansion started ends the job here, before any
                    // resource array is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, compressedPlaylist.id);
                        return;
                    } else {
                        // expand the playlist
                        if (compressedPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                playlistExpander = new Playlist.PlaylistExpander(compressedPlaylist.id,
                                        compressedPlaylist.title);
                                if (playlistExpander != null) {
                                    String[] fileList = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // These descriptive fields are copied from the compressed
                                    // playlist onto the expander before expand and build run.
                                    playlistExpander.folder = compressedPlaylist.folder;
                                    playlistExpander.expandMode = compressedPlaylist.expandMode;
                                    playlistExpander.creator = compressedPlaylist.creator;
                                    playlistExpander.annotation = compressedPlaylist.annotation;
                                    playlistExpander.image = compressedPlaylist.image;
                                    playlistExpander.info = compressedPlaylist.info;
                                    uncompressedPlaylist = playlistExpander.expand(fileList, titles,
                                            descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation takes priority over a non-null result, so a cancelled expansion
                    // is neither delivered nor saved.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, compressedPlaylistID);
                    } else if (uncompressedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, and the broadcast carries its id.
                        AudioService.onPlaylistExpanded(uncompressedPlaylist);
                        // notifyPlaylistExpanded also puts the expanded playlist into
                        // currentPlaylist, so a later save job writes the expanded version.
                        notifyPlaylistExpanded(uncompressedPlaylist, compressedPlaylistID);
                        if (saveAfterExpanding) {
                            savePlaylist(uncompressedPlaylist, newPlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, compressedPlaylistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // get the arguments from the intent
                Playlist uncompressedPlaylist = Radio211416_PlaylistManager.currentPlaylist;
                String newPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(uncompressedPlaylist, newPlaylistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the loader finished and the file is fresh enough; each null
     * return, except for a cancelled or failed loader, sets a status giving the reason.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before loading, so the file's age is measured from the moment
                // the load began.
                long t1 = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    // loading did not complete
                    return null;
                }
                long fileLastModifiedTime = playlistLoader.timestamp;
                long fileAge = t1 - fileLastModifiedTime;
                // Example: with the one-day default, a file stamped 2 days before t1 has fileAge
                // 172,800,000, which is above 86,400,000, so it is STALE; a timestamp later than
                // t1 gives a negative age and is also STALE, unless maxAgeMillisecs is 0 or less.
                if ((maxAgeMillisecs <= 0)
                        || ((fileAge >= 0) && (fileAge <= maxAgeMillisecs))) {
                    playlist = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                }
            } catch (FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    /**
     * Used by the save job and by expand-then-save; any path that does not reach SAVED ends in
     * ERROR_SAVING and an error broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistLoader makes a cancel target this save; onDestroy leaves it alone
            // while status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                notifyPlaylistSaved(filename);
                return;
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Receivers tell failures apart by the STATUS extra; load and save errors carry the filename,
     * and expand errors carry the playlist id.
     */
    private void broadcastError(String playlistFilename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void notifyPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is replaced before sending, so a receiver that calls
            // getCurrentPlaylist already sees the new one.
            Radio211416_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void notifyPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void notifyPlaylistExpanded(Playlist playlist, String playlistIDToRestore) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Uses the same order as notifyPlaylistLoaded: replace the static playlist, then
            // broadcast.
            Radio211416_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void notifyPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent reaches onHandleIntent, so every broadcast method can
        // use this manager, which delivers only within the app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop any running load or expansion
        if ((status != PlaylistStatus.SAVING)
            && (playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
