/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread. The
 * working playlist lives in a static field, so expand and save act on whatever the last successful
 * load or expand produced, and expand needs a loaded playlist first. Each step records a status in
 * the instance field and in private SharedPreferences, which the static isLoading, isSaving and
 * isExpanding queries read back. Outcomes go out as local broadcasts carrying filename, playlist
 * id or status extras. Cancel intents are caught in onStartCommand on the main thread, where they
 * flag the instance and cancel the live loader or expander.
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
 * Loads, expands and saves playlists in the background and reports the outcome
 * through local broadcasts.
 */
public class Radio211424_PlaylistManager extends IntentService {

	/**
	 * onHandleIntent dispatches on exact equality with these actions, and each one begins with the
	 * string from getActionPrefix.
	 */
	public static final String ACTION_LOAD= "com.mivorio.dev516441.app746245.Radio211424.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE= "com.mivorio.dev516441.app746245.Radio211424.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND= "com.mivorio.dev516441.app746245.Radio211424.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL= "com.mivorio.dev516441.app746245.Radio211424.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers registered in
	 * this app's process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED= "com.mivorio.dev516441.app746245.Radio211424.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED= "com.mivorio.dev516441.app746245.Radio211424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED= "com.mivorio.dev516441.app746245.Radio211424.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED= "com.mivorio.dev516441.app746245.Radio211424.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR= "com.mivorio.dev516441.app746245.Radio211424.PlaylistManager.broadcast.ERROR";

	/**
	 * The extra keys use a shorter prefix than the actions and broadcasts, so getActionPrefix does
	 * not match them.
	 */
	public static final String EXTRA_FILENAME= "com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID= "com.mivorio.dev516441.app746245.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID= "com.mivorio.dev516441.app746245.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID= "com.mivorio.dev516441.app746245.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID= "com.mivorio.dev516441.app746245.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * loadPlaylist checks age only when this value is above zero; an absent extra falls back to
	 * one day in onHandleIntent.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS= "com.mivorio.dev516441.app746245.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID= "com.mivorio.dev516441.app746245.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING= "com.mivorio.dev516441.app746245.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS= "com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS";

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Once set it stays true for this instance, so any load or expand it handles afterwards takes
	 * the cancelled branch.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last value given to setStatus; broadcastError and the not-loaded broadcast report
	 * it.
	 */
	private volatile PlaylistStatus status= PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so it is shared across service instances and with getCurrentPlaylist callers; it is
	 * replaced by a successful load or expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist= null;
	/**
	 * Static, so it starts false in each new process and becomes true on the first setStatus call;
	 * readStatus checks it.
	 */
	private static volatile boolean statusSetInThisProcess;
	
	public Radio211424_PlaylistManager() {
		// The name given to the IntentService worker thread.
		super("Radio211424_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a cached file of any age is
	 * loaded.
	 */
	static Intent createLoadIntent(Context ctx, String playlistFilename) {
		final Intent i= new Intent(Radio211424_PlaylistManager.ACTION_LOAD, null, ctx, Radio211424_PlaylistManager.class);
		i.putExtra(Radio211424_PlaylistManager.EXTRA_FILENAME, playlistFilename);
		i.putExtra(Radio211424_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	//====================================
	/**
	 * Load a playlist "synchronously". If filename is not present in the internal storage, return
	 * null. If filename is present in the internal storage and it's older than <code>maxAgeMillis</code>,
	 * return null. If filename is present in the internal storage and it's not older than
	 * <code>maxAgeMillis</code>, load it and return its contents.
	 *
	 * @param filename the filename to load
	 * @param maxAgeMillis the max age of the cached file in milliseconds
	 * @return a <code>Playlist</code> or null if there was no data that met the caching criteria
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		// The loader is stored in its field before loading so that a cancel from onStartCommand
		// can mark it. If the loader ends cancelled or failed, this returns null and leaves the
		// status unchanged.
		Playlist playlist= null;
		this.loader= new Playlist.PlaylistLoader();
		if(this.loader != null) {
			try {
				// The clock is read before the load, so time spent loading does not add to the
				// age. Example: with the one-day default of 86,400,000 ms, a timestamp 90,000,000
				// ms before now gives an age above the limit, so the result is STALE and null; a
				// timestamp in the future gives a negative age and is also stale.
				final long now= System.currentTimeMillis();
				this.loader.load(this, filename);
				if(this.loader.isCancelled() || this.loader.isFailed())
					return playlist;
				final long age= now - this.loader.timestamp;
				if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist= this.loader.createPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent stores the playlist in
				// currentPlaylist and sends the loaded broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException ce){
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ce) {
				ce.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	//====================================
	/**
	 * The prefix shared by the intent actions of this service.
	 * @return the action prefix
	 */
	public static String getActionPrefix() {
		// Matches the start of every ACTION_ and BROADCAST_ constant.
		return "com.mivorio.dev516441.app746245.Radio211424.PlaylistManager.";
	}

	/**
	 * Sets the playlist that later expand and save requests act on.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist= playlist;
	}
	
	//====================================
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING tail.
		// An IOException reaches that tail too, because only success returns early.
		if(playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// A new loader wraps the playlist; onDestroy does not cancel it while the status is
			// SAVING.
			this.loader= new Playlist.PlaylistLoader(playlist);
			if(this.loader != null) {
				try {
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					final Intent i= new Intent();
					i.setAction(Radio211424_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(Radio211424_PlaylistManager.EXTRA_FILENAME, filename);
					this.localBroadcastManager.sendBroadcast(i);
					return;
				} catch (IOException ce) {
					ce.printStackTrace();
				}
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	//====================================
	private void setStatus(final PlaylistStatus status) {
		this.status= status;
		statusSetInThisProcess= true;
		// The preference file name must match the one readStatus uses. commit writes
		// synchronously, so the status is stored before this returns.
		final SharedPreferences prefs= this.getSharedPreferences("com.mivorio.dev516441.app746245.Radio211424.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			final SharedPreferences.Editor editor= prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	//====================================
	private void broadcastError(final String filename, final String playlistId) {
		// The status extra is always present; filename and playlist id are added only when
		// non-null.
		final Intent i= new Intent();
		i.setAction(Radio211424_PlaylistManager.BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Radio211424_PlaylistManager.EXTRA_STATUS, this.status.name());
		if(filename != null)
			i.putExtra(Radio211424_PlaylistManager.EXTRA_FILENAME, filename);
		if(playlistId != null)
			i.putExtra(Radio211424_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		this.localBroadcastManager.sendBroadcast(i);
	}
	
	//====================================
	static boolean isExpanding(final ContextWrapper ctx) {
		// Example: a stored status of EXPANDING makes isExpanding, isLoading and isSaving all
		// return true.
		return Radio211424_PlaylistManager.readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	//====================================
	static Playlist getCurrentPlaylist() {
		return Radio211424_PlaylistManager.currentPlaylist;
	}
	
	//====================================
	static boolean isLoading(final ContextWrapper ctx) {
		final PlaylistStatus status= Radio211424_PlaylistManager.readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	//====================================
	static boolean isSaving(final ContextWrapper ctx) {
		final PlaylistStatus status= Radio211424_PlaylistManager.readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Every stored value comes from status.name() in setStatus, so valueOf gets a constant name.
	 */
	private static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus status= PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs= ctx.getSharedPreferences("com.mivorio.dev516441.app746245.Radio211424.PlaylistManager", Context.MODE_PRIVATE);
		// A status stored by an earlier process is ignored: its work died with that process.
		if(statusSetInThisProcess && prefs != null && prefs.contains("STATUS"))
			status= PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	//====================================
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast path depends on it.
		this.localBroadcastManager= LocalBroadcastManager.getInstance(this);
	}
	
	//====================================
	@Override
	public void onDestroy() {
		// While SAVING, the loader is left running; otherwise a running or pending loader is
		// marked CANCELLED by writing its state directly. A running or pending expander is
		// cancelled whatever the status.
		if(this.status != PlaylistStatus.SAVING) {
			if(this.loader != null) {
				if(this.loader.isRunning() || this.loader.isPending())
					this.loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(this.expander != null) {
			if(this.expander.isRunning() || this.expander.isPending())
				this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Runs on the worker thread, one queued intent at a time.
		if(intent != null) {
			final String action = intent.getAction();
			if(Radio211424_PlaylistManager.ACTION_LOAD.equals(action)) {
				// Set first so isLoading reports true while the request is being handled.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename= intent.getStringExtra(Radio211424_PlaylistManager.EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis= intent.getLongExtra(Radio211424_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					final Playlist playlist= this.loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load and wins over a loaded playlist. The
					// expander check covers an expander left in the field by an earlier expand in
					// this instance.
					if(this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if(playlist != null) {
						if(playlist != null) {
							final Intent i= new Intent();
							i.setAction(Radio211424_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only on success, so a failed or stale load keeps the
							// previous playlist for later expand and save requests.
							Radio211424_PlaylistManager.currentPlaylist= playlist;
							i.putExtra(Radio211424_PlaylistManager.EXTRA_FILENAME, filename);
							i.putExtra(Radio211424_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							this.localBroadcastManager.sendBroadcast(i);
						}
					} else {
						final Intent i= new Intent();
						i.setAction(Radio211424_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Reports the status loadPlaylist left, such as STALE or NOT_FOUND, so
						// receivers can tell why nothing loaded.
						i.putExtra(Radio211424_PlaylistManager.EXTRA_STATUS, this.status.name());
						i.putExtra(Radio211424_PlaylistManager.EXTRA_FILENAME, filename);
						this.localBroadcastManager.sendBroadcast(i);
					}
				}
			} else if(Radio211424_PlaylistManager.ACTION_EXPAND.equals(action)) {
				// Works on currentPlaylist; with no playlist it reports ERROR_EXPANDING with
				// neither filename nor id.
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist= Radio211424_PlaylistManager.currentPlaylist;
				if(playlist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				} else {
					final String playlistId= playlist.id;
					// The ids of four string arrays passed to expandPlaylist; absent extras
					// default to 0.
					final int filesResId= intent.getIntExtra(Radio211424_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId= intent.getIntExtra(Radio211424_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId= intent.getIntExtra(Radio211424_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId= intent.getIntExtra(Radio211424_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename= intent.getStringExtra(Radio211424_PlaylistManager.EXTRA_FILENAME);
					// An empty filename forces this to false. A null filename keeps the extra's
					// value, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpand= "".equals(filename)? false : intent.getBooleanExtra(Radio211424_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist expandedPlaylist;
					// Checked before any expander is built; the return skips the rest of the
					// request.
					if(this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						expandedPlaylist= null;
						return;
					} else {
						expandedPlaylist= playlist != null ? this.expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId) : null;
					}
					// A cancelled expander takes priority over a built result.
					if(this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if(expandedPlaylist != null) {
						// Steps run in order: status EXPANDED, AudioService notified,
						// currentPlaylist replaced and broadcast, then an optional save that moves
						// the status on to SAVING and then SAVED or ERROR_SAVING.
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent i = new Intent();
							i.setAction(Radio211424_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							Radio211424_PlaylistManager.currentPlaylist = expandedPlaylist;
							i.putExtra(Radio211424_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.localBroadcastManager.sendBroadcast(i);
						}
						if(saveAfterExpand)
							this.savePlaylist(expandedPlaylist, filename);
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
			} else if(Radio211424_PlaylistManager.ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				final String filename= intent.getStringExtra(Radio211424_PlaylistManager.EXTRA_FILENAME);
				// Only the filename comes from the intent; the playlist saved is whatever
				// currentPlaylist holds.
				final Playlist playlist= Radio211424_PlaylistManager.currentPlaylist;
				this.savePlaylist(playlist, filename);
			} else if(Radio211424_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	//====================================
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a request that
		// is still running on the worker. The cancel intent is still passed to super and later
		// arrives at onHandleIntent.
		if(intent != null && Radio211424_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled= true;
			if(this.loader != null)
				this.loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(this.expander != null)
				this.expander.cancel();
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null if getResources gives null. The expander is stored in its field before expand
	 * runs so that a cancel can reach it. It takes id and title from the source playlist, and the
	 * other copied fields, before the four arrays are expanded and built.
	 */
	private Playlist expandPlaylist(final Playlist playlist, final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId) {
		Playlist expandedPlaylist= null;
		final Resources res= this.getResources();
		if(res != null) {
			this.expander= new Playlist.PlaylistExpander(playlist.id, playlist.title);
			if(this.expander != null) {
				final String[] extraFiles= res.getStringArray(filesResId);
				final String[] extraTitles= res.getStringArray(titlesResId);
				final String[] extraDescriptions= res.getStringArray(descriptionsResId);
				final String[] extraTrackTypes= res.getStringArray(trackTypesResId);
				this.expander.folder= playlist.folder;
				this.expander.expandMode= playlist.expandMode;
				this.expander.creator= playlist.creator;
				this.expander.annotation= playlist.annotation;
				this.expander.info= playlist.info;
				this.expander.image= playlist.image;
				expandedPlaylist= this.expander.expand(extraFiles, extraTitles, extraDescriptions, extraTrackTypes).build();
			}
		}
		return expandedPlaylist;
	}
}
