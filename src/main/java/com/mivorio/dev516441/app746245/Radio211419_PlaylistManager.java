/*
 * Runs playlist work on an IntentService worker thread: a LOAD intent reads a saved playlist file
 * and accepts it only if it is young enough, an EXPAND intent builds a fuller playlist from four
 * string-array resources, and a SAVE intent writes the current playlist back to a file. Each
 * outcome is announced through local broadcasts whose action names share the prefix from
 * getActionPrefix. The chosen playlist lives in a static field shared by all instances, so EXPAND
 * and SAVE depend on an earlier LOAD or setCurrentPlaylist. Progress is kept in a status field
 * mirrored to SharedPreferences, which the static is* checks read. A CANCEL intent is acted on in
 * onStartCommand on the main thread instead of waiting in the queue behind running work.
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

public class Radio211419_PlaylistManager extends IntentService {

    // The manager used for local broadcasts
    private LocalBroadcastManager broadcastManager;

    /**
     * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
     * broadcast.ERROR, so senders and receivers must build names the same way.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev516441.app746245.Radio211419.PlaylistManager.";
    }

    // The active playlist, set after loading and replaced after expanding
    private static Playlist currentPlaylist;

    // Creates an intent that loads the given playlist file
    static Intent createLoadIntent(
            final Context context,
            final String filename
    ) {
        // Passing 0 as the maximum age turns off the staleness check in loadPlaylist, whose test
        // applies only when the limit is above zero.
        return new Intent(
                getActionPrefix() + "action.LOAD",
                null,
                context,
                Radio211419_PlaylistManager.class
        ).putExtra(
                EXTRA_FILENAME,
                filename
        ).putExtra(
                EXTRA_MAX_AGE_MILLISECS,
                0L
        );
    }

    /**
     * The current status of the manager
     */
    private volatile PlaylistStatus status;

    /**
     * The file store used for loading or saving; cancelled on request
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The builder used for expanding; cancelled on request
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent, which is why it is volatile; it is checked after loading and before
     * expanding.
     */
    private volatile boolean cancelled;

    /**
     * Default constructor
     */
    public Radio211419_PlaylistManager() {
        super("Radio211419_PlaylistManager");
        // Stays UNKNOWN until the first handled intent calls setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // broadcastError and the success broadcasts all use this manager, and they run only after
        // onCreate has set it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop unfinished work, but let a running save complete
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // the running loader or expander at once instead of waiting for the current onHandleIntent
        // call to end.
        if (intent != null &&
                (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf asks the system to destroy the service, which leads to onDestroy; the
            // intent is still passed to super below and queued like any other.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Load intended?
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // The stored status lets other components check progress through
                // isLoading.
                setStatus(PlaylistStatus.LOADING);

                // Read the filename and the maximum age of the saved playlist
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the limit defaults to 86400000 ms, that is 24 hours;
                // createLoadIntent always sends 0, meaning no limit.
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L
                );

                Playlist playlist = null;

                // Load the serialized data file, which is the last saved Playlist
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // If cancelled, break out now
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    // Any of the three cancel signals wins over a result, so a playlist that did
                    // load is dropped and currentPlaylist keeps its old value, though loadPlaylist
                    // has already passed the playlist to AudioService.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        // Broadcast that this playlist loaded successfully
                        final Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist changes only on success, so a failed or stale load keeps
                        // the previous playlist for EXPAND and SAVE.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Broadcast that a Playlist that is FRESH is not available
                    final Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // status still holds what loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING, or LOADING when the loader reported failure without throwing.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expanded = null;

                // Expand the current playlist
                final Playlist playlist = currentPlaylist;
                // EXPAND works on the playlist left by the last LOAD, EXPAND or
                // setCurrentPlaylist; with none it ends in ERROR_EXPANDING and an error broadcast
                // carrying only the status extra.
                if (playlist != null) {
                    final String playlistId = playlist.id;

                    // All four resource IDs default to 0 and go straight to getStringArray, which
                    // throws Resources.NotFoundException for an ID that does not exist, so callers
                    // must supply each one.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID,
                            0
                    );
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID,
                            0
                    );
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID,
                            0
                    );
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID,
                            0
                    );

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs both the flag extra and a filename; an empty
                    // name forces it off here, and a null name is rejected later by savePlaylist
                    // with ERROR_SAVING.
                    final boolean save = ("".equals(filename)) ? false :
                            intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING,
                                    false
                            );

                    // If cancelled, report it
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        // Expand the playlist - onHandleIntent() executes serially,
                        // which is why this code does not need to be synchronized
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before expand runs so that
                            // onStartCommand and onDestroy can cancel it mid-expansion.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Copy the playlist's fields
                                expander.folder = playlist.folder;
                                expander.expandMode = playlist.expandMode;
                                expander.creator = playlist.creator;
                                expander.annotation = playlist.annotation;
                                expander.image = playlist.image;
                                expander.info = playlist.info;

                                // The built playlist is only held locally; currentPlaylist changes
                                // only after the cancel check below passes.
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // If cancelled, break out now
                    if (expander != null && expander.isCancelled()) {
                        // An expansion cancelled from the main thread discards its result even if
                        // build returned a playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expanded != null) {
                        // EXPANDED is set before AudioService and the broadcast see the playlist;
                        // a following save then moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Pass the expanded Playlist to the AudioService
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            // Broadcast that this playlist expanded successfully
                            final Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expanded;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Save the Playlist data to the same disk file if this option set in Intent
                        if (save) {
                            // The target is the file named in this EXPAND intent; nothing here
                            // compares it with the file used by LOAD.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Save the current Playlist
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME)
                );
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Load a playlist from a serialized data file
     *
     * @param filename The file to load
     * @param maxAgeMillis The maximum age of the saved playlist, or 0 for no limit
     * @return The Playlist, or null if not loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // This local hides the status field; it only feeds setStatus, and the broadcasts read the
        // field.
        PlaylistStatus status;
        Playlist playlist = null;
        // Stored in the field before load starts so that a CANCEL from the main thread can mark
        // this loader cancelled while it reads.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Load a serialized data file, e.g. Playlist instance
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null without changing status, leaving LOADING
                // for the caller to deal with.
                if (loader.isCancelled() || loader.isFailed()) {
                    return null;
                }

                // Check the age of the playlist
                final long age = now - loader.timestamp;
                // Example: now 10,000, timestamp 4,000, limit 5,000 gives age 6,000, above the
                // limit, so STALE; a timestamp later than now gives a negative age and is also
                // STALE.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Load the playlist
                playlist = loader.createPlaylist(this);
                // FRESH is recorded before AudioService is told, and onHandleIntent may still turn
                // the outcome into CANCELLED_LOADING afterwards.
                setStatus(PlaylistStatus.FRESH);

                // Pass the loaded Playlist to the AudioService
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfe) {
                // A missing file becomes NOT_FOUND and any other IOException becomes
                // ERROR_LOADING; this catch must stay before the IOException one, since
                // FileNotFoundException is its subclass and would otherwise be caught there.
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }

        return playlist;
    }

    /**
     * Save the Playlist to a file
     *
     * @param playlist The Playlist
     * @param filename The file to save, as a serialized Playlist
     */
    private void savePlaylist(
            final Playlist playlist,
            final String filename
    ) {
        boolean saved = false;

        // A null playlist, a null filename or an empty filename skips the write and falls through
        // to the error branch below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wrapping the playlist replaces the field, so onDestroy sees status
            // SAVING and leaves this write running.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // saved becomes true only after save returns, so an IOException leaves it
                    // false and ERROR_SAVING is reported below.
                    saved = true;

                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast that the playlist was saved
                    final Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        // Every path that did not finish the write ends here with ERROR_SAVING and an error
        // broadcast that carries the filename when it is not null.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sends broadcast.ERROR with the current status field as its status extra, so callers must
     * call setStatus first; filename and playlist id are added only when they are not null.
     */
    private void broadcastError(
            final String filename,
            final String playlistId
    ) {
        final Intent errorBroadcastIntent = new Intent();

        errorBroadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorBroadcastIntent);
    }

    /**
     * Keeps the status in memory and in SharedPreferences under STATUS, with commit writing on the
     * calling thread, and flags this process so that readStatus uses the stored value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        statusSetInThisProcess = true;

        final SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "STATUS",
                        status.name()
                );
                editor.commit();
            }
        }
    }

    /**
     * An expansion counts as loading, so callers waiting for a playlist also wait through EXPAND.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reports true during SAVING and also during EXPANDING.
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A status stored by an earlier process is ignored: its work died with that process.
        if (statusSetInThisProcess && prefs != null && prefs.contains("STATUS")) {
            // Within this class only setStatus writes STATUS, always a PlaylistStatus name, so
            // valueOf finds a constant; any other string would make it throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Any caller can read or replace the playlist that EXPAND and SAVE work on, including between
     * intents.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Being static, it starts as false in each new process; this lets readStatus tell a status
     * written by this process from one left by an earlier process.
     */
    private static volatile boolean statusSetInThisProcess;

    /**
     * Preferences file shared by setStatus and readStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev516441.app746245.Radio211419.PlaylistManager";

    private static final String EXTRA_FILENAME = "com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app746245.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app746245.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app746245.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app746245.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app746245.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app746245.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app746245.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries PlaylistStatus.name() on error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS";
}
