/*
 * Runs a radio playlist screen. It lists tracks in a RecyclerView, drives playback through a bound
 * AudioService and follows download state through a bound AudioCacheService. onCreate fills the
 * shared playlist field in one of two ways: it builds the list from resource arrays at once, or it
 * asks Radio211428_PlaylistManager to load a saved file, whose answer arrives as a local broadcast
 * that PlaylistManagerReceiver turns into the playlist and pushes to the service. onStart binds
 * both services and registers the receivers, and onStop saves, unbinds and unregisters them, so
 * service fields and broadcasts are live only between those two calls. Playback changes reach the
 * controls through AudioServiceReceiver and the self-rescheduling progressUpdater. Context menu
 * groups route track info, sharing, cache actions and setting a sound, and sound requests pass
 * write-settings and storage permission steps first.
 */
package com.mivorio.dev516441.app746245;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own button click listener and also receives the adapter's row clicks and
 * context-menu callbacks, so the play, pause and stop buttons, the list rows and the row menus all
 * call back into this one object and share its fields.
 */
public class Radio211428 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.OnTrackContextListener {

	/**
	 * Dialog ids for the showDialog, onCreateDialog and onPrepareDialog path.
	 * DIALOG_GETTING_TRACK_INFO shows a spinner while metadata loads. It is then removed, and
	 * DIALOG_TRACK_INFO is shown with the result held in the trackInfo fields.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult matches it to resume a
	 * pending ringtone, notification or alarm request once the user returns.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context,
                              final Intent intent) {
		}
	}
	/**
	 * Receives the audio service's local broadcasts for state, now-playing text, position, track
	 * change and error. onStart registers it and onStop unregisters it, and it mirrors each
	 * broadcast onto the player controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context,
                              final Intent intent) {
			// Get extra data included in the Intent
			final String action = intent.getAction();

			// Broadcasts are dropped unless the service is bound and holds a playlist
			// isSamePlaylist with this screen's, so playback started from another list does not
			// change these controls.
			if (!isPlaylistActive()) {
				return;
			}

			if ("com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED".equals(action)) {
				final String strState = intent
						.getStringExtra("com.mivorio.dev516441.app746245.extra.STATE");
				intent.getIntExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws IllegalArgumentException for a name that is not a
				// PlaybackState constant, and NullPointerException when the STATE extra is
				// missing.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
				switch (state) {
					// While preparing, the pause button is already shown, any blink is cleared and
					// the seek bar and time are reset to zero before the first position broadcast
					// arrives.
					case Preparing:
						if (audioService != null) {
							setStatusText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					// On stop the seek bar and time go back to zero and the play button returns in
					// place of pause.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTimeBlink();

						// The title is cleared unless the statusText field already holds the
						// no-track string, so that message stays visible after a stop.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setStatusText("");
						}

						break;

					// updatePlaybackViews also posts progressUpdater, which then reposts itself
					// every second for as long as the service reports playing.
					case Playing:
						updatePlaybackViews();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					// A paused player makes the time display blink through blinkTimer until a
					// later state calls stopTimeBlink.
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;

					default:
						break;
				}

				// After every state broadcast all rows are rebound, so row contents that depend on
				// the service state are redrawn.
				final RecyclerView.Adapter adap = recyclerView.getAdapter();
				if (adap != null) {
					adap.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev516441.app746245.broadcast.POSITION_CHANGED".equals(action)) {
				// The position arrives as an int extra that defaults to 0. It drives the seek bar
				// when one was found and the time text formatted by TimeFormatter in both cases.
				if (seekBar != null) {
					final int position = intent.getIntExtra(
							"com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					final int position = intent.getIntExtra(
							"com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev516441.app746245.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.NOW_PLAYING_TEXT");
				// A missing or empty text is replaced by the no-track string.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					// If the audio service is stopped, clear the status text.
					if (audioService != null) {
						// A non-empty text still becomes an empty string while the service is
						// stopped, unless the title already shows the no-track string.
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null
									&& !statusText
									.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				setStatusText(text);
			} else if ("com.mivorio.dev516441.app746245.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev516441.app746245.broadcast.ERROR".equals(action)) {
				// Only an error message that is present replaces the title. A missing extra leaves
				// the title as it was.
				String text = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.ERROR_MESSAGE");
				if (text != null) {
					setStatusText(text);
				}
			}
		}
	}
	// ######################################
	// ### Play Service Intent Management ###
	// ######################################
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles the playlist manager's broadcasts. A loaded or expanded list replaces the
		 * playlist field and is pushed to the service. A failed load starts an expansion. An
		 * expansion error closes the refresh progress that expandPlaylist opened.
		 */
		@Override
		public void onReceive(final Context context,
                              final Intent intent) {
			// Get extra data included in the Intent
			final String action = intent.getAction();

			if ("com.mivorio.dev516441.app746245.Radio211428.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only sync this if the player is stopped or the playlists are
				// both equal.
				boolean bSyncService = false;
				// bSyncService is decided before the playlist field is replaced, so the service's
				// list is compared with the old one. It is true when the bound service has no list
				// or already holds this playlist.
				if (audioService != null) {
					Playlist pl = audioService.getPlaylist();
					if (pl == null || pl.isSamePlaylist(playlist)) {
						bSyncService = true;
					}
				}

				// Every load forces repeat to OFF. The shuffle mode is carried over from the
				// current playlist, else from the service, else SEQUENTIAL.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands over its result through a static getter rather than an intent
				// extra. A null result leaves the screen and the service unchanged.
				Playlist loadedPlaylist = Radio211428_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist moves the service's current index and playback state
					// into the loaded list and gives that list to the bound service.
					syncServicePlaylist(playlist);

					updatePlaylistView();
					// A loaded list is written back to file at once. The expanded branch below
					// does not save, because expandPlaylist already asks the manager to save after
					// expanding.
					savePlaylist();

					if (bSyncService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackViews();

					// If we're paused, then start blinking the time.
					if (audioService != null && isPlaylistActive()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						// After a reload the time blinks again when the service is paused on this
						// same list.
						startTimeBlink();
					}
				}
			} else if ("com.mivorio.dev516441.app746245.Radio211428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// When the manager reports that no saved list could be loaded, the list is
				// expanded from the resource arrays instead. The expanded result comes back as
				// PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.mivorio.dev516441.app746245.Radio211428.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
                // Only sync this if the player is stopped or the
                // playlists are both equal.
				boolean bSyncService = false;
				// Same check as in the loaded branch: the service list is compared with the old
				// playlist before the field is replaced.
				if (audioService != null) {
					Playlist pl = audioService.getPlaylist();
					if (pl == null || pl.isSamePlaylist(playlist)) {
						bSyncService = true;
					}
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Radio211428_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updatePlaylistView();

					if (bSyncService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The refresh progress is closed whether or not the manager returned a playlist.
				stopRefreshProgress();
			} else if ("com.mivorio.dev516441.app746245.Radio211428.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev516441.app746245.Radio211428.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra names a PlaylistStatus constant. Only ERROR_EXPANDING needs an
				// action, closing the refresh progress. Save and load errors are ignored here.
				String text = intent
						.getStringExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS");
				if (text != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(text);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}
	/**
	 * Background pass that reconciles the cache service's per-URL records with the files on disk
	 * and with what the audio service is playing. It returns TRUE when any record changed, so
	 * onPostExecute knows to redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio211428 activity;

		@Override
		protected final Object doInBackground(final Object[] args) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			// The playlist and the cache service must both be present; otherwise no record is
			// checked and FALSE is returned.
			if (currentPlaylist != null && activity.audioCacheService != null) {
				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// The service's current item is used only when the service plays this same
					// playlist. Otherwise the rows are compared against AudioItem.empty().
					final boolean bSameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					final AudioItem currentAudioItem = bSameList ? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					// Loop over all the tracks in the play-list
					int trackCount = activity.playlist.size();
					// isCancelled is checked before every track, so the cancel(true) issued in
					// onStop ends the pass between tracks.
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String strURL = item.url;
							final boolean bCurrentAudioItem = item.isSameTrack(currentAudioItem);

							if (activity.audioCacheService.isDownloaded(strURL)) {
								CacheItem cache = activity.audioCacheService.getCacheItem(strURL);
								// A saved record is unsaved when caching is off or its file is
								// gone. An unsaved DOWNLOADED record becomes saved if its file
								// exists and drops to NONE otherwise. For example, with caching
								// disabled a DOWNLOADED track is reset to NONE.
								if (cache.saved) {
									if (!(cacheEnabled && activity.isCachedFileFound(cache.fileName))) {
										activity.audioCacheService.setSaved(strURL, false);
										changed = true;
									}
								} else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFileFound(cache.fileName)) {
										activity.audioCacheService.setSaved(strURL, true);
									} else {
										activity.audioCacheService.setStatus(strURL, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								final CacheItem.CacheState cacheState = cache.state;
								// Queued items start downloading only when auto-download is on and
								// the item is a downloadable source that is not a live stream. A
								// PLAYING or STREAMING mark on a row that is not the service's
								// current track in this list becomes STOPPED.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLiveStream()) {
										activity.audioCacheService.download(item.url);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!bSameList || !bCurrentAudioItem)) {
									activity.audioCacheService.setStatus(strURL, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Update the status of the file being played.
							if (bSameList && bCurrentAudioItem) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(strURL, newState);
								changed = true;
							}
						}
					}
				} else {
					// Loop over all the tracks in the play-list
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String strURL = item.url;

							if (activity.audioCacheService.isDownloaded(strURL)) {
								CacheItem cache = activity.audioCacheService.getCacheItem(strURL);
								if (cache.saved) {
									if (cacheEnabled && activity.isCachedFileFound(cache.fileName)) {
										continue;
									}
									activity.audioCacheService.setSaved(strURL, false);
								} else {
									if (cache.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.isCachedFileFound(cache.fileName)) {
										activity.audioCacheService.setSaved(strURL, true);
									} else {
										activity.audioCacheService.setStatus(strURL, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			Boolean result = (changed ? Boolean.TRUE : Boolean.FALSE);
			return result;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// The Boolean from doInBackground gates a full adapter refresh. The refresh is skipped
			// when the task was cancelled or nothing changed.
			final Boolean changed = (Boolean) result;

			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adap = activity.recyclerView.getAdapter();
				if (adap != null) {
					adap.notifyDataSetChanged();
				}
			}
		}
	}
	// ################################
	// ### Service Connection Logic ###
	// ################################
	private ServiceConnection playerConnection = new ServiceConnection() {
		// The binder carries the service in serviceReference. Once it is stored, the controls are
		// refreshed and the local playlist is reconciled with the one the service already holds.
		@Override
		public final void onServiceConnected(final ComponentName className,
                                             final IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference
					.get();
			serviceBound = true;

			updatePlaybackViews();

			// If we're paused, then start blinking the time.
			if (audioService != null && isPlaylistActive()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}

			// Tell the audio service about the play- list.
			if (playlist != null && audioService != null) {
				// If the service has a non-empty list that isSamePlaylist with ours, the service's
				// instance replaces the local one and the adapter, so both sides share one object
				// and one current index. A different non-empty list is left to keep playing.
				Playlist loadedPlaylist = audioService.getPlaylist();
				if (loadedPlaylist != null && loadedPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(loadedPlaylist)) {
						playlist = loadedPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						final PlaylistAdapter adap = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adap != null) {
							adap.setPlaylist(loadedPlaylist);
						}
					}
				} else {
					// An empty or missing service list is replaced by ours, with auto-play turned
					// off.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// canPlay is true when the service is stopped, or paused on a different playlist,
				// so a service that is playing is not interrupted.
				final boolean canPlay = audioService.isStopped()
						|| (audioService.isPaused()
						&& !playlist.isSamePlaylist(audioService.getPlaylist()));
				// An AutoPlayTrack index from the launching intent takes priority over
				// playFirstOnStart. Both flags are cleared afterwards, so a later rebind does not
				// start playback again.
				if (autoPlayTrack >= 0) {
					if (canPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playFirstOnStart = false;
					return;
				}
				if (playFirstOnStart) {
					if (canPlay) {
						playTrack(0);
					}
					playFirstOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			// Only the flag is cleared here. audioService keeps its reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className,
                                             final IBinder binder) {
			// The cache service receives the names of the files that hold its downloaded-item map
			// as soon as the binding connects, before any cache action uses it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			// Give the cache service the filename of the file that holds the
			// downloaded item map.
			audioCacheService.setCacheFile("audio_cache.dat");
			audioCacheService.loadCacheIfNeeded("Radio211428_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			cacheBound = false;
			audioCacheHandle = null;
		}
	};
	/**
	 * The running metadata task for the track-info dialog. Cancelling the spinner dialog, or
	 * destroying the activity, cancels it and clears this field.
	 */
	LoaderTask loaderTask;
	// ##############################
	// ### Message Text Handling ###
	// ##############################
	private BlinkTimer blinkTimer = new BlinkTimer(
			new Runnable() {
				// Each tick flips the time view between visible and invisible. timeBlinkVisible
				// holds the state to apply on the next tick.
				@Override
				public final void run() {
					if (currentTimeView != null) {
						currentTimeView
								.setVisibility(timeBlinkVisible ? View.VISIBLE
										: View.INVISIBLE);
						timeBlinkVisible = !timeBlinkVisible;
					}
				}
			});
	// Updates the seek bar and the time text while playing.
	private Runnable progressUpdater = new Runnable() {
		// Reads the service position, updates the seek bar and time, and reposts itself after 1000
		// ms only while the service plays, so the loop ends on its own after a pause or stop. A
		// position of -1 shows 0:00, while the seek bar receives the -1 unchanged.
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// The repost goes through the seek bar when it exists and through the time
						// view otherwise.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	// #######################################
	// ### Activity State Machine Handling ###
	// #######################################
	private static boolean firstRun = true;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	// #####################################
	// ### RecyclerView related variables ###
	// #####################################
	protected RecyclerView recyclerView;
	/**
	 * Besides laying out the rows, it supplies the first fully visible row that saveListState
	 * stores under listIndex, and updatePlaylistView scrolls back to that row.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask refreshTask;

	// ##############################
	// ### TrackInfo related fields ###
	// ##############################
	boolean showingTrackInfo;

	/**
	 * Inflated in onCreateDialog and filled in onPrepareDialog from the trackInfo strings below.
	 */
	private View trackInfoView;

	/**
	 * Scroll offset of the info dialog. It is saved in onSaveInstanceState and restored by a
	 * posted scrollTo once the dialog has laid out its text.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is saved in the bundle, so onCreate knows a fetch was
	 * under way and sets maxAge to 0.
	 */
	AudioItem pendingTrackItem;
	/**
	 * URL of the last live stream whose metadata request failed with code -1 or -3. It is set from
	 * the loader's onError callback, and isUrlWorthTrying skips that URL on the next request.
	 */
	volatile String lastBadHtml;
	/**
	 * Last text put in the title view by setStatusText. It is saved and restored, so the title
	 * survives recreation.
	 */
	private String statusText;

	/**
	 * Shared by every instance; isParentReachable asks it with the key material.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	/**
	 * The screen's playlist. It may be replaced by the service's instance on binding, or by the
	 * manager's loaded or expanded list. Most handlers treat null as no list yet and show
	 * error_no_playlist.
	 */
	private Playlist playlist;

	// ###############################
	// ### Theme and Color related ###
	// ###############################
	int appNameId = -1;

	// ###########################
	// ### Permission handling ###
	// ###########################
	private int pendingPermissionType = -1;
	/**
	 * Together with pendingPermissionType, it remembers a sound request across the permission
	 * dialogs and the write-settings screen. A value of -1 in both means nothing is pending.
	 */
	private int pendingPermissionTrack = -1;

	/**
	 * Read again from PodcastPreferences in every onStart.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;

	// ======================
	// Member Fields
	// ======================
	/**
	 * Whether the playlist source should periodically be refreshed.
	 */
	private boolean playlistExpandable;

	/** Whether the playlist should start playing from the start on being ready. */
	private boolean playFirstOnStart;
	private AudioCacheHandle audioCacheHandle;
	/**
	 * Local broadcast bus. The three receivers are registered on it in onStart and unregistered in
	 * onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The refresh action, kept only when needRefreshAction is set. Expanding its action view
	 * serves as the refresh progress indicator.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that progress was requested before the menu existed, so onCreateOptionsMenu can
	 * expand the action once it is created. It is also saved in the bundle.
	 */
	private boolean refreshProgress;
	/**
	 * Decides whether the options menu keeps the refresh item. It is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * Created on first use by showToast, which then reuses the same Toast and replaces its text
	 * for each message.
	 */
	private Toast toast = null;

	/**
	 * Starting colors, replaced by applyControlColor from the toolbar theme or from the swatch
	 * callback.
	 */
	private int defaultColor = -536870913;
	private int themeColor = -536870913;

	/**
	 * serviceBound is set in onServiceConnected. serviceBinding marks a bind that was already
	 * requested, so onStart does not bind twice, and onStop unbinds in either case.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate the ringtone, notification and alarm entries of the row context menu and
	 * the matching handlers in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Pins the share action to the toolbar when true; otherwise onCreateOptionsMenu removes it.
	 */
	private boolean showShareAction = true;
	private boolean timeBlinkVisible = false;
	private int toolbarColor;
	/**
	 * Created with the activity. Loader callbacks post to it so that dialogs are swapped on the
	 * handler's looper.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate.
	 */
	private int screenRotation = -1;

	/**
	 * Whether or not to start the specified track on start.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Set when the player binding connects and cleared in onDestroy.
	 */
	private AudioService audioService;
	/**
	 * Set when the cache binding connects. Several cache actions send an intent to
	 * AudioCacheService instead when this is null.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Holds bindService's return value from onStart, so it turns true as soon as binding starts,
	 * before onServiceConnected.
	 */
	private boolean cacheBound;
	/**
	 * seekBar and the title view are cleared in onStop and looked up again on next use.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;

	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Lowercases the type name and appends _event, giving radio_event.
	 */
	private static String getAnalyticsCategory() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text for one item: the title, then whichever of artist, album and year
	 * exist in parentheses separated by commas, then the URL after a space. For title T, artist A,
	 * year Y and no album, the text is T (A, Y) followed by the URL. An untitled item shares its
	 * URL alone, and an empty result stays empty so callers can fall back to the app name.
	 */
	private String getShareText(final AudioItem item) {
		String nowPlaying = "";

		if (item != null) {
			final String track = item.title;
			if (track != null && track.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;

				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;

				nowPlaying = track;
				if (hasArtist || hasAlbum || hasYear) {
					StringBuilder builder = new StringBuilder(nowPlaying);
					builder = builder.append(" (");
					if (hasArtist) {
						builder = builder.append(artist);
						if (hasAlbum) {
							builder = builder.append(", ").append(album);
							if (hasYear) {
								builder = builder.append(", ").append(year);
							}
						} else if (hasYear) {
							builder = builder.append(", ").append(year);
						}
					} else if (hasAlbum) {
						builder = builder.append(album);
						if (hasYear) {
							builder = builder.append(", ").append(year);
						}
					} else if (hasYear) {
						builder = builder.append(year);
					}
					nowPlaying = builder.append(")").toString();
				}

				if (item.hasUrl()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.url;
				}
			} else {
				final String url = item.url;
				if (url != null && url.length() > 0) {
					nowPlaying = item.url;
				}
			}
		}

		// A non-empty text is wrapped in listening_to; an empty one stays empty.
		nowPlaying = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";

		return nowPlaying;
	}

	/**
	 * Records the request first. Without the storage right it either shows a rationale dialog,
	 * when Android says one is due, or asks directly. With the right it sets the sound at once.
	 * The sound type 1, 2 or 3 doubles as the permission request code, which
	 * onRequestPermissionsResult maps back to ringtone, notification or alarm.
	 */
	private void requestStoragePermission(final int nSoundType,
                   final int position) {
		// Save the pending request.
		pendingPermissionType = nSoundType;
		pendingPermissionTrack = position;

		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			
			// In the rationale dialog, OK starts the system request and Cancel clears the pending
			// request. Any other button also clears it, and so does backing out.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog,
                                                       final int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										// A negative button was clicked.
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										break;

									case DialogInterface.BUTTON_POSITIVE:
										// A positive button was clicked.
										ActivityCompat
												.requestPermissions(
														Radio211428.this,
														new String[] { android.Manifest.
                                                                permission.WRITE_EXTERNAL_STORAGE },
														pendingPermissionType);
										break;

									default:
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						nSoundType);
			}
		} else {
			// Types 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm types.
			// Any other value sets nothing but still clears the pending request.
			switch (nSoundType) {
			case 1:
				setSound(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setSound(position, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Called with stream metadata from TrackInfoLoader. It clears the task and the pending item,
	 * then posts the dialog swap to the handler so the dialogs are changed on its looper.
	 */
	void showTrackInfo(final AudioItem item,
				   final TrackMetadata metadata) {
		loaderTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					applyTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isUrlWorthTrying(item.url);
				}
			});
		}
	}

	/**
	 * Fills the dialog strings for a stream. The title gains the stream's song title two line
	 * breaks below it, and the shoutcast text lists status, current and unique listeners, peak,
	 * max and bitrate on separate lines. With no metadata, or the shared empty instance (compared
	 * by reference), only the item title is kept and the shoutcast section stays empty.
	 */
	private void applyTrackInfo(final AudioItem item,
				   final TrackMetadata metadata) {
		String shoutcastInfo;
		if (metadata != null && metadata != TrackMetadata.empty()) {
			StringBuilder builder;
			final String lf = System.getProperty("line.separator");

			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lf + lf
						+ metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			// A status of 0 shows offline; any other value shows online.
			shoutcastInfo = getString(metadata.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline) + lf;
			builder = new StringBuilder(getString(R.string.metadata_current_listeners,
					metadata.currentListeners, metadata.uniqueListeners));
			builder = builder.append(lf).append(getString(R.string.metadata_peak_listeners,
					metadata.peakListeners));
			builder = builder.append(lf).append(getString(R.string.metadata_max_listeners,
					metadata.maxListeners));
			shoutcastInfo = shoutcastInfo + builder.append(lf).append(getString(R.string.metadata_bitrate,
					metadata.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;

		// Artist, album and year are always blanked here, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Applies the mode to the local list and to the service's list, stores it under PLAYLIST_MODE
	 * in the shared AudioActivity preferences, and shows the message if one is given. Menu callers
	 * pass null to change the mode without a toast.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode newMode,
				   final String message) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
		}

		if (audioService != null) {
			final Playlist pl = audioService.getPlaylist();
			if (pl != null) {
				pl.shuffleMode = newMode;
			}
		}

		final SharedPreferences settings = getSharedPreferences(
				"com.mivorio.dev516441.app746245.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				// commit writes the preferences synchronously on the calling thread before
				// returning.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setShuffleMode, except that the service is told through setRepeatMode and
	 * the value is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(final Playlist.RepeatMode newMode,
                   final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		final SharedPreferences settings = getSharedPreferences(
				"com.mivorio.dev516441.app746245.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by its which argument. Backing
	 * out of the dialog goes to the cancel listener instead.
	 */
	private void showPermissionDialog(final String text,
                   final DialogInterface.OnClickListener listener,
                   final DialogInterface.OnCancelListener cancelListener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);

		final AlertDialog dm = builder.create();
		dm.show();
	}

	/**
	 * Shows pause and hides play only when visible is requested and the service is on this
	 * playlist; otherwise play is shown. The buttons are looked up lazily in case they were not
	 * found earlier.
	 */
	private void updatePlayPauseButtons(final boolean visible) {
		final boolean show = visible && isPlaylistActive();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(show ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * service's cached path for that name.
	 */
	private boolean isCachedFileFound(final String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * A null URL is never worth trying. Otherwise only the one URL stored in lastBadHtml is
	 * rejected.
	 */
	private boolean isUrlWorthTrying(final String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Explains the need, then on OK opens the system write-settings screen for this package.
	 * onActivityResult continues with the storage step if the right was granted.
	 */
	private void requestWriteSettingsPermission(final int nSoundType,
                   final int position) {
		// Save the pending request.
		pendingPermissionType = nSoundType;
		pendingPermissionTrack = position;

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog,
											  final int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								// A negative button was clicked.
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								// Get permission to set ringtones and if granted, then
								// set the ringtone.
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev516441.app746245"));
								startActivityForResult(intent,
										REQUEST_WRITE_SETTINGS);
								break;

							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	/**
	 * Carries the service's current track over to a newly loaded playlist and then hands that
	 * playlist to the service. If the service holds neither this screen's playlist nor one that
	 * isSamePlaylist as the loaded one, it keeps its own list.
	 */
	private void syncServicePlaylist(final Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			final Playlist pl = audioService.getPlaylist();
			if (pl != null) {
				Playlist.ensureInitialized();
				// When the service holds this screen's playlist object (by equals), the index
				// search is skipped and only the playback state is copied.
				if (!pl.equals(playlist)) {
					if (!pl.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// Try to find the current item in the loaded playlist.
					int currentTrack = pl.getCurrentIndex();

					if (currentTrack == -1
							|| !AudioItem.areSame(pl
							.getItem(currentTrack), audioService.getCurrentItem())) {
						final AudioItem pItem = audioService.getCurrentItem();
						if (pItem != null) {
							currentTrack = loadedPlaylist.indexOf(pItem);
							if (currentTrack == -1) {
								currentTrack = loadedPlaylist.indexOf(pItem.url);
							}
						} else {
							currentTrack = -1;
						}
					}
					// An index of -1 or one outside the loaded list leaves that list's current
					// index unchanged.
					if (loadedPlaylist.isValidIndex(currentTrack)) {
						loadedPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// Copy the state of the service playlist to the
				// loaded playlist.
				loadedPlaylist.playbackState = audioService.getState();
			}

			// Also reached when the service had no list at all, so a bound service then adopts the
			// loaded list.
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	// ==============================
	// Permission Management Methods
	// ==============================
	private boolean canWriteSettings() {
		// Android 6.0 (M) and later require the per-app write-settings grant. Earlier versions
		// always report true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private void showToast(final String message) {
		// A null or empty message shows nothing.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A defColor of -1 means none was given, so the default is read again from the toolbar theme's
	 * text color. themeColor takes the theme's secondary color, falling back to that default. The
	 * icons are tinted with defaultColor using SRC_IN, and the title and time texts are set to the
	 * same color.
	 */
	private void applyControlColor(final int defColor) {
		// If the defColor was unspecified, re-set to current default.
		if (defColor == -1) {
			final int themeID = ThemeUtils.resolveThemeAttr(this,
					R.attr.toolbar_theme);
			// If the theme attribute does not resolve, defaultColor keeps its previous value.
			if (themeID != 0) {
				defaultColor = ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext(this, themeID));
			}
		} else {
			defaultColor = defColor;
		}

		themeColor = defaultColor;
		final int themeID = ThemeUtils.resolveThemeAttr(this,
				R.attr.toolbar_theme);
		if (themeID != 0) {
			Context themeValue = ThemeUtils.getThemedContext(this, themeID);
			themeColor = ThemeUtils.getSecondaryColor(themeValue, defaultColor);
		}

		// Update the icons.
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			final int iconTint = defaultColor;
			final PorterDuff.Mode oldBlendMode = PorterDuff.Mode.SRC_IN;
			view.setColorFilter(iconTint, oldBlendMode);
		}

		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			final int iconTint = defaultColor;
			final PorterDuff.Mode oldBlendMode = PorterDuff.Mode.SRC_IN;
			view.setColorFilter(iconTint, oldBlendMode);
		}

		// Update the text.
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(defaultColor);
		}

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(defaultColor);
		}

		view = (ImageView) findViewById(R.id.stop);
		if (view != null) {
			final int iconTint = defaultColor;
			final PorterDuff.Mode oldBlendMode = PorterDuff.Mode.SRC_IN;
			view.setColorFilter(iconTint, oldBlendMode);
		}
	}

	/**
	 * Requires mounted external storage and a valid playlist index. Live streams are refused with
	 * a toast, and so are ringtones on devices without telephony. Otherwise SetRingtoneService is
	 * started with the item, the playlist folder and the RingtoneManager type.
	 */
	private void setSound(final int index,
				   final int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index)
						: null;
				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						boolean bSetRingtone = true;
						// hasTelephony is false only when TelephonyManager reports
						// PHONE_TYPE_NONE, so only the ringtone type is refused on such devices.
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							bSetRingtone = false;
						}

						if (bSetRingtone) {
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra(
									"com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra(
									"com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra(
									"com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
						} else {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks up the time view lazily and does nothing if the layout has none.
	 */
	private void setTimeText(final String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Marks the index current, gives the list to the service and starts it with a play intent that
	 * carries TRACK_INDEX. If the service is not bound yet, it binds with the same intent and
	 * leaves the view refresh to onServiceConnected.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The item is taken from the adapter, so when there is no adapter or no service only the
		// index is set.
		final PlaylistAdapter adap = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adap != null ? adap.getItem(index) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// Explicitly start the service.
			final Intent brIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			brIntent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", index);
			startService(brIntent);

			// Clearing the cached title view makes updatePlaybackViews set the title again from
			// the service's now-playing text.
			trackTitleView = null;

			// Bind to the service, if necessary.
			if (!serviceBound) {
				serviceBinding = true;
				this.bindService(brIntent, playerConnection,
						Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackViews();
		}
	}

	/**
	 * The text is stored even when the view is missing, so onSaveInstanceState still keeps it.
	 */
	private void setStatusText(final String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws for any other value, so callers
	 * must pass one of the three types.
	 */
	private String getSoundTypeName(final int nSoundType) {
		int strID = 0;
		switch (nSoundType) {
			case RingtoneManager.TYPE_RINGTONE:
				strID = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				strID = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				strID = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + nSoundType);
		}

		return getString(strID);
	}

	/**
	 * Publishes a playlist built from the expander settings through the manager's static slot. It
	 * then asks the manager service to expand it from the four resource arrays and save the result
	 * to Radio211428_playlist.json. The answer comes back as PLAYLIST_EXPANDED or as an ERROR
	 * broadcast.
	 */
	private void expandPlaylist() {
		// Expand the playlist.
		final Intent brIntent = new Intent(
				"com.mivorio.dev516441.app746245.Radio211428.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Radio211428_PlaylistManager.class);
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
				this);

		builder.folder = "Radio211428/radio_playlist_746245_516441_211428";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		// The id is the activity class name, the same id used for the resource-built list in
		// onCreate.
		builder.id = this.getClass().getName();

		Radio211428_PlaylistManager.setCurrentPlaylist(builder.build());

		brIntent.putExtra(
				"com.mivorio.dev516441.app746245.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio211428_track_files);
		brIntent.putExtra(
				"com.mivorio.dev516441.app746245.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio211428_track_titles);
		brIntent.putExtra(
				"com.mivorio.dev516441.app746245.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio211428_track_descriptions);
		brIntent.putExtra(
				"com.mivorio.dev516441.app746245.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio211428_track_types);
		brIntent.putExtra(
				"com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME",
				"Radio211428_playlist.json");
		brIntent.putExtra(
				"com.mivorio.dev516441.app746245.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		this.startService(brIntent);

		// Progress stays shown until PLAYLIST_EXPANDED, or an ERROR_EXPANDING status, stops it.
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call and later swaps its playlist, then scrolls to the
	 * saved listIndex. It may also start playback: AutoPlayTrack first, else track 0 when
	 * playFirstOnStart is set, and only when the service is stopped or paused on another list.
	 */
	private void updatePlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio211428));
		} else {
			final PlaylistAdapter adap = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adap != null) {
				adap.setPlaylist(playlist);
			}
		}

		// Restore the last position.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// If the audio is off, then start playing this track now.
		if (playlist != null && audioService != null) {
			// If the index is defined, assume that playing from it is required.
			if (autoPlayTrack >= 0) {
				final Playlist pl = audioService.getPlaylist();
				final boolean bSameList = playlist.isSamePlaylist(pl);
				if (audioService.isStopped()
						|| (audioService.isPaused() && !bSameList)) {
					playTrack(autoPlayTrack);
				}
				// AutoPlayTrack is consumed even when playback could not start.
				autoPlayTrack = -1;
			} else if (playFirstOnStart) {
				final Playlist pl = audioService.getPlaylist();
				final boolean bSameList = playlist.isSamePlaylist(pl);
				if (audioService.isStopped()
						|| (audioService.isPaused() && !bSameList)) {
					playTrack(0);
				}
			} else {
				// With neither request pending, nothing more is done, and playFirstOnStart is
				// already false here.
				return;
			}

			// Reached after either play branch, so the first-start play is attempted only once.
			playFirstOnStart = false;
		}
	}

	/**
	 * Takes the playlist's mode, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible. When a list exists it
	 * also stores the list's playback state name and current index. All three go to this
	 * activity's private preferences.
	 */
	private void saveListState() {
		// Save the current list's position.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound, a playlist exists and both are the same playlist. The
	 * receiver, the controls and the views all rely on this check.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Also forces the time view visible, since the blink may have stopped on its invisible phase.
	 */
	private void stopTimeBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony being present.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * When the menu item exists, its action view is expanded and the flag is cleared. Otherwise
	 * the flag is set so onCreateOptionsMenu expands the item once it is created.
	 */
	private void startRefreshProgress() {
		boolean bWasRefreshing = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			bWasRefreshing = false;
		}
		refreshProgress = bWasRefreshing;
	}

	/**
	 * Always clears the flag, so a pending progress request is dropped even before the menu
	 * exists.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgress = false;
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Does nothing unless this playlist is the service's. Otherwise it sets the title only when
	 * the title view cache was cleared, shows the position, starts the one-second progress loop
	 * while playing, and updates the play and pause buttons.
	 */
	private void updatePlaybackViews() {
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setStatusText(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Publishes the current list through the manager's static slot before starting the SAVE action
	 * for Radio211428_playlist.json.
	 */
	private void savePlaylist() {
		final Intent brIntent = new Intent(
				"com.mivorio.dev516441.app746245.Radio211428.PlaylistManager.action.SAVE",
				null, this, Radio211428_PlaylistManager.class);
		brIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME",
				"Radio211428_playlist.json");
		Radio211428_PlaylistManager.setCurrentPlaylist(playlist);
		startService(brIntent);
	}

	private void startTimeBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	@Override
	public final void onItemClick(final int index) {
		// Negative indices are ignored; any other index plays that row.
		if (index < 0) {
			return;
		}

		playTrack(index);
		getAnalyticsCategory();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each menu group id tells onContextItemSelected which action to take, and each item id
	 * carries the row position. The groups are 6 for track info, 1 for ringtone (only with
	 * telephony), 2 for notification, 3 for alarm and 4 for share, followed by the adapter's own
	 * track entries.
	 */
	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu,
						int position) {
		if(playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem playlistItem = playlist.getItem(position);
		if(playlistItem != null) {
			menu.setHeaderTitle(playlistItem.title);
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if(ringtoneAllowed && hasTelephony()) {
			menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}

		if(notificationAllowed) {
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}

		if(alarmAllowed) {
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}

		if(shareAllowed) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}

		if(playlistItem != null) {
			// current is true when the row is the service's current track in this list. The
			// adapter receives it with the playing flag and the row's cache record.
			boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
			PlaylistAdapter.addTrackEntries(menu, position, playlistItem, current, current && audioService.isPlaying(),
					audioCacheService != null ? audioCacheService.getCacheItem(playlistItem.url) : null);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio211428_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		// Not used for an Audio activity.
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * After the write-settings screen, a granted right continues to the storage step with the
	 * remembered type and row. A refusal drops the pending request.
	 */
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop send action intents to the bound service. Previous and next go to the
	 * service only while it plays this list; otherwise they just move the local current index and
	 * redraw. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}

		final int id = view.getId();
		if (id == R.id.play) {
			if (audioService == null) {
				return;
			}

			audioService.setPlaylist(playlist);
			audioService.playerType = 3;

			// Explicitly start the service.
			final Intent brIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			// Play starts from the list's current index, or from 0 when there is no list.
			brIntent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
			brIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
			startService(brIntent);

			getAnalyticsCategory();
			getActivityTitleForAnalytics();
		} else if (id == R.id.pause) {
			if (audioService == null) {
				return;
			}

			Intent brIntent = new Intent(audioService.getPauseAction(), null,
					this, audioService.getClass());
			startService(brIntent);
		} else if (id == R.id.stop) {
			if (audioService == null) {
				return;
			}

			Intent brIntent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
			startService(brIntent);
		} else if (id == R.id.prev) {
			if (isPlaylistActive()) {
				Intent brIntent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(brIntent);
			} else {
				if (playlist != null) {
					playlist.previous();

					final RecyclerView.Adapter adap = recyclerView.getAdapter();
					if (adap != null) {
						adap.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlaylistActive()) {
				Intent brIntent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(brIntent);
			} else {
				if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);

					final RecyclerView.Adapter adap = recyclerView.getAdapter();
					if (adap != null) {
						adap.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				String strMessage = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, strMessage);
			} else {
				String strMessage = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, strMessage);
			}
		} else if (id == R.id.indicator_repeat) {
			// Without a playlist the cycle starts from OFF, so the first tap selects ONE_TRACK.
			switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
				case OFF:
					String strMessage = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, strMessage);
					break;

				case ONE_TRACK:
					strMessage = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, strMessage);
					break;

				case ALL_TRACKS:
					strMessage = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, strMessage);
					break;

				default:
					break;
			}
		}
	}
	// ###############################
	// ### Recycler Item Callbacks ###
	// ###############################
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id is the row position set in onCreateTrackContextMenu, and the group id
		// selects the action. Unknown groups go to the superclass. A handled group whose
		// precondition fails breaks out of the switch and still returns true at the end.
		final int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		final int groupID = item.getGroupId();

		switch (groupID) {
		// Track info only records the item and opens the spinner dialog. onPrepareDialog starts
		// the actual fetch.
		case 6:
			// Track info.
			if (playlist != null) {
				AudioItem processingItem = playlist.getItem(id);
				if (processingItem != null) {
					processingItem.source.isLiveStream();
					pendingTrackItem = processingItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;

		case 1:
			// Sound actions need the write-settings right first and the storage right second. Each
			// step remembers the type and the row.
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					requestStoragePermission(1, id);
				} else {
					requestWriteSettingsPermission(1, id);
				}
				return true;
			}
			break;

		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestStoragePermission(2, id);
				} else {
					requestWriteSettingsPermission(2, id);
				}
				return true;
			}
			break;

		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestStoragePermission(3, id);
				} else {
					requestWriteSettingsPermission(3, id);
				}
				return true;
			}
			break;

		case 4: {
			Intent shareIntent = null;

			if (shareAllowed) {
				if (playlist != null) {
					AudioItem shareItem = playlist.getItem(id);
					if (shareItem != null) {
						String nowPlaying = getShareText(shareItem);
						// When the item yields no text at all, the app name is shared instead.
						if (nowPlaying.length() == 0) {
							String strApp = AppInfo.getAppName(this, appNameId);
							nowPlaying = getString(R.string.listening_to, strApp);
						}

						String text = nowPlaying;
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
					return true;
				}
			}
			break;
		}

		// Downloads the item and has the cache service fire the play intent once the download is
		// done. That intent carries the row index, the player type, the playlist id, the manager
		// prefix, the title and a pending load intent.
		case 11: {
			// Play it from the cache.
			if (playlist != null) {
				AudioItem processingItem = playlist.getItem(id);
				if (processingItem != null && processingItem.isDownloadable()
						&& !processingItem.source.isLiveStream()) {
					// Play the item once it has been downloaded.
					final int requestCode = IdGenerator.next();

					final Playlist pl = playlist;
					final String trackName = processingItem.title;

					Intent playIntent = new Intent("com.mivorio.dev516441.app746245.audio.action.PLAY", null,
							this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", id);
					playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
					if (pl != null) {
						playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_ID", pl.id);
					}

					// Give a string identifier of the play-list and have the
					// service load the playlist if necessary.
					playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_MANAGER_PREFIX",
							Radio211428_PlaylistManager.getActionPrefix());

					if (trackName != null && !trackName.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev516441.app746245.extra.TITLE", trackName);
					}

					Intent loadIntent = Radio211428_PlaylistManager
							.createLoadIntent(this,
									"Radio211428_playlist.json");

					// The load intent gets its own fresh request code for the same reason.
					playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

					// Play it after the song has been downloaded.
					PendingIntent pendingIntent = PendingIntent.
							getService(this, requestCode, playIntent, 0);
					if (pendingIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(processingItem.url, false,
									true, pendingIntent);
						} else {
							// Without a bound cache service, the same download is requested by
							// intent, with autoplay and the play intent passed as extras.
							Intent cacheIntent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", processingItem.url);
							cacheIntent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(cacheIntent);
						}

						getAnalyticsCategory();
						getActivityTitleForAnalytics();
						return true;
					}

					Toast.makeText(
							this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					return true;
				}
			}
			break;
		}

		// Plain download into the cache, through the bound service or by intent. Live streams and
		// items that cannot be downloaded fall through.
		case 12: {
			if (playlist != null) {
				AudioItem processingItem = playlist.getItem(id);
				if (processingItem != null && processingItem.isDownloadable()
						&& !processingItem.source.isLiveStream()) {
					// Download the item to the cache.
					if (audioCacheService != null) {
						audioCacheService.download(processingItem.url);
						return true;
					}
					Intent brIntent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD",
							null, this.getApplicationContext(), AudioCacheService.class);
					brIntent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", processingItem.url);
					brIntent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", false);
					startService(brIntent);
					return true;
				}
			}
			break;
		}

		// Cancelling needs the bound service; without it nothing happens, and true is still
		// returned at the end.
		case 13: {
			if (playlist != null && audioCacheService != null) {
				AudioItem processingItem = playlist.getItem(id);
				if (processingItem != null) {
					audioCacheService.cancelDownload(processingItem.url);
					return true;
				}
			}
			break;
		}

		// Groups 14 and 15 both play the chosen row.
		case 14:
		case 15: {
			playTrack(id);

			getAnalyticsCategory();
			getActivityTitleForAnalytics();
			return true;
		}

		// Pause (16) and stop (17) act only when the row is the service's current track in this
		// same list.
		case 16: {
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent brIntent = new Intent(
						audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(brIntent);
				return true;
			}
			break;
		}

		case 17: {
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent brIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(brIntent);
				return true;
			}
			break;
		}

		// Reset rewinds the service when the row is current, and zeroes the cached progress for
		// the row's URL. The list is redrawn when anything was reset.
		case 18: {
			if (audioService != null && playlist != null) {
				boolean reset = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					audioService.resetTrack();

					if (audioCacheService != null) {
						// Set the progress of the cached track to zero.
						audioCacheService.setProgress2(playlist.urlAt(id), 0);
					}
					reset = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress2(playlist.urlAt(id), 0);
					reset = true;
				}

				if (reset) {
					final RecyclerView.Adapter adap = recyclerView.getAdapter();
					if (adap != null) {
						adap.notifyDataSetChanged();
					}
				}
			}
			break;
		}

		// Deletes the row's cached copy through the bound service or by intent.
		case 19: {
			if (playlist != null) {
				AudioItem processingItem = playlist.getItem(id);
				if (processingItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCache(processingItem.url);
						return true;
					}
					Intent brIntent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DELETE",
							null, this.getApplicationContext(), AudioCacheService.class);
					brIntent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", processingItem.url);
					startService(brIntent);
					return true;
				}
			}
			break;
		}

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	// ##############################
	// ### Life Cycle Management ####
	// ##############################
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Inflates the controls and sets up the list, then restores dialog and refresh state from
		// the bundle and reads AutoPlayTrack from the intent. Finally it fills the list, either by
		// asking the manager to load the saved file for expandable lists or by building it from
		// resources at once.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio211428_activity_title);

		{
			// The stub is replaced by the radio controls layout. NO_ID lets the inflated view keep
			// its own id, so findViewById can find the buttons inside it.
			ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
			if (musicControlStub != null) {
				musicControlStub.setLayoutResource(R.layout.radio_controls);
				musicControlStub.setInflatedId(View.NO_ID);
				View stubInflated = musicControlStub.inflate();
				if (stubInflated == null) {
					musicControlStub.setVisibility(View.GONE);
				}
			}

			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setOnClickListener(this);
			}

			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setOnClickListener(this);
			}

			if (stopButton == null) {
				stopButton = (ImageButton) findViewById(R.id.stop);
			}
			if (stopButton != null) {
				stopButton.setOnClickListener(this);
			}
		}

		// ////////////////////////////////////////////////
		// Setup the recycler view.
		// ////////////////////////////////////////////////
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		{
			recyclerView.setHasFixedSize(true);

			// Use a linear layout manager.
			layoutManager = new LinearLayoutManager(this);
			recyclerView.setLayoutManager(layoutManager);
		}

		// //////////////////////////////////////////////////////
		// Restore the current state.
		// //////////////////////////////////////////////////////
		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key LastBad7Html must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a fetch was interrupted, and it also forces maxAge to 0
			// below.
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			refreshProgress = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// A fresh launch plays the first track once the list is ready, unless it was opened from
		// the notification or restored from a bundle.
		playFirstOnStart = savedInstanceState == null && !fromNotification;

		// //////////////////////////////////////////////////////
		// Fill the list.
		// //////////////////////////////////////////////////////
		if (!Radio211428_PlaylistManager.isLoading(this)) {
			// Expandability is decided from the track types and files resource arrays.
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Radio211428_track_types,
					R.array.Radio211428_track_files);
			// If the playlist is expandable, load it from the saved file.
			if (playlistExpandable) {
				needRefreshAction = true;

				// Maximum playlist age in milliseconds; 0 always expands the playlist.
				final long recentTime = 1 * 24 * 60 * 60 * 1000;

				// A shown or pending info dialog selects 0 instead of one day.
				long maxAge = !showingTrackInfo && !gettingTrackInfo ? recentTime
						: 0;
				final Intent brIntent = new Intent(
						"com.mivorio.dev516441.app746245.Radio211428.PlaylistManager.action.LOAD",
						null, this,
						Radio211428_PlaylistManager.class);
				brIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME",
						"Radio211428_playlist.json");
				brIntent.putExtra(
						"com.mivorio.dev516441.app746245.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAge);
				startService(brIntent);
			} else {
				// A list that is not expandable is built synchronously from the four resource
				// arrays and shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Radio211428/radio_playlist_746245_516441_211428";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
						R.array.Radio211428_track_files,
						R.array.Radio211428_track_titles,
						R.array.Radio211428_track_descriptions,
						R.array.Radio211428_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				updatePlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Radio211428_track_types,
						R.array.Radio211428_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio211428_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Makes the volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// Determine the current rotation of the screen.
		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			screenRotation = display.getRotation();
		}

		// -1 makes applyControlColor read the default color from the toolbar theme.
		applyControlColor(-1);
	}

	/**
	 * Builds each of the two dialogs when showDialog first asks for it. The info dialog's content
	 * is filled later in onPrepareDialog, and both OK and cancel clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog,
                                                      final int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// Cancelling the spinner cancels the loader and removes the dialog, so the next
				// request builds it fresh.
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								// Cancel the audio loader task.
								if (loaderTask != null) {
									loaderTask.cancel(true);
									loaderTask = null;

									pendingTrackItem = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
						});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Keeps or removes the share and refresh items. A progress request made before the menu
	 * existed is applied once refreshMenuItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();

		int options = R.menu.radio_list_options_menu;
		inflater.inflate(options, menu);

		if (showShareAction) {
			// Add the share event to the action bar if allowed.
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				final int showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
				shareItem.setShowAsAction(showAsAction);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgress) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels a running loader and drops references. Both services were already unbound in
		// onStop.
		if (loaderTask != null) {
			loaderTask.cancel(true);
			loaderTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean consumed = false;
		int id = item.getItemId();
		switch (id) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			consumed = true;
			break;

		case R.id.refresh:
			// The list position is saved first, so updatePlaylistView can scroll back once the
			// expanded list arrives.
			saveListState();

			expandPlaylist();

			getAnalyticsCategory();
			getActivityTitleForAnalytics();

			consumed = true;
			break;

		// REPEAT
		case R.id.repeat_mode_all:
			// The repeat items act only when a playlist exists; otherwise the item falls through
			// to the superclass.
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, null);
				consumed = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				setRepeatMode(mode, null);
				consumed = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(mode, null);
				consumed = true;
			}
			break;

		case R.id.share: {
			// While the service has a track, sharing uses its now-playing text and URL. Otherwise
			// it uses the list's current item through getShareText. An empty result falls back to
			// the app name.
			String trackInfo = "";
			if (audioService != null && audioService.hasTrack()) {
				String pTrackName = audioService.getNowPlayingText();
				if (pTrackName != null && pTrackName.length() > 0
						&& !pTrackName.equals(getString(R.string.no_track))) {
					trackInfo = getString(R.string.listening_to, pTrackName);
				}

				AudioItem pTrack = audioService.getCurrentItem();
				if (pTrack != null && pTrack.hasUrl()) {
					if (trackInfo.length() > 0) {
						trackInfo += " ";
					}
					trackInfo += pTrack.url;
				}
			} else {
				// If the playlist has a current track, then share that track.
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					trackInfo = getShareText(currentItem);
				}
			}

			if (trackInfo.length() == 0) {
				String appName = AppInfo.getAppName(this, appNameId);
				trackInfo = getString(R.string.listening_to, appName);
			}

			// Send text to any application that would like it.
			String text = trackInfo;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);

			startActivity(intent);
		}
			consumed = true;
			break;

		// SHUFFLE
		case R.id.shuffle_mode_off:
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(mode, null);
			break;

		case R.id.shuffle_mode_on:
			mode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(mode, null);
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent brIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(brIntent);
			}
			consumed = true;
			break;

		default:
		}

		if (consumed) {
			return true;
		}

		if (super.onOptionsItemSelected(item)) {
			return true;
		}

		return false;
	}

	@Override
	protected void onPause() {
		// Saves the list position and playback index on every pause.
		super.onPause();

		saveListState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int id,
                                         final Dialog dialog) {
		// For the info dialog, each section is filled and hidden when its text is empty. For the
		// spinner dialog, the right loader is started for the pending item.
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Filling is skipped when the dialog is not meant to be shown or its view is missing.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			// Set up the track info view.
			TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (tv != null) {
				// A null or empty title shows the no-title string instead.
				String value = trackInfoTitle;
				if (value == null) {
					value = getString(R.string.track_has_no_title);
				} else if (value.length() == 0) {
					value = getString(R.string.track_has_no_title);
				}
				tv.setText(value);
			}

			View heading, line;
			{
				// The artist, album, year, shoutcast and description sections each show their
				// heading, line and text only when the text is non-empty.
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}

			{
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}

			{
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}

			{
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}

			{
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// Set the value of the scroll view.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// The scroll is posted so it runs after the view has laid out the new
							// text. trackInfoScrollY restores a position saved before recreation.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// First set up a task.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live streams query the stream's metadata unless that URL failed before. Other
				// items read tags from an asset file descriptor or from the URL.
				if (item.source.isLiveStream()) {
					// Only query the stream if its URL has not failed before.
					if (isUrlWorthTrying(item.url)) {
						pendingTrackItem = item;

						TrackInfoLoader task = new TrackInfoLoader(
								new TrackInfoLoader.FetchCallback() {
									@Override
									public void onMetadata(final TrackMetadata metadata) {
										showTrackInfo(item, metadata);
									}

									@Override
									public void onError(final String url, final int errorCode) {
										// Not a status page, or no page: the stream is not asked again.
										if (errorCode == -1 || errorCode == -3) {
											lastBadHtml = url;
										}
									}
								});
						loaderTask = task;

						task.execute(new String[] { item.url });
						return;
					}
					// A stream whose URL failed before opens the info dialog at once with empty
					// metadata, without a new request.
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}

				pendingTrackItem = item;

				final TrackInfoCallback callback = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(final TrackInfo foundInfo) {
						// The tags give title, artist, album and year, with the item's title as
						// fallback. The description always comes from the item.
						loaderTask = null;
						pendingTrackItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);

									// Null tag values are shown as hidden sections, and a null
									// title falls back to the item's title.
									trackInfoTitle = foundInfo != null && foundInfo.title != null ? foundInfo.title : item.title;
									trackInfoArtist = foundInfo != null ? foundInfo.artist : "";
									trackInfoAlbum = foundInfo != null ? foundInfo.album : "";
									trackInfoYear = foundInfo != null ? foundInfo.year : "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};

				// Assets are opened at folder/url inside the APK, using the default folder when
				// there is no playlist. For example, folder F and url a.mp3 give F/a.mp3, and an
				// empty folder leaves the url alone.
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(
							callback);
					loaderTask = task;

					try {
						String uri = item.url;
						String folder = playlist != null ? playlist.folder : "Radio211428/radio_playlist_746245_516441_211428";
						String fullPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						// openFd throws IOException for a missing or compressed asset. The catch
						// then shows the dialog with only the item's own title and description.
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(fullPath) });
						return;
					} catch (IOException e1) {
						e1.printStackTrace();

						loaderTask = null;
						pendingTrackItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);

									applyTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
						return;
					}
				}

				// Items that are neither live streams nor assets load their info from the URL
				// through StreamInfoLoader, using the same callback.
				StreamInfoLoader task = new StreamInfoLoader(callback);
				loaderTask = task;
				task.execute(new String[] { item.url });
				return;
			}

			// Without a pending item, the spinner is removed and an error toast is shown.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);

						Toast.makeText(Radio211428.this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}
	// ############################
	// ### Player Connection Logic
	// ############################
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound type set in requestStoragePermission. On a grant, the
	 * remembered row gets that sound. An empty grant array counts as a denial. The pending fields
	 * are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,
										   final String[] permissions,
                                           final int[] grantResults) {
		int type;

		// Branch basing on the requested permissions.
		switch (requestCode) {
		case 1:
			// If the request is canceled, the result array is empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				type = pendingPermissionTrack; // index
				setSound(type, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				type = pendingPermissionTrack;
				setSound(type, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				type = pendingPermissionTrack;
				setSound(type, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}

		// Clear out the type and values that were checked.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Ads are refreshed on restart only for expandable playlists.
		if (playlistExpandable) {
			AdManager.refresh();
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Sets retainingInstance before the base class returns its retained object.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Stores the pending item, dialog strings, refresh flags and status text under the keys
		// onCreate reads back. The scroll offset is saved only while the info dialog shows and its
		// scroll view exists; otherwise onCreate reads 0.
		super.onSaveInstanceState(outState);

		// //////////////////////////////////////////////////////
		// Save parameters that need to be restored on re-start.
		// //////////////////////////////////////////////////////
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		// Save the current track info dialog position.
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					int scrollY = scrollView.getScrollY();
					trackInfoScrollY = scrollY;
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		// Binds the player once per start, with serviceBinding blocking duplicates, and binds the
		// cache service. It registers the three local receivers if they are not already
		// registered, then refreshes the controls.
		super.onStart();

		playerType = PodcastPreferences.getPlaybackMode(this);

		// //////////////////////////////////////////////////////
		// Start the audio service if necessary.
		// //////////////////////////////////////////////////////
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			final Intent brIntent = new Intent("com.mivorio.dev516441.app746245.audio.action.START", null, this,
					AudioService.class);
			brIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
			// The START intent is used only for binding. bindService with BIND_AUTO_CREATE creates
			// the service if needed but does not deliver the intent to onStartCommand.
			this.bindService(brIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app746245.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app746245.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app746245.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app746245.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver,
						intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter(
					"com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter
					.addAction("com.mivorio.dev516441.app746245.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver,
						ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter(
					"com.mivorio.dev516441.app746245.Radio211428.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter
					.addAction("com.mivorio.dev516441.app746245.Radio211428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter
					.addAction("com.mivorio.dev516441.app746245.Radio211428.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter
					.addAction("com.mivorio.dev516441.app746245.Radio211428.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev516441.app746245.Radio211428.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver,
						playlistFilter);
			}
		}

		// //////////////////////////////////////////////////////
		// Update the UI.
		// //////////////////////////////////////////////////////
		updatePlaybackViews();
	}

	@Override
	protected void onStop() {
		// Saves an expandable list unless a save is already running, cancels the cache sync task,
		// unbinds both services and unregisters the receivers. It then drops the cached views so
		// the next start looks them up again.
		super.onStop();

		// If this is still an expandable play-list, then request saving of the
		// play list for restart.
		if (playlistExpandable
				&& !Radio211428_PlaylistManager
						.isSaving(this)) {
			savePlaylist();
		}

		// Cancel the refresh task if has been started.
		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}

		// //////////////////////////////////////////////////////
		// Detach from the service.
		// //////////////////////////////////////////////////////
		if (serviceBound || serviceBinding) {
			// Unbinding also covers a bind still in progress, which is why serviceBinding is part
			// of the check.
			this.unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			this.unbindService(cacheConnection);
			cacheBound = false;
		}

		// //////////////////////////////////////////////////////
		// Unregister the broadcast receivers.
		// //////////////////////////////////////////////////////
		if (audioServiceReceiver != null) {
			broadcastManager
					.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		// Progress and blinking are stopped, so the time view is left visible for the next start.
		stopRefreshProgress();
		stopTimeBlink();
	}

	@Override
	protected void onToolbarSwatchReady(final int toolbarColor,
                                              final int textColor) {
		// A toolbar color of -1 leaves the controls background unchanged. The text color always
		// goes through applyControlColor, where -1 means the theme default.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyControlColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context,
                              final Intent intent) {
			final String action = intent.getAction();

			if (!"com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev516441.app746245.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
