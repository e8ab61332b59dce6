/*
 * Runs playlist work on the IntentService worker thread, one request at a time. A load request
 * reads a stored playlist through a PlaylistLoader, checks its age and keeps it as the static
 * current playlist. An expand request builds a new playlist from four string-array resources plus
 * the current playlist's metadata, and can then save it. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, which the static helpers read back, and results
 * go out as local broadcasts. A cancel request is caught in onStartCommand on the main thread, so
 * it can flag a loader or expander while a job is running.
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
import java.util.concurrent.TimeUnit;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * in the background and reports the results through local broadcasts.
 */
public class Radio211430_PlaylistManager extends IntentService {

    /**
     * Prefix of every action and broadcast name below, exposed through getActionPrefix so
     * receivers can match on it; the extra keys use a different prefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev516441.app746245.Radio211430.PlaylistManager.";

    /**
     * Used both in incoming requests (the file to load or save) and in outgoing broadcasts, which
     * echo it back.
     */
    static final String EXTRA_FILENAME =
        "com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev516441.app746245.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID =
        "com.mivorio.dev516441.app746245.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * These four resource ids name parallel string arrays read during expansion; an absent extra
     * reads as 0.
     */
    static final String EXTRA_FILES_RES_ID =
        "com.mivorio.dev516441.app746245.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
        "com.mivorio.dev516441.app746245.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev516441.app746245.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev516441.app746245.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Holds PlaylistStatus.name() in not-loaded and error broadcasts.
     */
    static final String EXTRA_STATUS =
        "com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev516441.app746245.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * CANCEL takes effect in onStartCommand; its onHandleIntent branch does nothing.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * All broadcasts carry CATEGORY_DEFAULT; BROADCAST_ERROR is the only one visible to other
     * classes in the package.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR =
        ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Passes a max age of 0, so any stored playlist is accepted whatever its timestamp; the
     * one-day default in onHandleIntent applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context,
            Radio211430_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Static, so it outlives each service instance; set by a successful load or expand and by
     * setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist = null;

    /**
     * False in each new process until setStatus runs; getStatus uses it to ignore a status stored
     * by an earlier process.
     */
    private static volatile boolean statusSetInThisProcess;

    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set by a cancel request it is never cleared in this instance, so later queued requests
     * also see it.
     */
    private volatile boolean cancelled;

    public Radio211430_PlaylistManager() {
        super("Radio211430_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone: during SAVING the loader field holds the loader that
        // is writing the file.
        if (status != PlaylistStatus.SAVING &&
            loader != null &&
            (loader.isPending() || loader.isRunning())) {
            // Abandon an unfinished load.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first so that isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                
                // Default maximum age of a stored playlist.
                final long AGE_IN_DAYS = (long)(1);
                
                // When the extra is absent the limit is one day, 86,400,000 ms.
                final long maxage =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        TimeUnit.MILLISECONDS.convert(AGE_IN_DAYS, TimeUnit.DAYS));
                // A null or empty filename goes straight to ERROR_LOADING without touching the
                // loader.
                if (filename != null && !"".equals(filename)) {
                    final Playlist pl = loadPlaylist(filename, maxage);
                    // The expander test also catches a cancel aimed at an expander left from an
                    // earlier expand in this instance.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                        if (pl != null) {
                            if (pl != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = pl;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                        }
                        else {
                            // Status here is whatever loadPlaylist left (STALE, NOT_FOUND,
                            // ERROR_LOADING) or still LOADING when the loader reported failure, so
                            // receivers can tell these apart.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = currentPlaylist;
                if (pl != null) {
                    // The unexpanded playlist is kept in source, while pl becomes the built
                    // result that AudioService.onPlaylistExpanded receives.
                    final Playlist source = pl;
                    final String logId = pl.id;
                    // Resource ids read as 0 when their extras are absent.
                    final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename blocks saving; a null one passes here, but savePlaylist
                    // then reports ERROR_SAVING.
                    boolean shouldSave =
                        !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Cancel is checked only once before the work starts; a cancel during
                    // expansion shows up through expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        pl = null;
                        return;
                    }
                    else if (pl != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so that onStartCommand and onDestroy can cancel it
                            // in the middle of expanding.
                            expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                            if (expander != null) {
                                // getStringArray throws Resources.NotFoundException for an id that
                                // names no array, such as the default 0, so callers must supply
                                // all four ids.
                                final String[] files =
                                    res.getStringArray(filesResId);
                                final String[] titles =
                                    res.getStringArray(titlesResId);
                                final String[] descriptions =
                                    res.getStringArray(descsResId);
                                final String[] trackTypes =
                                    res.getStringArray(typesResId);

                                // The expander is built from id and title only, so the folder and
                                // the remaining metadata are copied over before building.
                                expander.folder = pl.folder;
                                expander.expandMode = pl.expandMode;
                                expander.creator = pl.creator;
                                expander.annotation = pl.annotation;
                                expander.image = pl.image;
                                expander.info = pl.info;
                                // The four arrays are passed as parallel lists, and build yields a
                                // new Playlist that replaces pl while source keeps the old one.
                                pl = expander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                            else {
                                pl = null;
                            }
                        }
                        else {
                            pl = null;
                        }
                    }
                    // A cancel during expansion wins even when build produced a playlist, giving
                    // CANCELLED_EXPANDING.
                    if (this.expander == null || !expander.isCancelled()) {
                        if (pl != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the playlist before the broadcast goes out and
                            // before currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(pl);
                            if (pl != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = pl;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                            // Saving runs after the broadcast and changes the status from EXPANDED
                            // to SAVING, then SAVED or ERROR_SAVING.
                            if (shouldSave) {
                                savePlaylist(pl, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, logId);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, logId);
                    }
                }
                else {
                    // There is no playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves currentPlaylist, so a null current playlist or a missing filename ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, which lets a cancel reach work
        // already running in onHandleIntent.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id stops the service whatever is still queued, and
                // onDestroy then cancels again.
                stopSelf();
            }
        }
        // The super call still queues the cancel intent, which onHandleIntent ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus status) {

        // Both the field and the preference are written; broadcasts read the field, and the static
        // helpers read the preference.
        this.status = status;
        statusSetInThisProcess = true;
        SharedPreferences prefs =
            getSharedPreferences("com.mivorio.dev516441.app746245.Radio211430.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                // commit writes synchronously, so the status is stored before the next step runs.
                ed.commit();
            }
        }
    }

    /**
     * Returns null on cancel, failure, staleness or I/O error; the new loader goes into the field
     * so a cancel can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxage) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
		if (loader == null) {
        	return pl;
        }
    	long timeNow;
        try {
           // Taken before loading, so the time the load itself takes does not count toward the
           // age.
           timeNow = System.currentTimeMillis();
           loader.load(this, filename);
           // Returns without setting a status; onHandleIntent decides what to report.
           if (loader.isCancelled() || loader.isFailed()) {
        	   return pl;
           }
           // With maxage 86,400,000 and a file saved two days earlier, age is 172,800,000 and the
           // playlist is STALE; a negative age, from a timestamp in the future, is STALE too.
           long age = timeNow - loader.timestamp;
           if (maxage > 0 && (age < 0 || age > maxage)) {
        	   setStatus(PlaylistStatus.STALE);
               return null;
           }
        	pl = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told on the worker thread before onHandleIntent sends the loaded
            // broadcast.
            AudioService.onPlaylistLoaded(pl);
        } catch (FileNotFoundException fnfe) {
            // No such file.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
    		// FileNotFoundException extends IOException, so it has to be caught first to map to
    		// NOT_FOUND; all other I/O errors land here.
    		e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return pl;
    }
    
    private void savePlaylist(Playlist pl, String filename) {
        boolean success = false;
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping pl; onDestroy skips cancelling it
            // because the status is SAVING.
            loader = new Playlist.PlaylistLoader(pl);
			if (loader == null) {
	        	return;
	        }
        	try {
               loader.save(this, filename);
               // Reached only when save returns without throwing.
               success = true;
            }
        	catch (IOException e) {
        		e.printStackTrace();
            }
            if (success) {
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
            }
        }
        // Covers both rejected input and a failed write, and in both cases sends the filename in
        // the error broadcast.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Always sends the status last stored by setStatus; filename and playlist id are added only
     * when they are non-null.
     */
    private void broadcastError(String filename, String logId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (logId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, logId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * These static helpers read the stored status, so other components can query it through any
     * ContextWrapper without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets other code supply the playlist that a later expand or save will use, without a load.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * EXPANDING also counts as saving.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gives UNKNOWN unless this process has called setStatus and the key is present.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus res = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev516441.app746245.Radio211430.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            // A status stored by an earlier process is ignored: its work died with that process.
            if (statusSetInThisProcess && prefs.contains("STATUS")) {
                final String valueStr = prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
                res = PlaylistStatus.valueOf(valueStr);
            }
        }
        return res;
    }

}
