/*
 * Runs playlist work (load from a file, expand the current playlist from resource string arrays,
 * save to a file, cancel) one intent at a time on the IntentService worker thread. onHandleIntent
 * dispatches on the action. Each branch records progress with setStatus, which writes the status
 * name to shared preferences so the static isLoading, isExpanding and isSaving helpers can read it
 * from other components. Each branch then reports its outcome as a local broadcast whose action
 * starts with getActionPrefix(). The static currentPlaylist links the steps: a successful load or
 * expansion replaces it, and expand and save read it as input. Cancel intents are acted on in
 * onStartCommand, ahead of queued work.
 */
package com.mivorio.dev516441.app746245;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass that loads, expands and saves playlists on a
 * separate handler thread. Results are reported through local broadcasts,
 * and the current status is kept in shared preferences so that activities
 * can read it with isLoading(), isExpanding() and isSaving().
 */
public class Radio211420_PlaylistManager extends IntentService {
    // class-level settings -------------------------------------------
    static final String ACTION_LOAD = "com.mivorio.dev516441.app746245.Radio211420.PlaylistManager.action.LOAD";

    // Assigned only by onCreate()
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    // Assigned only by setStatus()
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Set when a cancel intent arrives; checked after loading and
    // before expanding
    private volatile boolean cancelled;
    // ----------------------------------------------------------------

    private volatile Playlist.PlaylistLoader fileLoader;
    /**
     * Like fileLoader above, this is volatile because onStartCommand and onDestroy cancel, from
     * the main thread, the workers that onHandleIntent creates and runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Shared by all instances and read through getCurrentPlaylist(). It is replaced after a
     * successful load or expansion, or by setCurrentPlaylist, and is the input of the EXPAND and
     * SAVE actions.
     */
    private static Playlist currentPlaylist;
    /**
     * Starts false in each new process and becomes true on the first setStatus call; until then
     * readStatus reports UNKNOWN whatever the preferences hold.
     */
    private static volatile boolean statusSetInThisProcess;

    /**
     * Static factory method to create an intent that loads the given
     * playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String folder)
    {
        // Naming the class makes this an explicit intent for this service, so starting it queues a
        // LOAD for onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio211420_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", folder);
        // A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
        // maxAgeMillis > 0; without this extra, onHandleIntent would use its one-day default.
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads the playlist stored in the given file. Returns null if loading
     * was cancelled or failed, or if the stored playlist is older than
     * maxAgeMillis (when maxAgeMillis is positive).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stays null on every path except a fresh, successful load, including the
        // FileNotFoundException and IOException branches.
        Playlist p = null;

        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // The clock is read before load(), so the age is measured from the start of this
                // call rather than after a slow read.
                final long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                // Stop if loading was cancelled or failed
                if (fileLoader.isCancelled() || fileLoader.isFailed()) {
                    // The status is left as it was here; onHandleIntent then reports
                    // CANCELLED_LOADING if a cancel was seen, otherwise PLAYLIST_NOT_LOADED with
                    // the current status.
                    return null;
                }
                final long cacheAge = now - fileLoader.timestamp;
                // if cache is too old
                if (maxAgeMillis > 0 && (cacheAge < 0 || cacheAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                p = fileLoader.createPlaylist(this);
                // FRESH is recorded and AudioService notified before onHandleIntent stores the
                // playlist as currentPlaylist and broadcasts it.
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(p);
            }
            catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
                // of PLAYLIST_NOT_LOADED can tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Returns the common prefix string for the actions and broadcasts used by this service.
     */
    public static String getActionPrefix() {
          // Broadcast actions are this prefix plus a suffix, e.g. prefix + "broadcast.ERROR"; the
          // action strings matched in onHandleIntent share the prefix followed by "action.".
          return "com.mivorio.dev516441.app746245.Radio211420.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that EXPAND and SAVE will use, without changing the stored
     * status or sending a broadcast.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Writes the playlist through a PlaylistLoader built from it. Success ends with SAVED and a
     * PLAYLIST_SAVED broadcast carrying the filename. A null playlist, a null or empty filename,
     * or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Storing the loader in the shared field lets onDestroy see this save, and it skips
            // cancelling the loader while the status is SAVING.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent result = new Intent();
                result.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                result.addCategory(Intent.CATEGORY_DEFAULT);

                result.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(result);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached by both the rejected-input path and the IOException path; success returns before
        // this line.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates both the in-memory field read by broadcastError and the preferences copy read by
     * readStatus. commit() writes synchronously, so the stored value is current for other threads
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        statusSetInThisProcess = true;
        SharedPreferences sp = getSharedPreferences(
            "com.mivorio.dev516441.app746245.Radio211420.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString("STATUS", status.name());
                e.commit();
            }
        }
    }

    /**
     * Returns the stored status, or UNKNOWN when nothing was set in this process or no STATUS key
     * exists yet.
     */
    private static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        SharedPreferences sp = ctx.getSharedPreferences(
            "com.mivorio.dev516441.app746245.Radio211420.PlaylistManager", Context.MODE_PRIVATE);
        // A status stored by an earlier process is ignored: its work died with that process.
        if (statusSetInThisProcess && sp != null && sp.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sp.getString(
                "STATUS", PlaylistStatus.UNKNOWN.name()));
        } else {
            result = PlaylistStatus.UNKNOWN;
        }
        return result;
    }

    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        // EXPANDING is counted here and in isLoading, so while a playlist is being expanded both
        // helpers return true.
        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sends the generic ERROR broadcast with the current status name, so callers set the failure
     * status first. The filename and pid extras are added only when non-null, so receivers must
     * allow for their absence.
     */
    private void broadcastError(String filename, String pid)
    {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", filename);
        }
        if (pid != null) {
            intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.PLAYLIST_ID", pid);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
      * Creates the service; the name is used for the worker thread.
      */
    public Radio211420_PlaylistManager() {
            super("Radio211420_PlaylistManager");
    }

    /*
    * Called after this service is created.
    */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every result goes through this in-process manager, so only receivers registered with
        // LocalBroadcastManager in this app get them. Because onCreate runs before any intent is
        // delivered, the manager exists before any broadcast is sent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /*
    * Called when the service is removed.
    */
    @Override
    public void onDestroy()
    {
        // A running load is cancelled unless the service is saving
        if (status != PlaylistStatus.SAVING && fileLoader != null
                && (fileLoader.isPending() || fileLoader.isRunning())) {
            // The loader is marked CANCELLED directly, the same way onStartCommand cancels it.
            fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with the
     * intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
            if (intent != null) {
                final String action = intent.getAction();

                // Load a playlist from the given file
                if (ACTION_LOAD.equals(action)) {
                    // LOADING is recorded before the filename is checked, so even a request with
                    // no filename briefly shows as loading.
                    setStatus(PlaylistStatus.LOADING);

                    final String filename = intent.getStringExtra(
                        "com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME");
                    // Default when the extra is absent: 24 * 60 * 60 * 1000 = 86,400,000 ms, one
                    // day; createLoadIntent always supplies 0 instead.
                    long maxAgeMillis = intent.getLongExtra(
                        "com.mivorio.dev516441.app746245.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                    if (filename != null && !"".equals(filename)) {
                        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                        // Three signals count as a cancel: the flag set by onStartCommand, a
                        // cancelled loader, or a cancelled expander held in the field. A cancel
                        // wins over a playlist that has already loaded, which is then not
                        // published.
                        if (cancelled ||
                            fileLoader != null && fileLoader.isCancelled() ||
                            expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                            return;
                        }

                        // Let Activity know if we loaded something new
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent result = new Intent();
                                result.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                result.addCategory(Intent.CATEGORY_DEFAULT);

                                // The shared playlist is replaced before the broadcast is sent, so
                                // a receiver calling getCurrentPlaylist() sees the new one.
                                currentPlaylist = playlist;

                                result.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", filename);
                                result.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(result);
                            }
                            return;
                        } 

                        // Reached when loadPlaylist returned null without a cancel; the STATUS
                        // extra tells receivers why, e.g. STALE for an old cache or NOT_FOUND for
                        // a missing file.
                        final Intent result = new Intent();
                        result.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);

                        // We failed to load the playlist
                        result.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS", status.name());
                        result.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(result);
                    }
                    else {
                        // A null or empty filename is reported as ERROR_LOADING through the
                        // generic error broadcast rather than PLAYLIST_NOT_LOADED.
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                    }
                }
                // Expand the current playlist with tracks from resource arrays
                else if ("com.mivorio.dev516441.app746245.Radio211420.PlaylistManager.action.EXPAND".equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);

                    // The shared playlist is read once into a local, so the whole expansion works
                    // on the same playlist even if currentPlaylist is replaced meanwhile.
                    final Playlist playlist = currentPlaylist;
                    String originalPid = null;
                    int fileResId = 0;
                    int nameResId = 0;
                    int descResId = 0;
                    int typeResId = 0;
                    String saveFilename = null;
                    boolean saveAfterExpanding = false;
                    Playlist newPlaylist = null;

                    if (playlist != null) {
                        // Kept so that error broadcasts name the playlist being expanded, not the
                        // result.
                        originalPid = playlist.id;

                        // Each resource id defaults to 0 when its extra is missing. The four ids
                        // select string arrays of filenames, titles, descriptions and track types,
                        // passed to expand() in that order.
                        fileResId = intent.getIntExtra(
                            "com.mivorio.dev516441.app746245.PlaylistManager.extra.FILES_RES_ID", 0);
                        nameResId = intent.getIntExtra(
                            "com.mivorio.dev516441.app746245.PlaylistManager.extra.TITLES_RES_ID", 0);
                        descResId = intent.getIntExtra(
                            "com.mivorio.dev516441.app746245.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        typeResId = intent.getIntExtra(
                            "com.mivorio.dev516441.app746245.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        saveFilename = intent.getStringExtra(
                            "com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME");

                        saveAfterExpanding = false;
                        // A null filename passes this check, so the save flag is still read and
                        // savePlaylist later rejects the null name with ERROR_SAVING.
                        if (!"".equals(saveFilename)) {
                            saveAfterExpanding = intent.getBooleanExtra(
                                "com.mivorio.dev516441.app746245.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                        }

                        // A cancel that arrived while this intent waited in the queue stops the
                        // work before any resource is read.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                            return;
                        }
                        else {
                            final Resources r = getResources();
                            if (r != null) {
                                expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.title);
                                if (expander != null) {
                                    String filenames[] = r.getStringArray(fileResId);
                                    String titles[] = r.getStringArray(nameResId);
                                    String descriptions[] = r.getStringArray(descResId);
                                    String trackTypes[] = r.getStringArray(typeResId);
    
                                    // Copying this metadata lets the expanded playlist keep the
                                    // source playlist's folder, expand mode, creator, info,
                                    // annotation and image.
                                    expander.folder = playlist.folder;
                                    expander.expandMode = playlist.expandMode;
                                    expander.creator = playlist.creator;
                                    expander.info = playlist.info;
                                    expander.annotation = playlist.annotation;
                                    expander.image = playlist.image;
    
                                    newPlaylist = expander.expand(
                                        filenames,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                                }
                            }
                        }

                        // Checked after expand() returns, so a cancel from onStartCommand or
                        // onDestroy during expansion drops the result instead of publishing it.
                        if (expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, originalPid);
                            return;
                        }

                        // Let activity know if expansion occurred
                        if (newPlaylist != null) {
                            // AudioService is notified before currentPlaylist is replaced and
                            // PLAYLIST_EXPANDED is sent.
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (newPlaylist != null) {
                                final Intent result = new Intent();
                                result.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                result.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = newPlaylist;

                                result.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.PLAYLIST_ID",
                                        newPlaylist.id);
                                broadcastManager.sendBroadcast(result);
                            }

                            // Saving runs after the expanded broadcast and moves the status on to
                            // SAVED or ERROR_SAVING, so EXPANDED is not the final status in that
                            // case.
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, saveFilename);
                            }
                        }
                        else {
                            // A null result from the expansion, or missing Resources, ends as
                            // ERROR_EXPANDING with the original id.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPid);
                        }
                    }
                    else {
                        // With no current playlist there is nothing to expand, so neither an id
                        // nor a filename is sent.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                }
                else if ("com.mivorio.dev516441.app746245.Radio211420.PlaylistManager.action.SAVE".equals(action)) {
                    // SAVING is set before savePlaylist checks its input; a missing or empty
                    // FILENAME extra, or no current playlist, then ends in ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVING);
                    savePlaylist(currentPlaylist, intent.getStringExtra(
                        "com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME"));
                }
                else if ("com.mivorio.dev516441.app746245.Radio211420.PlaylistManager.action.CANCEL".equals(action)) {
                    // already handled in onStartCommand()
                }
            }
    }

    /**
     * Handles a cancel intent right away, before any queued work runs,
     * then passes the intent on to the base class.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
	        final String action = intent.getAction();

	        // This runs on the main thread as soon as the service is started, while onHandleIntent
	        // takes intents one at a time, so a cancel here reaches a load or expansion already
	        // running on the worker thread.
	        if ("com.mivorio.dev516441.app746245.Radio211420.PlaylistManager.action.CANCEL".equals(action)) {
	            cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
	            // The cancel intent is still passed to super below, so it is queued and later
	            // reaches onHandleIntent, where it does nothing.
	            stopSelf();
	        }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
