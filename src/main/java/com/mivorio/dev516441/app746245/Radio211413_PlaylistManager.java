/*
 * Runs playlist work on the worker thread of an IntentService, one queued intent at a time: LOAD
 * reads a playlist file, EXPAND builds a larger playlist from string-array resources, and SAVE
 * writes the current playlist to a file. The playlist is held in the static currentPlaylist. LOAD
 * sets it, while EXPAND and SAVE read it, so they need a prior successful load or a
 * setCurrentPlaylist call. Each step records its progress with setStatus, which writes to a field
 * and to SharedPreferences so the static isLoading/isSaving/isExpanding checks can read it.
 * Results go out as LocalBroadcastManager broadcasts. A CANCEL intent is handled early in
 * onStartCommand on the main thread, which sets volatile flags that the worker checks after
 * loading or expanding.
 */
package com.mivorio.dev516441.app746245;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev516441.app746245.Playlist.PlaylistExpander;
import com.mivorio.dev516441.app746245.Playlist.PlaylistLoader;
import com.mivorio.dev516441.app746245.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio211413_PlaylistManager extends IntentService {
	private static final String EXTRA_BASE = "com.mivorio.dev516441.app746245.PlaylistManager.extra.";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    
    /**
     * These broadcasts are sent only through LocalBroadcastManager, so receivers must register
     * with that manager in the same process to get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    
    public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    /**
     * The value is a long in milliseconds. A value of 0 or less turns off the age check in
     * loadPlaylist, and when the extra is absent onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE = EXTRA_BASE + "MAX_AGE_MILLISECS";
    /**
     * The four resource-id extras name string arrays that EXPAND passes to the expander. Each
     * defaults to 0 when absent, so callers must supply all four.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID"; 

	private static final String PREFS_NAME = "com.mivorio.dev516441.app746245.Radio211413.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
    
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Nothing in this class clears it again for the life of the instance.
	 */
	private volatile boolean cancelled;
	
	private volatile PlaylistLoader fileLoader;
	private volatile PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Mirrors the last value given to setStatus. broadcastError and the not-loaded broadcast
	 * report it as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it is shared by every instance in the process and outlives a single service run.
	 * It is written by successful LOAD and EXPAND and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Starts false in each new process, so readStatus returns UNKNOWN until some setStatus call
	 * has run in this process.
	 */
	private static volatile boolean statusSetInThisProcess;

	public Radio211413_PlaylistManager() {
		super("Radio211413_PlaylistManager");
	}
	
	/**
	 * Builds an explicit intent for this service. Unlike the one-day default that onHandleIntent
	 * applies when EXTRA_MAX_AGE is absent, this intent always carries 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio211413_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L); // zero means load regardless of its age
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as saving as well as loading, because an expansion may end with a save in
	 * the same intent.
	 */
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.EXPANDING;
	}
	
    /**
     * Returns null on cancel, loader failure, a stale file, a missing file or an I/O error. Only
     * cancel and failure leave the status at LOADING. For example, with a max age of 86,400,000
     * and a file stamped 90,000,000 ms before now, age exceeds the limit, so the status becomes
     * STALE and the method returns null. A timestamp in the future gives a negative age and is
     * also treated as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	
    	Playlist playlist = null;
    	this.fileLoader = new PlaylistLoader();
    	if (this.fileLoader == null) {
    		return playlist;
    	}
    	
    	try {
    		// The time is taken before load() runs, so the time spent reading the file does not
    		// add to the computed age.
    		final long currTimeMillis = System.currentTimeMillis();
			this.fileLoader.load(this, filename);
			if (this.fileLoader.isCancelled()) {
				return playlist;
			}
			if (this.fileLoader.isFailed()) {
				return playlist;	
			}
			
			final long age = currTimeMillis - this.fileLoader.timestamp;
			if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = this.fileLoader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist here, before onHandleIntent broadcasts
				// PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e)  {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
    }
	
	public static String getActionPrefix() {
		return "com.mivorio.dev516441.app746245.Radio211413.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * On success it ends with status SAVED and a PLAYLIST_SAVED broadcast carrying the filename. A
	 * null playlist, a null or empty filename, or an IOException ends with status ERROR_SAVING and
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		this.fileLoader = new PlaylistLoader(playlist);
		if (this.fileLoader == null) {
			return;
		}
		try {
			this.fileLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent broadcast = new Intent();
	        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        broadcast.putExtra(EXTRA_FILENAME, filename);
	        broadcaster.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Uses commit() rather than apply(), so the status is written before this returns and
	 * readStatus on another thread sees it right away.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		statusSetInThisProcess = true;
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
		    SharedPreferences.Editor editor = settings.edit();
		    if (editor != null) {
			    editor.putString(PREFS_STATUS, status.name());
			    editor.commit();
		    }
		}
	}
	
	/**
	 * The status in the broadcast comes from the field, so callers call setStatus first. Filename
	 * and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
        	broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
	}
	
	private static PlaylistStatus readStatus(ContextWrapper context) {
		final PlaylistStatus defStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings == null) {
			return defStatus;
		}
		// valueOf throws on a name that is not an enum constant. Stored values come only from
		// name(), so renaming a constant breaks previously stored values.
		// A status stored by an earlier process is ignored: its work died with that process.
		return statusSetInThisProcess && settings.contains(PREFS_STATUS) ? 
				PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, defStatus.name())) : defStatus;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The file loader is marked cancelled only while the status is not SAVING, so a save that is
	 * still running is left alone. A pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (this.fileLoader != null) {
				if (this.fileLoader.isPending() || this.fileLoader.isRunning()) {
					this.fileLoader.state = LoaderState.CANCELLED;
				}
			}	
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default is 1000*60*60*24 = 86,400,000 ms, which is one day.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 1000 * 60 * 60 * 24);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = this.loadPlaylist(filename, maxAge);
			// This flag catches a CANCEL that arrived during loading. The loader and expander
			// checks below catch a cancel marked directly on those objects, for example by
			// onDestroy.
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if ((this.fileLoader != null && this.fileLoader.isCancelled())
            		|| (this.expander != null && this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
            	return;
            }
			// The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or it is still LOADING
			// when the loader reported failure without throwing.
			if (playlist == null) {
				final Intent broadcast = new Intent();
		        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcast.putExtra(EXTRA_STATUS, status.name());
		        broadcast.putExtra(EXTRA_FILENAME, filename);
		        broadcaster.sendBroadcast(broadcast);
			} else if (playlist != null) {
				final Intent broadcast = new Intent();
		        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        // currentPlaylist is set before the broadcast is sent, so receivers that call
		        // getCurrentPlaylist get the new playlist.
		        Radio211413_PlaylistManager.currentPlaylist = playlist;
		        broadcast.putExtra(EXTRA_FILENAME, filename);
        		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        broadcaster.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist = Radio211413_PlaylistManager.currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;
			final Resources resources = getResources();
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns off the save. A null filename does not, and then
			// savePlaylist reports ERROR_SAVING after a successful expansion.
			final boolean saveAfterExpanding = "".equals(filename) ? false 
					: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist newPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null && resources != null) {
				this.expander = new PlaylistExpander(playlist.id, playlist.title);
				if (this.expander != null) {
					final String[] _files = resources.getStringArray(filesResId);
					final String[] _titles = resources.getStringArray(titlesResId);
					final String[] _descriptions = resources.getStringArray(descriptionsResId);
					final String[] _trackTypes = resources.getStringArray(trackTypesResId);
					// Metadata is copied from the source playlist so that the playlist the
					// expander builds keeps it.
					this.expander.folder = playlist.folder;
					this.expander.expandMode = playlist.expandMode;
					this.expander.creator = playlist.creator;
					this.expander.annotation = playlist.annotation;
					this.expander.image = playlist.image;
					this.expander.info = playlist.info;
					final PlaylistExpander ex = this.expander.expand(_files, _titles, _descriptions, _trackTypes);
					final Playlist exPlaylist = ex.build();
					newPlaylist = exPlaylist;
				}
			}
			if (this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
            	return;
            }
			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(newPlaylist);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (newPlaylist != null) {
				final Intent broadcast = new Intent();
		        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded playlist replaces currentPlaylist before the broadcast, so a later
				// SAVE writes the expanded version.
				Radio211413_PlaylistManager.currentPlaylist = newPlaylist;
		        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		        broadcaster.sendBroadcast(broadcast);
			}
			// The save runs inside this same intent after the EXPANDED broadcast, so the status
			// moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
			if (saveAfterExpanding) {
				savePlaylist(newPlaylist, filename);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = Radio211413_PlaylistManager.currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand(Intent, int, int) below
		}
	}

	/**
	 * This runs on the main thread as soon as the intent arrives, even while onHandleIntent is
	 * busy with an earlier intent. That lets CANCEL reach the running loader or expander at once.
	 * The CANCEL intent is still handed to super, which queues it, and it later reaches the empty
	 * branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (this.fileLoader != null) {
					this.fileLoader.state = LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf(); 
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
