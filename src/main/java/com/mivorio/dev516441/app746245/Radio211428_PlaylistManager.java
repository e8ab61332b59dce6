/*
 * Runs playlist jobs in an IntentService: LOAD reads a playlist file, EXPAND builds a playlist
 * from string-array resources, and SAVE writes one, with outcomes sent as local broadcasts whose
 * actions start with getActionPrefix(). CANCEL is caught in onStartCommand on the main thread,
 * which flags the running loader or expander, while onHandleIntent runs the other actions one at a
 * time on the worker thread. Progress is kept in the status field and copied into
 * SharedPreferences, so the static isLoading, isSaving and isExpanding checks can read it. The
 * static current playlist links the steps: LOAD and EXPAND set it, and EXPAND and SAVE need it
 * already set.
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

public class Radio211428_PlaylistManager extends IntentService {

    /**
     * Starts each action and broadcast name handled here; with its trailing dot cut off it also
     * names the SharedPreferences file shared by getStatus and setStatus.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev516441.app746245.Radio211428.PlaylistManager.";
    }


    /**
     * Set in onCreate; every result goes out through it, so only receivers registered with
     * LocalBroadcastManager in this process get them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Expander and loader hold the job in progress so that a CANCEL or onDestroy on the main
     * thread can stop it; savePlaylist also replaces loader with a saving loader.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Last value given to setStatus; error and not-loaded broadcasts report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Shared by all instances of the service: written after a successful LOAD or EXPAND and read
     * as the input of EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Static, so it starts false in each new process and turns true on the first setStatus.
     */
    private static volatile boolean statusSetInThisProcess;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Radio211428_PlaylistManager() {
        super("Radio211428_PlaylistManager");
    }


    /**
     * EXPANDING counts as loading and saving too: with EXPANDING stored, isExpanding, isLoading
     * and isSaving all return true, while with SAVING stored only isSaving does.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Maps the stored name back with valueOf, which throws IllegalArgumentException if the stored
     * string names no PlaylistStatus constant.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0,
                getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        // A status stored by an earlier process is ignored: its work died with that process.
        if (statusSetInThisProcess && prefs != null && prefs.contains("STATUS"))
            retVal = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return retVal;
    }

    /**
     * Sends the ERROR broadcast with the current status; filename and playlist id are added only
     * when non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            i.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            i.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Builds an explicit LOAD intent for this service; the zero max age overrides the one-day
     * default that onHandleIntent would otherwise apply.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
                Radio211428_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", filename);
        // a max age of 0 disables the staleness check
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null with the reason left in status. Age counts from the
     * moment the load started: with a max age of 86400000 and a file timestamp two days earlier,
     * the age of 172800000 exceeds it and the result is STALE; a timestamp later than now gives a
     * negative age and is STALE too. A cancelled or failed loader returns null and leaves status
     * unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist retVal = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                // A missing file surfaces as FileNotFoundException and maps to NOT_FOUND; any
                // other IOException maps to ERROR_LOADING.
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long playlistAge = now - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        retVal = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(retVal);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return retVal;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME");
                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(
                        "com.mivorio.dev516441.app746245.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // An empty or missing filename fails at once with ERROR_LOADING, without creating
                // a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load returns and takes precedence:
                    // CANCELLED_LOADING is reported even if loadPlaylist returned a playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is made current before the broadcast, so a receiver
                            // calling getCurrentPlaylist sees it.
                            setCurrentPlaylist(playlist);
                            i.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", filename);
                            i.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // The status sent gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or
                        // still LOADING when the loader failed without throwing.
                        Intent i = new Intent();
                        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // EXPAND needs a current playlist from an earlier LOAD, EXPAND or
                // setCurrentPlaylist; without one it ends in the ERROR_EXPANDING branch with no
                // playlist id.
                Playlist srcPlaylist = Radio211428_PlaylistManager.getCurrentPlaylist();
                if (srcPlaylist != null) {
                    String playlistId = srcPlaylist.id;
                    // All four ids must name string-array resources: a missing extra reads as 0,
                    // and getStringArray throws for an id it cannot find.
                    int filesResId = intent.getIntExtra(
                            "com.mivorio.dev516441.app746245.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.mivorio.dev516441.app746245.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev516441.app746245.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev516441.app746245.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag set and a filename other than ""; a null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(
                                    "com.mivorio.dev516441.app746245.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL that arrived before expansion starts ends the job here, without
                    // building an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                        return;
                    } else if (srcPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander gets the source's id and title, its other fields are
                            // copied from the source below, and the tracks come from the four
                            // resource arrays.
                            expander = new Playlist.PlaylistExpander(srcPlaylist.id,
                                    srcPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.folder = srcPlaylist.folder;
                                expander.expandMode = srcPlaylist.expandMode;
                                expander.creator = srcPlaylist.creator;
                                expander.annotation = srcPlaylist.annotation;
                                expander.image = srcPlaylist.image;
                                expander.info = srcPlaylist.info;

                                // If build returns null, the ERROR_EXPANDING branch below reports
                                // it.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // As in LOAD, a cancel during expansion takes precedence over any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before the broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            i.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }

                        // The save runs on this worker thread after the broadcast, so
                        // PLAYLIST_EXPANDED goes out before PLAYLIST_SAVED or the save error.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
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

                // Saves whatever playlist is current; with none, or with no filename, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = Radio211428_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf ends the service, which leads to onDestroy.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Wraps the playlist in a new loader and writes it; because the loader is kept while status is
     * SAVING, onDestroy will not cancel it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field, marks the process as having a status and stores the name; commit writes
     * synchronously, so a getStatus right after returns the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        statusSetInThisProcess = true;
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0,
                getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
}
