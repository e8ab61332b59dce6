/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each step also stores a status, both in a field and
 * in shared preferences. The static loadedPlaylist links the steps: a successful load sets it,
 * expand reads it and replaces it with the expanded result, and save writes it to a file. Cancel
 * intents are acted on in onStartCommand, which sets flags that the worker checks once loading or
 * expanding returns. Other components query progress through the static isLoading, isSaving and
 * isExpanding methods.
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

public class Radio211412_PlaylistManager extends IntentService {

	/**
	 * Actions handled by onHandleIntent; among the methods here, only createLoadIntent builds one
	 * of them.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev516441.app746245.Radio211412.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.mivorio.dev516441.app746245.Radio211412.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.mivorio.dev516441.app746245.Radio211412.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev516441.app746245.Radio211412.PlaylistManager.action.EXPAND";

	/**
	 * Sent through LocalBroadcastManager; ERROR and PLAYLIST_NOT_LOADED carry EXTRA_STATUS with
	 * the status name at send time.
	 */
	public static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev516441.app746245.Radio211412.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev516441.app746245.Radio211412.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev516441.app746245.Radio211412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev516441.app746245.Radio211412.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev516441.app746245.Radio211412.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_FILENAME = "com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app746245.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app746245.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app746245.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app746245.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app746245.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app746245.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app746245.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS";

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on every load, expand or save so that onStartCommand and onDestroy can cancel
	 * whichever one is current.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives each service instance, which stops once its intent queue is
	 * empty.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * False in every new process until setStatus runs, so getStatus ignores a value persisted by
	 * an earlier process.
	 */
	private static volatile boolean statusSetInThisProcess;

	public Radio211412_PlaylistManager() {
		super("Radio211412_PlaylistManager");
	}


	public static String getActionPrefix() {
		// Common start of the ACTION_ names; the EXTRA_ names use a different prefix.
		return "com.mivorio.dev516441.app746245.Radio211412.PlaylistManager.";
	}


	static void setCurrentPlaylist(Playlist playlist) {
		Radio211412_PlaylistManager.loadedPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return PlaylistStatus.EXPANDING.equals(getStatus(contextWrapper));
	}

	/**
	 * EXPANDING counts as loading and, in isSaving, as saving, since an expand can end in a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return PlaylistStatus.LOADING.equals(playlistStatus)
				|| PlaylistStatus.EXPANDING.equals(playlistStatus);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return PlaylistStatus.SAVING.equals(playlistStatus)
				|| PlaylistStatus.EXPANDING.equals(playlistStatus);
	}

	/**
	 * Returns UNKNOWN when nothing was set in this process or no key is stored; valueOf throws
	 * IllegalArgumentException if the stored text is not an enum name.
	 */
	private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = contextWrapper.getSharedPreferences(
				"com.mivorio.dev516441.app746245.Radio211412.PlaylistManager", MODE_PRIVATE);
		// A status stored by an earlier process is ignored: its work died with that process.
		if (statusSetInThisProcess && pref != null && pref.contains("STATUS")) {
			status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * A max age of 0 accepts the file whatever its age, because loadPlaylist only checks age when
	 * maxAge > 0.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio211412_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, which is ready before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Not applied while SAVING, so a save still in progress is not marked cancelled when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null &&
				(playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent broadcastIntent;
		String fileName;

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is absent; createLoadIntent
				// always sets 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Checked only after loading returns, so loadPlaylist may already have set
					// FRESH and notified AudioService before a cancel turns this into
					// CANCELLED_LOADING.
					if (!cancelled
							&& (playlistLoader == null || !playlistLoader.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before dispatch so receivers calling getCurrentPlaylist see
								// the new playlist.
								Radio211412_PlaylistManager.loadedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// EXTRA_STATUS here is whatever loadPlaylist left: for example STALE
							// for an outdated file, NOT_FOUND or ERROR_LOADING, or still LOADING
							// if the loader failed without throwing.
							broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					// A null or empty file name is rejected before any loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// All four ids must be supplied; 0 is no valid resource id, and getStringArray
					// throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean apply = false;
					// A null file name passes this check, so savePlaylist later reports
					// ERROR_SAVING for it.
					if (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						apply = true;
					}

					Playlist expandedPlaylist = null;
					// Snapshot taken before expanding, so that a cancel arriving later is told
					// apart and the error is broadcast only once.
					final boolean cancelledBefore = cancelled;
					if (cancelledBefore) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									playlist.id, playlist.title);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Metadata is copied onto the expander before expand so that the
								// built playlist keeps it.
								playlistExpander.folder = playlist.folder;
								playlistExpander.expandMode = playlist.expandMode;
								playlistExpander.creator = playlist.creator;
								playlistExpander.annotation = playlist.annotation;
								playlistExpander.image = playlist.image;
								playlistExpander.info = playlist.info;
								expandedPlaylist = playlistExpander.expand(
										files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during expansion wins even if build returned a playlist.
					if (!cancelledBefore && playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// AudioService is notified before loadedPlaylist is replaced and the
						// broadcast is sent.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio211412_PlaylistManager.loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (apply) {
							// Runs after the EXPANDED broadcast, moving the status on to SAVING
							// and then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, fileName);
						}
					} else if (!cancelledBefore) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null loadedPlaylist or a missing file name leads to ERROR_SAVING and an error
				// broadcast.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing - cancel is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while another
	 * intent is still running. The cancel intent is still passed to super and later reaches
	 * onHandleIntent as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ((ACTION_CANCEL.equals(intent.getAction()))) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// Stopping leads to onDestroy, which cancels any loader or expander that is still
				// running or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null on any failure; only exceptions set a status here after the try block, while
	 * STALE and FRESH are set directly and a cancelled or failed load leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		PlaylistStatus playlistStatus = null;
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so age is measured from the start of the request.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					final long age = now - playlistLoader.timestamp;
					// Example: maxAge 86400000 and a timestamp two days old gives age 172800000 >
					// maxAge, so STALE is set and null is returned; a timestamp in the future (age
					// < 0) is also stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
						playlistStatus = null;
					} else {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException ex) {
				playlistStatus = PlaylistStatus.NOT_FOUND;
				playlist = null;
			} catch (IOException ex) {
				ex.printStackTrace();
				playlistStatus = PlaylistStatus.ERROR_LOADING;
				playlist = null;
			}
			if (playlistStatus != null) {
				setStatus(playlistStatus);
			}
		}
		return playlist;
	}

	/**
	 * Only a completed save returns early with SAVED; a null playlist, a null or empty name, or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {

		Intent broadcastIntent;

		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// A loader that wraps the playlist is assigned to the field, so cancel and onDestroy
			// reach it; onDestroy leaves it alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(Radio211412_PlaylistManager.this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(PlaylistStatus status) {
		// The field is updated first because broadcastError and the NOT_LOADED broadcast read it.
		this.status = status;
		statusSetInThisProcess = true;
		SharedPreferences pref = getSharedPreferences(
				"com.mivorio.dev516441.app746245.Radio211412.PlaylistManager", MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so getStatus callers see the new value as soon as
				// this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = null;
		broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// The file name and playlist id are added only when non-null, so receivers must allow for
		// either one being absent.
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
