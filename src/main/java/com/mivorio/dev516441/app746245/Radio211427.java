/*
 * Runs a radio playlist screen: it gets a playlist, shows it in a RecyclerView, and drives an
 * AudioService and an AudioCacheService from the list and the control bar. A playlist that can be
 * expanded is loaded or expanded by Radio211427_PlaylistManager, which answers with local
 * broadcasts; any other playlist is built straight from resource arrays in onCreate. onStart binds
 * both services and registers the broadcast receivers, and onStop undoes all of it, so every
 * service call is guarded against a null service. The playlist field is shared with the adapter
 * and, once connected, with the player service. Auto-play waits until both the playlist and the
 * service are present, so whichever of refreshPlaylistView or onServiceConnected comes second
 * consumes it. Long-press menus lead to ringtone setting through a chain of permission requests,
 * to sharing, to cache downloads and to a track info dialog whose data is fetched in the
 * background.
 */
package com.mivorio.dev516441.app746245;

import android.Manifest;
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
 * Main Activity class of the Radio template.
 */
public class Radio211427 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextListener {
	/**
	 * Static, so one value is shared by every instance of this activity for the life of the
	 * process.
	 */
	private static boolean firstRun = true;
	/**
	 * One static helper shared by every instance; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static MivorioActivity.ActivityHelper sharedState = new MivorioActivity.ActivityHelper();

	/**
	 * -1 means not looked up yet; onCreate fills it once through AppInfo.getAppNameId, and the
	 * share fallback text uses it to name the app.
	 */
	int appNameId = -1;

	/**
	 * Obtained in onCreate. The three receivers below are registered on it in onStart and
	 * unregistered in onStop; a receiver field is null exactly while it is unregistered, and
	 * onStart checks that to avoid registering twice.
	 */
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Walks the playlist in the background and brings the cache service's per-track states in line
	 * with the files on disk and with the player. It returns a Boolean telling whether any state
	 * was written, and onPostExecute redraws the list only then. The activity field must be set
	 * before execute, because doInBackground dereferences it first.
	 */
	final class CacheSyncTask extends AsyncTask<String,String,Object> {
		Radio211427 activity;

		@Override
		protected Object doInBackground(String... params) {
			// Set whenever a setSaved or setStatus call is made, so an unchanged list costs no
			// redraw.
			boolean changed = false;
			if(activity.playlist != null && activity.audioCacheService != null) {
				boolean enabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				// figure out status to use based on whether the audio service is playing this playlist or not
				if(activity.audioService != null) {
					// When the service plays some other list, AudioItem.empty() is compared
					// instead of the service's item, and the player-state block below runs only
					// when currentPlaylistIsPlaying is also true.
					boolean currentPlaylistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack = currentPlaylistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					// The size is read once. isCancelled is checked on each pass so that onStop's
					// cancel(true) ends the walk early.
					int ct = activity.playlist.size();
					for(int i = 0; i < ct; i++) {
						if(isCancelled()) {
							break;
						}
						final AudioItem item = activity.playlist.getItem(i);
						if(item == null) {
							continue;
						}
						final String url = item.url;
						boolean isSameTrack = item.isSameTrack(currentTrack);
						// Two checks run for a downloaded item. If it is marked saved but the file
						// is gone, or caching is off, the saved mark is cleared. If it is not
						// saved but DOWNLOADED, it is marked saved when the file exists, or else
						// reset to NONE. With caching disabled, fileExists is always false, so
						// every saved item loses its mark and every DOWNLOADED item becomes NONE.
						if(activity.audioCacheService.isDownloaded(url)) {
							// check that the file is still present if caching is enabled
							CacheItem itm = activity.audioCacheService.getCacheItem(url);
							if(itm.saved) {
								boolean fileExists = enabled && activity.isCachedFilePresent(itm.fileName);
								if(!fileExists) {
									activity.audioCacheService.setSaved(url, false);
									changed = true;
								}
							} else if(itm.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = enabled && activity.isCachedFilePresent(itm.fileName);
								if(fileExists) {
									activity.audioCacheService.setSaved(url, true);
								} else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							// A QUEUED item is downloaded only with auto download on and only for
							// a downloadable, non-live source. A PLAYING or STREAMING item that is
							// no longer the service's current track of this list is set to
							// STOPPED, so at most the current row keeps a play state.
							CacheItem.CacheState status = itm.state;
							if(autoDownload && status == CacheItem.CacheState.QUEUED) {
								// download if http url and not live stream
								if(item.isDownloadable() && !item.source.isLiveStream()) {
									activity.audioCacheService.download(item.url);
								}
							} else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!currentPlaylistIsPlaying || !isSameTrack)) {
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// For the service's current track of this list, the cache state follows
						// the player: STREAMING while playing a stream, PLAYING while playing
						// otherwise, PAUSED when paused. Any other player state leaves the row as
						// it is, and the continue skips setting changed.
						if(currentPlaylistIsPlaying && isSameTrack) {
							if(activity.audioService.isPlaying()) {
								if(activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
								}
							} else if(activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
							} else {
								continue;
							}
							changed = true;
						}
					}
				} else {
					// set any downloaded items that are no longer present to NONE state
					int ct = activity.playlist.size();
					for(int i = 0; i < ct; i++) {
						if(isCancelled()) {
							break;
						}
						final AudioItem item = activity.playlist.getItem(i);
						if(item == null) {
							continue;
						}
						final String url = item.url;
						if(activity.audioCacheService.isDownloaded(url)) {
							CacheItem itm = activity.audioCacheService.getCacheItem(url);
							if(itm.saved) {
								boolean fileExists = enabled && activity.isCachedFilePresent(itm.fileName);
								if(!fileExists) {
									activity.audioCacheService.setSaved(url, false);
									changed = true;
								}
							} else if(itm.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = enabled && activity.isCachedFilePresent(itm.fileName);
								if(fileExists) {
									activity.audioCacheService.setSaved(url, true);
								} else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			} else if(activity.playlist != null) {
				AudioCacheService cache = activity.audioCacheService;
			}
			// The result is false when the playlist or the cache service was missing;
			// onPostExecute unboxes it.
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			final boolean changedResult = ((Boolean)result).booleanValue();
			// No redraw after cancellation or when nothing changed. Changed rows aren't tracked
			// one by one, so the whole adapter is refreshed.
			if(!isCancelled() && changedResult && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Taken from the binder in playerConnection and cleared in onDestroy. Binding is asynchronous,
	 * which is why nearly every use checks it for null.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is true between onServiceConnected and unbinding. serviceBinding is true from
	 * the bindService call until onStop. onStart checks both so that no second bind starts while
	 * one is pending, and onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Feature switches for the long-press menu. Each entry is added in onCreateTrackContextMenu
	 * and acted on in onContextItemSelected only while its flag is true.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;

	/**
	 * Remember a ringtone request across the permission dialog or the system settings screen: the
	 * type code (1 ringtone, 2 notification, 3 alarm) and the row index. -1 means nothing is
	 * pending, and every outcome path resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingItemIndex = -1;

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Cancelled and cleared in onStop so that no background walk outlives the service bindings.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioCacheHandle audioCacheHandle;

	/**
	 * Inflated in onCreateDialog(2). onPrepareDialog fills it, and onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;

	/**
	 * The track info dialog's content and scroll offset. They are written into the instance state
	 * and read back in onCreate, so the dialog can be rebuilt after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * The item whose info is being fetched while progress dialog 3 is up. It is saved as a
	 * Parcelable, so a recreated activity knows a fetch was under way.
	 */
	AudioItem pendingAudioItem;
	/**
	 * The running info loader. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	LoaderTask currentTask;
	/**
	 * The URL of the last live stream whose info fetch failed with error code -1 or -3. It is
	 * written from a loader callback, hence volatile; isTrackInfoChanged compares against it to
	 * skip a repeat fetch.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * True on a fresh start that did not come from a notification. Track 0 is then played once
	 * both the playlist and the service exist, unless autoPlayTrack names another row.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * refreshMenuItem is held only while refreshPending is set, that is, for an expandable
	 * playlist. progressStartPending records an expand that began before the menu existed, so
	 * onCreateOptionsMenu can show the progress once the item is there.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressStartPending;
	private boolean refreshPending;

	/**
	 * True while the track info dialog (id 2) should be showing. Both of its buttons and cancel
	 * clear it, and it survives recreation through the saved state.
	 */
	boolean showingTrackInfo;

	/**
	 * The list shown. When the service already holds an equivalent list, the service's instance is
	 * adopted here, so both share one current index and one set of modes.
	 */
	private Playlist playlist;
	private PlaybackMode streamMode = PlaybackMode.STREAM;

	// UI controls
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private String statusText; // track title text, used for restoring the view
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private Toast toast = null;

	private int toolbarColor = 0xdfffffff;
	private int toolbarSwatchColor;
	private int accentColor = 0xdfffffff;

	/**
	 * Created while the activity is being constructed, on the main thread, so posted runnables run
	 * on the UI thread even when a loader callback arrives elsewhere.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * The row index from the launch intent's AutoPlayTrack extra, or -1. When set, it takes
	 * priority over autoPlayPending and is cleared after one use.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds the share text. For a title "Song" with qualifiers "128k", empty and "mp3" it gives
	 * "Song (128k, mp3)", and adds a space and the URL when the item is URL-shareable. An empty
	 * title falls back to the URL. A non-empty result is formatted through listening_to; a null
	 * track, or one with neither title nor URL, gives an empty string.
	 */
	private String buildNowPlayingText(AudioItem track) {
		String nowPlaying = "";
		if(track != null) {
			// [track] ( (quality) )
			final String title = track.title;
			if(title != null && title.length() > 0) {
				final String artist = track.artist;
				final String album = track.album;
				final String year = track.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				String msg = title;
				// The parentheses join the present fields in artist, album, year order with ", ".
				// For example, artist "A" and year "1999" with no album give "Song (A, 1999)".
				if(hasArtist || hasAlbum || hasYear) {
					msg += " (";
					if(hasArtist) {
						msg += artist;
						if(hasAlbum) {
							msg += ", " + album;
						}
						if(hasYear) {
							msg += ", " + year;
						}
					} else if(hasAlbum) {
						msg += album;
						if(hasYear) {
							msg += ", " + year;
						}
					} else if(hasYear) {
						msg += year;
					}
					msg += ")";
				}
				if(track.hasUrl()) {
					if(msg.length() > 0) {
						msg += " ";
					}
					msg += track.url;
				}
				nowPlaying = msg;
			} else {
				// With no title, the result is the URL alone, without any parenthesized fields.
				String url = track.url;
				if(url != null) {
					if(url.length() > 0) {
						nowPlaying = track.url;
					}
				}
			}
		}
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * Runs once the player service binds. It stores the service and refreshes the controls,
	 * restarts the time blinking if this list is paused, then reconciles playlists: a non-empty
	 * equivalent list already in the service is adopted by the activity and its adapter, and
	 * otherwise the activity's list is handed to the service. Pending auto-play is consumed last.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			hasTimeDisplay();
			updatePlayerUi();
			// if we are not playing, check the state to see if we should blink the time
			if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if(playlist != null && audioService != null) {
				// set audio service to use playlist
				Playlist p = audioService.getPlaylist();
				if(p != null && p.size() != 0) {
					if(playlist.isSamePlaylist(p)) {
						playlist = p;
						audioService.playerType = 3;
						audioService.setAutoPlay(isStreamOnly());
						isStreamOnly();
						PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
						if(a != null) {
							a.setPlaylist(p);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isStreamOnly());
				}
				isStreamOnly();
				// Auto-play starts only when the service is stopped, or paused on a different
				// list. It never interrupts playback, nor replaces a paused track of this same
				// list. Paused on another station gives true; paused on this list gives false.
				boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist());
				// A specific track from the launch intent wins: both auto-play flags are cleared
				// and the return skips the generic start at track 0.
				if(autoPlayTrack >= 0) {
					if(canPlay) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if(autoPlayPending) {
					if(canPlay) playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Once bound, the cache service gets its cache file name and loads its saved state if needed,
	 * before any caller asks it about a track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCacheFile("audio_cache.dat");
			audioCacheService.loadCacheIfNeeded("Radio211427_cache.dat");
			isStreamOnly();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			audioCacheHandle = null;
			isStreamOnly();
		}
	};

	/**
	 * Storage permission step of the ringtone flow. retCode (1 ringtone, 2 notification, 3 alarm)
	 * doubles as the permission request code, so onRequestPermissionsResult can map the answer
	 * back. If permission is already granted, the action runs at once. If a rationale should be
	 * shown, a confirm dialog asks first. Otherwise the system request is made directly.
	 */
	private void requestFileOperation(final int retCode, final int itemIdx) {
		pendingPermissionType = retCode;
		pendingItemIndex = itemIdx;
		if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the field set on entry, which holds the same value as
								// retCode.
								ActivityCompat.requestPermissions(Radio211427.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingItemIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionType = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(Radio211427.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, retCode);
			}
		} else {
			switch(retCode) {
				case 1:
					setAsRingtone(itemIdx, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(itemIdx, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(itemIdx, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Before Android M the write settings permission is granted at install, so no runtime check is
	 * needed.
	 */
	private boolean canWriteSettings() {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		} else {
			return Settings.System.canWrite(this);
		}
	}

	/**
	 * After the user confirms, opens the system screen for this app's write settings permission
	 * with request code 50. onActivityResult then continues the flow through requestFileOperation
	 * with the remembered type and row.
	 */
	private void requestWriteSettings(final int retCode, final int itemIdx) {
		pendingPermissionType = retCode;
		pendingItemIndex = itemIdx;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						i.setData(Uri.parse("package:com.mivorio.dev516441.app746245"));
						startActivityForResult(i, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingItemIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingPermissionType = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * One listener serves both buttons; it tells OK from Cancel by the which argument. Back or
	 * outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	// flip the visibility state of the time position item in the control bar when paused
	private boolean timeTextVisible = false;
	/**
	 * Each tick shows or hides the time text and flips the flag, so the time blinks while paused.
	 * BlinkTimer decides the rate.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if(timeCurrentView != null) {
				timeCurrentView.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
				timeTextVisible = !timeTextVisible;
			}
		}
	});

	// update seek progress
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int pos = audioService.getPosition();
					if(pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(formatTime(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					boolean playing = audioService.isPlaying();
					if(playing) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					// Without a seek bar, only the time text is updated, and the reschedule is
					// posted on that view instead.
					hasTimeDisplay();
					int pos = audioService.getPosition();
					if(pos != -1) {
						setTimeText(formatTime(pos));
					} else {
						setTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * True only when the service is bound, a list exists, and the service's list is equivalent to
	 * this one. The service receivers and the play/pause buttons depend on this check.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * statusText is kept even when the view isn't found, so onSaveInstanceState can carry the
	 * title over. The view is looked up lazily because onStop clears it.
	 */
	private void setTitleText(final String title) {
		statusText = title;
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTimeText(final String time) {
		if(timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if(timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Registered in onStart for the ringtone service's success and error actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if("com.mivorio.dev516441.app746245.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED replace the shown list with the
	 * manager's current one. NOT_LOADED starts an expansion. ERROR ends the refresh progress only
	 * for an expansion error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if("com.mivorio.dev516441.app746245.Radio211427.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// replace view's playlist
				boolean restorePlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Read before the assignment, because getShuffleMode returns the current list's
				// mode. The loaded list takes the old list's shuffle mode and the default repeat
				// mode.
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Radio211427_PlaylistManager.getCurrentPlaylist();
				if(p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// save a fresh copy to file, so that we don't have to expand each time unless they refresh manually
					savePlaylistToFile();
					if(restorePlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					getStartWhenConnected();
					hasTimeDisplay();
					updatePlayerUi();
					// if we are not playing, check the state to see if we should blink the time
					if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isStreamOnly();
				}
			} else if("com.mivorio.dev516441.app746245.Radio211427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved copy could be loaded, so the list is expanded again from the resource
				// arrays.
				createPlaylist();
			} else if("com.mivorio.dev516441.app746245.Radio211427.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// replace view's playlist
				boolean restorePlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Radio211427_PlaylistManager.getCurrentPlaylist();
				if(p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if(restorePlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isStreamOnly();
				}
				// Runs even when no list came back, so the refresh progress always ends.
				hideRefreshAction();
			} else if("com.mivorio.dev516441.app746245.Radio211427.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if("com.mivorio.dev516441.app746245.Radio211427.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS");
				if(statusString != null) {
					// valueOf needs the exact name of a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	/**
	 * Its onReceive only calls isStreamOnly.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isStreamOnly();
		}
	}

	// Audio/player service

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if(!isPlayingCurrentPlaylist()) {
				return;
			}
			if("com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.STATE");
				intent.getIntExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 0);
				// stateStr must name an AudioService.PlaybackState constant for valueOf to
				// succeed.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch(state) {
					case Playing:
						getStartWhenConnected();
						hasTimeDisplay();
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Preparing:
						if(audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// When playback stops, the title is blanked unless it already shows the
						// no-track text.
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
				}
				// Every state change redraws the list so the row indicators follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.mivorio.dev516441.app746245.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(formatTime(position));
				} else {
					hasTimeDisplay();
					int position = intent.getIntExtra("com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
					setTimeText(formatTime(position));
				}
			} else if("com.mivorio.dev516441.app746245.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				hasTitleDisplay();
				String text = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.NOW_PLAYING_TEXT");
				if(text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTitleText(text);
			} else if("com.mivorio.dev516441.app746245.broadcast.TRACK_CHANGED".equals(action)) {
			} else if("com.mivorio.dev516441.app746245.broadcast.ERROR".equals(action)) {
				final String error = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.ERROR_MESSAGE");
				if(error != null) {
					setTitleText(error);
				}
			}
		}
	}

	// helper methods

	private static String getEventName() {
		// Returns "radio_event".
		return "Radio".toLowerCase()+"_event";
	}

	private static boolean getStartWhenConnected() {
		return false;
	}

	private static boolean hasTimeDisplay() {
		return true;
	}

	private static boolean hasTitleDisplay() {
		return true;
	}

	private static boolean isStreamOnly() {
		return false;
	}

	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * False without a bound cache service or with a null or empty name. Otherwise the name is
	 * resolved through the service to a full path and checked on disk.
	 */
	private boolean isCachedFilePresent(String path) {
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachedPath(path)).exists();
	}

	private void startBlinking() {
		if(blinkHelper != null) {
			blinkHelper.start();
		}
	}

	/**
	 * Visibility is set back to VISIBLE because the blink may stop in its hidden phase. Nothing
	 * happens while the time view is not found.
	 */
	private void stopBlinking() {
		if(blinkHelper != null && timeCurrentView != null) {
			blinkHelper.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets the seek bar to 0 and the time text to 0:00, looking the seek bar up again if onStop
	 * cleared it.
	 */
	private void resetProgress() {
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	// keeps the position of the currently playing track when the service plays an equivalent playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Changes nothing unless the service is bound. If the service has a list that differs (by
		// equals) from the activity's list but is equivalent to the new one, the current row is
		// carried over: the service's index is used when its item matches the item playing,
		// otherwise the playing item is found in the new list by item and then by URL. Example:
		// the service's index 4 no longer matches, and the playing item sits at 2 in the new list,
		// so the new list's index is set to 2. The new list then goes to the service.
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.ensureInitialized();
				// Playlist static setup is made sure of before lists are compared.
				if(!servicePlaylist.equals(playlist)) {
					if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if(current != null) {
							index = newPlaylist.indexOf(current);
							if(index == -1) {
								index = newPlaylist.indexOf(current.url);
							}
						} else {
							index = -1;
						}
					}
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state, so savePlaylistState records
				// it.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Starts a fresh expansion. An empty builder playlist is put into the manager's static slot
	 * before the service starts, and the manager fills it from the four resource arrays, then
	 * saves it as Radio211427_playlist.json. The result comes back as a PLAYLIST_EXPANDED or ERROR
	 * broadcast, and the refresh progress shows meanwhile.
	 */
	private void createPlaylist() {
		Intent intent = new Intent("com.mivorio.dev516441.app746245.Radio211427.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio211427_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Radio211427/radio_playlist_746245_516441_211427";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio211427_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILES_RES_ID", R.array.Radio211427_track_files);
		intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio211427_track_titles);
		intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio211427_track_descriptions);
		intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio211427_track_types);
		intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211427_playlist.json");
		intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshAction();
	}

	// called after load from internal or external copy, or when the expand service has finished
	private void refreshPlaylistView() {
		// The first call creates the adapter and later calls only swap its list. The scroll
		// position comes from listIndex, which savePlaylistState writes. Auto-play is consumed the
		// same way as in onServiceConnected, but only once the service is bound.
		if(recyclerView == null) {
			return;
		}
		if(recyclerView.getAdapter() == null) {
			PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio211427);
			recyclerView.setAdapter(playlistAdapter);
		} else {
			PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
			if(a != null) {
				a.setPlaylist(playlist);
			}
		}
		// load settings from this activity's shared preferences
		SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
		if(sharedPref != null) {
			int sel = sharedPref.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(sel);
			}
		}
		if(playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {
				boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Neither auto-play flag is set, so there is nothing to start.
				if(!autoPlayPending) {
					return;
				}
				boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Shows the refresh progress as an expanded action view when the menu item exists. Otherwise
	 * it sets progressStartPending, so onCreateOptionsMenu shows the progress later.
	 */
	private void updateRefreshAction() {
		boolean progressStart = true;
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStart = false;
		}
		progressStartPending = progressStart;
	}

	private void hideRefreshAction() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStartPending = false;
	}

	/**
	 * Saves the first fully visible row, using 0 when no row is fully visible, plus the list's
	 * playback state name and current index. commit writes at once, since this runs from onPause.
	 */
	private void savePlaylistState() {
		if(layoutManager == null) {
			return;
		}
		int v = layoutManager.findFirstCompletelyVisibleItemPosition();
		if(v == RecyclerView.NO_POSITION) {
			v = 0;
		}
		SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
		if(sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if(editor != null) {
				editor.putInt("listIndex", v);
				if(playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Callers run in loader callbacks. The task references are cleared at once, and the dialog
	 * work is posted to the UI handler: the progress dialog goes, the info fields are filled, the
	 * scroll is reset to the top and the info dialog opens.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata m) {
		currentTask = null;
		pendingAudioItem = null;
		// show dialog with info
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					applyTrackInfo(item, m);
					trackInfoScrollY = 0; // restore to top
					showingTrackInfo = true;
					showDialog(2);
					isTrackInfoChanged(item.url);
				}
			});
		}
	}

	/**
	 * With real metadata (not the TrackMetadata.empty() instance), the song title goes after a
	 * blank line below the item title. The shoutcast section is then five lines: status, current
	 * and unique listeners, peak, maximum and bitrate; a status of 0 shows offline. Artist, album
	 * and year are cleared here; the file tag path sets them after this call.
	 */
	private void applyTrackInfo(AudioItem item, TrackMetadata m) {
		String shoutcast;
		if(m != null && m != TrackMetadata.empty()) {
			String lineSep = System.getProperty("line.separator");
			trackInfoTitle = m.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + m.getSongTitle() : item.title;
			shoutcast = getString(m.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep + getString(R.string.metadata_current_listeners, m.currentListeners, m.uniqueListeners) + lineSep + getString(R.string.metadata_peak_listeners, m.peakListeners) + lineSep + getString(R.string.metadata_max_listeners, m.maxListeners) + lineSep + getString(R.string.metadata_bitrate, m.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Applies the mode to the service and to the shown list, saves it as REPEAT_MODE in the shared
	 * preferences file, and shows the message when one is given.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeat, final String message) {
		if(audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if(playlist != null) {
			playlist.repeatMode = repeat;
		}
		SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev516441.app746245.AudioActivity", MODE_PRIVATE);
		if(sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The mode goes to the shown list and to the service's list, which may be the same object, and
	 * is saved as PLAYLIST_MODE. Unlike setRepeatMode, the service itself isn't called.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffle, final String message) {
		if(playlist != null) {
			playlist.shuffleMode = shuffle;
		}
		Playlist p = audioService != null ? audioService.getPlaylist() : null;
		if(p != null) {
			p.shuffleMode = shuffle;
		}
		SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev516441.app746245.AudioActivity", MODE_PRIVATE);
		if(sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Looks first at the shown list, then at the service, and falls back to SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		if(mode == null) {
			if(playlist != null) {
				return playlist.shuffleMode;
			}
			if(audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void updatePlayPauseButtons(boolean playing) {
		// set visibility of play/pause buttons
		playing = playing && isPlayingCurrentPlaylist();
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			if(playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// audio service helper method
	private void updatePlayerUi() {
		if(audioService == null) {
			return;
		}
		if(isPlayingCurrentPlaylist()) {
			if(audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
				// update position
				boolean playing = audioService.isPlaying();
				if(playing && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			// set visibility of play/pause buttons
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The save reads the manager's static slot, so the list is put there before the SAVE service
	 * starts.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.mivorio.dev516441.app746245.Radio211427.PlaylistManager.action.SAVE", null, this, Radio211427_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211427_playlist.json");
		Radio211427_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * One Toast is reused, so a quick run of messages replaces the text instead of queuing toasts.
	 */
	private void showToast(final String message) {
		if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(Radio211427.this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means the text color of the toolbar theme. If that attribute can't be
	 * resolved, toolbarColor keeps its earlier value. accentColor is derived from the toolbar
	 * color when the theme resolves. The tint then goes to the play, pause and stop icons and to
	 * the title and time texts.
	 */
	private void applyThemeColor(int color) {
		// -1 means: take the control color from the toolbar theme
		if(color == -1) {
			int baseRef = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if(baseRef != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, baseRef));
				this.toolbarColor = color;
			}
		} else {
			this.toolbarColor = color;
		}
		accentColor = this.toolbarColor;
		int baseRef = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if(baseRef != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, baseRef), this.toolbarColor);
		}
		ImageView img = (ImageView)findViewById(R.id.play);
		if(img != null) {
			img.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView)findViewById(R.id.pause);
		if(img != null) {
			img.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView txt = (TextView)findViewById(R.id.track_title);
		if(txt != null) {
			txt.setTextColor(this.toolbarColor);
		}
		txt = (TextView)findViewById(R.id.time_current);
		if(txt != null) {
			txt.setTextColor(this.toolbarColor);
		}
		img = (ImageView)findViewById(R.id.stop);
		if(img != null) {
			img.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * With no TelephonyManager the device is assumed to have a phone. Only PHONE_TYPE_NONE counts
	 * as no telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if(telManager == null) {
			return true;
		} else if(telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Checks run in this order, each failing with its own toast: external storage mounted, a
	 * playlist present, a valid row with an item, not a live stream, and telephony when a ringtone
	 * is asked for. The SetRingtoneService then gets the item, the list's folder and the ringtone
	 * type, and reports back through the broadcasts SetRingtoneReceiver listens to.
	 */
	private void setAsRingtone(int index, int type) {
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(playlist != null) {
				AudioItem item = null;
				if(playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if(item == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
				if(item.source.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				// setting a ringtone on a device without telephony is not possible
				if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types and throws for anything else. All callers here
	 * pass one of those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resourceId = 0;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resourceId);
	}

	/**
	 * The list's current index is set first, even when nothing then plays. The item is read
	 * through the adapter, so with no adapter yet nothing starts. trackTitleView is cleared so
	 * updatePlayerUi writes the new title. When the service isn't bound, the same play intent is
	 * used to bind.
	 */
	private void playTrack(int index) {
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null; // will load a new item
			if(!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	/**
	 * True for a non-null URL other than the last failed one. A repeat request for a failing live
	 * stream then skips the fetch and shows empty metadata.
	 */
	private boolean isTrackInfoChanged(final String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	// PlaylistAdapter listeners

	@Override
	public void onItemClick(int index) {
		// Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
		if(index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// Each entry's item id is the row index and its group id selects the action: 6 track info,
		// 1 to 4 ringtone, notification, alarm and share. addTrackEntries adds the playback and
		// cache entries handled as groups 11 to 19, given whether the row is the service's current
		// track, whether it is playing, and the row's cache item.
		if(playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				// add track info option
				menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneEnabled && hasTelephony()) {
				menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if(notificationSoundEnabled) {
				menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if(alarmSoundEnabled) {
				menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if(shareEnabled) {
				menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
			}

			if(item != null) {
				boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
				PlaylistAdapter.addTrackEntries(menu, index, item, current, current && audioService.isPlaying(),
						audioCacheService != null ? audioCacheService.getCacheItem(item.url) : null);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// Entries without a row index go to the superclass.
		if(index == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		if(groupId == 6) { // show track info
			if(playlist != null) {
				AudioItem trackinfo = playlist.getItem(index);
				if(trackinfo != null) {
					trackinfo.source.isLiveStream();
					// The item is remembered before dialog 3 opens, because onPrepareDialog(3)
					// reads pendingAudioItem to start the fetch.
					pendingAudioItem = trackinfo;
					showDialog(3);
				}
			}
			return true;
		}
		// Cases 1 to 3 check write settings permission first and then storage permission. Both
		// steps carry the same type code, so the flow can resume after either system screen.
		switch(groupId) {
			case 1: // set ringtone
				if(ringtoneEnabled) {
					if(canWriteSettings()) {
						requestFileOperation(1, index);
					} else {
						requestWriteSettings(1, index);
					}
				}
				return true;
			case 2: // set notification sound
				if(notificationSoundEnabled) {
					if(canWriteSettings()) {
						requestFileOperation(2, index);
					} else {
						requestWriteSettings(2, index);
					}
				}
				return true;
			case 3: // set alarm sound
				if(alarmSoundEnabled) {
					if(canWriteSettings()) {
						requestFileOperation(3, index);
					} else {
						requestWriteSettings(3, index);
					}
				}
				return true;
			case 4: // share track info
				if(shareEnabled) {
					Intent intent = null;
					if(playlist != null) {
						AudioItem track = playlist.getItem(index);
						if(track != null) {
							String nowPlaying = buildNowPlayingText(track);
							if(nowPlaying.length() == 0) {
								// With neither title nor URL, the share text names the app
								// instead.
								nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(Radio211427.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Radio211427.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(intent != null) {
						startActivity(intent);
					}
				}
				return true;
			// Builds a PendingIntent that plays this row through AudioService once the download
			// ends. It carries the playlist id, the manager prefix, the title and a second
			// PendingIntent that reloads the list from file, so playback can start without this
			// activity. Each PendingIntent gets its own IdGenerator request code, so Android
			// doesn't merge it with an earlier one.
			case 11: // download
				if(playlist != null) {
					AudioItem track = playlist.getItem(index);
					if(track != null && track.isDownloadable() && !track.source.isLiveStream()) {
						final int id = IdGenerator.next();
						Playlist p = playlist;
						String title = track.title;
						Intent tintent = new Intent("com.mivorio.dev516441.app746245.audio.action.PLAY", null, this, AudioService.class);
						tintent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", index);
						tintent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
						if(p != null) {
							tintent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_ID", p.id);
						}
						tintent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_MANAGER_PREFIX", Radio211427_PlaylistManager.getActionPrefix());
						if(title != null && !title.isEmpty()) {
							tintent.putExtra("com.mivorio.dev516441.app746245.extra.TITLE", title);
						}
						// set the load intent
						Intent loadIntent = Radio211427_PlaylistManager.createLoadIntent(this, "Radio211427_playlist.json");
						tintent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingTrackIntent = PendingIntent.getService(this, id, tintent, 0);
						if(pendingTrackIntent != null) {
							// Calls the bound cache service directly, or else starts it with a
							// DOWNLOAD intent carrying the same URL and autoplay intent.
							if(audioCacheService != null) {
								audioCacheService.startDownload(track.url, false, true, pendingTrackIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", track.url);
								downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY_INTENT", pendingTrackIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;
			// Queues a download without autoplay, taking the same service-or-intent route as case
			// 11.
			case 12: // download next
				if(playlist != null) {
					AudioItem track = playlist.getItem(index);
					if(track != null && track.isDownloadable() && !track.source.isLiveStream()) {
						if(audioCacheService != null) {
							audioCacheService.download(track.url);
							return true;
						}
						Intent downloadIntent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", track.url);
						downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				return true;
			// Needs the bound cache service; without it, nothing is cancelled.
			case 13: // cancel download
				if(playlist != null && audioCacheService != null) {
					AudioItem track = playlist.getItem(index);
					if(track != null) {
						audioCacheService.cancelDownload(track.url);
						return true;
					}
				}
				return true;
			case 14: // play next item or play now
			case 15: // play last item
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			// Acts only on the service's current track of this list, sending the service's pause
			// action.
			case 16: // toggle play on the current item
				if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
				return true;
			case 17: // stop the current item
				if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
				return true;
			// For the service's current track, the player restarts the track and the cached
			// progress goes back to 0. For any other row only the cached progress is reset, and
			// that needs the cache service. The list redraws only when something was reset.
			case 18: // restart from start of selected item
				if(audioService != null && playlist != null) {
					boolean found = false;
					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetTrack();
						if(audioCacheService != null) {
							audioCacheService.setProgress2(playlist.urlAt(index), 0);
						}
						found = true;
					} else if(audioCacheService != null) {
						audioCacheService.setProgress2(playlist.urlAt(index), 0);
						found = true;
					}
					if(found) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			// Deletes through the bound cache service, or else through a DELETE intent to it.
			case 19: // remove item from cache
				if(playlist != null) {
					AudioItem cacheTrack = playlist.getItem(index);
					if(cacheTrack != null) {
						if(audioCacheService != null) {
							audioCacheService.deleteCache(cacheTrack.url);
							return true;
						}
						Intent deleteIntent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", cacheTrack.url);
						startService(deleteIntent);
						return true;
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 comes from requestWriteSettings. If the permission is now granted and a request
		// is pending, the flow resumes at the storage permission step; otherwise the request is
		// dropped. There is no break, so the superclass also gets the result.
		switch(requestCode) {
			case 50:
				if(canWriteSettings()) {
					if(pendingPermissionType != -1 && pendingItemIndex != -1) {
						requestFileOperation(pendingPermissionType, pendingItemIndex);
					}
				} else {
					pendingPermissionType = -1;
					pendingItemIndex = -1;
				}
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if(v == null) {
			return;
		}
		int id = v.getId();
		if(id == R.id.play) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, Radio211427.this, audioService.getClass());
				int pos = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", pos);
				intent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if(id == R.id.pause) {
			if(audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, Radio211427.this, audioService.getClass());
				startService(intent);
			}
		} else if(id == R.id.stop) {
			if(audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Radio211427.this, audioService.getClass());
				startService(intent);
			}
		} else if(id == R.id.prev) {
			// if playing this playlist send previous command to the service
			if(isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, Radio211427.this, audioService.getClass());
				startService(intent);
			} else if(playlist != null) {
				playlist.previous();
				// update the playlist play indicator when not currently playing
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Radio211427.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(id == R.id.next) {
			// if playing this playlist then send next to the service
			if(isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, Radio211427.this, audioService.getClass());
				startService(intent);
			} else if(playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);
				// update the playlist play indicator when not currently playing
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Radio211427.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(id == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE. The repeat button cycles
			// OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a null mode as OFF.
			if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if(id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch(repeat) {
				case OFF:
					repeat = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeat, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeat = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeat, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeat = Playlist.RepeatMode.OFF;
					setRepeatMode(repeat, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	// activity implementation

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is removed unless shareVisible is set. The refresh item is kept only for
		// an expandable list, and an expansion that began before the menu existed gets its
		// progress shown now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if(shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if(refreshPending) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressStartPending) {
				updateRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;
		switch(menuItem.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(Radio211427.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				savePlaylistState();
				createPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			// Prefers the service's current track: its now-playing text, unless that is the
			// no-track string, then its URL. Otherwise the shown list's current item is used
			// through buildNowPlayingText, and if the text is still empty, the app name.
			case R.id.share:
				String nowPlaying = "";
				if(audioService != null && audioService.hasTrack()) {
					final String currentTitle = audioService.getNowPlayingText();
					if(currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, currentTitle);
					}
					AudioItem trackItem = audioService.getCurrentItem();
					if(trackItem != null && trackItem.hasUrl()) {
						if(nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += trackItem.url;
					}
				} else if(playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				if(nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}
				// create the share intent and start the share activity
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(share);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Radio211427.this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if(!handled) {
			if(!super.onOptionsItemSelected(menuItem)) {
				return false;
			} else {
				return true;
			}
		}
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return sharedState.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int color) {
		if(swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if(controls != null) {
				controls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyThemeColor(color);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio211427_activity_title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio211427_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// The inflated layout keeps its own root id.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if(view == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if(stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if(appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		boolean showTrackInfo;
		// A pending info fetch makes showTrackInfo true, which sets the load's maximum age to 0
		// below.
		if(savedInstanceState != null) {
			showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingAudioItem != null) {
				showTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTitleText(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showTrackInfo = false;
		}
		boolean startedFromNotification = false;
		Intent intent = getIntent();
		if(intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack",-1);
			startedFromNotification = intent.getBooleanExtra("fromNotification",false);
		}
		autoPlayPending = savedInstanceState == null && !startedFromNotification;

		// playlist building

		if(!Radio211427_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio211427_track_types, R.array.Radio211427_track_files);
			if(playlistExpandable) {
				refreshPending = true; // activate refresh action menu
				// reuse a saved copy for up to a day, unless track info is being shown
				long maxAge = !showingTrackInfo && !showTrackInfo ? 86400000L : 0L;
				// start service to handle loading on non-UI thread
				Intent intent2 = new Intent("com.mivorio.dev516441.app746245.Radio211427.PlaylistManager.action.LOAD", null, this, Radio211427_PlaylistManager.class);
				intent2.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211427_playlist.json");
				intent2.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent2);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Radio211427/radio_playlist_746245_516441_211427";
				Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Radio211427_track_files, R.array.Radio211427_track_titles, R.array.Radio211427_track_descriptions, R.array.Radio211427_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			if(savedInstanceState == null) {
				refreshPending = playlistExpandable = Playlist.isExpandable(this, R.array.Radio211427_track_types, R.array.Radio211427_track_files);
			}
			if(Radio211427_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}

		applyThemeColor(-1); // defaults if onToolbarSwatchReady is not called
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The scroll offset is saved only while the info dialog shows; otherwise the key is absent
		// and onCreate restores 0.
		super.onSaveInstanceState(outState);
		if(pendingAudioItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		outState.putString("LastBad7Html",lastBadHtml);
		outState.putBoolean("ShowingTrackInfo",showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if(scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle",trackInfoTitle);
		outState.putString("TrackInfoAlbum",trackInfoAlbum);
		outState.putString("TrackInfoArtist",trackInfoArtist);
		outState.putString("TrackInfoYear",trackInfoYear);
		outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",progressStartPending);
		outState.putBoolean("NeedRefreshAction",refreshPending);
		outState.putBoolean("PlaylistIsExpandable",playlistExpandable);
		outState.putString("StatusText",statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getPlaybackMode(this);

		// bind to audio service and register to receive broadcasts
		if(!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev516441.app746245.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if(!cacheServiceBound) {
			// Set from bindService's return value, so it is already true before onServiceConnected
			// runs and onStop unbinds a pending binding too.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if(audioServiceReceiver == null) {
			IntentFilter intentFilter;
			intentFilter = new IntentFilter("com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app746245.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app746245.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app746245.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app746245.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,intentFilter);
			}
		}

		if(setRingtoneReceiver == null) {
			IntentFilter intentFilter;
			// ringtone
			intentFilter = new IntentFilter("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev516441.app746245.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver,intentFilter);
			}
		}

		if(playlistManagerReceiver == null) {
			IntentFilter intentFilter;
			// playlist manager
			intentFilter = new IntentFilter("com.mivorio.dev516441.app746245.Radio211427.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev516441.app746245.Radio211427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev516441.app746245.Radio211427.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev516441.app746245.Radio211427.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev516441.app746245.Radio211427.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updatePlayerUi();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll row and playback state each time the screen leaves the foreground.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if(playlistExpandable) {
			AdManager.refresh();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio211427_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}

		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if(serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if(cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if(audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
		stopBlinking();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onDestroy() {
		if(currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case 2: // track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
				return builder.create();
			case 3: // cancelable progress
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if(currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingAudioItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == 2) {
			// ready dialog for display
			if(showingTrackInfo && trackInfoView != null) {
				TextView txt = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(txt != null) {
					txt.setText(trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				txt = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist == null || trackInfoArtist.length() == 0) {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(txt != null) {
						txt.setVisibility(View.GONE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(txt != null) {
						txt.setText(trackInfoArtist);
						txt.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				txt = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(txt != null) {
						txt.setVisibility(View.GONE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(txt != null) {
						txt.setText(trackInfoAlbum);
						txt.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				txt = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear == null || trackInfoYear.length() == 0) {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(txt != null) {
						txt.setVisibility(View.GONE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(txt != null) {
						txt.setText(trackInfoYear);
						txt.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				txt = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(txt != null) {
						txt.setVisibility(View.GONE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(txt != null) {
						txt.setText(trackInfoShoutcast);
						txt.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				txt = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription == null || trackInfoDescription.length() == 0) {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(txt != null) {
						txt.setVisibility(View.GONE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(txt != null) {
						txt.setText(trackInfoDescription);
						txt.setVisibility(View.VISIBLE);
						final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollview != null) {
							// Posted, so the saved offset is applied after the text has been laid
							// out.
							scrollview.post(new Runnable() {
								@Override
								public void run() {
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if(id == 3) { // cancelable progress
			// Dialog 3 starts one of three fetches for the pending item. A live stream gets
			// TrackInfoLoader unless its URL failed before, and then empty metadata is shown
			// straight away. An asset gets AssetInfoTask on a file descriptor from the assets
			// folder. Any other source gets StreamInfoLoader. Every path ends in dialog 2 or a
			// toast.
			final AudioItem item = pendingAudioItem;
			if(item != null) {
				if(item.source.isLiveStream()) {
					if(isTrackInfoChanged(item.url)) {
						pendingAudioItem = item;
						TrackInfoLoader.FetchCallback client = new TrackInfoLoader.FetchCallback() {
							@Override
							public void onMetadata(TrackMetadata metadata) {
								showTrackInfo(item, metadata);
							}

							@Override
							public void onError(String url, int errorCode) {
								// remember the failing url so the info is not requested again
								if(errorCode == -1 || errorCode == -3) {
									lastBadHtml = url;
								}
							}
						};
						TrackInfoLoader task = new TrackInfoLoader(client);
						currentTask = task;
						task.execute(new String[]{item.url});
						return;
					}
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}
				pendingAudioItem = item;
				// One callback serves the asset and stream loaders. Info opens dialog 2, and null
				// shows a toast naming the item and its source.
				TrackInfoCallback client2 = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						if(info != null) {
							currentTask = null;
							pendingAudioItem = null;
							removeDialog(3);
							applyTrackInfo(item, null);
							// The file's tags fill artist, album and year.
							trackInfoArtist = info.artist;
							trackInfoAlbum = info.album;
							trackInfoYear = info.year;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
							return;
						}
						// A file that cannot be read as media has no info to show.
						currentTask = null;
						pendingAudioItem = null;
						if(handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									Toast.makeText(Radio211427.this,item.title+"\n"+getString(R.string.error_no_media_info, item.source.toString()),Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				};
				if(item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(client2);
					currentTask = task;
					try {
						String fn = item.url;
						// The asset path is the list's folder, or the default folder without a
						// list, joined to the item URL with "/". An empty folder leaves the URL as
						// it is.
						String folder = playlist != null ? playlist.folder : "Radio211427/radio_playlist_746245_516441_211427";
						if(folder != null && !"".equals(folder)) {
							fn = folder+"/"+fn;
						}
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(fn)});
						return;
					} catch(IOException e) {
						e.printStackTrace();
						currentTask = null;
						pendingAudioItem = null;
						if(handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									Toast.makeText(Radio211427.this,item.title+"\n"+getString(R.string.error_no_media_info, item.source.toString()),Toast.LENGTH_LONG).show();
								}
							});
						}
						return;
					}
				}
				StreamInfoLoader task = new StreamInfoLoader(client2);
				currentTask = task;
				task.execute(new String[]{item.url});
				return;
			}
			// the track to get info for was lost
			if(handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
						Toast.makeText(Radio211427.this,R.string.error_no_media_info,Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch(requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionType = -1;
		pendingItemIndex = -1;
	}
}
