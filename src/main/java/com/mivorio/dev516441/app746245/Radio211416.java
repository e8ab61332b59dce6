/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * with an optionally bound AudioCacheService for downloads. onCreate either builds the playlist
 * straight from resource arrays or asks Radio211416_PlaylistManager to load it from a JSON file.
 * Loaded playlists come back as local broadcasts to PlaylistManagerReceiver, which installs the
 * playlist, aligns it with the service and refreshes the adapter. onStart binds both services and
 * registers three local receivers, and onStop saves, unbinds and unregisters them, so bindings and
 * receivers exist only between those two callbacks. Play, pause and stop go out as startService
 * intents built from the service's action strings, while AudioServiceReceiver updates the title,
 * elapsed time and play/pause buttons. Per-track context menus lead to sound-setting permission
 * prompts, cache downloads and a two-dialog track-info flow.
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

public class Radio211416 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextListener {
	/**
	 * One static helper is shared by every instance; isParentReachable asks it about this activity
	 * with the "material" key.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;

	private static boolean defaultEnabled = true;

	private boolean alarmEnabled = false;

	/**
	 * One-shot auto-play requests. An index of -1 means no specific track was requested. Both are
	 * consumed by whichever of onServiceConnected and refreshPlaylistAdapter first finds the
	 * playlist and the service both present.
	 */
	private boolean autoPlayOnStart;
	private int autoPlayTrack = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	LoaderTask infoTask;
	/**
	 * The last live-stream URL whose status lookup failed, so canLoadStreamInfo skips it next
	 * time. It is volatile because the loader's onError callback writes it. It is kept across
	 * recreation under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * The item whose info dialog is being prepared. The context menu sets it before showDialog(3),
	 * onPrepareDialog reads it to pick a loader, and it is cleared when the result dialog opens or
	 * the progress dialog is cancelled. onSaveInstanceState parcels it so a pending lookup
	 * survives recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * These texts fill dialog 2. They are written by fillTrackInfo and by the file-tag callback,
	 * and saved to and restored from the instance bundle so an open info dialog can be rebuilt
	 * after rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * True while dialog 2 is open. Its OK and cancel handlers clear it. Together with
	 * trackInfoScrollY it lets the dialog come back with its scroll position after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * -1 means the app name resource id has not been looked up yet. onCreate fills it once, and
	 * the share fallbacks use it.
	 */
	int appNameId = -1;
	private boolean notificationEnabled = false;
	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlaybackMode playerMode = PlaybackMode.STREAM;
	private boolean playlistExpandable;
	/**
	 * needRefreshAction decides whether the options menu keeps its refresh item, which happens
	 * only for expandable playlists. refreshProgress records a refresh animation requested before
	 * that menu item existed, so onCreateOptionsMenu can start it later.
	 */
	private boolean needRefreshAction;
	private boolean refreshProgress;
	private boolean retainedInstance;
	private int displayRotation = -1;
	private MenuItem refreshMenuItem;
	private String statusText;
	private Toast toast = null;
	private boolean ringtoneEnabled = false;
	/**
	 * The sound type being set (1 ringtone, 2 notification, 3 alarm) and the track index, both
	 * held while a permission prompt is pending. -1 means nothing is pending, and every outcome of
	 * the prompts resets both values.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private int toolbarColor;
	/**
	 * Tint for the control buttons and texts. applyThemeColor overwrites it when it is given an
	 * accent or when the toolbar theme resolves.
	 */
	private int defaultColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBinding is set as soon as bindService is issued. onStart therefore never binds twice
	 * while the connection is still on its way, and onStop still unbinds a bind that has not
	 * connected yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Runs when AudioService connects. It adopts or hands over the playlist, refreshes the
		// display, and fires any pending auto-play.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The service is reached through a reference held by the binder and may come back
			// null, which the later null checks allow for.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			isTimeDisplayEnabled();
			updateDisplay();
			// A service that is paused on this playlist makes the elapsed time blink, as it would
			// have if the pause had been seen live.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}
			// If the service already holds a non-empty playlist with the same identity, the
			// service's instance is adopted so both sides share one current index and state. If
			// the service holds nothing or an empty list, this activity's playlist is handed to
			// it. A different non-empty service playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(isCacheEnabled());
						isCacheEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheEnabled());
				}
				isCacheEnabled();
				// Playback is started only when the service is stopped, or paused on some other
				// playlist. Reconnecting while the service plays or pauses this list therefore
				// never restarts it. For example, playing this list gives false || (false && ...)
				// = false.
				boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist());
				// An explicit track index takes priority over the start-of-list auto-play. Both
				// flags are cleared even when nothing could play, so the request fires at most
				// once.
				if (autoPlayTrack >= 0) {
					if (canPlay) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
					return;
				}
				if (autoPlayOnStart) {
					if (canPlay) playTrack(0);
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private AudioService audioService;
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Binds the cache service and points it at its cache data files before anything queries
		// it.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.setCacheFile("audio_cache.dat");
			audioCacheService.loadCacheIfNeeded("Radio211416_cache.dat");
			isCacheEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Once the cache service disconnects, the handle obtained through it is dropped.
			audioCacheHandle = null;
			isCacheEnabled();
		}
	};
	private AudioCacheService audioCacheService;
	private AudioCacheHandle audioCacheHandle;
	private CacheSyncTask refreshTask;
	private boolean timeBlinkVisible = false;
	/**
	 * Each tick flips the elapsed-time view between visible and invisible. timeBlinkVisible starts
	 * false, so the first tick hides the view and the next one shows it again. stopTimeBlink makes
	 * it visible again at the end.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	private LocalBroadcastManager broadcastManager;
	private final Handler handler = new Handler();
	/**
	 * Polls the service's position once a second. The runnable reposts itself only while the
	 * service reports playing, so the polling stops by itself after a pause or stop. A position of
	 * -1 is shown as "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(formatTime(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					isTimeDisplayEnabled();
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						setCurrentTimeText(formatTime(currentPosition));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * True only when the service holds a playlist that isSamePlaylist accepts as this one. Display
	 * updates and service broadcasts are ignored otherwise, so another screen's playback never
	 * drives this UI.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if (audioService == null || playlist == null) return false;
		return playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Produces "radio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio211416_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public final void onItemClick(int itemPosition) {
		// Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
		if (itemPosition < 0) return;
		playTrack(itemPosition);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only a device that reports
	 * PHONE_TYPE_NONE is treated as unable to use ringtones.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Builds the per-track menu. Each item's id is the track index and its group id selects the
	 * action, and onContextItemSelected decodes both. The sound entries appear only when their
	 * flags are set, and the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int reference) {
		if (playlist != null && playlist.isValidIndex(reference)) {
			AudioItem item = playlist.getItem(reference);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_TRACK_INFO, reference, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(GROUP_RINGTONE, reference, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(GROUP_NOTIFICATION, reference, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(GROUP_ALARM, reference, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(GROUP_SHARE, reference, 0, R.string.audio_context_menu_share);
			}
		}

		// The track-control entries come from PlaylistAdapter. The track counts as current only
		// when the service holds this playlist and the index is its current one, and the cache
		// record is passed along only while the cache service is bound.
		if (playlist != null && playlist.getItem(reference) != null) {
			boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(reference);
			PlaylistAdapter.addTrackEntries(menu, reference, playlist.getItem(reference), current, current && audioService.isPlaying(),
					audioCacheService != null ? audioCacheService.getCacheItem(playlist.getItem(reference).url) : null);
		}
	}

	/**
	 * Group ids for the entries built in onCreateTrackContextMenu. Groups 11 to 19 are handled in
	 * the default branch of onContextItemSelected.
	 */
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_RINGTONE = 1;

	/**
	 * Builds the share text. Example: title "Song", artist "A", year "1999" and a public URL gives
	 * "Song (A, 1999) <url>". Without a title, only the URL is used, and a non-empty result is
	 * wrapped in listening_to.
	 */
	private String describeTrack(AudioItem item) {
		String displayName = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean validArtist = artist != null && artist.length() > 0;
				boolean validAlbum = album != null && album.length() > 0;
				boolean validYear = year != null && year.length() > 0;
				// Only the non-empty fields go inside the parentheses. For example, artist empty,
				// album "B" and year "2001" give "Song (B, 2001)".
				if (validArtist || validAlbum || validYear) {
					String details = title + " (";
					if (validArtist) {
						details = details + artist;
						if (validAlbum) {
							details = details + ", " + album;
						}
						if (validYear) {
							details = details + ", " + year;
						}
					} else if (validAlbum) {
						details = details + album;
						if (validYear) {
							details = details + ", " + year;
						}
					} else if (validYear) {
						details = details + year;
					}
					title = details + ")";
				}
				displayName = title;
				// The URL is appended only when hasUrl accepts it, with a space added only if
				// there is text before it.
				if (item.hasUrl()) {
					if (displayName.length() > 0) {
						displayName += " ";
					}
					displayName += item.url;
				}
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					displayName = item.url;
				}
			}
		}
		// An empty description yields "", which callers replace with a listening_to text built
		// from the app name.
		return displayName.length() > 0 ? getString(R.string.listening_to, displayName) : "";
	}

	/**
	 * First step of setting a system sound when the app cannot yet write system settings. The
	 * request is stored as pending and a rationale dialog is shown.
	 */
	private void setAudioWithSettingsPermission(int ringtoneType, int audioNdx) {
		pendingPermissionType = ringtoneType;
		pendingPermissionTrack = audioNdx;
		// OK opens the system write-settings screen for this package with request code 50, and
		// onActivityResult continues from there. The other button and back-out both clear the
		// pending request.
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev516441.app746245"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				}
		);
	}

	/**
	 * The item id carries the track index, and -1 marks entries that belong to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int audioNdx = menuItem.getItemId();
		if (audioNdx == -1) return super.onContextItemSelected(menuItem);
		int groupId = menuItem.getGroupId();
		if (groupId == GROUP_TRACK_INFO) {
			if (playlist != null) {
				AudioItem info = playlist.getItem(audioNdx);
				if (info != null) {
					info.source.isLiveStream();
					pendingTrackItem = info;
					// Dialog 3 is the progress dialog. Its onPrepareDialog picks a loader for
					// pendingTrackItem and starts it.
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			// Setting a sound needs two permissions in order. Write-settings comes first, through
			// the settings screen when it is missing, and storage comes second. Types 1, 2 and 3
			// later become setSystemSound types 1, 2 and 4.
			case GROUP_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setAudioWithStoragePermission(1, audioNdx);
					} else {
						setAudioWithSettingsPermission(1, audioNdx);
					}
					return true;
				}
				break;
			case GROUP_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAudioWithStoragePermission(2, audioNdx);
					} else {
						setAudioWithSettingsPermission(2, audioNdx);
					}
					return true;
				}
				break;
			case GROUP_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAudioWithStoragePermission(3, audioNdx);
					} else {
						setAudioWithSettingsPermission(3, audioNdx);
					}
					return true;
				}
				break;
			// The share text falls back to the app name when the track gives none. If no intent
			// can be built, a toast explains why and the method still returns true through the
			// final return.
			case GROUP_SHARE:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(audioNdx);
						if (shareItem != null) {
							String msgTxt = describeTrack(shareItem);
							if (msgTxt.length() == 0) {
								msgTxt = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msgTxt);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			default:
				switch (groupId) {
					// Download-then-play. A PLAY intent for the AudioService carries the track
					// index, the player type, the playlist id, the manager prefix, an optional
					// title and a PendingIntent that reloads the playlist file. That intent is
					// wrapped in a PendingIntent so the cache service can fire it after the
					// download finishes.
					case 11:
						if (playlist != null) {
							AudioItem track = playlist.getItem(audioNdx);
							if (track != null && track.isDownloadable() && !track.source.isLiveStream()) {
								// Each PendingIntent in this branch gets its own request code from
								// IdGenerator.
								int downloadID = IdGenerator.next();
								Playlist currentPlaylist = this.playlist;
								String title = track.title;
								Intent intent = new Intent("com.mivorio.dev516441.app746245.audio.action.PLAY", null, this, AudioService.class);
								intent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", audioNdx);
								intent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
								if (currentPlaylist != null) {
									intent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								intent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_MANAGER_PREFIX", Radio211416_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									intent.putExtra("com.mivorio.dev516441.app746245.extra.TITLE", title);
								}
								Intent loadIntent = Radio211416_PlaylistManager.createLoadIntent(this, "Radio211416_playlist.json");
								intent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								PendingIntent playIntent = PendingIntent.getService(this, downloadID, intent, 0);
								// PendingIntent.getService returns null only in cases that cannot
								// occur with flags of 0, but the check still stops and reports the
								// failure.
								if (playIntent == null) {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									return true;
								}
								if (audioCacheService != null) {
									audioCacheService.startDownload(track.url, false, true, playIntent);
								} else {
									// Without a bound cache service, the same request goes out as
									// a started DOWNLOAD intent with AUTOPLAY set and the play
									// PendingIntent attached.
									Intent downloadIntent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", track.url);
									downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY_INTENT", playIntent);
									startService(downloadIntent);
								}
								// Leaving the switch here falls through to the analytics calls
								// after it.
								break;
							}
						}
						return true;
					// Download only. The bound service is called directly when available, and
					// otherwise a DOWNLOAD intent with AUTOPLAY false is started. Live streams and
					// non-downloadable items are skipped.
					case 12:
						if (playlist != null) {
							AudioItem item = playlist.getItem(audioNdx);
							if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(item.url);
									return true;
								}
								Intent intent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", item.url);
								intent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", false);
								startService(intent);
								return true;
							}
						}
						return true;
					// Cancelling needs the bound cache service, because there is no intent
					// fallback here.
					case 13:
						if (playlist != null && audioCacheService != null) {
							AudioItem item = playlist.getItem(audioNdx);
							if (item != null) {
								audioCacheService.cancelDownload(item.url);
								return true;
							}
						}
						return true;
					// Both play entries start the chosen track through playTrack.
					case 14:
					case 15:
						playTrack(audioNdx);
						break;
					// Pause applies only when the chosen row is the service's current track of
					// this playlist. Auto-play is turned off first so the pause is not followed by
					// an automatic advance.
					case 16:
						if (audioService != null && playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(audioNdx)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
						return true;
					case 17:
						if (audioService != null && playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(audioNdx)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
						return true;
					// Reset: on the service's current track, the track is reset and its cached
					// progress set to 0. On any other track only the cached progress is zeroed,
					// which needs the cache service. The adapter is redrawn so the row shows the
					// change.
					case 18:
						if (audioService != null && playlist != null) {
							boolean changed = false;
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(audioNdx)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.resetTrack();
								if (audioCacheService != null) {
									audioCacheService.setProgress2(playlist.urlAt(audioNdx), 0);
								}
								changed = true;
							} else if (audioCacheService != null) {
								audioCacheService.setProgress2(playlist.urlAt(audioNdx), 0);
								changed = true;
							}
							if (changed) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						return true;
					// Delete cache: the bound service deletes it directly, and otherwise a DELETE
					// intent is started.
					case 19:
						if (playlist != null) {
							AudioItem item = playlist.getItem(audioNdx);
							if (item != null) {
								if (audioCacheService != null) {
									audioCacheService.deleteCache(item.url);
									return true;
								}
								Intent intent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", item.url);
								startService(intent);
								return true;
							}
						}
						return true;
					// Unknown groups go to the superclass.
					default:
						return super.onContextItemSelected(menuItem);
				}
				// Reached only after a download-and-play request was issued, or from the two play
				// entries.
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				return true;
		}
		return true;
	}

	/**
	 * The ViewStub's controls must be inflated before the buttons are looked up. The playlist
	 * source is then chosen from whether the resource arrays make it expandable.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio211416_activity_title);

		// Inflate the appropriate controls.
		ViewStub placeHolder = (ViewStub) findViewById(R.id.music_controls);
		// The stub becomes radio_controls. With NO_ID the inflated root keeps the id from its own
		// layout instead of taking the stub's.
		if (placeHolder != null) {
			placeHolder.setLayoutResource(R.layout.radio_controls);
			placeHolder.setInflatedId(View.NO_ID);
			if (placeHolder.inflate() == null) {
				placeHolder.setVisibility(View.GONE);
			}
		}

		// Wire up all the buttons
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		// Every button is optional, so missing views are skipped rather than wired.
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		// The layout must contain R.id.recycler, because it is used without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		boolean restoringTrackInfo;
		// A saved "GettingTrackInfo" item means an info lookup was running. It counts as restoring
		// track info, which forces a fresh playlist load below.
		if (icicle != null) {
			restoringTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = icicle.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			statusText = icicle.getString("StatusText");
			// The last status text is shown again at once, before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshProgress = icicle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();

		// This allows us to auto-play a track by setting the extra.
		boolean passedByNotification;
		if (intent != null) {
			// The "AutoPlayTrack" extra can ask for a specific track, and -1 means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			passedByNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			passedByNotification = false;
		}

		// Start-of-list auto-play happens only on a fresh launch that did not come from the
		// notification. Rotation, where icicle is not null, or a notification tap gives false.
		autoPlayOnStart = !passedByNotification && icicle == null;

		// When the manager is not already expanding, an expandable playlist is loaded
		// asynchronously from its JSON file, while a fixed playlist is built synchronously from
		// the resource arrays.
		if (!Radio211416_PlaylistManager.isExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio211416_track_types,
					R.array.Radio211416_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A cached file is accepted if it is at most 1000*60*60*24 = 86,400,000 ms (one
				// day) old. If track info is showing or being restored the limit is 0.
				long maxAgeMilliseconds = 0;
				if (!showingTrackInfo && !restoringTrackInfo) {
					maxAgeMilliseconds = 1000 * 60 * 60 * 24;
				}
				Intent loadIntent = new Intent("com.mivorio.dev516441.app746245.Radio211416.PlaylistManager.action.LOAD",
						null, this, Radio211416_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME",
						"Radio211416_playlist.json");
				loadIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAgeMilliseconds);
				startService(loadIntent);
			} else {
				// The builder takes the asset folder and the resource arrays. Its id is the class
				// name, so every rebuild gets the same id.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Radio211416/radio_playlist_746245_516441_211416";
				Playlist.PlaylistExpander filesBuilder = builder.fromResources(this,
						R.array.Radio211416_track_files,
						R.array.Radio211416_track_titles,
						R.array.Radio211416_track_descriptions,
						R.array.Radio211416_track_types);
				filesBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				filesBuilder.shuffleMode = getPlaylistShuffleMode();
				filesBuilder.repeatMode = Playlist.RepeatMode.OFF;
				filesBuilder.id = getClass().getName();
				playlist = filesBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// An expansion is already running and its result will arrive as PLAYLIST_EXPANDED.
			// Only a fresh start recomputes the flags, and an active load shows the refresh
			// animation.
			if (icicle == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio211416_track_types,
						R.array.Radio211416_track_files);
			}
			if (Radio211416_PlaylistManager.isLoading(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager vm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = vm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyThemeColor to take its colors from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * The order is: this activity's playlist mode, then the service's, then SEQUENTIAL when
	 * neither exists. mode starts null, so the first test always passes.
	 */
	private Playlist.ShuffleMode getPlaylistShuffleMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private static Playlist.RepeatMode getPlaylistRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	private static boolean isSeekEnabled() {
		return false;
	}

	private static boolean isTimeDisplayEnabled() {
		return true;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	/**
	 * Constant false, so every setAutoPlay(isCacheEnabled()) call passes false.
	 */
	private static boolean isCacheEnabled() {
		return false;
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * False for a null or empty path or an unbound cache service. Otherwise it checks that the
	 * service's cached path exists on disk.
	 */
	private boolean isFileCached(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachedPath(path)).exists();
	}

	/**
	 * False for a null URL and for the single most recent URL that failed. Only one bad URL is
	 * remembered, so any other failing URL is tried again.
	 */
	private boolean canLoadStreamInfo(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	private void startTimeBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Setting the view visible afterwards keeps a blink from leaving the time hidden. Nothing
	 * happens while currentTimeView has not been looked up.
	 */
	private void stopTimeBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * An accent of -1 means the primary color is taken from the toolbar theme's text color. Any
	 * other value is used as it is. The secondary color always comes from the toolbar theme, with
	 * the primary as its base. The local views shadow the fields and are looked up fresh.
	 */
	private void applyThemeColor(int accent) {
		if (accent != -1) {
			defaultColor = accent;
		} else {
			int toolbarTheme = ThemeUtils.resolveThemeAttr(Radio211416.this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				defaultColor = ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext(Radio211416.this, toolbarTheme));
			}
		}
		secondaryColor = defaultColor;
		int toolbarTheme = ThemeUtils.resolveThemeAttr(Radio211416.this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(Radio211416.this, toolbarTheme),
					defaultColor
			);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(defaultColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(defaultColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Creates the adapter the first time and only swaps its playlist after that. It then scrolls
	 * to the row that savePlaylistState stored as "listIndex" (0 if none) and runs a pending
	 * auto-play under the same idle-or-other-playlist rule as onServiceConnected.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio211416));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null && audioService != null) {
			// The explicit index is cleared even when playback was not allowed, so it never fires
			// later.
			if (autoPlayTrack >= 0) {
				boolean ourMedia = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !ourMedia)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayOnStart) {
				boolean ourMedia = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !ourMedia)) {
					playTrack(0);
				}
			} else {
				// Nothing is pending, so the flags stay as they are.
				return;
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * The share item is shown as an action whenever sharing is on. The refresh item is kept only
	 * for expandable playlists, and a refresh animation requested earlier starts now that the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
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
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Also clears the pending flag, so a menu rebuilt later does not restart the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgress = false;
	}

	/**
	 * The storage request codes are the pending sound types 1, 2 and 3, mapped to setSystemSound
	 * types 1, 2 and 4. An alarm, for example, sends request code 3 and leads to
	 * setSystemSound(track, 4).
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// An empty result array, which a cancelled request can produce, counts as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingPermissionTrack, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingPermissionTrack, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingPermissionTrack, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared for every code, granted or not.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Code 50 is the return from the write-settings screen. If writing is now allowed, the saved
	 * request moves on to the storage step. Otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					setAudioWithStoragePermission(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before Android M, write-settings is granted at install, so the answer is always true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Second permission step. If storage access is missing, a rationale dialog or a direct request
	 * is issued with the sound type as request code. The method then returns with the request
	 * still pending for onRequestPermissionsResult. If access is granted, the sound is set at
	 * once.
	 */
	private void setAudioWithStoragePermission(int permissionType, int audioNdx) {
		pendingPermissionType = permissionType;
		pendingPermissionTrack = audioNdx;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Radio211416.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingPermissionType
										);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
						permissionType
				);
			}
			// The pending fields must stay set here, because the permission result reads them.
			return;
		}
		switch (permissionType) {
			case 1:
				setSystemSound(audioNdx, 1);
				break;
			case 2:
				setSystemSound(audioNdx, 2);
				break;
			case 3:
				setSystemSound(audioNdx, 4);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. The cancel
	 * listener covers back-press and touches outside the dialog.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Binds AudioService with a START intent and the cache service, then registers the three local
	 * receivers. A receiver field that is null means it is not registered.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlaybackMode(this);
		// serviceBinding marks the bind as issued before the connection arrives, which keeps
		// onStart from binding twice.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev516441.app746245.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// bindService returning true only means the bind was accepted. cacheConnection later
			// confirms it or clears it on disconnect.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.mivorio.dev516441.app746245.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.mivorio.dev516441.app746245.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.mivorio.dev516441.app746245.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.mivorio.dev516441.app746245.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev516441.app746245.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev516441.app746245.Radio211416.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev516441.app746245.Radio211416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev516441.app746245.Radio211416.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev516441.app746245.Radio211416.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev516441.app746245.Radio211416.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		// Refreshes from a service that may already be connected.
		updateDisplay();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The ad refresh happens only for expandable playlists.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
		}
	}

	/**
	 * If the refresh menu item already exists its action view is expanded now. Otherwise
	 * refreshProgress tells onCreateOptionsMenu to start it.
	 */
	private void startRefreshAnimation() {
		boolean startAnimation = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startAnimation = false;
		}
		refreshProgress = startAnimation;
	}

	/**
	 * Stores the scroll position and the playback state on every pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainedInstance = false;
	}

	/**
	 * An expandable playlist is written back unless the manager is already saving. Bindings and
	 * receivers are then released and their fields reset, so the next onStart binds and registers
	 * again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio211416_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}
		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}
		// Unbinding is also needed when only the bind request has been issued.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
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
		// The cached title and seek-bar views are dropped, so later calls look them up again. A
		// null title view also makes updateDisplay refill the title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
		stopTimeBlink();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Cancels an info lookup that is still running, so its callback does not act on a destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the open dialog itself, so the restored dialog opens
		// where the user left it.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	/**
	 * Marks that the instance is retained for a configuration change. onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void savePlaylistToFile() {
		Intent intent = new Intent("com.mivorio.dev516441.app746245.Radio211416.PlaylistManager.action.SAVE",
				null, this, Radio211416_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME",
				"Radio211416_playlist.json");
		// The manager reads the playlist through this static setter, not through the intent, so it
		// must be set before startService.
		Radio211416_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Saves the scroll row and, when a playlist exists, its playback state name and current index.
	 * commit writes the values to disk synchronously.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			// NO_POSITION (-1), for example in an empty list, is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * Play hands this playlist to the service and starts the current index. Pause and stop just
	 * send the service's actions. Previous and next go through the service only when it is on this
	 * playlist, and otherwise move the local cursor and redraw.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				int position;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Without a playlist, playback asks for index 0.
				if (playlist == null) {
					position = 0;
				} else {
					position = playlist.getCurrentIndex();
				}
				intent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", position);
				intent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// SEQUENTIAL switches to SHUFFLE, and any other value, null included, switches to
			// SEQUENTIAL.
			Playlist.ShuffleMode currentMode = getPlaylistShuffleMode();
			if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The repeat mode cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A null playlist
			// or mode counts as OFF.
			Playlist.RepeatMode current = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (current) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * One Toast is reused, so repeated taps replace its text instead of queueing new toasts. Null
	 * or empty messages, such as the menu's mode changes, show nothing.
	 */
	private void showToast(String s) {
		if (s == null || s.length() <= 0) return;
		if (toast == null) {
			toast = Toast.makeText(Radio211416.this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(s);
			toast.show();
		}
	}

	/**
	 * The mode is written to the local and service playlists, which may be the same object, and
	 * stored as "PLAYLIST_MODE" in the shared AudioActivity preferences.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
		Playlist p1 = null;
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		if (audioService != null) {
			p1 = audioService.getPlaylist();
		}
		if (p1 != null) {
			p1.shuffleMode = mode;
		}
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev516441.app746245.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		showToast(msg);
	}

	/**
	 * Returns the seek bar and elapsed time to zero after a stop.
	 */
	private void updateNowPlayingUi() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * The view is looked up lazily, and nothing is shown if the layout lacks it.
	 */
	private void setCurrentTimeText(String t) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(t);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when playback belongs to this playlist, so another screen's
		// playback leaves the play button visible.
		playing = playing && isPlayingCurrentPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * The service is told first and the local playlist second. The mode is stored as "REPEAT_MODE"
	 * in the same preferences as the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev516441.app746245.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		showToast(msg);
	}

	/**
	 * statusText keeps the text even without a view, so onSaveInstanceState can store it.
	 */
	private void setTrackTitle(String t) {
		statusText = t;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(t);
		}
	}

	/**
	 * Moves the local cursor first, then resolves the item through the adapter. Nothing is sent
	 * when the item is missing or the service is not connected.
	 */
	private void playTrack(int itemPosition) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemPosition);
		}
		PlaylistAdapter rAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (rAdapter != null) {
			item = rAdapter.getItem(itemPosition);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", itemPosition);
				startService(intent);
				// Clearing the view makes updateDisplay take the new title from the service.
				trackTitleView = null;
				// A service object that is still held while not bound means the connection
				// dropped. The bind is renewed with the same intent.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateDisplay();
				}
			}
		}
	}

	/**
	 * Share builds its text from the service's now-playing text plus the current URL, then from
	 * the local current track, then from the app name. The shuffle items leave okay false, so the
	 * superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean okay;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				okay = true;
				break;
			case R.id.share:
				String listeningTo = "";
				if (audioService != null && audioService.hasTrack()) {
					String fullTitle = audioService.getNowPlayingText();
					// The no_track placeholder is never shared as a title.
					if (fullTitle != null && fullTitle.length() > 0 && !fullTitle.equals(getString(R.string.no_track))) {
						listeningTo = getString(R.string.listening_to, fullTitle);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.hasUrl()) {
						if (listeningTo.length() > 0) listeningTo += " ";
						listeningTo += current.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					listeningTo = describeTrack(playlist.getCurrentItem());
				}
				if (listeningTo.length() == 0) {
					listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(shareIntent);
				return true;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				okay = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					okay = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					okay = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					okay = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					okay = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					okay = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					okay = false;
				}
				break;
			case R.id.shuffle_mode_off:
				okay = false;
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				okay = false;
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// Refresh stores the scroll position, then has the manager rebuild the playlist from
			// resources.
			case R.id.refresh:
				savePlaylistState();
				loadPlaylistFromResources();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				return true;
			default:
				okay = false;
				break;
		}
		if (okay) return true;
		if (super.onOptionsItemSelected(item)) return true;
		return false;
	}

	/**
	 * ringtoneType is 1, 2 or 4. Setting a sound needs mounted external storage, a valid index, a
	 * track that is not a live stream and, for ringtones, telephony. The work is passed to
	 * SetRingtoneService, which reports back through the broadcasts SetRingtoneReceiver listens
	 * for.
	 */
	private void setSystemSound(int audioNdx, int ringtoneType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG
			).show();
			return;
		}
		if (playlist != null) {
			AudioItem track = null;
			if (playlist.isValidIndex(audioNdx)) {
				track = playlist.getItem(audioNdx);
			}
			if (track != null) {
				boolean isStream = track.source.isLiveStream();
				if (isStream) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && ringtoneType == 1) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_ITEM", track);
				intent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the types 1, 2 and 4 to display names for the error toasts. Any other value throws.
	 */
	private String getSoundTypeName(int type) {
		int id;
		switch (type) {
			case 1:
				id = R.string.ringtone;
				break;
			case 2:
				id = R.string.notification_sound;
				break;
			case 4:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Works only while the service plays this playlist. The title is refilled only when the title
	 * view is not cached. Elapsed-time polling starts whenever playback is running.
	 */
	private void updateDisplay() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// Adopts the service's current track and state when the service already holds this playlist.
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// If the service holds a different playlist, the method returns before setPlaylist, so the
		// service keeps that other playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// When the service already holds this very object, its index is kept and only the
				// state is copied.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only if its item is the service's current
					// item. Otherwise the current item is looked up in the new list, first as an
					// item and then by URL. For example, index 4 pointing at another track after a
					// reload might be resolved to index 2.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOf(current.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied whenever the service has a playlist, so rows show
				// Playing or Paused correctly.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Starts an asynchronous rebuild. The manager gets a seed playlist built with the folder,
	 * modes and id but without the resource arrays, then expands from the array ids and saves to
	 * the JSON file. Completion arrives as PLAYLIST_EXPANDED, which stops the animation that
	 * starts here.
	 */
	private void loadPlaylistFromResources() {
		Intent intent = new Intent("com.mivorio.dev516441.app746245.Radio211416.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio211416_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Radio211416/radio_playlist_746245_516441_211416";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio211416_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio211416_track_files);
		intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio211416_track_titles);
		intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio211416_track_descriptions);
		intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio211416_track_types);
		intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME",
				"Radio211416_playlist.json");
		intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshAnimation();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Dialog 2 shows track info. Its view is inflated once and kept in trackInfoView for
	 * onPrepareDialog and the scroll save, and OK or cancel clear showingTrackInfo so it is not
	 * reopened. Dialog 3 is an indeterminate progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
			case 3:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling stops the loader and removes the dialog, so the next
						// showDialog(3) builds a fresh one. This happens only while a loader is
						// running.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Loader callbacks call this. The UI work is posted to the handler so it runs on the main
	 * thread. That work closes the progress dialog, fills the fields and opens dialog 2 scrolled
	 * to the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		infoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					canLoadStreamInfo(item.url);
				}
			});
		}
	}

	/**
	 * Metadata is used only when it is not the TrackMetadata.empty() instance, which is compared
	 * by reference. Artist, album and year are always cleared, and the file-tag callback fills
	 * them afterwards.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcast;
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSep = System.getProperty("line.separator");
			// The song title goes after a blank line. For example, item "Radio X" and song "Tune"
			// give "Radio X", two line separators, then "Tune".
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + lineSep + lineSep + metadata.getSongTitle()
					: item.title;
			// The status, listener counts, peak, maximum and bitrate each take one line, separated
			// by the platform line separator.
			shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineSep
					+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
					+ lineSep
					+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
					+ lineSep
					+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
					+ lineSep
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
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
	 * Runs on every showDialog. Dialog 2 is filled from the stored texts, and dialog 3 starts the
	 * loader that matches the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		View headingView;
		if (id == 2) {
			// If showingTrackInfo is false, the dialog keeps whatever it showed before.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section shows its heading, divider and text only when its value is
				// non-empty, and hides all three otherwise. Artist, album, year, status block and
				// description follow the same pattern.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout. It is restored only
							// when there is a description.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Chooses the loader. Live streams use TrackInfoLoader unless the URL is known bad,
			// in which case they show empty metadata. Assets and remote files use their own tasks.
			final AudioItem item2 = pendingTrackItem;
			// Without a pending item, for example after recreation with none saved, the code below
			// only dismisses the progress dialog.
			if (item2 != null) {
				if (item2.source.isLiveStream()) {
					if (canLoadStreamInfo(item2.url)) {
						pendingTrackItem = item2;
						TrackInfoLoader.FetchCallback streamCallback = new TrackInfoLoader.FetchCallback() {
							@Override
							public final void onMetadata(TrackMetadata metadata) {
								showTrackInfo(item2, metadata);
							}

							@Override
							public final void onError(String url, int errorCode) {
								// No status page, or not one: this stream URL is marked as bad
								// for canLoadStreamInfo.
								if (errorCode == -1 || errorCode == -3) {
									lastBadHtml = url;
								}
							}
						};
						TrackInfoLoader streamTask = new TrackInfoLoader(streamCallback);
						infoTask = streamTask;
						streamTask.execute(new String[]{item2.url});
						return;
					}
					// A URL that has already failed skips the lookup and shows the dialog with
					// empty metadata.
					showTrackInfo(item2, TrackMetadata.empty());
					return;
				}
				// Asset and remote files share one callback. It clears the loader state, closes
				// the progress dialog, fills the base fields from the item and adds the tags,
				// using empty strings when info is null.
				pendingTrackItem = item2;
				TrackInfoCallback callback = new TrackInfoCallback() {
					@Override
					public final void onTrackInfo(TrackInfo info) {
						infoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
						fillTrackInfo(item2, null);
						// The file's tags fill artist, album and year.
						trackInfoArtist = info != null ? info.artist : "";
						trackInfoAlbum = info != null ? info.album : "";
						trackInfoYear = info != null ? info.year : "";
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};
				// Assets are opened from the playlist folder, or from the default folder when no
				// playlist exists, and the AssetFileDescriptor is passed to the task.
				if (item2.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					infoTask = assetTask;
					try {
						String path = item2.url;
						String folder = playlist != null ? playlist.folder : "Radio211416/radio_playlist_746245_516441_211416";
						// A null or empty folder leaves the item's URL as the whole asset path.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									fillTrackInfo(item2, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				// Every other non-stream item has its tags read from its URL.
				StreamInfoLoader remoteTask = new StreamInfoLoader(callback);
				infoTask = remoteTask;
				remoteTask.execute(new String[]{item2.url});
				return;
			}
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * A chromatic value of -1 means no swatch color, so the control bar keeps its background.
	 * tinted is passed as the accent, and -1 there falls back to the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int chromatic, int tinted) {
		if (chromatic != -1) {
			this.toolbarColor = chromatic;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(tinted);
	}

	/**
	 * Reconciles each track's cache record with the files on disk and, when the service is
	 * connected, with its playback state. It runs in the background. The activity field must be
	 * set before execute. The Boolean result tells onPostExecute whether to redraw the list, and
	 * onStop cancels the task.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio211416 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist cachePlaylist = activity.playlist;
			boolean changed = false;
			if (cachePlaylist != null && activity.audioCacheService != null) {
				// storageReady gates whether files on disk count as saved, and downloadQueued
				// allows queued tracks to start downloading.
				boolean storageReady = CacheSettings.isCacheEnabled();
				boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// currentTrack is the service's current item only when the service is on this
					// playlist, so no track of another list counts as current.
					boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int numTracks = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on every track so a cancel stops it early.
					for (int i = 0; i < numTracks && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String trackUrl = item.url;
							boolean currentTrackItem = item.isSameTrack(currentTrack);
							if (activity.audioCacheService.isDownloaded(trackUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUrl);
								// A saved record whose file is gone, or whose storage is
								// unavailable, is marked unsaved. A downloaded record that is not
								// yet saved becomes saved when its file exists and is reset to
								// NONE otherwise.
								if (cacheItem.saved) {
									if (!(storageReady && activity.isFileCached(cacheItem.fileName))) {
										activity.audioCacheService.setSaved(trackUrl, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReady && activity.isFileCached(cacheItem.fileName)) {
										activity.audioCacheService.setSaved(trackUrl, true);
									} else {
										activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued tracks start downloading only when auto-download is on,
								// and live streams and non-downloadable items never start.
								if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLiveStream()) {
										activity.audioCacheService.download(item.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameList || !currentTrackItem)) {
									activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's record mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. A stopped service leaves it
							// unchanged.
							if (sameList && currentTrackItem) {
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
								activity.audioCacheService.setStatus(trackUrl, newState);
								changed = true;
							}
						}
					}
				} else {
					int numTracks = activity.playlist.size();
					changed = false;
					for (int i = 0; i < numTracks && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String trackUrl = item.url;
							if (activity.audioCacheService.isDownloaded(trackUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUrl);
								if (cacheItem.saved) {
									if (storageReady && activity.isFileCached(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setSaved(trackUrl, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && activity.isFileCached(cacheItem.fileName)) {
										activity.audioCacheService.setSaved(trackUrl, true);
									} else {
										activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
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
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The list is redrawn only if the task was not cancelled and something changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev516441.app746245.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
		}
	}

	/**
	 * Handles AudioService broadcasts. All of them are ignored unless the service is on this
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) return;
			if ("com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.STATE");
				intent.getIntExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant, because Enum.valueOf throws
				// for anything else.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
				switch (state) {
					// Preparing takes the new title from the service, shows the pause button and
					// resets the time display.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						updateNowPlayingUi();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// After a stop the title is cleared, unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Playing goes through updateDisplay, which restarts the once-a-second
					// polling.
					case Playing:
						isSeekEnabled();
						isTimeDisplayEnabled();
						updateDisplay();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					default:
						break;
				}
				// Every state change redraws the list so the row indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev516441.app746245.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
				} else {
					isTimeDisplayEnabled();
					int position = intent.getIntExtra("com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
					setCurrentTimeText(formatTime(position));
				}
			} else if ("com.mivorio.dev516441.app746245.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();
				String status = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows no_track. A non-empty text that arrives while
				// the service is stopped clears the title, unless the title already shows
				// no_track.
				if (status == null || status.length() == 0) {
					status = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							status = "";
						}
					}
				}
				setTrackTitle(status);
			} else if (!"com.mivorio.dev516441.app746245.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev516441.app746245.broadcast.ERROR".equals(action)) {
				// A service error message replaces the track title.
				String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED install its current playlist,
	 * NOT_LOADED falls back to expanding from resources, and an expansion error stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev516441.app746245.Radio211416.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// sameList is measured against the old playlist before it is replaced. A service
				// with no playlist counts as the same.
				boolean sameList = false;
				if (audioService != null) {
					sameList = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
				}
				// Both modes are read before the playlist is replaced, so the new list keeps the
				// current shuffle mode. The repeat mode is always OFF.
				Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				Playlist loadedPlaylist = Radio211416_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistAdapter();
					// The loaded list is written back to its file at once.
					savePlaylistToFile();
					// sameList can only be true when audioService exists.
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isSeekEnabled();
					isTimeDisplayEnabled();
					updateDisplay();
					// If the service is paused on this playlist, the time starts blinking.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
					isCacheEnabled();
				}
			} else if ("com.mivorio.dev516441.app746245.Radio211416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				loadPlaylistFromResources();
			} else if ("com.mivorio.dev516441.app746245.Radio211416.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean sameList = false;
				if (audioService != null) {
					sameList = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
				}
				Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				Playlist loadedPlaylist = Radio211416_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistAdapter();
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCacheEnabled();
				}
				stopRefreshAnimation();
			} else if (!"com.mivorio.dev516441.app746245.Radio211416.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev516441.app746245.Radio211416.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING ends
				// the refresh animation, while save and load errors change nothing here.
				String statusString = intent.getStringExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
