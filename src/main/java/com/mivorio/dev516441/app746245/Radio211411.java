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
import android.content.res.AssetManager;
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

import com.mivorio.dev516441.app746245.AudioService.PlaybackState;
import com.mivorio.dev516441.app746245.CacheItem.CacheState;
import com.mivorio.dev516441.app746245.Playlist.ExpandMode;
import com.mivorio.dev516441.app746245.Playlist.PlaylistExpander;
import com.mivorio.dev516441.app746245.Playlist.RepeatMode;
import com.mivorio.dev516441.app746245.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity for one radio playlist; it listens to its own control buttons, to row taps from
 * PlaylistAdapter and to the adapter's request to build a row's context menu.
 */
public class Radio211411 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextListener
{
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable asks it with
	 * the key "material".
	 */
	private static MivorioActivity.ActivityHelper parentReachability = new MivorioActivity.ActivityHelper();

	/**
	 * Set in onServiceConnected and cleared in onDestroy; null until the player binds, so every
	 * use is guarded by a null check or by isPlayingThisPlaylist.
	 */
	private AudioService audioService;

	/**
	 * Created and registered in onStart, unregistered and set back to null in onStop; a null value
	 * means "not registered" and stops onStart from registering twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Cancelled and dropped in onStop; while set, it is the background pass that reconciles cache
	 * entries with files and player state.
	 */
	private CacheSyncTask cacheSyncTask;

	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Inflated once when dialog 2 is created and reused by onPrepareDialog to fill the texts and
	 * by onSaveInstanceState to read the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog; saved while the dialog shows and applied in
	 * onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	/**
	 * The six trackInfo strings are filled either by showTrackInfo for streams or by the
	 * TrackInfoCallback for files, saved in onSaveInstanceState, and rendered by onPrepareDialog,
	 * where a null or empty field hides its whole section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Row whose info is being fetched; set before dialog 3 is shown, cleared when the fetch ends
	 * or is cancelled, and saved as a parcelable so a recreated activity knows a fetch was under
	 * way.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The loader now running, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	LoaderTask currentTask;
	/**
	 * Url of the last stream whose info page failed; isNewUrl compares against it to skip a second
	 * fetch. It is written from the loader's onError callback, and volatile makes that write
	 * visible to the next read on any thread.
	 */
	volatile String lastBadUrl;

	/**
	 * Whether the track resources need expanding by the PlaylistManager; it picks the load path in
	 * onCreate, gates saving in onStop and ad refresh in onRestart, and is kept across recreation.
	 */
	private boolean playlistExpandable;

	// determines if AutoPlay should be used when we start the activity
	private boolean autoPlayPending;

	// set while the activity is being recreated for a configuration change
	private boolean leavingForConfigChange;

	// related to the list of tracks
	protected RecyclerView recyclerView;
	/**
	 * Used by refreshList to scroll back to the stored row and by savePosition to read the first
	 * fully visible row.
	 */
	protected LinearLayoutManager layoutManager;

	// used to setup and save the ActionBar refresh spinner
	private MenuItem refreshMenuItem;
	/**
	 * True when the spinner was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu then starts it. Saved under "StartProgressWhenActionReady".
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the refresh item stays in the menu; onCreate sets it only for expandable playlists,
	 * and onCreateOptionsMenu removes the item when false.
	 */
	private boolean refreshNeeded;

	/**
	 * True while dialog 2 is up; cleared by its OK button and by cancel. When true at recreation,
	 * onCreate loads the playlist with a zero maximum age.
	 */
	boolean showingTrackInfo;

	/**
	 * The list this screen shows; replaced by PlaylistManager broadcasts, and swapped for the
	 * service's own instance in onServiceConnected when both describe the same playlist.
	 */
	private Playlist playlist;
	private AudioCacheHandle audioCacheHandle;

	// the id of the app's name, which a share without text falls back to
	int appNameId = -1;
	/**
	 * Ringtone kind (1 ringtone, 2 notification, 3 alarm) held while the permission dialogs or the
	 * system settings screen are open; -1 means nothing pending, and each outcome resets it.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Row index paired with pendingRequestCode; onRequestPermissionsResult uses it to know which
	 * track to set.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;

	/**
	 * Created once by showToast and reused, so a new message replaces the text of the toast
	 * already on screen instead of queueing another.
	 */
	private Toast toast = null;

	/**
	 * ARGB color for the control icons and labels until applyToolbarTheme replaces it with a theme
	 * or toolbar color.
	 */
	private int textColor = 0xdfffffff;
	/**
	 * Derived from textColor in applyToolbarTheme through ThemeUtils.getSecondaryColor when a
	 * toolbar theme resolves.
	 */
	private int toolbarTextColor = 0xdfffffff;
	/**
	 * Last multi-toolbar color from onToolbarSwatchReady, used as the controls' background.
	 */
	private int swatchColor;

	/**
	 * Looked up lazily and set back to null in onStop; every writer checks it for null, and
	 * progressRunnable falls back to the time view when it is missing.
	 */
	private SeekBar seekBar;
	/**
	 * Looked up lazily by setTimeText; also shown and hidden by the pause blinker.
	 */
	private TextView currentTimeView;
	/**
	 * Looked up lazily by setTitleText and set back to null by playTrack and onStop;
	 * updatePlaybackUi only writes the title while it is null.
	 */
	private TextView trackTitleView;
	/**
	 * Last text passed to setTitleText, saved across recreation. The receiver compares it with the
	 * no_track string to decide whether a stop or a new text blanks the title.
	 */
	private String statusText;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * True once onServiceConnected runs, false after disconnect or onStop; with serviceBindPending
	 * it keeps onStart from binding twice.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and before the connection arrives, so onStop still unbinds a
	 * bind that has not connected yet.
	 */
	private boolean serviceBindPending = false;

	/**
	 * In-process broadcast hub for all three receivers; obtained in onCreate, which runs before
	 * onStart registers with it.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Set from bindService's return value in onStart and again on connect, so onStop only unbinds
	 * after a bind that succeeded.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	/**
	 * The four flags decide which context menu entries onCreateTrackContextMenu adds and which
	 * groups onContextItemSelected acts on; ringtone, notification and alarm start off and share
	 * starts on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action entirely.
	 */
	private boolean shareMenuVisible = true;

	/**
	 * Next visibility the blinker applies to the time view; it flips on each tick.
	 */
	private boolean progressVisible = false;

	/**
	 * Created with the activity on the main thread, so runnables posted to it run on that thread's
	 * looper.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Row requested by the "AutoPlayTrack" intent extra; -1 means none. onServiceConnected or
	 * refreshList consumes it once, whichever finds both a playlist and a service first.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Receiver class for the player BroadcastMessage
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about another playlist are dropped before any action is read, so the
			// controls only follow playback of this list.
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED".equals(action))
			{
				String sPlaybackState = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the extra is null or names no constant, so the service
				// must send a PlaybackState name.
				PlaybackState playbackState = PlaybackState.valueOf(sPlaybackState);
				switch (playbackState)
				{
				// Preparing: show the now-playing text, switch to the pause button and reset
				// position to zero before audio starts.
				case Preparing:
					if (audioService != null)
					{
						setTitleText(audioService.getNowPlayingText());
					}
					setPlayPauseVisibility(true);
					// The blinker may have left the time view invisible mid-blink, so stopping it
					// is followed by making the view visible again.
					if ((progressBlinker != null) && (currentTimeView != null))
					{
						progressBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Playing:
					// Playing: updatePlaybackUi also starts the once-a-second position polling.
					updatePlaybackUi();
					setPlayPauseVisibility(true);
					if ((progressBlinker != null) && (currentTimeView != null))
					{
						progressBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				// Stopped: the seek bar is looked up here because onStop cleared it; position
				// resets to zero and the play button returns.
				case Stopped:
					if (seekBar == null)
					{
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					setPlayPauseVisibility(false);
					if ((progressBlinker != null) && (currentTimeView != null))
					{
						progressBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// The title is blanked unless it already shows the no_track text, so that
					// message stays visible after a stop.
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
					{
						setTitleText("");
					}
					break;
				// Paused: the play button returns and the time starts blinking until play or stop
				// arrives.
				case Paused:
					setPlayPauseVisibility(false);
					if (progressBlinker != null)
					{
						progressBlinker.start();
					}
					break;
				default:
					break;
				}
				// Rows show per-track playback state, so every state change redraws the list;
				// recyclerView is set in onCreate and not checked here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev516441.app746245.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates move the seek bar when it exists and always update the time
				// text, formatted by TimeFormatter.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev516441.app746245.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// A null or empty text becomes the no_track string. A non-empty text arriving
				// while the player is stopped is replaced by an empty title unless the screen
				// currently shows no_track; for example statusText "Song A" with state Stopped
				// gives an empty title.
				String status = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.NOW_PLAYING_TEXT");
				if ((status != null) && (status.length() != 0))
				{
					if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped))
					{
						if (statusText != null)
						{
							String noTrackText = getString(R.string.no_track);
							if (!statusText.equals(noTrackText))
							{
								status = "";
							}
						}
					}
				}
				else
				{
					status = getString(R.string.no_track);
				}
				setTitleText(status);
			}
			else if ("com.mivorio.dev516441.app746245.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev516441.app746245.broadcast.ERROR".equals(action))
			{
				// Player errors replace the title text; a missing message leaves the title
				// unchanged.
				String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTitleText(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receiver class for the SetRingtoneService BroadcastMessage
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev516441.app746245.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receiver class for the PlaylistManager BroadcastMessage
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// A loaded playlist replaces the field, takes repeat OFF and the current shuffle mode,
			// goes to the player, refreshes the list and is saved back through the manager.
			if ("com.mivorio.dev516441.app746245.Radio211411.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// forceSync is computed before the field is replaced, so it compares the player's
				// list with the old playlist; it is true only when the service is bound and either
				// has no playlist or plays this one, which also makes the later audioService use
				// non-null.
				boolean forceSync = false;
				if (audioService != null)
				{
					if ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))
					{
						forceSync = true;
					}
				}
				RepeatMode repeatMode = RepeatMode.OFF;
				// Read while the field still holds the old playlist, so the user's shuffle setting
				// carries over to the new one.
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist playlist = Radio211411_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Radio211411.this.playlist = playlist;
					Radio211411.this.playlist.repeatMode = repeatMode;
					Radio211411.this.playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(Radio211411.this.playlist);
					refreshList();
					savePlaylist();
					if (forceSync)
					{
						audioService.setPlaylist(Radio211411.this.playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// After the swap, a paused player of this list restarts the time blinking that
					// a new list would otherwise lose.
					if ((audioService != null) && isPlayingThisPlaylist())
					{
						if (audioService.getState() == PlaybackState.Paused)
						{
							if (progressBlinker != null)
							{
								progressBlinker.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev516441.app746245.Radio211411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist was available, so the resources are expanded instead;
				// PLAYLIST_EXPANDED then delivers the result.
				startPlaylistExpand();
			}
			else if ("com.mivorio.dev516441.app746245.Radio211411.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same adoption as PLAYLIST_LOADED but without savePlaylist, because
				// startPlaylistExpand asks the manager to save after expanding; the spinner is
				// hidden even when no playlist arrived.
				boolean forceSync = false;
				if (audioService != null)
				{
					if ((audioService.getPlaylist( ) == null) || audioService.getPlaylist().isSamePlaylist(playlist))
					{
						forceSync = true;
					}
				}
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist playlist = Radio211411_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Radio211411.this.playlist = playlist;
					Radio211411.this.playlist.repeatMode = repeatMode;
					Radio211411.this.playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(Radio211411.this.playlist);
					refreshList();
					if (forceSync)
					{
						audioService.setPlaylist(Radio211411.this.playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshSpinner();
			}
			else if ("com.mivorio.dev516441.app746245.Radio211411.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev516441.app746245.Radio211411.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only an expand error ends the refresh spinner; load and save errors are ignored.
				String sStatus = intent.getStringExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS");
				if (sStatus != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(sStatus);
					switch (playlistStatus)
					{
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Class for interacting with the main interface of the service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder hands out its service through serviceReference.get(); the checks below
			// allow for a null result.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;

			// Runs before the playlist hand-off, so a player already busy with this list shows its
			// title, time and buttons at once.
			updatePlaybackUi();
			if ((audioService != null) && isPlayingThisPlaylist())
			{
				if (audioService.getState() == PlaybackState.Paused)
				{
					if (progressBlinker != null)
					{
						progressBlinker.start();
					}
				}
			}

			// If the player has no tracks it takes this playlist without auto-play. If it already
			// plays the same playlist, this screen adopts the player's instance so index and state
			// match, and the adapter is pointed at it.
			if ((playlist != null) && (audioService != null))
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				{
					if (playlist.isSamePlaylist(audioServicePlaylist))
					{
						playlist = audioServicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(playlist);
						}
					}
				}
				// canPlay is true when the player is stopped, or paused on some other list; a
				// pause on this list is left alone so reopening the screen does not restart it.
				boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist());
				// An explicit auto-play row wins over plain auto-play from row 0, and both
				// requests are consumed even when canPlay is false.
				if (autoPlayTrackIndex >= 0)
				{
					if (canPlay)
						playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Class for interacting with the main interface of the cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			// The cache service is told its data file name and asked to load the activity's cache
			// file before anything uses it.
			audioCacheService.setCacheFile("audio_cache.dat");
			audioCacheService.loadCacheIfNeeded("Radio211411_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// The cache handle is dropped together with the binding.
			audioCacheHandle = null;
		}
	};

	// blinks the current time while playback is paused
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the time view between visible and invisible, giving the paused
			// blink.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(progressVisible ? View.VISIBLE: View.INVISIBLE);
				progressVisible = !progressVisible;
			}
		}
	});

	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Reads the position directly from the service and reposts itself after one second
			// only while the player is playing, so polling ends on pause or stop without explicit
			// cancelling.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getPosition();
					// getPosition returns -1 when there is no position; the time then shows 0:00.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// Reposted on the seek bar when it exists, otherwise on the time view.
						seekBar.postDelayed(this, 1000);
					}
				}
				else
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						setTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	private boolean isNewUrl(String url)
	{
		// True for any non-null url except the one that last failed; for example, with lastBadUrl
		// "u" a second request for "u" returns false and the dialog shows no stream metadata.
		return ((url != null) && !url.equals(lastBadUrl));
	}

	/**
	 * Called from the stream loader's callback with metadata or TrackMetadata.empty(); it clears
	 * the fetch state at once, then posts the dialog work to the main-thread handler.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		currentTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					// empty() is matched by reference, so only that very instance, or null, shows
					// the plain title without stream lines.
					if ((metadata == null) || (metadata == TrackMetadata.empty()))
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String CRLF = System.getProperty("line.separator"); 
						// With a song title, two line separators and the song follow the station
						// title; station "Radio X" and song "Tune" give "Radio X", a blank line,
						// then "Tune".
						trackInfoTitle = (metadata.getSongTitle().length() > 0)
							? item.title + CRLF + CRLF + metadata.getSongTitle()
							: item.title;

						// Five lines from the stream's status: online or offline, current and
						// unique listeners, peak, maximum and bitrate, each formatted by its
						// string resource.
						StringBuilder shoutcast = new StringBuilder();
						// A nonzero status counts as online.
						shoutcast.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						shoutcast.append(CRLF);
						shoutcast.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
						shoutcast.append(CRLF);
						shoutcast.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
						shoutcast.append(CRLF);
						shoutcast.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
						shoutcast.append(CRLF);
						shoutcast.append(getString(R.string.metadata_bitrate, metadata.bitrate));
						trackInfoShoutcast = shoutcast.toString();
					}

					// Streams have no tag data, so artist, album and year are blank and
					// onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// removeDialog(3) closes and discards the progress dialog first, then dialog 2
					// opens with the fields just set.
					showDialog(2);

					isNewUrl(item.url);
				}
			});
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener that tells them apart by the which argument; the cancel
		// listener covers back and outside taps, which never reach the buttons.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Keeps the ringtone kind and row, then asks the user to open the system write-settings screen
	 * for this package; its result returns as request code 50 to onActivityResult. Declining or
	 * cancelling clears the pending values.
	 */
	private void requestWriteSettingsPermission(final int requestWhichRingtone, final int rowId)
	{
		pendingRequestCode = requestWhichRingtone;
		pendingTrackIndex = rowId;
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev516441.app746245"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Second step after write-settings access: checks external storage permission. Without it,
	 * either a rationale dialog or a direct request follows, with the ringtone kind as request
	 * code so onRequestPermissionsResult can map 1, 2 or 3 back. With it, the ringtone is set at
	 * once.
	 */
	private void requestRingtonePermission(final int requestWhichRingtone, final int rowId)
	{
		pendingRequestCode = requestWhichRingtone;
		pendingTrackIndex = rowId;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// explain to the user first, then request the permission if they agree
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode still holds the kind here because only the
								// negative button and cancel clear it.
								ActivityCompat.requestPermissions(Radio211411.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestWhichRingtone);
			}
		}
		else
		{
			// Permission has already been granted
			switch (requestWhichRingtone)
			{
			// Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets
			// nothing but still clears the pending values.
			case 1:
				setAsRingtone(rowId, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(rowId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(rowId, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track and playback state when it plays the same playlist.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		// Nothing happens without a bound service or a new playlist. When the service holds no
		// playlist the new one is handed over directly.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null)
			{
				Playlist.ensureInitialized();
				// When the service's list equals the current field only the playback state is
				// copied. Otherwise a service list that is not the same playlist makes the method
				// return without touching the player.
				if (!audioServicePlaylist.equals(playlist))
				{
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// The service's index is kept when it still points at the item the player is
					// on. Otherwise the current item is searched in the new list, first as an
					// item, then by url. For example, player item at service index 4 but index 4
					// now holds another track, and the search finds it at 2, so the new list's
					// index becomes 2.
					int currentIndex = audioServicePlaylist.getCurrentIndex();
					if ((currentIndex == -1) ||
						!AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						// try to set playlist index from the current player item
						currentIndex = -1;
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOf(currentItem.url);
							}
						}
					}
					// An index of -1 or out of range leaves the new list's own current index as it
					// was.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes the player's state so rows and saved state match what is
				// playing.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev516441.app746245.MivorioActivity#getActivityTypeForAnalytics()
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		// Type label read by MivorioActivity for analytics.
		return "Radio";
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev516441.app746245.MivorioActivity#getActivityTitleForAnalytics()
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio211411_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Candidate parent activities come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static helper with the "material" key.
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		// Code 50 is the write-settings screen opened by requestWriteSettingsPermission. With
		// access granted and a request pending, the flow continues to the storage check; otherwise
		// the pending request is dropped.
		case 50:
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
				{
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		default:
			break;
		}
		// The superclass sees every result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				// Play hands this playlist to the player before sending the play action, so the
				// service plays this list even if it held another; the index is the list's current
				// one, or 0 without a list.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the player is on this list, previous and next go to the service. Otherwise
				// only the local current index moves and the rows redraw, so the highlighted row
				// changes with no sound.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Only SEQUENTIAL switches to SHUFFLE; any other mode, null included, switches to
				// SEQUENTIAL.
				ShuffleMode shuffleMode = getPlaylistMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// The button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
				// playlist or mode counts as OFF.
				RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : RepeatMode.OFF;
				switch (repeatMode)
				{
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Obtained here because onStart, which runs after onCreate, registers the receivers with
		// it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio211411_activity_title);

		// The music_controls stub is filled with the radio_controls layout; NO_ID lets the
		// inflated views keep the ids from that layout, which the button lookups below rely on.
		ViewStub button = (ViewStub)findViewById(R.id.music_controls);
		if (button != null)
		{
			button.setLayoutResource(R.layout.radio_controls);
			button.setInflatedId(View.NO_ID);
			View buttons = button.inflate();
			if (buttons == null)
			{
				button.setVisibility(View.GONE);
			}
		}
		// Each button is looked up once and gets this activity as click listener; a layout without
		// one is skipped.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}
		// recyclerView is used later without null checks, so the audio_main layout must contain
		// R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means unset. The app name id is read from the app only once.
		if (appNameId == -1)
		{
			appNameId = AppInfo.getAppNameId(this);
		}

		// true if track info was shown or being fetched when the Activity was recreated
		boolean trackInfoPending = false;

		// Restores the dialog texts, title, spinner and expandable flags. A showing dialog or a
		// fetch under way marks track info as pending, which affects the load below.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTitleText(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// "AutoPlayTrack" picks a row to play once the service and playlist are ready;
		// "fromNotification" suppresses plain auto-play.
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// auto-play only in a newly created Activity that was not opened from the notification
		autoPlayPending = ((savedInstanceState == null) && (fromNotification == false));

		// get a playlist from the PlaylistManager if it is still running,
		// otherwise create a playlist
		if (Radio211411_PlaylistManager.isLoading(this))
		{
			// PlaylistManager is busy loading a playlist,
			if (savedInstanceState == null)
			{
				// this is a newly created Activity
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio211411_track_types,
					R.array.Radio211411_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Radio211411_PlaylistManager.isExpanding(this))
			{
				showRefreshSpinner();
			}
		}
		else
		{
			// PlaylistManager is idle, check to see if we need to load a playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio211411_track_types, R.array.Radio211411_track_files);
			// An idle manager with an expandable playlist is sent a LOAD for the saved file with a
			// maximum age; the age drops to zero when track info was showing, so the answer is
			// either a loaded list or PLAYLIST_NOT_LOADED, which starts an expand.
			if (playlistExpandable)
			{
				// show the refresh icon in the Action Bar
				refreshNeeded = true;

				// track info was being displayed when Activity was recreated,
				// cannot replace playlist when track info item is displayed
				long maxAgeMillisecs = 0x5265c00;
				if (showingTrackInfo || trackInfoPending)
				{
					maxAgeMillisecs = 0;
				}

				Intent intent1 = new Intent("com.mivorio.dev516441.app746245.Radio211411.PlaylistManager.action.LOAD", null, this, Radio211411_PlaylistManager.class);
				intent1.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211411_playlist.json");
				intent1.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
				startService(intent1);
			}
			else
			{
				// no downloading required, populate the list now
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.folder = "Radio211411/radio_playlist_746245_516441_211411";
				expander = expander.fromResources(
					this,
					R.array.Radio211411_track_files,
					R.array.Radio211411_track_titles,
					R.array.Radio211411_track_descriptions,
					R.array.Radio211411_track_types);
				expander.expandMode = ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build(); 
				refreshList();
			}
		}

		// Volume keys on this screen change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// Starts from theme colors; onToolbarSwatchReady later applies the real toolbar color.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		// Progress dialog for a track info fetch. Cancelling it stops the loader and discards the
		// dialog so the next showDialog(3) builds it again and onPrepareDialog starts a new fetch.
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (currentTask != null)
					{
						currentTask.cancel(true);
						currentTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;

		// The info dialog is built once around trackInfoView; its content is filled each time in
		// onPrepareDialog, and both OK and cancel end showingTrackInfo.
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					showingTrackInfo = false;
				}
			});

			return builder.create();

		default:
			return super.onCreateDialog(id);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		MenuItem shareItem;
		// With sharing visible the share entry is forced into the toolbar with its icon; otherwise
		// it is removed from the menu.
		if (shareMenuVisible)
		{
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// get the refresh item so we can use it later to turn the refresh animation off and on
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
			{
				showRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	// called when a delayed ad load is ready
	@Override
	public void onDelayedAdLoad()
	{
		// Loads the banner again into the same layout once the delayed ad load is ready.
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Stops a running info loader and forgets the pending row before the activity goes away.
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean itemHandled = true;
		switch (item.getItemId())
		{
			case R.id.share:
			{
				// Share text comes from the player when it has a track: the listening_to text
				// around the now-playing title, then the url. Otherwise it comes from the
				// playlist's current row; for example title "Song" with url U gives
				// listening_to("Song") followed by a space and U.
				String spTitle = "";
				if ((audioService != null) && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
					{
						spTitle = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.hasUrl())
					{
						if (spTitle.length() > 0)
						{
							spTitle += " ";
						}
						spTitle += currentItem.url;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					spTitle = buildNowPlayingText(playlist.getCurrentItem());
				}

				// With nothing to share, the text names the app through appNameId.
				if (spTitle.length() == 0)
				{
					String appName = AppInfo.getAppName(this, appNameId);
					spTitle = getString(R.string.listening_to, appName);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, spTitle);
				startActivity(intent);
			}
			break;

			case R.id.refresh:
				// remember the list position
				savePosition();

				// start expanding the playlist in the PlaylistManagerService
				startPlaylistExpand();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// The shuffle items change the mode yet report unhandled, so the superclass also
			// receives them.
			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				itemHandled = false;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				itemHandled = false;
				break;

			// Repeat items are only applied with a playlist; without one they go to the
			// superclass.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
				}
				else
				{
					itemHandled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
				else
				{
					itemHandled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					itemHandled = false;
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			default:
				itemHandled = false;
		}

		// Items not handled here, or marked unhandled, are passed to the superclass.
		if (!itemHandled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position and playback state are stored on each pause so they survive the
		// activity going away.
		savePosition();
		leavingForConfigChange = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// Runs on every showing of dialog 2. Title, artist, album, year, stream status and
			// description each get a heading, a rule line and a text; a section whose text is null
			// or empty has all three hidden.
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					String title;
					// An empty title falls back to the track_has_no_title string.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					{
						title = trackInfoTitle;
					}
					else
					{
						title = getString(R.string.track_has_no_title);
					}
					textView.setText(title);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, when the description's
						// height is known.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			// get the track info next
			if (pendingTrackItem != null)
			{
				final AudioItem item = pendingTrackItem;
				// Live streams fetch stream metadata with TrackInfoLoader, unless isNewUrl says
				// this url already failed, in which case the dialog shows the title only.
				if (item.source.isLiveStream())
				{
					// get the stream metadata unless this url already failed
					if (isNewUrl(item.url))
					{
						pendingTrackItem = item;
						TrackInfoLoader.FetchCallback progressHandler = new TrackInfoLoader.FetchCallback()
						{
							@Override
							public void onMetadata(final TrackMetadata metadata)
							{
								showTrackInfo(item, metadata);
							}

							@Override
							public void onError(final String url, final int errorCode)
							{
								// Not a status page, or no page: the url is remembered as bad.
								if ((errorCode == -1) || (errorCode == -3))
								{
									lastBadUrl = url;
								}
							}
						};
						// The loader is kept in currentTask so cancelling the progress dialog can
						// stop it.
						TrackInfoLoader loader = new TrackInfoLoader(progressHandler);
						currentTask = loader;
						loader.execute(item.url);
					}
					else
					{
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else
				{
					pendingTrackItem = item;
					// Files and non-live streams read tags through a TrackInfoCallback, which
					// closes the progress dialog and opens dialog 2.
					TrackInfoCallback progressHandler = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							currentTask = null;
							pendingTrackItem = null;
							removeDialog(3);
							// The file's tags fill artist, album and year; a file without tags
							// shows the title and description only.
							trackInfoTitle = item.title;
							trackInfoArtist = (info != null) ? info.artist : "";
							trackInfoAlbum = (info != null) ? info.album : "";
							trackInfoYear = (info != null) ? info.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};

					// Asset tracks open a file descriptor inside the app's assets; the path is the
					// playlist folder plus the url, for example folder "F" and url "a.mp3" give
					// "F/a.mp3", while an empty folder uses the url alone.
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(progressHandler);
						currentTask = task;
						try
						{
							String fileName = item.url;
							String folder = (playlist != null) ? playlist.folder : "Radio211411/radio_playlist_746245_516441_211411";
							if ((folder != null) && !"".equals(folder))
							{
								fileName = folder + "/" + item.url;
							}
							AssetManager manager = getAssets();
							AssetFileDescriptor file = manager.openFd(fileName);
							task.execute(file);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							currentTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										Toast.makeText(Radio211411.this, R.string.asset_not_found_message, Toast.LENGTH_LONG).show();
										removeDialog(3);
									}
								});
							}
						}
					}
					else
					{
						// Other tracks are read from their url by StreamInfoLoader.
						StreamInfoLoader loader = new StreamInfoLoader(progressHandler);
						currentTask = loader;
						loader.execute(item.url);
					}
				}
			}
			else
			{
				// With no pending row the progress dialog is removed at once, posted so it runs
				// after this call.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request codes 1, 2 and 3 come from requestRingtonePermission(). The row is taken
		// from pendingTrackIndex.
		switch (requestCode)
		{
		case 1:
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}

		case 2:
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}

		case 3:
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Ads are refreshed on restart only for expandable playlists.
		if (playlistExpandable)
		{
			AdManager.refresh();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks the coming destroy as a configuration change; onPause resets the flag.
		leavingForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// The pending row is saved so a recreated activity counts the fetch as pending in
		// onCreate.
		if (pendingTrackItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the dialog shows;
		// otherwise no offset is stored and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Playback mode is reread on every start, so a changed preference takes effect when the
		// screen returns.
		playbackMode = PodcastPreferences.getPlaybackMode(this);

		// The bind happens only when neither bound nor pending, so repeated starts do not stack
		// bindings; the START action carries the same player type extra as every other request.
		if (!serviceBound && !serviceBindPending)
		{
			serviceBindPending = true;
			Intent audioIntent = new Intent("com.mivorio.dev516441.app746245.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound records whether bindService succeeded, so onStop unbinds only a binding
			// that exists.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null; onStop nulls them, so every
		// start registers exactly one of each.
		if (audioServiceReceiver == null)
		{
			IntentFilter playerFilter = new IntentFilter("com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED");
			playerFilter.addAction("com.mivorio.dev516441.app746245.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerFilter.addAction("com.mivorio.dev516441.app746245.broadcast.POSITION_CHANGED");
			playerFilter.addAction("com.mivorio.dev516441.app746245.broadcast.TRACK_CHANGED");
			playerFilter.addAction("com.mivorio.dev516441.app746245.broadcast.ERROR");
			playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev516441.app746245.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter pmFilter = new IntentFilter("com.mivorio.dev516441.app746245.Radio211411.PlaylistManager.broadcast.PLAYLIST_LOADED");
			pmFilter.addAction("com.mivorio.dev516441.app746245.Radio211411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			pmFilter.addAction("com.mivorio.dev516441.app746245.Radio211411.PlaylistManager.broadcast.PLAYLIST_SAVED");
			pmFilter.addAction("com.mivorio.dev516441.app746245.Radio211411.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			pmFilter.addAction("com.mivorio.dev516441.app746245.Radio211411.PlaylistManager.broadcast.ERROR");
			pmFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, pmFilter);
			}
		}

		// Shows the current playback state at once instead of waiting for the next broadcast.
		updatePlaybackUi();
	}

	/**
	 * Reconciles the cache service's entries with files on disk and with the player's state, in
	 * the background, for every row. radio must be set before execution, since every step reads
	 * through it.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio211411 radio;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			boolean dataChanged = false;
			if ((radio.playlist != null) && (radio.audioCacheService != null))
			{
				// Both cache settings are read once per pass, so a change mid-pass applies on the
				// next run.
				boolean offlineEnabled = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
				if (radio.audioService != null)
				{
					// the service is bound, sync the cache states with the service state
					boolean isSamePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					AudioItem currentItem = isSamePlaylist ? radio.audioService.getCurrentItem() :
						AudioItem.empty();
					int count = radio.playlist.size();
					// The loop checks isCancelled on each row so onStop's cancel ends the pass
					// early.
					for (int i = 0; (i < count) && !isCancelled(); ++i)
					{
						AudioItem item = radio.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.url;
							boolean isCurrentItem = item.isSameTrack(currentItem);
							if (radio.audioCacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);

								// sync the Saved state
								if (cacheItem.saved)
								{
									boolean fileExists = false;
									if (offlineEnabled)
									{
										if (radio.audioCacheService != null)
										{
											String cachePath = cacheItem.fileName;
											if ((cachePath != null) && (cachePath.length() > 0))
											{
												cachePath = radio.audioCacheService.getCachedPath(cachePath);
												if (new File(cachePath).exists())
												{
													fileExists = true;
												}
											}
										}
									}
									if (!fileExists)
									{
										radio.audioCacheService.setSaved(uri, false);
										dataChanged = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED)
								{
									boolean fileExists = false;
									if (offlineEnabled)
									{
										if (radio.audioCacheService != null)
										{
											String cachePath = cacheItem.fileName;
											if ((cachePath != null) && (cachePath.length() > 0))
											{
												cachePath = radio.audioCacheService.getCachedPath(cachePath);
												if (new File(cachePath).exists())
												{
													fileExists = true;
												}
											}
										}
									}
									if (fileExists)
									{
										radio.audioCacheService.setSaved(uri, true);
									}
									else
									{
										radio.audioCacheService.setStatus(uri, CacheState.NONE);
									}

									dataChanged = true;
								}

								// sync auto-download plus auto-download queue
								CacheState state = cacheItem.state;
								// Queued entries start downloading when auto-download is on,
								// except live streams and items that cannot be downloaded.
								if (queueEnabled && (state == CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.source.isLiveStream())
									{
										radio.audioCacheService.download(item.url);
									}
								}
								else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING))
								{
									if (!isSamePlaylist || !isCurrentItem)
									{
										radio.audioCacheService.setStatus(uri, CacheState.STOPPED);
										dataChanged = true;
									}
								}
							}
							// The current row takes STREAMING or PLAYING while the player plays,
							// and PAUSED while it is paused; a stopped player leaves the row's
							// state as it is.
							if (isSamePlaylist)
							{
								// update UI from the service state
								if (isCurrentItem)
								{
									if (radio.audioService.isPlaying())
									{
										if (radio.audioService.isStreaming())
										{
											radio.audioCacheService.setStatus(uri, CacheState.STREAMING);
										}
										else
										{
											radio.audioCacheService.setStatus(uri, CacheState.PLAYING);
										}
										dataChanged = true;
									}
									else if (radio.audioService.isPaused())
									{
										radio.audioCacheService.setStatus(uri, CacheState.PAUSED);
										dataChanged = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// Without a bound player only the saved and downloaded states are reconciled;
					// playback states are left alone.
					int count = radio.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); ++i)
					{
						AudioItem item = radio.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.url;
							if (radio.audioCacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);

								// sync the Saved state
								if (cacheItem.saved)
								{
									boolean fileExists = false;
									if (offlineEnabled)
									{
										if (radio.audioCacheService != null)
										{
											String cachePath = cacheItem.fileName;
											if ((cachePath != null) && (cachePath.length() > 0))
											{
												cachePath = radio.audioCacheService.getCachedPath(cachePath);
												if (new File(cachePath).exists())
												{
													fileExists = true;
												}
											}
										}
									}
									if (!fileExists)
									{
										radio.audioCacheService.setSaved(uri, false);
										dataChanged = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED)
								{
									boolean fileExists = false;
									if (offlineEnabled)
									{
										if (radio.audioCacheService != null)
										{
											String cachePath = cacheItem.fileName;
											if ((cachePath != null) && (cachePath.length() > 0))
											{
												cachePath = radio.audioCacheService.getCachedPath(cachePath);
												if (new File(cachePath).exists())
												{
													fileExists = true;
												}
											}
										}
									}
									if (fileExists)
									{
										radio.audioCacheService.setSaved(uri, true);
									}
									else
									{
										radio.audioCacheService.setStatus(uri, CacheState.NONE);
									}

									dataChanged = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(dataChanged);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean dataChanged = (Boolean)result;
			// A cancelled pass does not redraw; otherwise the list redraws only when some entry
			// changed.
			if (!isCancelled())
			{
				if (dataChanged && (radio.recyclerView != null))
				{
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// A save is skipped while the manager is busy, so it does not race a running save or
		// expand. A non-expandable playlist is never saved here.
		if (playlistExpandable && !Radio211411_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		// The cache pass is cancelled before the cache binding it reads is released.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds when bound or still pending, since a pending bind has already been registered
		// with bindService.
		if (serviceBound || serviceBindPending)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// Receivers are unregistered and nulled so the next onStart registers fresh ones.
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped; they are looked up again on use, and updatePlaybackUi rewrites
		// the title because trackTitleView is null.
		trackTitleView = null;
		seekBar = null;

		hideRefreshSpinner();
		if (progressBlinker != null)
		{
			progressBlinker.stop();
		}
	}

	// called by MivorioActivity after it has finished setting up the colors for the Toolbar
	@Override
	protected void onToolbarSwatchReady(int multiToolbarColor, int singleToolbarColor)
	{
		// -1 means no multi-toolbar color, which leaves the controls' background unchanged.
		if (multiToolbarColor != -1)
		{
			swatchColor = multiToolbarColor;
			LinearLayout buttons = (LinearLayout)findViewById(R.id.music_controls);
			if (buttons != null)
			{
				buttons.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarTheme(singleToolbarColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private void applyToolbarTheme(int toolbarColor)
	{
		// With -1 the text color comes from the toolbar theme's text color when that theme
		// resolves, else the previous color stays; any other value is used directly.
		if (toolbarColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			textColor = toolbarColor;
		}
		toolbarTextColor = textColor;
		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			// The secondary color is derived from the chosen text color through the same toolbar
			// theme.
			toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
		}
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
		{
			// Play, pause, stop and the two labels are tinted with the main text color.
			playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleLabel = (TextView)findViewById(R.id.track_title);
		if (titleLabel != null)
		{
			titleLabel.setTextColor(textColor);
		}
		TextView timeLabel = (TextView)findViewById(R.id.time_current);
		if (timeLabel != null)
		{
			timeLabel.setTextColor(textColor);
		}
		ImageView stopImage = (ImageView)findViewById(R.id.stop);
		if (stopImage != null)
		{
			stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only with a bound service and a playlist that isSamePlaylist reports as the
		// player's list; most UI updates depend on this.
		boolean isThisPlaylist = (audioService != null) &&
			(playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
		return isThisPlaylist;
	}

	private boolean canWriteSettings()
	{
		boolean granted = true;
		// Before Android M no write-settings grant exists, so access counts as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			granted = Settings.System.canWrite(this);
		}
		return granted;
	}

	private boolean hasPhoneService()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as having phone service; only a PHONE_TYPE_NONE
		// device has none.
		boolean hasService = (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return hasService;
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The mode goes to the player, to this playlist and to the "REPEAT_MODE" preference,
		// committed synchronously; a non-empty message is toasted.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516441.app746245.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	private void savePlaylist()
	{
		// The playlist is handed to the manager before SAVE starts, so the service saves this list
		// to "Radio211411_playlist.json".
		Intent intent = new Intent("com.mivorio.dev516441.app746245.Radio211411.PlaylistManager.action.SAVE", null, this, Radio211411_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211411_playlist.json");

		// hand the current playlist to the PlaylistManager
		Radio211411_PlaylistManager.setCurrentPlaylist(playlist);

		// now start saving the playlist
		startService(intent);
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		// The playlist's mode wins, then the player's, then SEQUENTIAL when neither exists.
		Playlist.ShuffleMode mode = null;
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		// The mode goes to this playlist, to the player's playlist even when that is another list,
		// and to the "PLAYLIST_MODE" preference.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516441.app746245.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	@Override
	public void onItemClick(int index)
	{
		// Negative indexes from the adapter are ignored.
		if (index < 0)
		{
			return;
		}

		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		// Each entry's group id names the action and its item id carries the row, which
		// onContextItemSelected decodes; the ringtone entry also needs phone service.
		if ((playlist != null) && playlist.isValidIndex(index))
		{
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}

		// The adapter adds playback and cache entries; the row counts as current only when the
		// player is on this list and this row is its current index.
		if (playlist != null && playlist.getItem(index) != null) {
			boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
			PlaylistAdapter.addTrackEntries(menu, index, playlist.getItem(index), current, current && audioService.isPlaying(),
					audioCacheService != null ? audioCacheService.getCacheItem(playlist.getItem(index).url) : null);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row index; -1 marks an entry without a row, handled by the
		// superclass.
		int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		boolean trackAnalytics = false;
		int menuGroup = item.getGroupId();
		// Track info stores the row and shows dialog 3, whose onPrepareDialog starts the fetch.
		if (menuGroup == 6)
		{
			// track info
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					audioItem.source.isLiveStream();
					pendingTrackItem = audioItem;
					showDialog(3);
				}
			}
		}
		else if (menuGroup == 1)
		{
			// ringtone
			if (ringtoneEnabled)
			{
				// Each ringtone kind first needs write-settings access, then storage permission;
				// with access already granted the storage step runs directly.
				if (canWriteSettings())
				{
					requestRingtonePermission(1, index);
				}
				else
				{
					requestWriteSettingsPermission(1, index);
				}
			}
		}
		else if (menuGroup == 2)
		{
			// notification sound
			if (notificationEnabled)
			{
				if (canWriteSettings())
				{
					requestRingtonePermission(2, index);
				}
				else
				{
					requestWriteSettingsPermission(2, index);
				}
			}
		}
		else if (menuGroup == 3)
		{
			// alarm sound
			if (alarmEnabled)
			{
				if (canWriteSettings())
				{
					requestRingtonePermission(3, index);
				}
				else
				{
					requestWriteSettingsPermission(3, index);
				}
			}
		}
		else if (menuGroup == 4)
		{
			// share
			if (shareEnabled)
			{
				// Shares the row's text from buildNowPlayingText, falling back to the app name
				// when that text is empty.
				Intent intent = null;
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null)
					{
						String spTitle = buildNowPlayingText(item2);
						if (spTitle.length() == 0)
						{
							String appName = AppInfo.getAppName(this, appNameId);
							spTitle = getString(R.string.listening_to, appName);
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, spTitle);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null)
				{
					startActivity(intent);
				}
			}
		}
		else if (menuGroup == 11)
		{
			// download and play
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
				{
					// Download and play builds a PendingIntent that plays this row on the player
					// after the download, carrying the playlist id, the manager's action prefix,
					// the title and a PendingIntent that reloads the saved playlist. Each
					// PendingIntent gets its own request code from IdGenerator so neither replaces
					// the other.
					int requestCode = IdGenerator.next();
					Playlist playlist = this.playlist;
					String title = audioItem.title;

					Intent finishedIntent = new Intent("com.mivorio.dev516441.app746245.audio.action.PLAY", null, this, AudioService.class);
					finishedIntent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", index);
					finishedIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
					if (playlist != null)
					{
						finishedIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_ID", playlist.id);
					}
					finishedIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_MANAGER_PREFIX", Radio211411_PlaylistManager.getActionPrefix());
					if ((title != null) && !title.isEmpty())
					{
						finishedIntent.putExtra("com.mivorio.dev516441.app746245.extra.TITLE", title);
					}
					Intent loadPlaylistIntent = Radio211411_PlaylistManager.createLoadIntent(this, "Radio211411_playlist.json");
					finishedIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

					PendingIntent playIntent = PendingIntent.getService(this, requestCode, finishedIntent, 0);
					if (playIntent != null)
					{
						// A bound cache service is called directly; otherwise the DOWNLOAD action
						// is sent to it with the url and the play intent.
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(audioItem.url, false, true, playIntent);
						}
						else
						{
							Intent cacheIntent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", audioItem.url);
							cacheIntent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY_INTENT", playIntent);
							startService(cacheIntent);
						}
						trackAnalytics = true;
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
		else if (menuGroup == 12)
		{
			// download
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
				{
					// Plain download uses the bound service when present, otherwise a DOWNLOAD
					// action without auto-play.
					if (audioCacheService != null)
					{
						audioCacheService.download(audioItem.url);
					}
					else
					{
						Intent cacheIntent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", audioItem.url);
						cacheIntent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
				}
			}
		}
		else if (menuGroup == 13)
		{
			// remove from the download queue
			if ((playlist != null) && (audioCacheService != null))
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					audioCacheService.cancelDownload(audioItem.url);
				}
			}
		}
		else if ((menuGroup == 14) || (menuGroup == 15))
		{
			// Groups 14 and 15 both play the row.
			playTrack(index);
			trackAnalytics = true;
		}
		else if (menuGroup == 16)
		{
			// pause
			if (audioService != null)
			{
				// Pause and stop act only on the row the player is on in this list; other rows do
				// nothing.
				if ((playlist != null) &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
		}
		else if (menuGroup == 17)
		{
			// stop
			if (audioService != null)
			{
				if ((playlist != null) &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
		}
		else if (menuGroup == 18)
		{
			// seek to start
			if ((audioService != null) && (playlist != null))
			{
				// The current row has its player track reset and stored progress zeroed; any other
				// row only has stored progress zeroed, and only with a bound cache service.
				boolean updateDisplay = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.resetTrack();
					if (audioCacheService != null)
					{
						audioCacheService.setProgress2(playlist.urlAt(index), 0);
					}
					updateDisplay = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setProgress2(playlist.urlAt(index), 0);
					updateDisplay = true;
				}
				if (updateDisplay)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		else if (menuGroup == 19)
		{
			// remove from the cache
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					// Deletes the cached file through the bound service, or through the DELETE
					// action when unbound.
					if (audioCacheService != null)
					{
						audioCacheService.deleteCache(audioItem.url);
					}
					else
					{
						Intent cacheIntent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", audioItem.url);
						startService(cacheIntent);
					}
				}
			}
		}
		else
		{
			// Unknown groups go to the superclass without the analytics step.
			return super.onContextItemSelected(item);
		}

		if (trackAnalytics)
		{
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	/**
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", followed by
	 * the url when showsUrl() is true. Without a title only the url is used. Non-empty text is
	 * wrapped in the listening_to string, and empty text is returned as is.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		StringBuilder spTitle = new StringBuilder();

		// A null item gives an empty string.
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				spTitle.append(title);
				// The parenthesis lists only the parts present, comma-separated in the order
				// artist, album, year; an item with none of them gets no parenthesis.
				if (hasArtist || hasAlbum || hasYear)
				{
					spTitle.append(" (");
					if (hasArtist)
					{
						spTitle.append(artist);
						if (hasAlbum)
						{
							spTitle.append(", ");
							spTitle.append(album);
						}
						if (hasYear)
						{
							spTitle.append(", ");
							spTitle.append(year);
						}
					}
					else
					{
						if (hasAlbum)
						{
							spTitle.append(album);
							if (hasYear)
							{
								spTitle.append(", ");
								spTitle.append(year);
							}
						}
						else
						{
							if (hasYear)
							{
								spTitle.append(year);
							}
						}
					}
					spTitle.append(")");
				}
				// The url is added after a space whenever item.hasUrl() is true.
				if (item.hasUrl())
				{
					if (spTitle.length() > 0)
					{
						spTitle.append(" ");
					}
					spTitle.append(item.url);
				}
			}
			else
			{
				// An item without a title shares only its url, or nothing when that is empty too.
				String url = item.url;
				if ((url != null) && (url.length() > 0))
				{
					url = item.url;
					spTitle.append(url);
				}
			}
		}

		return (spTitle.length() > 0) ? getString(R.string.listening_to, spTitle.toString()) : "";
	}

	private void showToast(String message)
	{
		// Null or empty messages show nothing.
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setPlayPauseVisibility(boolean playing)
	{
		// The pause button appears only while this playlist is the one playing; for any other list
		// the play button shows even if audio is playing.
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTitleText(String title)
	{
		// statusText is updated even when the title view is missing, so it can be saved and
		// restored.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void setTimeText(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		default:
			// Only the three RingtoneManager types have names; any other value throws.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	private void setAsRingtone(int rowId, int ringtoneType)
	{
		// Setting a sound needs mounted external storage, a valid row, a non-live track and, for a
		// phone ringtone, phone service; each failure shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(rowId) ? playlist.getItem(rowId) : null;
				if (item != null)
				{
					if (item.source.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					boolean hasPhoneService = hasPhoneService();

					// a device without phone service cannot have a phone Ringtone
					if (!hasPhoneService && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// SetRingtoneService does the work from the item, the playlist folder and the
					// type; its result comes back as a broadcast to SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private static String getAnalyticsEventName()
	{
		// Gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * startPlaylistExpand
	 * 
	 * Starts the PlaylistManager service that expands the playlist
	 *
	 */
	private void startPlaylistExpand()
	{
		// A fresh expander with the same folder, id and modes as onCreate's build is handed to the
		// manager as its current playlist; the intent names the four resource arrays and the file
		// to save to after expanding.
		Intent intent = new Intent("com.mivorio.dev516441.app746245.Radio211411.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio211411_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio211411/radio_playlist_746245_516441_211411";
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		Radio211411_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILES_RES_ID", R.array.Radio211411_track_files);
		intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio211411_track_titles);
		intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio211411_track_descriptions);
		intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio211411_track_types);
		intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211411_playlist.json");
		intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		
		// show the refresh spinner in the Action Bar
		showRefreshSpinner();
	}

	private void refreshList()
	{
		// The first call creates the adapter with this activity as item and context listener;
		// later calls only swap its playlist.
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio211411));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			// Scrolls back to the row stored by savePosition, defaulting to the top.
			int itemIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(itemIndex);
			}
		}
		if (playlist != null)
		{
			if (audioService != null)
			{
				// Auto-play fires only when the service is stopped or is paused on another
				// playlist. Either way the request is consumed.
				if (autoPlayTrackIndex >= 0)
				{
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean playing = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
					if (playing)
					{
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
				}
				else if (autoPlayPending)
				{
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean playing = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
					if (playing)
					{
						playTrack(0);
					}
				}
				else
				{
					// Without any auto-play request the method returns before clearing
					// autoPlayPending, which is already false then.
					return;
				}
				autoPlayPending = false;
			}
		}
	}

	private void playTrack(int index)
	{
		// The playlist index moves even when the service is not bound, so the row is selected.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		// The item comes from the adapter; an index it cannot supply plays nothing.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;
		if ((audioItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes updatePlaybackUi rewrite the title from the
			// player.
			trackTitleView = null;
			// When the service is not bound the play intent is also used to bind, and
			// onServiceConnected later updates the UI.
			if (!serviceBound)
			{
				serviceBindPending = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void savePosition()
	{
		if (layoutManager != null)
		{
			// A list with no fully visible row stores 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					// also save the PlaybackState of the playlist
					if (playlist != null)
					{
						// The playlist's playback state name and current index are stored with the
						// position.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		} 
	}

	private void updatePlaybackUi()
	{
		if (audioService != null)
		{
			// Only playback of this list updates the controls; another list's playback leaves them
			// as they are.
			if (isPlayingThisPlaylist())
			{
				if (audioService.hasTrack())
				{
					// The title is rewritten only when the cached view was cleared, by playTrack
					// or onStop, so a broadcast title is not overwritten on every call.
					if (trackTitleView == null)
					{
						setTitleText(audioService.getNowPlayingText());
					}

					int currentSongPosition = audioService.getPosition();
					if (currentSongPosition != -1)
					{
						setTimeText(TimeFormatter.format(currentSongPosition));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						if (currentTimeView != null)
						{
							// Starts once-a-second polling after one second; progressRunnable
							// keeps it going while the player plays.
							currentTimeView.postDelayed(progressRunnable, 1000);
						}
					}
				}
				else
				{
					setTimeText("0:00");
				}
				setPlayPauseVisibility(audioService.isPlaying());
			}
		}
	}

	/**
	 * showRefreshSpinner
	 * 
	 * displays the refresh menu item as a progress indicator
	 *
	 */
	private void showRefreshSpinner()
	{
		// When the refresh item exists its action view is expanded at once; otherwise the request
		// is remembered for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else
		{
			refreshSpinning = true;
		}
	}

	/**
	 * hideRefreshSpinner
	 * 
	 * displays the refresh menu item as a normal menu item (not a progress indicator)
	 * 
	 */
	private void hideRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clears any remembered request too, so a menu created later does not start the spinner.
		refreshSpinning = false;
	}
}
