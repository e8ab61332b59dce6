/*
 * Runs playlist loading, expansion and saving on the worker thread of an IntentService, one queued
 * intent at a time, and reports each outcome as a local broadcast. ACTION_LOAD reads a file
 * through PlaylistLoader and stores the result in the static lastPlaylist. ACTION_EXPAND builds a
 * new playlist from lastPlaylist and four string-array resources through PlaylistExpander, and can
 * save it afterwards. ACTION_SAVE writes lastPlaylist to a file. Each step records a
 * PlaylistStatus in SharedPreferences, which the static isLoading, isSaving and isExpanding read.
 * ACTION_CANCEL is handled in onStartCommand on the main thread, so it can flag a loader or
 * expander that is still running.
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

public class Radio211409_PlaylistManager extends IntentService {

	private static final String PACKAGE_PREFIX = "com.mivorio.dev516441.app746245.Radio211409.";
	private static final String ACTION_PREFIX = Radio211409_PlaylistManager.PACKAGE_PREFIX + "PlaylistManager.";
	/**
	 * Extra keys use their own prefix without the Radio211409 segment, so they never collide with
	 * the action or broadcast strings.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app746245.PlaylistManager.extra.";
	private static final String BROADCAST_PREFIX = Radio211409_PlaylistManager.ACTION_PREFIX + "broadcast.";
	private static final String PREFS_NAME = Radio211409_PlaylistManager.PACKAGE_PREFIX + "PlaylistManager";
	static final String ACTION_LOAD = Radio211409_PlaylistManager.ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = Radio211409_PlaylistManager.ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = Radio211409_PlaylistManager.ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = Radio211409_PlaylistManager.ACTION_PREFIX + "action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = Radio211409_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = Radio211409_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = Radio211409_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = Radio211409_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = Radio211409_PlaylistManager.BROADCAST_PREFIX + "ERROR";
	/**
	 * Zero or negative turns off the age check in loadPlaylist; when the extra is absent,
	 * onHandleIntent uses one day.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = Radio211409_PlaylistManager.EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = Radio211409_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_FILENAME = Radio211409_PlaylistManager.EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_FILES_RES_ID = Radio211409_PlaylistManager.EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = Radio211409_PlaylistManager.EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = Radio211409_PlaylistManager.EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = Radio211409_PlaylistManager.EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = Radio211409_PlaylistManager.EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = Radio211409_PlaylistManager.EXTRA_PREFIX + "STATUS";
	/**
	 * Key under which setStatus stores PlaylistStatus.name() in the PREFS_NAME file.
	 */
	static final String PREF_STATUS = "STATUS";
	private LocalBroadcastManager broadcaster;
	/**
	 * The loader, expander, status and cancelled fields are written on the worker thread and read
	 * on the main thread in onStartCommand and onDestroy, hence volatile.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set, cancelled stays true for this service instance, so every later load or expand it
	 * handles is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared by every instance in the process; it is written by a load, an expand
	 * and setCurrentPlaylist.
	 */
	private static Playlist lastPlaylist;
	/**
	 * Static, so it starts false in each new process until setStatus runs; getStatus uses it to
	 * ignore a status left by an earlier process.
	 */
	private static volatile boolean statusSetInThisProcess;

	/**
	 * Returns a playlist only when the loader finished without cancelling or failing and the age
	 * check passes; otherwise it returns null. A cancelled or failed load sets no status, so the
	 * status stays LOADING as set by onHandleIntent.
	 */
	private Playlist loadPlaylist(final String _fileName, final long _maxAgeMillisecs) {
		Playlist _playlist = null;
		this.loader = new PlaylistLoader();
		if (this.loader != null) {
			PlaylistStatus _newStatus;
			try {
				// The time is taken before the load, so the time spent reading the file does not
				// count toward the playlist's age.
				final long _now = System.currentTimeMillis();
				this.loader.load(this, _fileName);
				if (!this.loader.isCancelled() && !this.loader.isFailed()) {
					final long _diff = _now - this.loader.timestamp;
					// With the default age of 86,400,000 ms and a timestamp 1,000 ms old, _diff is
					// 1,000 and the playlist is FRESH. A timestamp in the future gives a negative
					// _diff, which is STALE unless the age check is off.
					if ((_maxAgeMillisecs <= 0) || ((_diff >= 0) && (_diff <= _maxAgeMillisecs))) {
						_playlist = this.loader.createPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent stores it in
						// lastPlaylist and broadcasts it, and even when the load is later reported
						// as cancelled.
						AudioService.onPlaylistLoaded(_playlist);
					}
					else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
				return _playlist;
			}
			catch (final FileNotFoundException _e) {
				_newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (final IOException _e) {
				_e.printStackTrace();
				_newStatus = PlaylistStatus.ERROR_LOADING;
			}
			this.setStatus(_newStatus);
		}
		return _playlist;
	}

	/**
	 * Writes the playlist through a PlaylistLoader built from it and broadcasts PLAYLIST_SAVED
	 * with the file name. A null playlist, a null or empty name, or an IOException gives
	 * ERROR_SAVING and an error broadcast. Replacing this.loader lets onDestroy see the save,
	 * which it leaves running while the status is SAVING.
	 */
	private void savePlaylist(final Playlist _playlist, final String _fileName) {
		if ((_playlist == null) || (_fileName == null) || "".equals(_fileName)) {
			// The status is set before broadcastError because broadcastError puts the current
			// status into EXTRA_STATUS.
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(_fileName, null);
		}
		else {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new PlaylistLoader(_playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, _fileName);
					this.setStatus(PlaylistStatus.SAVED);
					final Intent _intent = new Intent();
					_intent.setAction(Radio211409_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					_intent.addCategory(Intent.CATEGORY_DEFAULT);
					_intent.putExtra(Radio211409_PlaylistManager.EXTRA_FILENAME, _fileName);
					this.broadcaster.sendBroadcast(_intent);
				}
				catch (final IOException _e) {
					_e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(_fileName, null);
				}
			}
		}
	}

	/**
	 * Callers set the status first; the file name and playlist id are added only when non-null.
	 */
	private void broadcastError(final String _fileName, final String _playlistId) {
		final Intent _intent = new Intent();
		_intent.setAction(Radio211409_PlaylistManager.BROADCAST_ERROR);
		_intent.addCategory(Intent.CATEGORY_DEFAULT);
		_intent.putExtra(Radio211409_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (_fileName != null) {
			_intent.putExtra(Radio211409_PlaylistManager.EXTRA_FILENAME, _fileName);
		}
		if (_playlistId != null) {
			_intent.putExtra(Radio211409_PlaylistManager.EXTRA_PLAYLIST_ID, _playlistId);
		}
		this.broadcaster.sendBroadcast(_intent);
	}

	/**
	 * commit() writes synchronously on the calling worker thread, so getStatus sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus _status) {
		this.status = _status;
		Radio211409_PlaylistManager.statusSetInThisProcess = true;
		final SharedPreferences _prefs = this.getSharedPreferences(Radio211409_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (_prefs != null) {
			final SharedPreferences.Editor _e = _prefs.edit();
			if (_e != null) {
				_e.putString(Radio211409_PlaylistManager.PREF_STATUS, _status.name());
				_e.commit();
			}
		}
	}

	/**
	 * A max age of 0 turns off the age check, so any playlist read from the file counts as FRESH.
	 */
	static Intent createLoadIntent(final Context _context, final String _fileName) {
		final Intent _intent = new Intent(Radio211409_PlaylistManager.ACTION_LOAD, null, _context, Radio211409_PlaylistManager.class);
		_intent.putExtra(Radio211409_PlaylistManager.EXTRA_FILENAME, _fileName);
		_intent.putExtra(Radio211409_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return _intent;
	}

	// Common prefix of the actions, broadcasts and preferences of this service.
	public static String getActionPrefix() {
		return Radio211409_PlaylistManager.ACTION_PREFIX;
	}

	/**
	 * Returns UNKNOWN when no status was set in this process or none is stored.
	 */
	private static PlaylistStatus getStatus(final ContextWrapper _context) {
		PlaylistStatus _status = PlaylistStatus.UNKNOWN;
		final SharedPreferences _prefs = _context.getSharedPreferences(Radio211409_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (_prefs != null) {
			// A status stored by an earlier process is ignored: its work died with that process.
			if (Radio211409_PlaylistManager.statusSetInThisProcess && _prefs.contains(Radio211409_PlaylistManager.PREF_STATUS)) {
				_status = PlaylistStatus.valueOf(_prefs.getString(Radio211409_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return _status;
	}

	static boolean isLoading(final ContextWrapper _context) {
		final PlaylistStatus _status = Radio211409_PlaylistManager.getStatus(_context);
		// EXPANDING counts as both loading and saving, because an expand can end with a save.
		return (_status == PlaylistStatus.LOADING) || (_status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper _context) {
		final PlaylistStatus _status = Radio211409_PlaylistManager.getStatus(_context);
		return (_status == PlaylistStatus.SAVING) || (_status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper _context) {
		return Radio211409_PlaylistManager.getStatus(_context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return Radio211409_PlaylistManager.lastPlaylist;
	}

	/**
	 * Lets callers give ACTION_EXPAND and ACTION_SAVE a playlist without loading one.
	 */
	static void setCurrentPlaylist(final Playlist _lastPlaylist) {
		Radio211409_PlaylistManager.lastPlaylist = _lastPlaylist;
	}

	public Radio211409_PlaylistManager() {
		super(Radio211409_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this instance, so none can be sent before onCreate.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not cancelled. A pending or running load is stopped by setting its
		// state directly. The expander is cancelled whatever the status.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = LoaderState.CANCELLED;
		}
		if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent _intent, final int flags, final int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect on
		// the work in progress instead of waiting behind it.
		if (_intent != null) {
			final String _action = _intent.getAction();
			if (Radio211409_PlaylistManager.ACTION_CANCEL.equals(_action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		// A cancel intent is still passed to super and queued, and onHandleIntent then does
		// nothing with it.
		return super.onStartCommand(_intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent _intent) {
		if (_intent != null) {
			final String _action = _intent.getAction();
			if (Radio211409_PlaylistManager.ACTION_LOAD.equals(_action)) {
				// LOADING is stored first, so isLoading is true for the whole load.
				this.setStatus(PlaylistStatus.LOADING);
				final String _fileName = _intent.getStringExtra(Radio211409_PlaylistManager.EXTRA_FILENAME);
				// The default 1440 * 60 * 1000 is 86,400,000 ms, one day.
				final long _maxAgeMillisecs = _intent.getLongExtra(Radio211409_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1440 * 60 * 1000);
				if ((_fileName == null) || "".equals(_fileName)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(_fileName, null);
				}
				else {
					final Playlist _playlist = this.loadPlaylist(_fileName, _maxAgeMillisecs);
					// Any of the three cancel flags gives CANCELLED_LOADING, even when
					// loadPlaylist returned a playlist. The expander checked is the one left by an
					// earlier expand in this instance.
					if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(_fileName, null);
					}
					else {
						if (_playlist != null) {
							if (_playlist != null) {
								final Intent _intent2 = new Intent();
								_intent2.setAction(Radio211409_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								_intent2.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers can read it through
								// getCurrentPlaylist.
								Radio211409_PlaylistManager.lastPlaylist = _playlist;
								_intent2.putExtra(Radio211409_PlaylistManager.EXTRA_FILENAME, _fileName);
								_intent2.putExtra(Radio211409_PlaylistManager.EXTRA_PLAYLIST_ID, _playlist.id);
								this.broadcaster.sendBroadcast(_intent2);
							}
						}
						else {
							// EXTRA_STATUS here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING
							// when the loader failed or was cancelled without an exception.
							final Intent _intent2 = new Intent();
							_intent2.setAction(Radio211409_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							_intent2.addCategory(Intent.CATEGORY_DEFAULT);
							_intent2.putExtra(Radio211409_PlaylistManager.EXTRA_STATUS, this.status.name());
							_intent2.putExtra(Radio211409_PlaylistManager.EXTRA_FILENAME, _fileName);
							this.broadcaster.sendBroadcast(_intent2);
						}
					}
				}
			}
			else if (Radio211409_PlaylistManager.ACTION_EXPAND.equals(_action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Without a prior load or setCurrentPlaylist, expansion ends with ERROR_EXPANDING.
				final Playlist _oldPlaylist = Radio211409_PlaylistManager.lastPlaylist;
				if (_oldPlaylist != null) {
					final String _oldPlaylistId = _oldPlaylist.id;
					Playlist _newPlaylist = null;
					// All four ids must be given; a missing one defaults to 0, which
					// Resources.getStringArray rejects with Resources.NotFoundException.
					final int _filesResId = _intent.getIntExtra(Radio211409_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int _titlesResId = _intent.getIntExtra(Radio211409_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int _descriptionsResId = _intent.getIntExtra(Radio211409_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int _trackTypesResId = _intent.getIntExtra(Radio211409_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String _fileName = _intent.getStringExtra(Radio211409_PlaylistManager.EXTRA_FILENAME);
					// A null file name passes this test, and the later save then ends with
					// ERROR_SAVING. An empty name turns off saving.
					final boolean _saveAfterExpanding = !"".equals(_fileName) && _intent.getBooleanExtra(Radio211409_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that came in before expansion starts ends here, with no expander
					// created.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, _oldPlaylist.id);
						return;
					}
					else {
						if (_oldPlaylist != null) {
							final Resources _resources = this.getResources();
							if (_resources != null) {
								// The new playlist keeps the old id and title and copies
								// folder, expand mode, annotation, info, creator and image.
								this.expander = new PlaylistExpander(_oldPlaylist.id, _oldPlaylist.title);
								if (this.expander != null) {
									final String[] _files = _resources.getStringArray(_filesResId);
									final String[] _titles = _resources.getStringArray(_titlesResId);
									final String[] _descriptions = _resources.getStringArray(_descriptionsResId);
									final String[] _trackTypes = _resources.getStringArray(_trackTypesResId);
									this.expander.folder = _oldPlaylist.folder;
									this.expander.expandMode = _oldPlaylist.expandMode;
									this.expander.annotation = _oldPlaylist.annotation;
									this.expander.info = _oldPlaylist.info;
									this.expander.creator = _oldPlaylist.creator;
									this.expander.image = _oldPlaylist.image;
									_newPlaylist = this.expander.expand(_files, _titles, _descriptions, _trackTypes).build();
								}
							}
						}
					}
					// Cancellation wins over any result the expander produced.
					if ((this.expander != null) && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, _oldPlaylistId);
					}
					else if (_newPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, before lastPlaylist is replaced
						// by it below.
						AudioService.onPlaylistExpanded(_newPlaylist);
						if (_newPlaylist != null) {
							final Intent _intent2 = new Intent();
							_intent2.setAction(Radio211409_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							_intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// lastPlaylist is replaced before the broadcast, so receivers reading
							// getCurrentPlaylist see the expanded playlist.
							Radio211409_PlaylistManager.lastPlaylist = _newPlaylist;
							_intent2.putExtra(Radio211409_PlaylistManager.EXTRA_PLAYLIST_ID, _newPlaylist.id);
							this.broadcaster.sendBroadcast(_intent2);
						}
						// The save runs after the EXPANDED broadcast and moves the status on to
						// SAVING, then SAVED or ERROR_SAVING.
						if (_saveAfterExpanding) {
							this.savePlaylist(_newPlaylist, _fileName);
						}
					}
					else {
						// A null result without cancellation is reported with the old playlist's
						// id.
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, _oldPlaylistId);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if (Radio211409_PlaylistManager.ACTION_SAVE.equals(_action)) {
				// For a valid save this SAVING is set again inside savePlaylist; a null
				// lastPlaylist gives ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				final String _fileName = _intent.getStringExtra(Radio211409_PlaylistManager.EXTRA_FILENAME);
				final Playlist _playlist = Radio211409_PlaylistManager.lastPlaylist;
				this.savePlaylist(_playlist, _fileName);
			}
			else {
				// Any other action, including CANCEL, which onStartCommand already handled, does
				// nothing here.
				Radio211409_PlaylistManager.ACTION_CANCEL.equals(_action);
			}
		}
	}
}
