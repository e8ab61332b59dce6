/*
 * An IntentService that, on its worker thread, loads a playlist from a file, expands the current
 * playlist from four string-array resources, and saves a playlist, announcing each outcome by
 * local broadcast. Progress is kept in the status field and also written to SharedPreferences, so
 * the static isLoading, isSaving and isExpanding checks can read it from other components. A
 * successful load or expand replaces the static currentPlaylist, which later expand and save
 * requests read, so those requests need an earlier load or setCurrentPlaylist. A cancel request is
 * caught in onStartCommand, before it is queued. It sets flags that the worker checks once a load
 * or expand returns.
 */
package com.mivorio.dev516441.app746245;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio211425_PlaylistManager extends IntentService {
	/**
	 * Latest status of this instance, read by broadcastError and onDestroy. It is volatile because
	 * onDestroy and onStartCommand run on the main thread while onHandleIntent runs on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String PREFS_NAME = "com.mivorio.dev516441.app746245.Radio211425.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	private static final String PREFIX = "com.mivorio.dev516441.app746245.Radio211425.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app746245.PlaylistManager.";
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final long MILLISECS_PER_DAY = 24L * 60L * 60L * 1000L;
	public static final long DEFAULT_MAX_AGE_MILLISECS = MILLISECS_PER_DAY;
	public static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";
	/**
	 * Shared by every instance in the process and outlives the service. Expand and save take it as
	 * their source.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Static, so it starts false in each new process and stays false until setStatus first runs
	 * there.
	 */
	private static volatile boolean statusSetInThisProcess;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by an ACTION_CANCEL in onStartCommand and never cleared, so it affects any later
	 * work of this instance.
	 */
	private volatile boolean cancelled;

	public Radio211425_PlaylistManager() {
		super("Radio211425_PlaylistManager");
	}

	public static String getActionPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio211425_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expand can end with a
	 * save.
	 */
	static boolean isLoading(android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	private static PlaylistStatus readStatus(android.content.ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// A status stored by an earlier process is ignored: its work died with that process.
		if (statusSetInThisProcess && (settings != null) && settings.contains(PREFS_STATUS)) {
			// The stored string must be a PlaylistStatus name; Enum.valueOf throws
			// IllegalArgumentException for any other value.
			status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, status.name()));
		}
		return status;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent load = new Intent(ACTION_LOAD, null, context, Radio211425_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		// Without this extra, onHandleIntent falls back to DEFAULT_MAX_AGE_MILLISECS, which is one
		// day.
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // allow any age
		return load;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone because savePlaylist reuses the loader field to
		// write the file. The expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel unless a save is in progress
			}
		}
		if ( (expander != null) && (expander.isRunning() || expander.isPending()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// The status is set to LOADING before the filename is checked, so a null or empty
				// name still moves through LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = load(filename, maxAgeMillisecs);
					// Cancellation from the flag, the loader or the expander takes precedence over
					// any playlist that load returned.
					if (cancelled || ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent success = new Intent();
								success.setAction(ACTION_PLAYLIST_LOADED);
								success.addCategory(
										android.content.Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								success.putExtra(EXTRA_FILENAME, filename);
								success.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcastManager.sendBroadcast(success);
							}
						} else {
							// The status extra tells receivers why no playlist was produced. For
							// example, a file two days old under the one-day default gives an age
							// of 172800000, which exceeds 86400000, so the status is STALE.
							Intent fail = new Intent();
							fail.setAction(ACTION_PLAYLIST_NOT_LOADED);
							fail.addCategory(
									android.content.Intent.CATEGORY_DEFAULT);
							fail.putExtra(EXTRA_STATUS, status.name());
							fail.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(fail);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taking a local copy keeps the source fixed even if currentPlaylist is replaced
				// while the expand runs.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					// All four ids default to 0, which is not a valid resource, so callers must
					// supply each one or getStringArray throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveToFileAfterExpanding = false;
					if (!"".equals(filename)) {
						saveToFileAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expandedPlaylist = null;
					// A cancel that arrived before this point stops the work before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// These fields carry over from the source. The id and title are
								// passed to the constructor instead.
								expander.folder = sourcePlaylist.folder;
								expander.expandMode = sourcePlaylist.expandMode;
								expander.creator = sourcePlaylist.creator;
								expander.annotation = sourcePlaylist.annotation;
								expander.image = sourcePlaylist.image;
								expander.info = sourcePlaylist.info;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// A cancelled expander reports CANCELLED_EXPANDING even if a playlist was
					// built.
					if ( (expander != null) && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist, before currentPlaylist is
						// replaced below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent success = new Intent();
							success.setAction(ACTION_PLAYLIST_EXPANDED);
							success.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							success.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(success);
						}
						// The save sets the status to SAVING and then SAVED or ERROR_SAVING,
						// replacing EXPANDED.
						if (saveToFileAfterExpanding) {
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
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever load or expand last stored. A null playlist or a missing
				// filename ends in ERROR_SAVING and an error broadcast.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while the worker may be busy, so the flags reach a load or
		// expand already running. The cancel intent is still queued through super, and
		// onHandleIntent then does nothing with it.
		if ( (intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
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

	/**
	 * commit writes synchronously, so a readStatus call elsewhere sees the new value at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		statusSetInThisProcess = true;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private Playlist load(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is the time now minus the loader's timestamp. For example, with a timestamp
				// 3600000 ms old and the default maximum of 86400000, the file is accepted as
				// FRESH. A timestamp in the future gives a negative age and STALE, unless
				// maxAgeMillisecs is 0 or less.
				long filetime = System.currentTimeMillis();
				loader.load(this, filename);
				// A failed or cancelled load leaves the status at LOADING and returns null. The
				// caller then reports cancellation, or a not-loaded broadcast carrying that
				// status.
				if (loader.isCancelled() || loader.isFailed()) {
					// dealt with in calling method
				} else {
					long ageMillisecs = filetime - loader.timestamp;
					if ((maxAgeMillisecs <= 0L) || ((ageMillisecs >= 0L) && (ageMillisecs <= maxAgeMillisecs))) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ( (playlist != null) && (filename != null) && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so a later cancel or onDestroy acts on this saving
			// loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				// Returning here skips the error report below.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// Reached when the playlist or filename is null, the filename is empty, or the save throws
		// IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// This sends whatever status was set last, which is how receivers tell cancellation apart
		// from the various errors.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
