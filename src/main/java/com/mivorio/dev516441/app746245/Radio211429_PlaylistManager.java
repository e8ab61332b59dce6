/*
 * Handles playlist load, expand and save requests on the IntentService worker thread, one at a
 * time, and reports each outcome as a local broadcast whose action is getActionPrefix() plus a
 * suffix. Every step records a PlaylistStatus through setStatus, both in a field and in private
 * SharedPreferences, and the static isLoading/isSaving/isExpanding queries read it back. A loaded
 * or expanded playlist is kept in the static currentPlaylist, which later EXPAND and SAVE requests
 * read, so they depend on an earlier load or on setCurrentPlaylist. A CANCEL intent is handled in
 * onStartCommand on the main thread, where it flags the loader or expander the worker is using.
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
 * An {@link IntentService} for managing all aspects of audio playlists.
 */
public class Radio211429_PlaylistManager extends IntentService {

    /**
     * Suffixes only: each is appended to getActionPrefix() before sending, so receivers must
     * register the full string.
     */
    private static final String BROADCAST_ERROR
            = "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED
            = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED
        = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
            = "broadcast.PLAYLIST_EXPANDED";

    /**
     * Assigned in onCreate; local broadcasts reach only receivers in this app process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;

    /**
     * The last status this instance set; broadcastError and the NOT_LOADED broadcast send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * The most recent loader and expander are kept in fields so onStartCommand and onDestroy can
     * cancel them from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it is shared by every instance of the service in the process; it is neither
     * volatile nor synchronized.
     */
    private static Playlist currentPlaylist;

    /**
     * False in a fresh process until setStatus first runs there; getStatus uses it to ignore a
     * persisted status.
     */
    private static volatile boolean statusSetInThisProcess;
    
    
    public Radio211429_PlaylistManager() {
        super("Radio211429_PlaylistManager");
    }

    
    /**
     * Every action and broadcast string this class uses starts with this prefix.
     */
    public static String getActionPrefix() {
    	return "com.mivorio.dev516441.app746245.Radio211429.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String playlistPath) {
    	Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio211429_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", playlistPath);
    	// A max age of 0 makes loadPlaylist accept the stored file whatever its timestamp; without
    	// this extra, onHandleIntent would use a one-day default.
    	intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return intent;
    }
    
    /**
     * A null playlist or a null or empty filename fails before SAVING is set; an IOException is
     * printed and falls through to ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if ((playlist == null) || (filename == null) || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
    	}
    	
    	setStatus(PlaylistStatus.SAVING);
		// The loader field is replaced, so a CANCEL arriving now targets this saving loader,
		// though onDestroy skips it while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
        	try {
				loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(intent);
                return;
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        // otherwise...
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Returns null on cancel or failure, staleness, a missing file or an IOException, and returns
     * the built playlist only when it is fresh enough.
     */
    private Playlist loadPlaylist(String playlistPath, long maxAge) {
    	Playlist playlist = null;
		PlaylistStatus errorStatus;
		
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
                long then = System.currentTimeMillis();
                loader.load(this, playlistPath);
                // No status is set here, so LOADING stays until onHandleIntent checks for
                // cancellation or sends NOT_LOADED.
                if (loader.isCancelled() || loader.isFailed()) {
                    return (playlist);
                }
                // Age is measured from just before loading. For example, with maxAge 86400000 and
                // a timestamp 3600000 ms before then, the age is 3600000 and the playlist is
                // FRESH; a timestamp after then gives a negative age, which is stale unless maxAge
                // <= 0.
                long age = then - loader.timestamp;
                if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge))) {
                	playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                	// AudioService hears of the playlist here, before onHandleIntent stores it in
                	// currentPlaylist and broadcasts.
                	AudioService.onPlaylistLoaded(playlist);
                    return (playlist);
                }
        		setStatus(PlaylistStatus.STALE);
                return (null);
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
            setStatus(errorStatus);
        }
        return (playlist);
    }
    
    /**
     * commit writes synchronously on the calling thread, so the persisted status is up to date
     * before the next step or broadcast.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        statusSetInThisProcess = true;

    	SharedPreferences settings = getSharedPreferences("com.mivorio.dev516441.app746245.Radio211429.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
        	SharedPreferences.Editor editor = settings.edit();
        	if (editor != null) {
            	editor.putString("STATUS", aStatus.name());
                editor.commit();
        	}
        }
    }
    
    /**
     * The current status name goes with every error so receivers can tell which step failed;
     * filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
        	intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
    	return (currentPlaylist);
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
   }
    
    /**
     * These read the persisted status through getStatus, so any component with a Context can ask;
     * EXPANDING counts as both loading and saving.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns UNKNOWN unless a status was set in this process; valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev516441.app746245.Radio211429.PlaylistManager", Context.MODE_PRIVATE);
        // A status stored by an earlier process is ignored: its work died with that process.
        if (statusSetInThisProcess && (settings != null) && settings.contains("STATUS")) {
        	status = PlaylistStatus.valueOf(settings.getString("STATUS", 
        			PlaylistStatus.UNKNOWN.name()));
        }
        return (status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled only when not saving, so a save in progress is not
        // interrupted; an expander is cancelled through its own cancel().
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
    	super.onDestroy();
    }

    /**
     * Runs on the worker thread; intents whose action matches none of the branches are ignored.
     */
    @Override
	protected void onHandleIntent(Intent intent) {
        String action;
        String filename;
        Playlist playlist;
        Intent resultIntent;
        long maxAge;

        if (intent == null) {
            return;
        }
        action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action)) {

            // Set before the filename check so status queries report LOADING for the whole
            // request.
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME");
            // With no extra, the limit defaults to 86400000 ms, one day.
            maxAge = intent.getLongExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAge);
            // A cancel that arrives while the load is running is caught here: the instance flag,
            // the loader state, or an expander left cancelled by an earlier request on this
            // instance all end the load as CANCELLED_LOADING.
            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    resultIntent = new Intent();
                    resultIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before broadcasting, so a receiver calling getCurrentPlaylist gets
                    // this playlist.
                    currentPlaylist = playlist;
                    
                    resultIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", filename);
                    resultIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                   broadcaster.sendBroadcast(resultIntent);
                }
                return;
            }
            // Reached when the load returned null without a cancel; the status sent is STALE,
            // NOT_FOUND, ERROR_LOADING, or LOADING if the loader failed.
            resultIntent = new Intent();
            resultIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS", status.name());
            resultIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", filename);

            broadcaster.sendBroadcast(resultIntent);
            return;
        }
        if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist listToExpand = currentPlaylist;
            if (listToExpand != null) {
                String id = listToExpand.id;
                // Missing resource ids default to 0.
                int tracksRes = intent.getIntExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesRes = intent.getIntExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsRes = intent.getIntExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesRes = intent.getIntExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveFilename = intent.getStringExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME");
                // A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(saveFilename)
                        && intent.getBooleanExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, listToExpand.id);
                    return;
                } else if (listToExpand != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before expanding so a CANCEL sent during the expand
                        // can reach it.
                        expander = new Playlist.PlaylistExpander(listToExpand.id, listToExpand.title);
                        if (expander != null) {
                            // Each id must name a string-array resource, otherwise getStringArray
                            // throws Resources.NotFoundException.
                            String[] tracks = res.getStringArray(tracksRes);
                            String[] titles = res.getStringArray(titlesRes);
                            String[] descriptions = res.getStringArray(descriptionsRes);
                            String[] trackTypes = res.getStringArray(trackTypesRes);
                            // The source playlist's metadata is copied onto the expander so the
                            // built playlist keeps it.
                            expander.title = listToExpand.title;
                            expander.folder = listToExpand.folder;
                            expander.expandMode = listToExpand.expandMode;
                            expander.creator = listToExpand.creator;
                            expander.annotation = listToExpand.annotation;
                            expander.image = listToExpand.image;
                            expander.info = listToExpand.info;
                            expandedPlaylist = expander.expand(tracks, titles, descriptions, trackTypes).build();

                        }
                    }
                }
                // Cancellation is checked first, so a finished expansion is discarded if a cancel
                // arrived while it ran.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded list, before currentPlaylist
                    // is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        resultIntent = new Intent();
                        resultIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced before the broadcast, so receivers read the expanded list.
                        currentPlaylist = expandedPlaylist;
                        
                        resultIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                        broadcaster.sendBroadcast(resultIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so listeners see EXPANDED, then
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, saveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
                return;
            }
            // Reached only when there is no currentPlaylist, so no playlist id can be sent.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
            // savePlaylist replaces SAVING with ERROR_SAVING when currentPlaylist or the filename
            // is missing.
            savePlaylist(Radio211429_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME"));
            return;
        }
    }

    /**
     * Runs on the main thread, so CANCEL takes effect while the worker is busy; super still queues
     * the intent, and onHandleIntent then ignores it because no branch matches.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return (super.onStartCommand(intent, flags, startId));
    }

}
