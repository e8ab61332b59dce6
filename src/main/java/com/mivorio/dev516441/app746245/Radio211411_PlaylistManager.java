/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a saved playlist from a file,
 * EXPAND builds a fuller playlist from the static current playlist plus string-array resources
 * named in the intent, and SAVE writes the current playlist to a file. Outcomes of LOAD, EXPAND
 * and SAVE are reported as local broadcasts carrying the filename, playlist id or status name.
 * Successful loads and expansions also replace the static currentPlaylist and notify AudioService.
 * Each status change is written synchronously to private shared preferences, which the static
 * isLoading, isSaving and isExpanding checks read. CANCEL is acted on in onStartCommand instead of
 * waiting in the work queue.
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

public class Radio211411_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance within the process; LOAD and EXPAND replace
	 * it on success, and EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Turns true on the first setStatus call in this process and is never reset, so getStatus
	 * answers UNKNOWN until this process has stored a status itself.
	 */
	private static volatile boolean statusSetInThisProcess;
	/**
	 * Mirrors the last value given to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel this while
	 * the worker thread assigns it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set by CANCEL it stays true for this instance, so later LOAD and EXPAND intents on it
	 * report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Set in onCreate, before any intent is handled.
	 */
	private LocalBroadcastManager broadcastManager;

	public Radio211411_PlaylistManager() {
		super("Radio211411_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip its age check, so a file of any age loads; intents
	 * without this extra get the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio211411_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader reports
	 * cancelled or failed; in that last case the status is left as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Read the saved playlist; it counts as stale when it is older than maxAgeMillis
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (loader != null) {
			try {
				// Taken before reading, so time spent loading does not add to the file's age.
				long beforeLoadTimestamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long loadAgeMillis = beforeLoadTimestamp - loader.timestamp;
					// With maxAgeMillis 86400000 and a file stamped 90000000 ms earlier, the age
					// exceeds the limit, so the result is STALE; a stamp later than now gives a
					// negative age and is also STALE.
					if (maxAgeMillis > 0L && (loadAgeMillis < 0L || loadAgeMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// Status becomes FRESH before AudioService is told, so a status check from
					// there already sees the load as finished.
					result = loader.createPlaylist(Radio211411_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			} catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (java.io.IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev516441.app746245.Radio211411.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio211411_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Ends either with SAVED and a PLAYLIST_SAVED broadcast, or with ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;	// will not happen
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev516441.app746245.Radio211411.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (java.io.IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException from the
		// loader.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Uses commit rather than apply, so the value is on disk before this returns and a following
	 * getStatus sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		statusSetInThisProcess = true;
		SharedPreferences statusPrefs = getSharedPreferences("com.mivorio.dev516441.app746245.Radio211411.PlaylistManager", Context.MODE_PRIVATE);
		if (null != statusPrefs) {
			SharedPreferences.Editor editor = statusPrefs.edit();
			if (null != editor) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers set the failure status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev516441.app746245.Radio211411.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// Status checks based on the status saved in the shared preferences.

	static boolean isExpanding(ContextWrapper context) {
		// Reads the stored status, not the instance field, so it works without a service instance.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading as well.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as saving as well.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = context.getSharedPreferences("com.mivorio.dev516441.app746245.Radio211411.PlaylistManager", Context.MODE_PRIVATE);
		// A status stored by an earlier process is ignored: its work died with that process.
		if (statusSetInThisProcess && null != statusPrefs && statusPrefs.contains("STATUS")) {
			// The stored string only ever comes from setStatus via name(), so valueOf gets a real
			// constant.
			status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING, so a running save can finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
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
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME");
				// one day
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked before the result, so a cancelled load reports CANCELLED_LOADING
					// even when a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev516441.app746245.Radio211411.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist get
							// this playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev516441.app746245.Radio211411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						// Here the status is STALE, NOT_FOUND or ERROR_LOADING, or is still
						// LOADING if the loader cancelled or failed on its own.
						broadcastIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// A null or empty filename fails at once, without touching the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				// Local copy, so the input stays the same while the expander runs even if
				// currentPlaylist changes.
				Playlist unExpandedPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (unExpandedPlaylist != null) {
					playlistId = unExpandedPlaylist.id;
					// Each resource id defaults to 0 when the extra is missing.
					int namesResourceId = intent.getIntExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceId = intent.getIntExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME");
					// Needs the flag set and a non-empty filename; savePlaylist then also rejects
					// a null filename.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A CANCEL that arrived before this point stops the job before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unExpandedPlaylist.id);
						return;
					} else if (unExpandedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(unExpandedPlaylist.id, unExpandedPlaylist.title);
							if (expander != null) {
								String[] filenames = resources.getStringArray(namesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypesString = resources.getStringArray(trackTypesResourceId);
								// Playlist-level fields are copied over, so the expanded playlist
								// keeps the original's metadata.
								expander.folder = unExpandedPlaylist.folder;
								expander.expandMode = unExpandedPlaylist.expandMode;
								expander.creator = unExpandedPlaylist.creator;
								expander.annotation = unExpandedPlaylist.annotation;
								expander.image = unExpandedPlaylist.image;
								expander.info = unExpandedPlaylist.info;
								expandedPlaylist = expander
									.expand(filenames, titles, descriptions, trackTypesString)
									.build();
							}
						}
					}
					// Checked first, so a cancelled expansion is never published, even if build
					// returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, before currentPlaylist is
						// replaced below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev516441.app746245.Radio211411.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the broadcast, so the status moves on from EXPANDED to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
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
				// savePlaylist sets SAVING again when its arguments are valid; if not, it ends
				// with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((Radio211411_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
