/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * a bound AudioCacheService tracking downloads for the same tracks. On create it either asks
 * Radio211409_PlaylistManager to load a saved JSON playlist or builds one directly from resource
 * arrays; PlaylistManagerReceiver then installs whatever list the manager publishes and hands it
 * to the service. onStart binds both services and registers three local broadcast receivers and
 * onStop undoes all of that, so service broadcasts reach the controls only between those two
 * calls. The receivers, service connections, menu handlers and dialog callbacks all read and write
 * the same fields, chiefly playlist, audioService and the track-info strings. Context menu entries
 * carry the playlist index as their item id and the action as their group id, which
 * onContextItemSelected switches on.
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

/**
 * Acts as click listener for the transport buttons and as the adapter's row-click and context-menu
 * callback, so the adapter reports a row index that ends up in playTrack or
 * onCreateTrackContextMenu.
 */
public class Radio211409 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextListener {
	/**
	 * One helper shared by every instance; isParentReachable asks it whether the "material" parent
	 * can be reached.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	private static boolean initialized = true;

	/**
	 * Resource id of the app name; the share actions fall back to "listening to <app name>" with
	 * it when no track label can be built.
	 */
	int appNameId;
	/**
	 * Colour given to the play, pause and stop icons and to the title and time texts by
	 * applyThemeColors.
	 */
	private int textColor;
	/**
	 * Derived from the toolbar theme's secondary colour in applyThemeColors, starting from
	 * textColor.
	 */
	private int iconColor;
	/**
	 * Background of the music controls, taken from onToolbarSwatchReady whenever the swatch is not
	 * -1.
	 */
	private int toolbarColor;
	/**
	 * requestCode holds the pending sound type (1 ringtone, 2 notification, 3 alarm), and
	 * pendingTrackIndex holds the playlist index of the track. Both are -1 when nothing waits,
	 * and they are always reset together.
	 */
	private int requestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Track whose info lookup is running behind progress dialog 3; onPrepareDialog reads it to
	 * pick a loader. It is saved as "GettingTrackInfo" so a recreated screen resumes the lookup,
	 * and it is cleared by showTrackInfo, resetTrackInfo, a cancelled dialog and onDestroy.
	 */
	AudioItem pendingTrack;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlaybackMode playerMode = PlaybackMode.STREAM;
	/**
	 * One Toast is reused so a quick series of mode changes replaces the text shown instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;
	/**
	 * The three receivers are non-null exactly while registered: onStart creates and registers
	 * them, onStop unregisters them and sets them back to null.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The list this screen shows. It can be swapped for the service's own instance when both
	 * describe the same playlist, so index and state are then shared with the service.
	 */
	private Playlist playlist;
	private AudioCacheHandle audioCacheHandle;

	/**
	 * Running info loader; cancelled when progress dialog 3 is cancelled and in onDestroy.
	 */
	LoaderTask currentTask;
	/**
	 * Compared by isNewTrackUrl: a live stream's info is fetched only when its url differs from
	 * this value. Saved and restored under "LastBad7Html"; volatile because the field may be read
	 * from more than one thread.
	 */
	volatile String lastBadHtml;

	// AudioCache
	private AudioCacheService audioCacheService;
	/**
	 * True while a cache binding exists; onStart sets it from the bindService result, so a bind
	 * the system refuses leaves it false and the next onStart tries again.
	 */
	private boolean cacheBound;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	//End AudioCache

	private LocalBroadcastManager broadcastManager;
	/**
	 * Service instance taken from the binder. onStop does not clear it, only onDestroy does, so
	 * between a stop and the next connection it may refer to the service from the earlier binding.
	 */
	private AudioService audioService;
	/**
	 * audioServiceBound means the connection has arrived; bindRequested means bindService was
	 * called and no unbind has happened since. onStop unbinds if either is set.
	 */
	private boolean audioServiceBound = false;
	private boolean bindRequested = false;
	/**
	 * These start false, so the ringtone, notification and alarm entries are added to the context
	 * menu, and their handlers act, only if something sets them.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * shareEnabled gates the share entry of the row context menu; shareMenuVisible keeps or
	 * removes the share item of the options menu.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Index from the "AutoPlayTrack" intent extra; -1 means none. It is consumed once, by
	 * whichever of the service connection or refreshPlaylistAdapter sees both playlist and service
	 * first.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Inflated content of dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach its
	 * views.
	 */
	private View trackInfoView = null;
	/**
	 * True while dialog 2 is open; saved with the instance state. When set during onCreate it
	 * makes the playlist LOAD request pass a maximum age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the info dialog's ScrollView, saved on rotation and reapplied after the
	 * description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by dialog 2. They are filled by showTrackInfo, kept in the bundle, and each
	 * empty one hides its heading, line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Toggles the time text on and off while playback is paused; started on Paused and stopped on
	 * any other state.
	 */
	private BlinkTimer blinkTimer;
	/**
	 * Visibility the blink runnable applies next; it flips after every tick.
	 */
	private boolean blinkState;
	private SeekBar seekBar;
	/**
	 * Self-posting runnable that refreshes seek bar and time every second while the service is
	 * playing.
	 */
	private Runnable progressUpdater;
	/**
	 * Views below are looked up lazily and cached. onStop clears trackTitleView and seekBar so
	 * they are looked up again after the next start.
	 */
	private TextView timeCurrentView;

	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Last text passed to setTrackTitle, kept even when no view exists so it can be saved as
	 * "StatusText" and restored. Several branches compare it with the no_track string to decide
	 * whether a title may be cleared.
	 */
	private String statusText;
	/**
	 * The list view and its layout manager, used for the adapter and for saving and restoring the
	 * first visible row.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh item of the options menu; null until onCreateOptionsMenu runs or when refreshVisible
	 * is false.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * refreshPending records a spinner request made before the menu existed; refreshVisible
	 * decides whether the refresh item is kept; playlistExpandable tells whether the playlist
	 * comes through the manager.
	 */
	private boolean refreshPending;
	private boolean refreshVisible;
	private boolean playlistExpandable;
	/**
	 * True only for a fresh launch that did not come from the notification; it then starts track 0
	 * once service and playlist are both ready.
	 */
	private boolean autoPlayPending;

	/**
	 * Set when a configuration change retains state and cleared again in onPause.
	 */
	private boolean inConfigChange;
	/**
	 * Created in the constructor, so it posts to the thread that built the activity; dialog work
	 * from the info loaders goes through it.
	 */
	private final Handler handler;
	/**
	 * Display rotation captured in onCreate.
	 */
	private int displayRotation;


	/**
	 * Sets the default field values and builds the anonymous connections and runnables; all of
	 * them capture this activity, so they exist before onStart binds anything.
	 */
	public Radio211409() {
		super();
		// -1 means not resolved yet. onCreate replaces it with AppInfo.getAppNameId.
		this.appNameId = -1;
		this.requestCode = -1;
		this.pendingTrackIndex = -1;
		this.playerMode = PlaybackMode.STREAM;
		this.toast = null;
		// Default text and icon colour until applyThemeColors resolves one from the toolbar theme.
		this.textColor = 0xdfffffff;
		this.iconColor = 0xdfffffff;
		this.audioServiceBound = false;
		this.bindRequested = false;
		this.ringtoneEnabled = false;
		this.notificationEnabled = false;
		this.alarmEnabled = false;
		this.shareEnabled = true;
		this.shareMenuVisible = true;
		this.blinkState = false;
		this.handler = new Handler();
		this.displayRotation = -1;
		this.autoPlayTrack = -1;
		this.audioConnection = new ServiceConnection() {
			// Runs once the audio binding is made: stores the service, refreshes the controls,
			// reconciles playlists and fires any pending autoplay.
			@Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
				// The binder carries a reference to the service object; the null checks that
				// follow allow this lookup to give null.
				Radio211409.this.audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
				Radio211409.this.audioServiceBound = true;
				Radio211409.this.updateNowPlayingUi();
				if (Radio211409.this.audioService != null && Radio211409.this.isPlayingCurrentPlaylist()) {
					// On reconnecting to a service that is paused on this playlist, the time text
					// resumes blinking.
					if (Radio211409.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio211409.this.blinkTimer != null) {
						Radio211409.this.blinkTimer.start();
					}
				}
				// When the service holds no playlist, it is given this one without autoplay. When
				// it holds an equivalent one, this screen adopts the service's instance so both
				// share current index and state. A different playlist in the service is left
				// alone, which keeps another screen's playback going.
				if (Radio211409.this.playlist != null && Radio211409.this.audioService != null) {
					final Playlist theList = Radio211409.this.audioService.getPlaylist();
					if (theList == null || theList.size() == 0) {
						Radio211409.this.audioService.setPlaylist(Radio211409.this.playlist);
						Radio211409.this.audioService.playerType = 3;
						Radio211409.this.audioService.setAutoPlay(false);
					} else if (Radio211409.this.playlist.isSamePlaylist(theList)) {
						Radio211409.this.playlist = theList;
						Radio211409.this.audioService.playerType = 3;
						Radio211409.this.audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter)Radio211409.this.recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(theList);
					}
					// && binds tighter than ||, so this reads stopped OR (paused AND not on this
					// playlist). A service playing anything, or paused on this playlist, is never
					// interrupted by autoplay.
					final boolean canPlay = Radio211409.this.audioService.isStopped() || Radio211409.this.audioService.isPaused() && !Radio211409.this.isPlayingCurrentPlaylist();
					// An explicit track index wins over the plain autoplay flag. Both requests are
					// cleared even when canPlay is false, so a request that cannot start now is
					// dropped, not retried.
					if (Radio211409.this.autoPlayTrack >= 0) {
						if (canPlay) Radio211409.this.playTrack(Radio211409.this.autoPlayTrack);
						Radio211409.this.autoPlayTrack = -1;
						Radio211409.this.autoPlayPending = false;
					} else if (Radio211409.this.autoPlayPending) {
						if (canPlay) Radio211409.this.playTrack(0);
						Radio211409.this.autoPlayPending = false;
					}
				}
			}
			@Override
            public final void onServiceDisconnected(ComponentName componentName) {
				Radio211409.this.audioServiceBound = false;
			}
		};
		// Each tick shows or hides the time text and flips blinkState, which makes it blink while
		// paused.
		this.blinkTimer = new BlinkTimer(new java.lang.Runnable() {
			@Override
            public final void run() {
				if (Radio211409.this.timeCurrentView != null) {
					Radio211409.this.timeCurrentView.setVisibility(Radio211409.this.blinkState ? View.VISIBLE : View.INVISIBLE);
					Radio211409.this.blinkState = !Radio211409.this.blinkState;
				}
			}
		});
		this.cacheBound = false;
		this.progressUpdater = new Runnable() {
			@Override
            public final void run() {
				// Position -1 means the service has no position yet, and the time then reads 0:00.
				if (Radio211409.this.audioService != null) {
					if (Radio211409.this.seekBar != null) {
						final int position = Radio211409.this.audioService.getPosition();
						if (position != -1) {
							Radio211409.this.seekBar.setProgress(position);
							Radio211409.this.setTimeText(TimeFormatter.format(position));
						} else {
							Radio211409.this.seekBar.setProgress(position);
							Radio211409.this.setTimeText("0:00");
						}
						// The runnable posts itself again only while playing, so the loop ends by
						// itself on pause or stop; updateNowPlayingUi starts it again.
						if (Radio211409.this.audioService.isPlaying()) Radio211409.this.seekBar.postDelayed(Radio211409.this.progressUpdater, 1000L);
					} else {
						final int position2 = Radio211409.this.audioService.getPosition();
						if (position2 != -1) {
							Radio211409.this.setTimeText(TimeFormatter.format(position2));
						} else {
							Radio211409.this.setTimeText("0:00");
						}
						if (Radio211409.this.audioService.isPlaying()) Radio211409.this.timeCurrentView.postDelayed(Radio211409.this.progressUpdater, 1000L);
					}
				}
			}
		};
		// Cache binding: on connect it names the cache file and loads the stored cache data when
		// the service judges it necessary.
		this.cacheConnection = new ServiceConnection() {
			@Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
				Radio211409.this.audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
				Radio211409.this.cacheBound = true;
				Radio211409.this.audioCacheService.setCacheFile("audio_cache.dat");
                Radio211409.this.audioCacheService.loadCacheIfNeeded("Radio211409_cache.dat");
			}
			@Override
            public final void onServiceDisconnected(final ComponentName componentName) {
				// On disconnect the flag and the cache handle are cleared; audioCacheService keeps
				// its reference.
				Radio211409.this.cacheBound = false;
				Radio211409.this.audioCacheHandle = null;
			}
		};
		this.statusText = null;
		this.refreshPending = false;
		this.refreshVisible = false;
		this.playlistExpandable = false;
		this.autoPlayPending = false;
		this.showingTrackInfo = false;
	}

	/**
	 * Builds the share text. For example, title "Song", artist "A", empty album, year "1999" and a
	 * URL give "Song (A, 1999) <url>". With no title only the URL is used. A non-empty label is
	 * wrapped in the listening_to string; an empty label gives an empty result.
	 */
	private String buildTrackLabel(final AudioItem audioItem) {
		String lowerCase = "";
		if (audioItem != null) {
			String s;
			if ((s = audioItem.title) != null && s.length() > 0) {
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				// The three flags mark which of artist, album and year are non-empty, and the
				// parenthesis is added only when at least one is. Example: title "Song", empty
				// artist, album "B", empty year gives "Song (B)".
				final boolean streamUrl = artist != null && artist.length() > 0;
				final boolean streamUrl2 = album != null && album.length() > 0;
				final boolean streamUrl3 = year != null && year.length() > 0;
				if (streamUrl || streamUrl2 || streamUrl3) {
					s = s + " (";
					if (streamUrl) {
						s += artist;
						if (streamUrl2) {
							s = s + ", " + album;
						}
						if (streamUrl3) {
							s = s + ", " + year;
						}
					} else if (streamUrl2) {
						s += album;
						if (streamUrl3) {
							s = s + ", " + year;
						}
					} else if (streamUrl3) {
						s += year;
					}
					s = s + ")";
				}
				// The url is appended after a single space when the item has one, so "Song (B)"
				// with url u becomes "Song (B) u".
				String s2 = s;
				if (audioItem.hasUrl()) {
					s2 = (s.length() > 0 ? s + " " : s) + audioItem.url;
				}
				lowerCase = s2;
			} else {
				// Without a title only a non-empty url is used; with neither the label stays empty
				// and the caller picks a fallback.
				String url;
				if ((url = audioItem.url) != null && url.length() > 0) {
					lowerCase = audioItem.url;
				}
			}
		}
		return lowerCase.length() > 0 ? this.getString(R.string.listening_to, lowerCase) : "";
	}

	/**
	 * Mirrors AudioService broadcasts into the controls. Every broadcast is ignored unless this
	 * screen's playlist is the one the service holds, so playback started from another screen does
	 * not alter this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Handles STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR;
		 * TRACK_CHANGED is registered but takes no branch.
		 */
		@Override
        public void onReceive(final Context context, final Intent intent) {
			if (Radio211409.this.isPlayingCurrentPlaylist()) {
				final String action = intent.getAction();
				if ("com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED".equals(action)) {
					// Enum.valueOf throws for a missing or unknown state name, so the service must
					// send an exact PlaybackState name.
					final AudioService.PlaybackState valueOf = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev516441.app746245.extra.STATE"));
					intent.getIntExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 0);
					switch (valueOf) {
						case Stopped:
							// Stopped resets seek bar and time, shows the play button and stops
							// blinking. The title is cleared unless it is null or already reads
							// no_track.
							if (Radio211409.this.seekBar == null) Radio211409.this.seekBar = (SeekBar)Radio211409.this.findViewById(R.id.seekbar);
							if (Radio211409.this.seekBar != null) Radio211409.this.seekBar.setProgress(0);
							Radio211409.this.setTimeText("0:00");
							Radio211409.this.updatePlayPauseButtons(false);
							if (Radio211409.this.blinkTimer != null && Radio211409.this.timeCurrentView != null) {
								Radio211409.this.blinkTimer.stop();
								Radio211409.this.timeCurrentView.setVisibility(View.VISIBLE);
							}
							if (Radio211409.this.statusText == null || Radio211409.this.statusText.equals(Radio211409.this.getString(R.string.no_track))) break;
							Radio211409.this.setTrackTitle("");
							break;
						// Playing refreshes the now-playing controls, which also starts the
						// one-second progress loop, and shows the time text steadily.
						case Playing:
							Radio211409.this.updateNowPlayingUi();
							Radio211409.this.updatePlayPauseButtons(true);
							if (Radio211409.this.blinkTimer != null && Radio211409.this.timeCurrentView != null) {
								Radio211409.this.blinkTimer.stop();
								Radio211409.this.timeCurrentView.setVisibility(View.VISIBLE);
							}
							break;
						// Paused swaps to the play button and starts blinking the time.
						case Paused:
							Radio211409.this.updatePlayPauseButtons(false);
							if (Radio211409.this.blinkTimer != null) Radio211409.this.blinkTimer.start();
							break;
						// Preparing shows the service's text and the pause button at once and
						// resets the position to 0:00 before playback starts.
						case Preparing:
							if (Radio211409.this.audioService != null) Radio211409.this.setTrackTitle(Radio211409.this.audioService.getNowPlayingText());
							Radio211409.this.updatePlayPauseButtons(true);
							if (Radio211409.this.blinkTimer != null && Radio211409.this.timeCurrentView != null) {
								Radio211409.this.blinkTimer.stop();
								Radio211409.this.timeCurrentView.setVisibility(View.VISIBLE);
							}
							if (Radio211409.this.seekBar != null) Radio211409.this.seekBar.setProgress(0);
							Radio211409.this.setTimeText("0:00");
							break;
					}
					// Every state change redraws the rows so they reflect the new playback state.
					final RecyclerView.Adapter adapter = Radio211409.this.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else if ("com.mivorio.dev516441.app746245.broadcast.POSITION_CHANGED".equals(action)) {
					if (Radio211409.this.seekBar != null) {
						final int intExtra = intent.getIntExtra("com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
						Radio211409.this.seekBar.setProgress(intExtra);
						Radio211409.this.setTimeText(TimeFormatter.format(intExtra));
					} else {
						final int intExtra2 = intent.getIntExtra("com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
						Radio211409.this.setTimeText(TimeFormatter.format(intExtra2));
					}
				} else if ("com.mivorio.dev516441.app746245.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String stringExtra = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track. A non-empty text arriving while the service
					// is stopped is blanked, unless the title is null or already reads no_track,
					// so a stopped player does not show a stale track name.
					if (stringExtra == null || stringExtra.length() == 0) {
						stringExtra = Radio211409.this.getString(R.string.no_track);
					} else if (Radio211409.this.audioService != null
							&& Radio211409.this.audioService.getState() == AudioService.PlaybackState.Stopped
							&& Radio211409.this.statusText != null
							&& !Radio211409.this.statusText.equals(Radio211409.this.getString(R.string.no_track))) {
						stringExtra = "";
					}
					Radio211409.this.setTrackTitle(stringExtra);
				} else if (!"com.mivorio.dev516441.app746245.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev516441.app746245.broadcast.ERROR".equals(action)) {
					final String stringExtra2 = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.ERROR_MESSAGE");
					if (stringExtra2 != null) Radio211409.this.setTrackTitle(stringExtra2);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev516441.app746245.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Receives the results of the LOAD, EXPAND and SAVE requests sent to
	 * Radio211409_PlaylistManager. The resulting list is always read back through getCurrentPlaylist,
	 * not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev516441.app746245.Radio211409.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean b = false;
				// Worked out before this.playlist is replaced: true when the service has a
				// playlist-less state or holds the list this screen showed until now, which is the
				// case where the new list should take over in the service.
				if (Radio211409.this.audioService != null && (Radio211409.this.audioService.getPlaylist() == null || Radio211409.this.audioService.getPlaylist().isSamePlaylist(Radio211409.this.playlist))) b = true;
				// A loaded list always gets repeat OFF; its shuffle mode comes from
				// getPlaylistMode, read from the old list before it is replaced.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode playlistMode = Radio211409.this.getPlaylistMode();
				final Playlist lastPlaylist = Radio211409_PlaylistManager.getCurrentPlaylist();
				if (lastPlaylist != null) {
					Radio211409.this.playlist = lastPlaylist;
					Radio211409.this.playlist.repeatMode = repeatMode;
					Radio211409.this.playlist.shuffleMode = playlistMode;
					// Syncing first carries the service's current track and state onto the new
					// list before the adapter and any autoplay read it.
					Radio211409.this.syncServicePlaylist(Radio211409.this.playlist);
					Radio211409.this.refreshPlaylistAdapter();
					// The freshly loaded list is saved straight back through the manager.
					Radio211409.this.savePlaylist();
					if (b) {
						Radio211409.this.audioService.setPlaylist(Radio211409.this.playlist);
						Radio211409.this.audioService.playerType = 3;
					}
					Radio211409.this.updateNowPlayingUi();
					if (Radio211409.this.audioService != null && Radio211409.this.isPlayingCurrentPlaylist()) {
						if (Radio211409.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio211409.this.blinkTimer != null) {
							Radio211409.this.blinkTimer.start();
						}
					}
				}
			} else {
				if ("com.mivorio.dev516441.app746245.Radio211409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					// No stored playlist could be loaded, so the list is expanded from the
					// resource arrays and saved.
					Radio211409.this.loadPlaylistFromResources();
					return;
				}
				// Same takeover as PLAYLIST_LOADED but without a save, because the EXPAND request
				// already asked the manager to save.
				if ("com.mivorio.dev516441.app746245.Radio211409.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
					boolean b2 = false;
					if (Radio211409.this.audioService != null && (Radio211409.this.audioService.getPlaylist() == null || Radio211409.this.audioService.getPlaylist().isSamePlaylist(Radio211409.this.playlist))) b2 = true;
					final Playlist.RepeatMode repeatMode2 = Playlist.RepeatMode.OFF;
					final Playlist.ShuffleMode playlistMode2 = Radio211409.this.getPlaylistMode();
					final Playlist lastPlaylist2 = Radio211409_PlaylistManager.getCurrentPlaylist();
					if (lastPlaylist2 != null) {
						Radio211409.this.playlist = lastPlaylist2;
						Radio211409.this.playlist.repeatMode = repeatMode2;
						Radio211409.this.playlist.shuffleMode = playlistMode2;
						Radio211409.this.syncServicePlaylist(Radio211409.this.playlist);
						Radio211409.this.refreshPlaylistAdapter();
						if (b2) {
							Radio211409.this.audioService.setPlaylist(Radio211409.this.playlist);
							Radio211409.this.audioService.playerType = 3;
						}
					}
					// The spinner is closed even when no expanded list was published.
					Radio211409.this.hideRefreshAction();
					return;
				}
				if ("com.mivorio.dev516441.app746245.Radio211409.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
					return;
				}
				if (!"com.mivorio.dev516441.app746245.Radio211409.PlaylistManager.broadcast.ERROR".equals(action)) return;
				// The status extra names a PlaylistStatus; valueOf throws for a name it does not
				// know, and only ERROR_EXPANDING closes the refresh spinner.
				final String stringExtra = intent.getStringExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS");
				if (stringExtra == null) return;
				switch (PlaylistStatus.valueOf(stringExtra)) {
					default:
						return;
					case ERROR_EXPANDING:
						Radio211409.this.hideRefreshAction();
						return;
					case ERROR_LOADING:
					case ERROR_SAVING:
						return;
				}
			}
		}
	}

	/**
	 * Reconciles the cache record of every playlist url with the files on disk and with the
	 * service's current track, and returns whether any record changed. The radio field must be set
	 * before execute, because doInBackground reads it on the worker thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio211409 radio;

		@Override
        protected final Object doInBackground(final Object[] array) {
			boolean b = false;
			// Without a playlist or a bound cache service nothing is checked and the result is
			// false.
			if (this.radio.playlist == null || this.radio.audioCacheService == null) {
				if (this.radio.playlist != null) {
					final AudioCacheService audioCacheService = this.radio.audioCacheService;
				}
			} else {
				// The cache and auto-download settings are read once per run, not per track.
				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
				if (this.radio.audioService != null) {
					// When the service plays another list, an empty item stands in for its current
					// track so no row counts as current.
					final boolean matches = this.radio.playlist.isSamePlaylist(this.radio.audioService.getPlaylist());
					AudioItem audioItem;
					if (matches) {
						audioItem = this.radio.audioService.getCurrentItem();
					} else {
						audioItem = AudioItem.empty();
					}
					final int size = this.radio.playlist.size();
					// isCancelled is checked before each track, so a cancel from onStop ends the
					// scan at the next item.
					for (int i = 0; i < size && !this.isCancelled(); ++i) {
						final AudioItem itemAt = this.radio.playlist.getItem(i);
						if (itemAt != null) {
							final String url = itemAt.url;
							final boolean sameTrack = itemAt.isSameTrack(audioItem);
							if (this.radio.audioCacheService.isDownloaded(url)) {
								final CacheItem cacheItem = this.radio.audioCacheService.getCacheItem(url);
								// A saved record keeps its mark only if caching is enabled and its
								// file exists under the cache path; otherwise it is unmarked. With
								// caching disabled every saved record is unmarked.
								if (cacheItem.saved) {
									final boolean exists = cacheEnabled && this.radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.radio.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
									if (!exists) {
										this.radio.audioCacheService.setSaved(url, false);
										b = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									final boolean exists2 = cacheEnabled && this.radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.radio.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
									if (exists2) {
										this.radio.audioCacheService.setSaved(url, true);
									} else {
										this.radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									b = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// Queued tracks are downloaded when auto-download is on, except
								// live streams and items that are not downloadable.
								if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
									if (itemAt.isDownloadable() && !itemAt.source.isLiveStream()) {
										this.radio.audioCacheService.download(itemAt.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matches || !sameTrack)) {
									this.radio.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									b = true;
								}
							}
							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the service. When the service is stopped the loop continues and the
							// record keeps its state.
							if (matches && sameTrack) {
								AudioCacheService audioCacheService2;
								CacheItem.CacheState state2;
								if (this.radio.audioService.isPlaying()) {
									if (this.radio.audioService.isStreaming()) {
										audioCacheService2 = this.radio.audioCacheService;
										state2 = CacheItem.CacheState.STREAMING;
									} else {
										audioCacheService2 = this.radio.audioCacheService;
										state2 = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!this.radio.audioService.isPaused()) continue;
									audioCacheService2 = this.radio.audioCacheService;
									state2 = CacheItem.CacheState.PAUSED;
								}
								audioCacheService2.setStatus(url, state2);
								b = true;
							}
						}
					}
				} else {
					// With no audio service only the saved and downloaded flags are reconciled
					// against the files.
					final int size2 = this.radio.playlist.size();
					for (int j = 0; j < size2 && !this.isCancelled(); ++j) {
						final AudioItem itemAt2 = this.radio.playlist.getItem(j);
						if (itemAt2 != null) {
							final String url2 = itemAt2.url;
							if (this.radio.audioCacheService.isDownloaded(url2)) {
								final CacheItem cacheItem2 = this.radio.audioCacheService.getCacheItem(url2);
								if (cacheItem2.saved) {
									final boolean exists3 = cacheEnabled && this.radio.audioCacheService != null && cacheItem2.fileName != null && cacheItem2.fileName.length() > 0 && new File(this.radio.audioCacheService.getCachedPath(cacheItem2.fileName)).exists();
									if (exists3) continue;
									this.radio.audioCacheService.setSaved(url2, false);
								} else {
									if (cacheItem2.state != CacheItem.CacheState.DOWNLOADED) continue;
									final boolean exists4 = cacheEnabled && this.radio.audioCacheService != null && cacheItem2.fileName != null && cacheItem2.fileName.length() > 0 && new File(this.radio.audioCacheService.getCachedPath(cacheItem2.fileName)).exists();
									if (exists4) {
										this.radio.audioCacheService.setSaved(url2, true);
									} else {
										this.radio.audioCacheService.setStatus(url2, CacheItem.CacheState.NONE);
									}
								}
								b = true;
							}
						}
					}
				}
			}
			// Boxed for the untyped AsyncTask; onPostExecute unboxes it.
			return new Boolean(b);
		}

		@Override
        protected final void onCancelled() {
		}

		@Override
        protected final void onPostExecute(final Object o) {
			final Boolean b = (Boolean)o;
			// A cancelled run does not redraw, and only a run that changed something does.
			if (!this.isCancelled() && b && this.radio.recyclerView != null) {
				final RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * With -1 the text colour comes from the toolbar theme attribute, if the theme resolves; any
	 * other value is used as given. The colour is then applied as a SRC_IN filter to the three
	 * transport icons and as text colour to title and time.
	 */
	private void applyThemeColors(final int n) {
		if (n == -1) {
			final int e = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (e != 0) this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, e));
		} else {
			this.textColor = n;
		}
		this.iconColor = this.textColor;
		// iconColor starts equal to textColor and is replaced by the theme's secondary colour only
		// when the toolbar theme resolves.
		final int e2 = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (e2 != 0) {
			this.iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, e2), this.textColor);
		}
		final ImageView imageView = (ImageView)this.findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
		if (imageView2 != null) imageView2.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		final TextView textView = (TextView)this.findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(this.textColor);
		final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
		if (textView2 != null) textView2.setTextColor(this.textColor);
		final ImageView imageView3 = (ImageView)this.findViewById(R.id.stop);
		if (imageView3 != null) imageView3.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Below API 23 there is no runtime write-settings permission, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;

	/**
	 * Takes the sound type passed to setAsRingtone, 1, 2 or 4; the alarm request code 3 is mapped
	 * to 4 before it gets here. Any other value throws.
	 */
	private String getRingtoneTypeName(final int n) {
		int n2 = 0;
		switch (n) {
			default:
				throw new IllegalArgumentException("Invalid type: " + n);
			case 4:
				n2 = R.string.alarm_sound;
				break;
			case 2:
				n2 = R.string.notification_sound;
				break;
			case 1:
				n2 = R.string.ringtone;
				break;
		}
		return this.getString(n2);
	}

	/**
	 * Gives "radio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Collapses the refresh action view and forgets any spinner request not yet shown.
	 */
	private void hideRefreshAction() {
		if (this.refreshMenuItem != null) MenuItemCompat.collapseActionView(this.refreshMenuItem);
		this.refreshPending = false;
	}

	/**
	 * Null gives false, and so does a url equal to lastBadHtml; any other url counts as new.
	 */
	private boolean isNewTrackUrl(final String lastBadHtml) {
		return lastBadHtml != null && !lastBadHtml.equals(this.lastBadHtml);
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules one out, which
	 * blocks setting a ringtone.
	 */
	private boolean isPhoneAvailable() {
		final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * True when the service's playlist matches this one by isSamePlaylist; it says nothing about
	 * whether audio is actually playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Asks the manager service to expand the resource arrays and save the result as JSON. The
	 * skeleton list is published with setCurrentPlaylist before the service starts, and the receiver
	 * later reads the result back through getCurrentPlaylist.
	 */
	private void loadPlaylistFromResources() {
		final Intent intent = new Intent("com.mivorio.dev516441.app746245.Radio211409.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio211409_PlaylistManager.class);
		final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.folder = "Radio211409/radio_playlist_746245_516441_211409";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = this.getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = this.getClass().getName();
		// Published before the service starts, so the manager finds the skeleton list as soon as
		// it handles EXPAND.
		Radio211409_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILES_RES_ID", R.array.Radio211409_track_files);
		intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio211409_track_titles);
		intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio211409_track_descriptions);
		intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio211409_track_types);
		intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211409_playlist.json");
		intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		// The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		this.showRefreshAction();
	}

	/**
	 * The index is stored on the playlist even when nothing can be played. Playback starts only
	 * when the adapter has an item at that index and the service reference exists.
	 */
	private void playTrack(final int currentIndex) {
		if (this.playlist != null) this.playlist.setCurrentIndex(currentIndex);
		final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		final AudioItem audioItem = adapter != null ? adapter.getItem(currentIndex) : null;
		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);
			// The play request goes through startService, so the service keeps playing after this
			// screen unbinds.
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", currentIndex);
			this.startService(intent);
			// Dropping the cached title view makes updateNowPlayingUi set the title again, because
			// it writes the title only when that view is null.
			this.trackTitleView = null;
			// When not bound yet, the same play intent is used to bind; the connection callback
			// then refreshes the controls.
			if (!this.audioServiceBound) {
				this.bindRequested = true;
				this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updateNowPlayingUi();
			}
		}
	}

	/**
	 * The first call creates the adapter with this activity as both listeners; later calls only
	 * swap the playlist into it. It then scrolls to the row saved as "listIndex" and fires any
	 * pending autoplay.
	 */
	private void refreshPlaylistAdapter() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio211409));
			} else {
				final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
				if (playlistAdapter != null) playlistAdapter.setPlaylist(this.playlist);
			}
			final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final int int1 = preferences.getInt("listIndex", 0);
				if (this.layoutManager != null) this.layoutManager.scrollToPosition(int1);
			}
			if (this.playlist != null && this.audioService != null) {
				if (this.autoPlayTrack >= 0) {
					final boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					// Autoplay here starts only while the service is stopped, or is paused on a
					// different playlist. In every other state the request is still cleared, so it
					// is dropped rather than deferred.
					if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
						this.playTrack(this.autoPlayTrack);
					}
					this.autoPlayTrack = -1;
					this.autoPlayPending = false;
				} else if (this.autoPlayPending) {
					final boolean matches2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || this.audioService.isPaused() && !matches2) {
						this.playTrack(0);
					}
					this.autoPlayPending = false;
				}
			}
		}
	}

	/**
	 * Yields the mode of this screen's playlist, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		final Playlist.ShuffleMode shuffleMode = null;
		Playlist.ShuffleMode shuffleMode7;
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode7 = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode7 = this.audioService.getShuffleMode();
			} else {
				shuffleMode7 = Playlist.ShuffleMode.SEQUENTIAL;
			}
		} else {
			shuffleMode7 = shuffleMode;
		}
		return shuffleMode7;
	}

	/**
	 * The pending pair is stored first because the dialog and the permission result read it later.
	 * When storage permission is already granted the sound is set at once, with request 3 mapped
	 * to type 4, and the pair is cleared.
	 */
	private void requestStorageAndSet(final int requestCode, final int pendingTrackIndex) {
		this.requestCode = requestCode;
		this.pendingTrackIndex = pendingTrackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// With a rationale to show, the system request is made only after OK; cancel,
			// dismissal and any other button clear the pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int n) {
						switch (n) {
							case DialogInterface.BUTTON_NEGATIVE:
								Radio211409.this.requestCode = -1;
								Radio211409.this.pendingTrackIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending sound type, so
								// onRequestPermissionsResult sees 1, 2 or 3.
								ActivityCompat.requestPermissions(Radio211409.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio211409.this.requestCode);
								return;
							default:
								Radio211409.this.requestCode = -1;
								Radio211409.this.pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Radio211409.this.requestCode = -1;
						Radio211409.this.pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					this.setAsRingtone(pendingTrackIndex, 1);
					break;
				case 2:
					this.setAsRingtone(pendingTrackIndex, 2);
					break;
				case 3:
					this.setAsRingtone(pendingTrackIndex, 4);
					break;
			}
			this.requestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Opens the system screen for write-settings access with request code 50; onActivityResult
	 * resumes the storage step if access was granted.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int pendingTrackIndex) {
		this.requestCode = requestCode;
		this.pendingTrackIndex = pendingTrackIndex;
		this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int n) {
				switch (n) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev516441.app746245"));
						Radio211409.this.startActivityForResult(intent, 50);
						return;
					case DialogInterface.BUTTON_NEGATIVE:
						Radio211409.this.requestCode = -1;
						Radio211409.this.pendingTrackIndex = -1;
						return;
					default:
						Radio211409.this.requestCode = -1;
						Radio211409.this.pendingTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				Radio211409.this.requestCode = -1;
				Radio211409.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * The current list is published before SAVE starts, because the manager saves whatever
	 * getCurrentPlaylist holds.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.mivorio.dev516441.app746245.Radio211409.PlaylistManager.action.SAVE", null, this, Radio211409_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211409_playlist.json");
		Radio211409_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Saves the first completely visible row, or 0 when none is fully visible, plus the playlist's
	 * state name and current index. commit writes synchronously.
	 */
	private void savePlaylistIndex() {
		if (this.layoutManager != null) {
			int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisibleItemPosition == -1) firstCompletelyVisibleItemPosition = 0;
			final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
					if (this.playlist != null) {
						edit.putString("playerState", this.playlist.playbackState.name());
						edit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * n is the playlist index and n2 the sound type. Checks run in order: external storage
	 * mounted, playlist present, valid index, not a live stream, and for type 1 a phone radio.
	 * Only then is SetRingtoneService started with the item and its folder.
	 */
	private void setAsRingtone(final int n, final int n2) {
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(n2)), Toast.LENGTH_LONG).show();
		} else if (this.playlist != null) {
			AudioItem audioItem = null;
			if (this.playlist.isValidIndex(n)) audioItem = this.playlist.getItem(n);
			if (audioItem != null) {
				if (audioItem.source.isLiveStream()) {
					Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(n2)), Toast.LENGTH_LONG).show();
				} else if (!this.isPhoneAvailable() && n2 == 1) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_TYPE", n2);
					this.startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the mode on both this list and the service's list, persists it as PLAYLIST_MODE and
	 * shows s when it is non-empty; the options menu passes null, so no toast appears there.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String s) {
		if (this.playlist != null) this.playlist.shuffleMode = shuffleMode;
		Playlist list = null;
		if (this.audioService != null) list = this.audioService.getPlaylist();
		if (list != null) list.shuffleMode = shuffleMode;
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev516441.app746245.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (s != null && s.length() > 0) this.showToast(s);
	}

	/**
	 * The service gets the mode through its own setter while this list's field is set directly;
	 * the mode is persisted as REPEAT_MODE next to PLAYLIST_MODE.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
		if (this.audioService != null) this.audioService.setRepeatMode(repeatMode);
		if (this.playlist != null) this.playlist.repeatMode = repeatMode;
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev516441.app746245.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (s != null && s.length() > 0) this.showToast(s);
	}

	private void setTimeText(final String text) {
		if (this.timeCurrentView == null) this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
		if (this.timeCurrentView != null) this.timeCurrentView.setText(text);
	}

	/**
	 * statusText is updated even when the title view cannot be found, so the text survives into
	 * the saved state.
	 */
	private void setTrackTitle(final String text) {
		this.statusText = text;
		if (this.trackTitleView == null) this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		if (this.trackTitleView != null) this.trackTitleView.setText(text);
	}

	/**
	 * One listener serves both buttons and tells them apart by the button code it receives; back
	 * or outside touch goes to the cancel listener.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Before the menu exists the request is kept in refreshPending, and onCreateOptionsMenu
	 * replays it.
	 */
	private void showRefreshAction() {
		boolean refreshPending = true;
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			refreshPending = false;
		}
		this.refreshPending = refreshPending;
	}

	/**
	 * Empty or null text shows nothing.
	 */
	private void showToast(final String s) {
		if (s != null && s.length() > 0) {
			if (this.toast == null) this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (this.toast != null) {
				this.toast.setText(s);
				this.toast.show();
			}
		}
	}

	/**
	 * Clears the finished lookup first, then posts the dialog work to the handler. It removes
	 * progress dialog 3 and shows dialog 2 with the gathered texts.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
		this.currentTask = null;
		this.pendingTrack = null;
		if (this.handler != null) this.handler.post(new Runnable() {
			@Override
            public final void run() {
				Radio211409.this.removeDialog(3);
				String s = "";
				// Metadata counts only when it is not the shared empty instance, compared by
				// reference. With a song title "Live Now" and item title "Station", the title
				// becomes "Station", two line separators, then "Live Now".
				if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
					final String lineSeparator = System.getProperty("line.separator");
					String s2;
					if (trackMetadata.getSongTitle().length() > 0) {
						s2 = audioItem.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle();
					} else {
						s2 = audioItem.title;
					}
					Radio211409.this.trackInfoTitle = s2;
					String s3;
					// A non-zero status reads as online. Listener counts, peak, maximum and
					// bitrate follow, one per line.
					if (trackMetadata.status != 0) {
						s3 = Radio211409.this.getString(R.string.metadata_status_online);
					} else {
						s3 = Radio211409.this.getString(R.string.metadata_status_offline);
					}
					s = s3 + lineSeparator + Radio211409.this.getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + lineSeparator + Radio211409.this.getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + lineSeparator + Radio211409.this.getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + lineSeparator + Radio211409.this.getString(R.string.metadata_bitrate, trackMetadata.bitrate);
				} else {
					Radio211409.this.trackInfoTitle = audioItem.title;
				}
				Radio211409.this.trackInfoShoutcast = s;
				// Artist, album and year are blanked, so their sections stay hidden for this
				// dialog.
				Radio211409.this.trackInfoArtist = "";
				Radio211409.this.trackInfoAlbum = "";
				Radio211409.this.trackInfoYear = "";
				Radio211409.this.trackInfoDescription = audioItem.description;
				Radio211409.this.trackInfoScrollY = 0;
				Radio211409.this.showingTrackInfo = true;
				Radio211409.this.showDialog(2);
				Radio211409.this.isNewTrackUrl(audioItem.url);
			}
		});
	}

	/**
	 * Forgets the finished lookup, so a saved state does not start it again.
	 */
	void resetTrackInfo() {
		this.currentTask = null;
		this.pendingTrack = null;
	}

	/**
	 * The info dialog opens scrolled to the top; onPrepareDialog fills its views.
	 */
	void updateTrackInfoViews() {
		this.trackInfoScrollY = 0;
	}

	/**
	 * Nothing to prepare: onCreateDialog builds dialog 2 and onPrepareDialog fills it.
	 */
	void prepareTrackInfoDialog() {
	}

	// Carries the service's current track and player state over to a newly loaded playlist.
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// Does nothing without a service or a new list. The service's current index is carried
		// over only when its playlist is a different object that still matches the new one.
		if (this.audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.equals(this.playlist)) {
					// An unrelated playlist in the service is left untouched and keeps playing.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when it points at the service's current
					// item. Otherwise the item is searched in the new list, first as an item and
					// then by url; -1 leaves the new list's index unchanged.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
						final AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) currentIndex = newPlaylist.indexOf(currentItem.url);
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) newPlaylist.setCurrentIndex(currentIndex);
				}
				// The new list takes the service's playback state, then replaces the service's
				// list.
				newPlaylist.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * Refreshes the controls only while the service holds this playlist; the one-second progress
	 * loop starts when it is playing.
	 */
	private void updateNowPlayingUi() {
		if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
			if (this.audioService.hasTrack()) {
				if (this.trackTitleView == null) this.setTrackTitle(this.audioService.getNowPlayingText());
				final int position = this.audioService.getPosition();
				String text;
				if (position != -1) {
					text = TimeFormatter.format(position);
				} else {
					text = "0:00";
				}
				this.setTimeText(text);
				if (this.audioService.isPlaying() && this.timeCurrentView != null) {
					this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
				}
			} else {
				this.setTimeText("0:00");
			}
			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * The pause button shows only while playing this screen's playlist, and the play button shows
	 * in every other case.
	 */
	private void updatePlayPauseButtons(final boolean b) {
		boolean b2 = false;
		if (b && this.isPlayingCurrentPlaylist()) b2 = true;
		if (this.playButton == null) this.playButton = (ImageButton)this.findViewById(R.id.play);
		if (this.playButton != null) {
			if (b2) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		if (this.pauseButton != null) {
			if (b2) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
    protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio211409_activity_title);
	}

	@Override
    protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
    protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
    public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
    protected boolean isDetailActivity() {
		return false;
	}

	@Override
    protected boolean isParentReachable() {
		// Asks the shared helper whether the "material" parent screen can be reached.
		return Radio211409.parentChecker.isReachable(this, "material");
	}

	@Override
    protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
    public final void onItemClick(final int n) {
		if (n < 0) return;
		this.playTrack(n);
		Radio211409.getAnalyticsEvent();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id is its action and its item id is the row index, which
	 * onContextItemSelected reads back. The info entry is added only for a real item, ringtone
	 * only with a phone radio, and the other sound and share entries only when their flags are
	 * set.
	 */
	@Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int n) {
		if (this.playlist != null) {
			if (this.playlist.isValidIndex(n)) {
				final AudioItem itemAt = this.playlist.getItem(n);
				if (itemAt != null) {
					contextMenu.setHeaderTitle(itemAt.title);
					contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
				} else {
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (this.ringtoneEnabled && this.isPhoneAvailable()) contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
				if (this.notificationEnabled) contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
				if (this.alarmEnabled) contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
				if (this.shareEnabled) contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
			}
		}

		if (this.playlist != null && this.playlist.getItem(n) != null) {
			// current marks the row as the service's current track on this playlist, and the
			// playing flag can only be true for that row.
			boolean current = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(n);
			PlaylistAdapter.addTrackEntries(contextMenu, n, this.playlist.getItem(n), current, current && this.audioService.isPlaying(),
					this.audioCacheService != null ? this.audioCacheService.getCacheItem(this.playlist.getItem(n).url) : null);
		}
	}

	/**
	 * Code 50 is the write-settings screen. If access is now granted and a pair is pending, the
	 * storage step runs; without access the pair is cleared.
	 */
	@Override
    protected void onActivityResult(final int n, final int n2, final Intent intent) {
		if (n == 50) {
			if (this.canWriteSettings()) {
				if (this.requestCode != -1 && this.pendingTrackIndex != -1) this.requestStorageAndSet(this.requestCode, this.pendingTrackIndex);
			} else {
				this.requestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(n, n2, intent);
	}

	@Override
    public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and starts at its current index, or 0 without a
	 * playlist. Pause and stop go straight to the service.
	 */
	@Override
    public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;
					final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
					this.startService(intent);
					Radio211409.getAnalyticsEvent();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			} else if (id == R.id.stop) {
				if (this.audioService != null) this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			} else if (id == R.id.prev) {
				// While the service plays this list, previous and next go to the service.
				// Otherwise only the local index moves and the rows are redrawn, which selects a
				// track without starting it.
				if (this.isPlayingCurrentPlaylist()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else {
					if (this.playlist != null) {
						this.playlist.previous();
						final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (this.isPlayingCurrentPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else {
					if (this.playlist != null) {
						this.playlist.next(Playlist.AdvanceMode.MANUAL);
						final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
						if (adapter2 != null) adapter2.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
				// mode.
				if (id == R.id.indicator_shuffle) {
					if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
					} else {
						this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
					}
					return;
				}
				if (id == R.id.indicator_repeat) {
					// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Example: ONE_TRACK
					// becomes ALL_TRACKS with the repeating_all_songs toast.
					final Playlist.RepeatMode off = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
					Playlist.RepeatMode repeatMode;
					String s;
					switch (off) {
						case OFF:
							repeatMode = Playlist.RepeatMode.ONE_TRACK;
							s = this.getString(R.string.repeating_current_song);
							break;
						case ONE_TRACK:
							repeatMode = Playlist.RepeatMode.ALL_TRACKS;
							s = this.getString(R.string.repeating_all_songs);
							break;
						case ALL_TRACKS:
							repeatMode = Playlist.RepeatMode.OFF;
							s = this.getString(R.string.repeat_is_off);
							break;
						default:
							return;
					}
					this.setRepeatMode(repeatMode, s);
				}
			}
		}
	}

	/**
	 * Group ids pick the action and the item id is the row index. An item id of -1 and unknown
	 * groups go to the superclass, and a known group reports handled even when its checks fail.
	 */
	@Override
    public boolean onContextItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId != -1) {
			final int groupId = item.getGroupId();
			switch (groupId) {
				// Group 6 stores the track and opens progress dialog 3; onPrepareDialog then
				// starts the matching info loader.
				case 6:
					if (this.playlist != null) {
						final AudioItem itemAt = this.playlist.getItem(itemId);
						if (itemAt != null) {
							itemAt.source.isLiveStream();
							this.pendingTrack = itemAt;
							this.showDialog(3);
						}
					}
					break;
				case 1:
					// Setting a sound goes through write-settings first when that is not granted
					// yet, and otherwise straight to the storage step.
					if (this.ringtoneEnabled) {
						// Setting a sound needs write-settings first, then storage permission. The
						// index travels in pendingTrackIndex.
						if (this.canWriteSettings()) {
							this.requestStorageAndSet(1, itemId);
						} else {
							this.requestWriteSettingsPermission(1, itemId);
						}
					}
					break;
				case 2:
					if (this.notificationEnabled) {
						if (this.canWriteSettings()) {
							this.requestStorageAndSet(2, itemId);
						} else {
							this.requestWriteSettingsPermission(2, itemId);
						}
					}
					break;
				case 3:
					if (this.alarmEnabled) {
						if (this.canWriteSettings()) {
							this.requestStorageAndSet(3, itemId);
						} else {
							this.requestWriteSettingsPermission(3, itemId);
						}
					}
					break;
				case 4:
					if (!this.shareEnabled) break;
					Intent intent5 = null;
					if (this.playlist != null) {
						final AudioItem itemAt6 = this.playlist.getItem(itemId);
						if (itemAt6 != null) {
							// An empty label falls back to "listening to <app name>".
							String s = this.buildTrackLabel(itemAt6);
							if (s.length() == 0) {
								s = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
							}
							intent5 = new Intent("android.intent.action.SEND");
							intent5.setType("text/plain");
							intent5.putExtra("android.intent.extra.TEXT", s);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent5 != null) {
						this.startActivity(intent5);
						return true;
					}
					break;
				// Group 11 downloads and then plays: a PendingIntent asks the service to play this
				// index once the download ends, and it carries a second PendingIntent that reloads
				// the saved playlist. Two fresh ids keep both PendingIntents distinct.
				case 11:
					if (this.playlist != null) {
						final AudioItem itemAt4 = this.playlist.getItem(itemId);
						if (itemAt4 != null && itemAt4.isDownloadable() && !itemAt4.source.isLiveStream()) {
							final int nextId = IdGenerator.next();
							final Playlist playlist = this.playlist;
							final String title = itemAt4.title;
							final Intent intent2 = new Intent("com.mivorio.dev516441.app746245.audio.action.PLAY", null, this, AudioService.class);
							intent2.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", itemId);
							intent2.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
							if (playlist != null) intent2.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_ID", playlist.id);
							intent2.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_MANAGER_PREFIX", Radio211409_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) intent2.putExtra("com.mivorio.dev516441.app746245.extra.TITLE", title);
							final Intent loadIntent = Radio211409_PlaylistManager.createLoadIntent(this, "Radio211409_playlist.json");
							intent2.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							final PendingIntent service = PendingIntent.getService(this, nextId, intent2, 0);
							if (service != null) {
								// The bound cache service is called directly; without it the same
								// download is sent as a DOWNLOAD intent with autoplay set.
								if (this.audioCacheService != null) {
									this.audioCacheService.startDownload(itemAt4.url, false, true, service);
								} else {
									final Intent intent3 = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									intent3.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", itemAt4.url);
									intent3.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", true);
									intent3.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY_INTENT", service);
									this.startService(intent3);
								}
								Radio211409.getAnalyticsEvent();
								this.getActivityTitleForAnalytics();
								return true;
							}
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					break;
				// Group 12 only downloads, for downloadable non-live tracks.
				case 12:
					if (this.playlist != null) {
						final AudioItem itemAt3 = this.playlist.getItem(itemId);
						if (itemAt3 != null && itemAt3.isDownloadable() && !itemAt3.source.isLiveStream()) {
							if (this.audioCacheService != null) {
								this.audioCacheService.download(itemAt3.url);
								return true;
							}
							final Intent intent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", itemAt3.url);
							intent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", false);
							this.startService(intent);
							return true;
						}
					}
					break;
				// Group 13 cancels a download and needs the bound cache service.
				case 13:
					if (this.playlist != null && this.audioCacheService != null) {
						final AudioItem itemAt2 = this.playlist.getItem(itemId);
						if (itemAt2 != null) {
							this.audioCacheService.cancelDownload(itemAt2.url);
							return true;
						}
					}
					break;
				// Groups 14 and 15 both simply play the row.
				case 14:
				case 15:
					this.playTrack(itemId);
					Radio211409.getAnalyticsEvent();
					this.getActivityTitleForAnalytics();
					return true;
				// Pause (16) and stop (17) act only when the row is the service's current track on
				// this playlist.
				case 16:
					if (this.audioService != null && this.playlist != null) {
						final boolean b3 = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
						if (b3) {
							this.audioService.playerType = 3;
							this.audioService.setAutoPlay(false);
							this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
							return true;
						}
					}
					break;
				case 17:
					if (this.audioService != null && this.playlist != null) {
						final boolean b2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
						if (b2) {
							this.audioService.playerType = 3;
							this.audioService.setAutoPlay(false);
							this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
							return true;
						}
					}
					break;
				// Group 18 restarts a track from zero: the service resets the current track when
				// the row is current, and the cache's stored progress for that url is set to 0
				// when the cache is bound. The rows are redrawn after either.
				case 18:
					if (this.audioService != null && this.playlist != null) {
						final boolean b = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
						boolean urlFromIndex = false;
						if (b) {
							this.audioService.playerType = 3;
							this.audioService.setAutoPlay(false);
							this.audioService.resetTrack();
							if (this.audioCacheService != null) {
								this.audioCacheService.setProgress2(this.playlist.urlAt(itemId), 0);
							}
							urlFromIndex = true;
						} else if (this.audioCacheService != null) {
							this.audioCacheService.setProgress2(this.playlist.urlAt(itemId), 0);
							urlFromIndex = true;
						}
						if (urlFromIndex) {
							final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				// Group 19 deletes the cached file, directly or through a DELETE intent when the
				// cache is not bound.
				case 19:
					if (this.playlist != null) {
						final AudioItem itemAt5 = this.playlist.getItem(itemId);
						if (itemAt5 != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService.deleteCache(itemAt5.url);
								return true;
							}
							final Intent intent4 = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent4.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", itemAt5.url);
							this.startService(intent4);
							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores saved state, works out autoplay,
	 * then either asks the manager for the playlist or builds it from resources.
	 */
	@Override
    public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio211409_activity_title);
		// The stub must be inflated before the button lookups, because the controls live in its
		// layout.
		final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// The inflated controls keep the id from their own layout.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) viewStub.setVisibility(View.GONE);
		}
		if (this.playButton == null) this.playButton = (ImageButton)this.findViewById(R.id.play);
		if (this.playButton != null) this.playButton.setOnClickListener(this);
		if (this.pauseButton == null) this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		if (this.pauseButton != null) this.pauseButton.setOnClickListener(this);
		if (this.stopButton == null) this.stopButton = (ImageButton)this.findViewById(R.id.stop);
		if (this.stopButton != null) this.stopButton.setOnClickListener(this);
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.appNameId == -1) this.appNameId = AppInfo.getAppNameId(this);
		// This local flag means an info lookup was pending when the state was saved; together with
		// the field it decides the LOAD request's maximum age.
		boolean showingTrackInfo = false;
		if (bundle != null) {
			this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = bundle.getString("LastBad7Html");
			this.pendingTrack = (AudioItem)bundle.getParcelable("GettingTrackInfo");
			if (this.pendingTrack != null) showingTrackInfo = true;
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) this.setTrackTitle(this.statusText);
			this.refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
			this.refreshVisible = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		boolean autoPlayPending = false;
		final Intent intent = this.getIntent();
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			autoPlayPending = intent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay is set only on a fresh launch that did not come from the notification. A
		// restored screen, or one opened from the notification, does not start playback by itself.
		if (bundle == null && !autoPlayPending) {
			autoPlayPending = true;
		} else {
			autoPlayPending = false;
		}
		this.autoPlayPending = autoPlayPending;
		// When the manager is not already busy, an expandable playlist is loaded from its JSON
		// file with a maximum age of one day (86,400,000 ms), or 0 while track info is showing or
		// pending. A plain playlist is built straight from the resource arrays.
		if (!Radio211409_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio211409_track_types, R.array.Radio211409_track_files);
			if (this.playlistExpandable) {
				this.refreshVisible = true;
				long maxAgeMilliSecs = 86400000L;
				if (this.showingTrackInfo || showingTrackInfo) maxAgeMilliSecs = 0L;
				final Intent intent2 = new Intent("com.mivorio.dev516441.app746245.Radio211409.PlaylistManager.action.LOAD", null, this, Radio211409_PlaylistManager.class);
				intent2.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211409_playlist.json");
				intent2.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
				this.startService(intent2);
			} else {
				final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.folder = "Radio211409/radio_playlist_746245_516441_211409";
				final Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Radio211409_track_files, R.array.Radio211409_track_titles, R.array.Radio211409_track_descriptions, R.array.Radio211409_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = this.getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = this.getClass().getName();
				this.playlist = resourceExpander.build();
				this.refreshPlaylistAdapter();
			}
		} else {
			// While the manager is busy, its outcome arrives through PlaylistManagerReceiver; only
			// the refresh flags are set here, and the spinner shows if it is expanding.
			if (bundle == null) {
				this.refreshVisible = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio211409_track_types, R.array.Radio211409_track_files));
			}
			if (Radio211409_PlaylistManager.isExpanding(this)) this.showRefreshAction();
		}
		// The volume keys control media volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The banner goes into the content ad layout; onDelayedAdLoad tries again later.
		AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) this.displayRotation = defaultDisplay.getRotation();
		this.applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info and clears showingTrackInfo on OK or cancel. Dialog 3 is the
	 * indeterminate progress shown during a lookup; cancelling it stops the running task.
	 */
	@Override
    protected Dialog onCreateDialog(int n) {
		Dialog show = null;
		switch (n) {
			default:
				show = super.onCreateDialog(n);
				return show;
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
						Radio211409.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
                    public final void onCancel(final DialogInterface dialogInterface) {
						Radio211409.this.showingTrackInfo = false;
					}
				}).create();
			case 3:
				final ProgressDialog show2 = new ProgressDialog(this);
				show2.setMessage(this.getString(R.string.getting_track_info));
				show2.setIndeterminate(true);
				show2.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						// Without a running task the cancel leaves pendingTrack and the dialog
						// record as they are.
						if (Radio211409.this.currentTask != null) {
							Radio211409.this.currentTask.cancel(true);
							Radio211409.this.currentTask = null;
							Radio211409.this.pendingTrack = null;
							Radio211409.this.removeDialog(3);
						}
					}
				});
				return show2;
		}
	}

	@Override
    public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is forced into the action bar with its icon, or removed when
		// shareMenuVisible is false.
		if (this.shareMenuVisible) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for an expandable playlist; a spinner requested earlier is
		// replayed now that the item exists.
		if (this.refreshVisible) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshPending) this.showRefreshAction();
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
    public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running lookup and drops the service reference before the activity is destroyed.
	 */
	@Override
    protected void onDestroy() {
		if (this.currentTask != null) {
			this.currentTask.cancel(true);
			this.currentTask = null;
		}
		this.pendingTrack = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Items that set b2 to false also go to the superclass. Repeat items do so only without a
	 * playlist, and the shuffle items always do.
	 */
	@Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean b2 = true;
		switch (menuItem.getItemId()) {
			default:
				b2 = false;
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					b2 = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					b2 = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					b2 = false;
				}
				break;
			case R.id.shuffle_mode_on:
				this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				b2 = false;
				break;
			case R.id.shuffle_mode_off:
				this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				b2 = false;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
				if (this.audioService != null) this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				break;
			// Share prefers the service's now-playing text and url, then this playlist's current
			// item, then "listening to <app name>".
			case R.id.share:
				String label = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					final String currentTitle = this.audioService.getNowPlayingText();
					if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
						label = this.getString(R.string.listening_to, currentTitle);
					}
					final AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (label.length() > 0) label += " ";
						label = label + currentItem.url;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					label = this.buildTrackLabel(this.playlist.getCurrentItem());
				}
				String s2 = label;
				if (label.length() == 0) {
					s2 = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
				}
				final Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", s2);
				this.startActivity(intent);
				break;
			// Refresh saves the scroll position, then re-expands the playlist from resources
			// through the manager.
			case R.id.refresh:
				this.savePlaylistIndex();
				this.loadPlaylistFromResources();
				Radio211409.getAnalyticsEvent();
				this.getActivityTitleForAnalytics();
				break;
		}
		return b2 || super.onOptionsItemSelected(menuItem);
	}

	@Override
    protected void onPause() {
		super.onPause();
		// The list position is saved each time the screen leaves the foreground.
		this.savePlaylistIndex();
		this.inConfigChange = false;
	}

	/**
	 * Dialog 3 starts the matching lookup: live streams use TrackInfoLoader only for a new url and
	 * otherwise show the empty metadata at once, assets use AssetInfoTask, and other tracks use
	 * StreamInfoLoader. Dialog 2 fills its sections from the saved strings.
	 */
	@Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
		super.onPrepareDialog(n, dialog);
		if (n != 2) {
			if (n != 3) return;
			if (this.pendingTrack != null) {
				if (this.pendingTrack.source.isLiveStream()) {
					if (this.isNewTrackUrl(this.pendingTrack.url)) {
						final AudioItem pendingTrack = this.pendingTrack;
						final Radio211409$15 trackInfoListener = new Radio211409$15(this, pendingTrack);
						final TrackInfoLoader trackInfoLoader = new TrackInfoLoader(trackInfoListener);
						this.currentTask = trackInfoLoader;
						trackInfoLoader.execute(new String[] { pendingTrack.url });
					} else {
						this.showTrackInfo(this.pendingTrack, TrackMetadata.empty());
					}
				} else {
					final AudioItem pendingTrack2 = this.pendingTrack;
					final Radio211409$16 streamInfoListener = new Radio211409$16(this, pendingTrack2);
					if (pendingTrack2.isAsset()) {
						final AssetInfoTask assetInfoTask = new AssetInfoTask(streamInfoListener);
						this.currentTask = assetInfoTask;
						try {
							final String url = pendingTrack2.url;
							final String folder = this.playlist != null ? this.playlist.folder : "Radio211409/radio_playlist_746245_516441_211409";
							// Asset paths are "<folder>/<url>"; an empty or null folder leaves the
							// url as the whole path.
							final String assetFileName = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetFileName) });
						} catch (IOException ex) {
							ex.printStackTrace();
							// When the asset cannot be opened, the lookup is cleared and the
							// follow-up is posted through the handler.
							this.currentTask = null;
							this.pendingTrack = null;
							if (this.handler != null) {
								this.handler.post(new Radio211409$17(this, pendingTrack2));
							}
						}
					} else {
						final StreamInfoLoader streamInfoLoader = new StreamInfoLoader(streamInfoListener);
						this.currentTask = streamInfoLoader;
						streamInfoLoader.execute(new String[] { pendingTrack2.url });
					}
				}
			} else if (this.handler != null) {
				this.handler.post(new Radio211409$18(this));
			}
		} else {
			// Each section's heading, line and text are shown together when its string is
			// non-empty and hidden together otherwise.
			if (this.showingTrackInfo) {
				if (this.trackInfoView != null) {
					final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String trackInfoTitle;
						if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
							trackInfoTitle = this.trackInfoTitle;
						} else {
							trackInfoTitle = this.getString(R.string.track_has_no_title);
						}
						textView.setText(trackInfoTitle);
					}
					final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
					final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
					final TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
						if (viewById != null) {
							viewById.setVisibility(View.VISIBLE);
						}
						if (viewById2 != null) {
							viewById2.setVisibility(View.VISIBLE);
						}
						if (textView2 != null) {
							textView2.setText(this.trackInfoArtist);
							textView2.setVisibility(View.VISIBLE);
						}
					} else {
						if (viewById != null) {
							viewById.setVisibility(View.GONE);
						}
						if (viewById2 != null) {
							viewById2.setVisibility(View.GONE);
						}
						if (textView2 != null) {
							textView2.setVisibility(View.GONE);
						}
					}
					final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
					final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
					final TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
						if (viewById3 != null) {
							viewById3.setVisibility(View.VISIBLE);
						}
						if (viewById4 != null) {
							viewById4.setVisibility(View.VISIBLE);
						}
						if (textView3 != null) {
							textView3.setText(this.trackInfoAlbum);
							textView3.setVisibility(View.VISIBLE);
						}
					} else {
						if (viewById3 != null) {
							viewById3.setVisibility(View.GONE);
						}
						if (viewById4 != null) {
							viewById4.setVisibility(View.GONE);
						}
						if (textView3 != null) {
							textView3.setVisibility(View.GONE);
						}
					}
					final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
					final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
					final TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
						if (viewById5 != null) {
							viewById5.setVisibility(View.VISIBLE);
						}
						if (viewById6 != null) {
							viewById6.setVisibility(View.VISIBLE);
						}
						if (textView4 != null) {
							textView4.setText(this.trackInfoYear);
							textView4.setVisibility(View.VISIBLE);
						}
					} else {
						if (viewById5 != null) {
							viewById5.setVisibility(View.GONE);
						}
						if (viewById6 != null) {
							viewById6.setVisibility(View.GONE);
						}
						if (textView4 != null) {
							textView4.setVisibility(View.GONE);
						}
					}
					final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
						if (viewById7 != null) {
							viewById7.setVisibility(View.VISIBLE);
						}
						if (viewById8 != null) {
							viewById8.setVisibility(View.VISIBLE);
						}
						if (textView5 != null) {
							textView5.setText(this.trackInfoShoutcast);
							textView5.setVisibility(View.VISIBLE);
						}
					} else {
						if (viewById7 != null) {
							viewById7.setVisibility(View.GONE);
						}
						if (viewById8 != null) {
							viewById8.setVisibility(View.GONE);
						}
						if (textView5 != null) {
							textView5.setVisibility(View.GONE);
						}
					}
					final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
					final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
					final TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
						if (viewById9 != null) {
							viewById9.setVisibility(View.VISIBLE);
						}
						if (viewById10 != null) {
							viewById10.setVisibility(View.VISIBLE);
						}
						if (textView6 != null) {
							textView6.setText(this.trackInfoDescription);
							textView6.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout, when the
								// description text has its height.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, Radio211409.this.trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (viewById9 != null) {
							viewById9.setVisibility(View.GONE);
						}
						if (viewById10 != null) {
							viewById10.setVisibility(View.GONE);
						}
						if (textView6 != null) {
							textView6.setVisibility(View.GONE);
						}
					}
				}
			}
		}
	}

	@Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
		switch (n) {
			// The request code is the pending sound type; 3 again maps to type 4.
			case 1:
				// The pending pair is cleared afterwards, whether or not the permission was granted.
				if (array2.length > 0 && array2[0] == PackageManager.PERMISSION_GRANTED) this.setAsRingtone(this.pendingTrackIndex, 1);
				break;
			case 2:
				if (array2.length > 0 && array2[0] == PackageManager.PERMISSION_GRANTED) this.setAsRingtone(this.pendingTrackIndex, 2);
				break;
			case 3:
				if (array2.length > 0 && array2[0] == PackageManager.PERMISSION_GRANTED) this.setAsRingtone(this.pendingTrackIndex, 4);
				break;
			default:
				super.onRequestPermissionsResult(n, array, array2);
				break;
		}
		this.requestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
    protected void onRestart() {
		super.onRestart();
		// The ad refresh on restart happens only for expandable playlists.
		if (this.playlistExpandable) AdManager.refresh();
	}

	@Override
    protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
    protected void onResume() {
		super.onResume();
	}

	@Override
    public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change.
		this.inConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
    public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.pendingTrack != null) bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live view only while dialog 2 is showing; otherwise
		// the stored value is left out.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
			if (viewById != null) {
				this.trackInfoScrollY = viewById.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.refreshPending);
		bundle.putBoolean("NeedRefreshAction", this.refreshVisible);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the audio service with a START request for player type 3 and the cache service,
	 * registers the three local receivers, then refreshes the controls from any service reference
	 * already held.
	 */
	@Override
    protected void onStart() {
		super.onStart();
		this.playerMode = PodcastPreferences.getPlaybackMode(this);
		// bindRequested stops a second bind while one is still pending.
		if (!this.audioServiceBound && !this.bindRequested) {
			this.bindRequested = true;
			final Intent intent = new Intent("com.mivorio.dev516441.app746245.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheBound) {
			// bindService's result becomes cacheBound, so a refused bind leaves it false.
			this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app746245.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app746245.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app746245.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app746245.broadcast.ERROR");
			// The DEFAULT category matches intents that carry it; a broadcast must match the
			// filter's category set to be delivered.
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
		}
		if (this.ringtoneReceiver == null) {
			final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_SET");
			intentFilter2.addAction("com.mivorio.dev516441.app746245.SetRingtoneService.ERROR");
			intentFilter2.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
		}
		if (this.playlistReceiver == null) {
			final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev516441.app746245.Radio211409.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter3.addAction("com.mivorio.dev516441.app746245.Radio211409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter3.addAction("com.mivorio.dev516441.app746245.Radio211409.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter3.addAction("com.mivorio.dev516441.app746245.Radio211409.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter3.addAction("com.mivorio.dev516441.app746245.Radio211409.PlaylistManager.broadcast.ERROR");
			intentFilter3.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
		}
		this.updateNowPlayingUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
	 * unbinds both services and unregisters the receivers. Cached views are cleared and blinking
	 * stops.
	 */
	@Override
    protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Radio211409_PlaylistManager.isSaving(this)) this.savePlaylist();
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		// A pending bind is unbound too, so a connection made after the stop does not reach a
		// stopped screen.
		if (this.audioServiceBound || this.bindRequested) {
			this.unbindService(this.audioConnection);
			this.audioServiceBound = false;
			this.bindRequested = false;
		}
		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}
		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshAction();
		if (this.blinkTimer != null) this.blinkTimer.stop();
	}

	/**
	 * -1 means no swatch colour; the controls' background then stays as it is, while the text
	 * colour still goes through applyThemeColors.
	 */
	@Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int n) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (linearLayout != null) linearLayout.setBackgroundColor(this.toolbarColor);
		}
		this.applyThemeColors(n);
	}

	@Override
    protected void onUserLeaveHint() {
	}

	/**
	 * Uses the shared audio_main layout, which holds the control stub, the list and the ad area.
	 */
	@Override
    protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}
}
