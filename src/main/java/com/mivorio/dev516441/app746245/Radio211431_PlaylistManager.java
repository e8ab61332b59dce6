/*
 * A queued background service that loads, expands and saves playlists one request at a time on its
 * worker thread and reports each outcome as an app-local broadcast. onHandleIntent dispatches on
 * the action: loading goes through loadPlaylist, expanding builds a new playlist from the static
 * currentPlaylist plus string-array resources, and saving goes through savePlaylist, optionally
 * right after an expand. Every state change goes through setStatus, which records it both in a
 * field and in private SharedPreferences so the static isLoading, isExpanding and isSaving queries
 * can read it. Cancel requests bypass the queue in onStartCommand, marking the running loader and
 * expander and setting the cancelled flag that onHandleIntent checks.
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

public class Radio211431_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.mivorio.dev516441.app746245.Radio211431.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev516441.app746245.Radio211431.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev516441.app746245.Radio211431.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev516441.app746245.Radio211431.PlaylistManager.action.CANCEL";

	private static final String EVNT_PLAYLIST_LOADED = "com.mivorio.dev516441.app746245.Radio211431.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String EVNT_PLAYLIST_NOT_LOADED = "com.mivorio.dev516441.app746245.Radio211431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String EVNT_PLAYLIST_EXPANDED = "com.mivorio.dev516441.app746245.Radio211431.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String EVNT_PLAYLIST_SAVED = "com.mivorio.dev516441.app746245.Radio211431.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String EVNT_ERROR = "com.mivorio.dev516441.app746245.Radio211431.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app746245.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app746245.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app746245.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app746245.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app746245.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app746245.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app746245.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.mivorio.dev516441.app746245.Radio211431.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Default freshness limit for load intents that carry no max-age extra: 24 × 60 × 60 × 1000
	 * ms.
	 */
	private static final long ONE_DAY_MILLIS = 86400000L;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Shared by every instance and static caller: set after a successful load or expand, or by
	 * setCurrentPlaylist, and read as the source for expand and save.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set by the first setStatus call in this process; until then getStatus returns UNKNOWN
	 * whatever the preferences hold.
	 */
	private static volatile boolean statusSetInThisProcess;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a cancel request and never cleared, so every later load or expand handled by
	 * this instance takes its cancelled branch.
	 */
	private volatile boolean cancelled;

	public Radio211431_PlaylistManager() {
		super("Radio211431_PlaylistManager");
	}

	/**
	 * Builds a load request; a max age of 0 disables the age check in loadPlaylist, whereas an
	 * intent without the extra gets ONE_DAY_MILLIS.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio211431_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Always consider loaded playlist to be fresh
		return intent;
	}

	/**
	 * Returns the loaded playlist or null. A cancelled or failed loader returns null without
	 * touching the status, leaving the caller's LOADING in place; a missing file yields NOT_FOUND,
	 * any other I/O error ERROR_LOADING, and an out-of-date file STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					return playlist;
				}
				long age = now - loader.timestamp;
				// Example: maxAgeMillis 86400000 and a timestamp two days old give age 172800000,
				// above the limit, so STALE; a timestamp in the future (age < 0) is stale too.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					status = PlaylistStatus.STALE;
				}
				else {
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist here, before onHandleIntent stores it in
					// currentPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(status);
		}
		return playlist;
	}

	/**
	 * Writes through a fresh PlaylistLoader that replaces the loader field; onDestroy leaves the
	 * loader alone while status is SAVING, so teardown does not mark a running save cancelled.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) { // Don't create a file with no name
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new PlaylistLoader(playlist);
		try {
			if (loader != null) {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction(EVNT_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		} catch (IOException e) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			e.printStackTrace();
			broadcastError(filename, null);
		}
	}

	/**
	 * The field copy feeds the broadcasts sent by this instance, the preference copy feeds the
	 * static queries; commit() blocks this worker thread until the value is written.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		statusSetInThisProcess = true;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the preference copy rather than the field because the static queries have no service
	 * instance to read from.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// A status stored by an earlier process is ignored: its work died with that process.
		if (statusSetInThisProcess && settings != null && settings.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void broadcastError(String xmlResourceFile, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(EVNT_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (xmlResourceFile != null) {
			broadcast.putExtra(EXTRA_FILENAME, xmlResourceFile);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, since an expand may end in
	 * a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marks an unfinished loader cancelled unless a save is running.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLIS);
				if (filename == null || "".equals(filename)) { // Prevent a file with no name from being loaded
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation from any source, the service flag, the loader or the expander,
				// turns the result into CANCELLED_LOADING even if a playlist was built.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							// Broadcast playlist loaded event
							Intent broadcast = new Intent();
							broadcast.setAction(EVNT_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						return;
					}
					// Broadcast playlist not loaded event
					Intent broadcast = new Intent();
					broadcast.setAction(EVNT_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// A local copy keeps the source fixed even if setCurrentPlaylist runs during the
				// expand.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					// Nothing loaded that could be expanded
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String currentPlaylistId = sourcePlaylist.id;
				// Callers must supply all four resource IDs; a missing one defaults to 0, and
				// getStringArray throws Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so with the flag set savePlaylist is still
				// called and reports ERROR_SAVING; an empty filename skips the save.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (!cancelled) {
					if (sourcePlaylist != null) {
						final Context context = this;
						final Resources res = context.getResources();
						if (res != null) {
							expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expanded playlist inherits these source fields; id and title
								// were already given to the constructor.
								expander.folder = sourcePlaylist.folder;
								expander.expandMode = sourcePlaylist.expandMode;
								expander.creator = sourcePlaylist.creator;
								expander.annotation = sourcePlaylist.annotation;
								expander.image = sourcePlaylist.image;
								expander.info = sourcePlaylist.info;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				// The expander's own cancel flag is checked after expand() returns, so a cancel
				// arriving mid-expand discards the result and currentPlaylist stays unchanged.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist before currentPlaylist is replaced
					// below.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						// Broadcast playlist expanded event
						Intent broadcast = new Intent();
						broadcast.setAction(EVNT_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// After the save, its SAVED or ERROR_SAVING status replaces EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
						return;
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at this moment; null gives ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}

		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() asks the system to stop the service; onDestroy then repeats the
				// loader and expander checks.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Replaces the playlist that later expand and save requests use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Common prefix of every ACTION_ and EVNT_ string above, but not of the EXTRA_ keys.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev516441.app746245.Radio211431.PlaylistManager.";
	}

}
