/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * through LocalBroadcastManager broadcasts whose actions and extras use the prefixes defined
 * below. A loaded or expanded playlist becomes the process-wide current playlist, which later
 * expand and save requests then read. Every step records a status through setStatus into a
 * shared-preferences file, and the static isLoading, isExpanding and isSaving query it through
 * readStatus. A cancel intent is caught in onStartCommand on the main thread, so it can flag the
 * loader or expander while onHandleIntent is still busy.
 */
package com.mivorio.dev516441.app746245;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio211421_PlaylistManager extends IntentService {
	/**
	 * Prefix for action and broadcast names; getActionPrefix returns it so receivers can build
	 * matching filters.
	 */
	private static final String prefs = "com.mivorio.dev516441.app746245.Radio211421.PlaylistManager.";
	private static final String extrasPrefix = "com.mivorio.dev516441.app746245.PlaylistManager.";
	/**
	 * Name of the shared-preferences file whose single "STATUS" key holds the last status name.
	 */
	private static final String STATUS_PREFS_NAME = "com.mivorio.dev516441.app746245.Radio211421.PlaylistManager";
	private static final String ACTION_LOAD_PLAYLIST = prefs+ "action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = prefs+ "action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = prefs+ "action.EXPAND";
	private static final String ACTION_CANCEL = prefs+ "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = prefs
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = prefs
			+ "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = prefs
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = prefs
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = prefs
			+ "broadcast.ERROR";
	// Keys for Intent extras:
	private static final String EXTRA_SAVE_AFTER_EXPANDING = extrasPrefix
			+ "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = extrasPrefix + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = extrasPrefix
			+ "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = extrasPrefix + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = extrasPrefix
			+ "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = extrasPrefix
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = extrasPrefix
			+ "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = extrasPrefix + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = extrasPrefix + "extra.STATUS";

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status set in this instance; broadcastError and the not-loaded broadcast send its name
	 * as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives one service instance: load and expand set it, and expand and save
	 * read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Stays false in a fresh process until setStatus runs, which makes readStatus report UNKNOWN.
	 */
	private static volatile boolean statusSetInThisProcess;
	/**
	 * Kept in fields so onStartCommand and onDestroy can cancel the loader or expander of the
	 * running job.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager localBroadcastManager;

	public Radio211421_PlaylistManager() {
		super("Radio211421_PlaylistManager");
	}


	/**
	 * Creates an intent that makes this service load the given playlist
	 * file, whatever its age.
	 * 
	 * @param context
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
		// the age limit is above zero.
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null,
				context, Radio211421_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, or the loader is cancelled or
	 * failed; in that last case no new status is set, so status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Time taken before loading, so age is measured from the start of the load.
				long t = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = t - loader.timestamp;
					// Example: with a one-day limit (86,400,000 ms) and a file stamped two days
					// earlier, age is 172,800,000, over the limit, so STALE; a stamp in the future
					// gives a negative age and is stale too.
					if (maxAgeMilliseconds > 0
							&& (age < 0 || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends the loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// File does not exist.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	public static String getActionPrefix() {
		return prefs;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while status is SAVING, so destroying the service does not mark a
		// save as cancelled; a pending or running expander is always cancelled.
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
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is stored before the filename is checked, so isLoading is true from here
				// on.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An intent lacking this extra gets a one-day limit; createLoadIntent sends 0
				// instead.
				final long maxAgeMilliseconds = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename,
							maxAgeMilliseconds);
					// Cancellation wins over a loaded result: the playlist is dropped and an error
					// broadcast with CANCELLED_LOADING is sent.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers reading getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(i);
						}
					} else {
						// The status sent here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
						// the loader failed without throwing.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(i);
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a current playlist; without one the outer else sends
				// ERROR_EXPANDING with neither filename nor id.
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
				String playlistId = oldPlaylist.id;
				Playlist playlist = null;
				boolean saveAfterExpanding = false;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expansion needs the flag and a non-empty filename; a null filename
				// passes this test, but savePlaylist then sets ERROR_SAVING.
				if (!"".equals(filename)
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false)) {
					saveAfterExpanding = true;
				}
				// Cancellation is checked before any resource array is read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else {
				if (oldPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander takes the old playlist's id and title and the metadata
						// copied below, so the expanded playlist carries them over.
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
						if (expander != null) {
							String[] urls = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] artists = res.getStringArray(
									descriptionsResId);
							String[] trackTypeStrings = res.getStringArray(
									trackTypesResId);
							expander.folder = oldPlaylist.folder;
							expander.expandMode = oldPlaylist.expandMode;
							expander.creator = oldPlaylist.creator;
							expander.annotation = oldPlaylist.annotation;
							expander.image = oldPlaylist.image;
							expander.info = oldPlaylist.info;
							playlist = expander.expand(urls, titles, artists, trackTypeStrings)
									.build();
						}
					}
				}
				}
				// A cancel that came during expand is seen here and reported with the old
				// playlist's id.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					// Order is EXPANDED, AudioService notice, broadcast, then an optional save
					// that moves status on to SAVING and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(i);
					}
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; savePlaylist sets ERROR_SAVING if none is
				// loaded or the filename is null or empty.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Replaces the loader field with one wrapping the playlist, so a cancel or onDestroy during
	 * the save targets this loader.
	 */
	private void savePlaylist(Playlist newPlaylist, String filename) {
		if (newPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(newPlaylist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(i);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a status read right after this call sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		statusSetInThisProcess = true;
		SharedPreferences sharedPreferences = getSharedPreferences(STATUS_PREFS_NAME,
				MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Receivers tell the failed stage by EXTRA_STATUS; filename and playlist id are added only
	 * when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(i);
	}
	
	/**
	 * EXPANDING counts as loading here, and isSaving also counts it.
	 */
	static boolean isLoading(Context context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(Context context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(Context context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Gives UNKNOWN when this process has not set a status or the key is missing; otherwise it
	 * parses the stored name.
	 */
	private static PlaylistStatus readStatus(Context context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				STATUS_PREFS_NAME, MODE_PRIVATE);
		// A status stored by an earlier process is ignored: its work died with that process.
		if (statusSetInThisProcess && sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may be busy, so the flags reach work in
		// progress; the intent still goes to super, and onHandleIntent then ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
