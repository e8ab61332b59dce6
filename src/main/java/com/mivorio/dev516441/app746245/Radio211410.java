/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * while downloads and cache state go through a bound AudioCacheService. Loading, expanding and
 * saving the playlist is handed to Radio211410_PlaylistManager as service intents, and the results
 * come back as local broadcasts; PlaylistManagerReceiver then swaps in the new list and passes it
 * to the audio service. onStart binds both services and registers three receivers, and onStop
 * saves, unbinds and unregisters, so the bound flags and receiver fields must stay paired across
 * those two calls. Playback commands are intents built from the service's action strings, and
 * AudioServiceReceiver updates the title, time, seek bar and play/pause buttons only while the
 * service holds the same playlist as this screen. The track context menu leads to sound setting
 * (after settings and storage permission checks), sharing, downloads and a track-info dialog that
 * loader tasks fill in the background.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons, and also the item-click and
 * context-menu listener for the playlist adapter; refreshPlaylistView passes this to the adapter
 * three times for those roles.
 */
public class Radio211410 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextListener {
  private static boolean featureEnabled = true;
  /**
   * Shared by every instance; isParentReachable asks it whether the "material" parent can be
   * reached from this activity.
   */
  private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

  /**
   * Group ids for the track context menu. Each entry's item id carries the playlist position, so
   * onContextItemSelected switches on the group id alone. Values 1 to 3 also serve as permission
   * request codes in setSoundWithPermission and onRequestPermissionsResult.
   */
  private static final int MENU_SET_RINGTONE = 1;
  private static final int MENU_SET_NOTIFICATION_SOUND = 2;
  private static final int MENU_SET_ALARM_SOUND = 3;
  private static final int MENU_SHARE_TRACK = 4;

  /**
   * Group id of the "track info" entry; onContextItemSelected handles it outside the main switch.
   */
  private static final int MENU_TRACK_INFO_GROUP = 6;

  /**
   * Group ids for the download, playback and cache entries; onContextItemSelected handles them in
   * the same switch as 1 to 4, so their values must not clash with those.
   */
  private static final int MENU_DOWNLOAD_AND_PLAY_TRACK = 11;
  private static final int MENU_DOWNLOAD_TRACK = 12;
  private static final int MENU_CANCEL_DOWNLOAD = 13;
  private static final int MENU_PLAY = 14;
  private static final int MENU_PLAY_FROM_BEGINNING = 15;
  private static final int MENU_PAUSE = 16;
  private static final int MENU_STOP = 17;
  private static final int MENU_RESET_QUEUE = 18;
  private static final int MENU_DELETE_DOWNLOAD = 19;

  // sound types passed to SetRingtoneService
  private static final int MENU_RINGTONE = 1;
  private static final int MENU_NOTIFICATION_SOUND = 2;
  /**
   * Alarm is 4 rather than 3, so these codes are not the same as the MENU_SET_* request codes.
   * setSoundWithPermission maps 1 to 1, 2 to 2 and 3 to 4, and getSoundTypeName accepts only 1, 2
   * and 4.
   */
  private static final int MENU_ALARM_SOUND = 4;

  /**
   * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills or starts each
   * time they are shown.
   */
  private static final int INFO_DIALOG_ID = 2;
  private static final int LOAD_TASK_DIALOG_ID = 3;

  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;
  /**
   * Whether the refresh menu item is kept. It is true only for expandable playlists and is saved
   * across recreation.
   */
  private boolean needsRefresh;
  /**
   * Set when the refresh animation was requested before the menu item existed; onCreateOptionsMenu
   * replays it once the item is found.
   */
  private boolean refreshPending;
  private Playlist playlist;
  /**
   * Result of Playlist.isExpandable. It chooses between the manager-based loading path and the
   * direct build in onCreate, and it also decides whether onStop saves the playlist and onRestart
   * refreshes ads.
   */
  private boolean playlistExpandable;
  private MenuItem refreshItem;
  /**
   * Pending autoplay requests. Whichever of onServiceConnected and refreshPlaylistView first has
   * both a service and a playlist consumes them; -1 in autoPlayTrack means no specific track was
   * asked for.
   */
  private boolean autoPlayOnCreate;
  private int autoPlayTrack = -1;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
   */
  private boolean retainingInstance;

  private AudioService audioService;
  /**
   * serviceBound is true only after onServiceConnected. bindRequested covers the gap between
   * bindService and that callback, so onStop still unbinds a bind that has not connected yet.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private AudioCacheService audioCacheService;
  /**
   * Holds bindService's return value from onStart and is set true again on connect, so onStop
   * unbinds only when a bind was actually accepted.
   */
  private boolean cacheBound;
  private CacheRefreshTask cacheTask;

  /**
   * Display rotation read once in onCreate; -1 means the display could not be read.
   */
  private int rotation = -1;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private View trackInfoView;
  /**
   * The last text passed to setTrackTitle. It is saved in the instance state and compared with the
   * no_track string to decide whether a stop clears the title.
   */
  private String statusText;
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioStateReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * Created with the activity's fields, so it posts onto the thread that built the activity;
   * loader callbacks use it to show and remove dialogs.
   */
  private final Handler handler = new Handler();

  int appNameId = -1;
  private int toolbarColor;
  private int themeColor = -536870913;
  private int toolbarAccentColor = -536870913;
  /**
   * A sound request parked while a permission dialog or the settings screen is open; -1 means
   * none. Every outcome path resets both fields to -1.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  /**
   * Reread from PodcastPreferences on every onStart.
   */
  private PlaybackMode playbackMode = PlaybackMode.STREAM;
  private Toast toast = null;
  /**
   * These three start false and are checked before the ringtone, notification and alarm entries
   * are added or acted on, so as initialized those entries are not offered. Both share flags start
   * true.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareContextEnabled = true;
  private boolean shareOptionEnabled = true;

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();
    // Play first hands this screen's playlist to the service, so the service starts from this list
    // at its current index; with no playlist the index sent is 0.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
        intent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", currentIndex);
        intent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
        this.startService(intent);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        this.startService(intent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        this.startService(intent);
      }
    } else if (id == R.id.prev) {
      // While the service plays this playlist, previous and next go through the service. Otherwise
      // only the local cursor moves, and the list is redrawn so the highlighted row follows it.
      if (isPlaybackActive()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        this.startService(intent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlaybackActive()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        this.startService(intent);
      } else if (playlist != null) {
        playlist.next(Playlist.AdvanceMode.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // Toggles between the two shuffle modes; setShuffleMode applies the new mode to both lists,
      // stores it and shows the toast text.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or a null
      // mode counts as OFF, so the first tap then selects ONE_TRACK.
      Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
      }
    }
  }

  /**
   * Text for the track-info dialog. showTrackInfo or the TrackInfoCallback fills it,
   * onSaveInstanceState saves it, and onCreate reads it back so the dialog can be refilled after
   * recreation.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Scroll offset of the info dialog's scroll view. It is captured when state is saved and
   * restored by a posted scrollTo in onPrepareDialog.
   */
  int trackInfoScrollY;
  boolean showingTrackInfo;

  /**
   * The item whose info is being fetched. It is saved as a parcelable, so a recreated activity
   * knows a fetch was running; in onCreate that also makes the playlist load use a max age of 0.
   */
  AudioItem pendingItem;
  /**
   * The running info loader. Cancelling the progress dialog or destroying the activity cancels it.
   */
  LoaderTask loadTask;
  private AudioCacheHandle audioCacheHandle;

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    // Loads the banner into the same contentAdLayout that onCreate loads.
    AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    String title = getString(R.string.Radio211410_activity_title);
    return title;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return (parentChecker.isReachable(this, "material"));
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * On connect, takes the service from the binder, reconciles the service's playlist with this
   * screen's, and runs any pending autoplay.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The service comes from the binder's reference through get(); the code that follows allows
      // audioService to be null.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

      serviceBound = true;
      updateNowPlayingUi();

      // If the service is already paused on this playlist, the time display starts blinking to
      // show the paused state.
      if ((audioService != null) && isPlaybackActive() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }

      if ((playlist != null) && (audioService != null)) {

        Playlist svcPlaylist = audioService.getPlaylist();

        if ((svcPlaylist == null) || (svcPlaylist.size() == 0)) {
          // the service has no tracks, so give it the activity's playlist
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        } else {
          // if the service has the same tracks, use that one
          if (playlist.isSamePlaylist(svcPlaylist)) {
            // Adopting the service's own instance means later cursor and mode changes act on the
            // object the service plays from. The adapter is rebound so the rows come from that
            // same object.
            playlist = svcPlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(svcPlaylist);
            }
          }
        }

        // canPlay is true when the service is stopped, or paused on some other playlist, so
        // autoplay never interrupts this list. For example, if the service is paused on this same
        // list, isPlaybackActive is true and canPlay is false; the saved autoPlayTrack is then
        // dropped without playing. Both flags are cleared whether or not anything plays.
        boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !isPlaybackActive());
        if (autoPlayTrack >= 0) {
          if (canPlay) playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayOnCreate = false;
        } else if (autoPlayOnCreate) {
          // Without a specific track, a fresh launch that did not come from a notification starts
          // from index 0.
          if (canPlay) playTrack(0);
          autoPlayOnCreate = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      // Only serviceBound is cleared here; audioService keeps its old reference and bindRequested
      // stays as it was.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

      cacheBound = true;
      // The cache file is set before loadCacheIfNeeded, which reads this screen's cache data file
      // if the service has not loaded it yet.
      audioCacheService.setCacheFile("audio_cache.dat");
      audioCacheService.loadCacheIfNeeded("Radio211410_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      cacheBound = false;
      // audioCacheService itself keeps its reference after a disconnect; only the handle is
      // cleared.
      audioCacheHandle = null;
    }
  };

  /**
   * Moves the playlist cursor to index, then starts the service on that index. The adapter's item
   * at index decides whether anything plays; with no adapter or no item there, only the cursor
   * moves.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;

    if (audioItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", index);
        startService(playIntent);

        // Clearing the cached view makes updateNowPlayingUi look it up again; that method sets the
        // title only when this view is null, so the new track's text is shown.
        trackTitleView = null;

        // If no bind exists yet, the play intent is also used to bind, and onServiceConnected then
        // refreshes the UI. Otherwise the UI is refreshed right away.
        if (!serviceBound) {
          bindRequested = true;
          bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateNowPlayingUi();
        }
      }
    }
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as the -1 RecyclerView reports for a row that has no position, are
    // ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    AudioItem audioItem = null;

    // The header and the info, sound and share entries are added only for a valid index. Each
    // entry uses the position as its item id.
    if ((playlist != null) && playlist.isValidIndex(position)) {
      audioItem = playlist.getItem(position);

      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(MENU_TRACK_INFO_GROUP, position, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also requires a phone radio, as reported by hasTelephony.
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(MENU_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(MENU_SET_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(MENU_SET_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareContextEnabled) {
        menu.add(MENU_SHARE_TRACK, position, Menu.NONE, R.string.audio_context_menu_share);
      }
    }

    if (playlist != null && playlist.getItem(position) != null) {
      // current means this row is the service's current track on the same playlist. The playing
      // flag can be true only when current is true. The cache item for the row's URL is passed
      // too, or null while the cache service is not bound.
      boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
      PlaylistAdapter.addTrackEntries(menu, position, playlist.getItem(position), current, current && audioService.isPlaying(),
          audioCacheService != null ? audioCacheService.getCacheItem(playlist.getItem(position).url) : null);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    Intent shareIntent = null;
    // the menu item's itemId is set to the item's position
    final int position = item.getItemId();
    if (position != -1) {
      int groupId = item.getGroupId();
      // The info group is handled after the switch; every other group goes through the switch.
      if (groupId != MENU_TRACK_INFO_GROUP) {
        switch (groupId) {
          case MENU_SET_RINGTONE:
            if (ringtoneEnabled) {
              // On API 23 and later, writing system sounds needs the user's settings grant.
              // Without it the request is parked and the settings screen is offered; with it the
              // storage permission check follows.
              if (canWriteSettings()) {
                setSoundWithPermission(MENU_SET_RINGTONE, position);
              } else {
                requestWriteSettingsPermission(MENU_SET_RINGTONE, position);
              }
              return true;
            }
            break;
          case MENU_SET_NOTIFICATION_SOUND:
            if (notificationEnabled) {
              if (canWriteSettings()) {
                setSoundWithPermission(MENU_SET_NOTIFICATION_SOUND, position);
              } else {
                requestWriteSettingsPermission(MENU_SET_NOTIFICATION_SOUND, position);
              }
              return true;
            }
            break;
          case MENU_SET_ALARM_SOUND:
            if (alarmEnabled) {
              if (canWriteSettings()) {
                setSoundWithPermission(MENU_SET_ALARM_SOUND, position);
              } else {
                requestWriteSettingsPermission(MENU_SET_ALARM_SOUND, position);
              }
              return true;
            }
            break;
          case MENU_SHARE_TRACK:
            if (shareContextEnabled) {
              if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                  String message = buildNowPlayingText(audioItem);
                  // An empty message, from an item with neither title nor URL, falls back to
                  // "listening to" with the app name.
                  if (message.length() == 0) {
                    String appName = AppInfo.getAppName(this, appNameId);
                    message = getString(R.string.listening_to, appName);
                  }
                  shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }

              if (shareIntent != null) {
                startActivity(shareIntent);
                return true;
              }
            }
            break;

          case MENU_DOWNLOAD_AND_PLAY_TRACK:
            // download and set to play/autoplay when done
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);
              if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                // Request code for the autoplay PendingIntent. A fresh id for each request keeps
                // PendingIntent.getService from returning an earlier intent that has the same
                // action and old extras.
                int code = IdGenerator.next();

                Playlist cacheableList = playlist;
                String trackTitle = audioItem.title;

                // The play intent is built now but sent later through the PendingIntent. It
                // therefore carries everything the service needs at that time: index, player type,
                // playlist id, manager prefix, title, and a second PendingIntent that reloads the
                // saved playlist file.
                Intent playIntent = new Intent("com.mivorio.dev516441.app746245.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
                if (cacheableList != null) {
                  playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_ID", cacheableList.id);
                }
                playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_MANAGER_PREFIX", Radio211410_PlaylistManager.getActionPrefix());
                if ((trackTitle != null) && !trackTitle.isEmpty()) {
                  playIntent.putExtra("com.mivorio.dev516441.app746245.extra.TITLE", trackTitle);
                }

                Intent loadIntent = Radio211410_PlaylistManager.createLoadIntent(this, "Radio211410_playlist.json");
                PendingIntent loadPlaylist = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_LOAD_INTENT", loadPlaylist);

                PendingIntent pendingIntent = PendingIntent.getService(this, code, playIntent, 0);
                if (pendingIntent != null) {
                  // A bound cache service is called directly. Otherwise a DOWNLOAD intent with the
                  // same URL and autoplay extras starts the service.
                  if (audioCacheService != null) {
                    audioCacheService.startDownload(audioItem.url, false, true, pendingIntent);
                  } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", audioItem.url);
                    downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY_INTENT", pendingIntent);

                    startService(downloadIntent);
                  }

                  getAnalyticsEventName();
                  getActivityTitleForAnalytics();
                  return true;
                }
                // Reached only when getService returned null; the entry still counts as handled.
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }
            }
            break;

          case MENU_DOWNLOAD_TRACK:
            // download without playing/autoplaying
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);
              if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                // Same split as above: a direct call when bound, otherwise an intent with AUTOPLAY
                // false and no play intent.
                if (audioCacheService != null) {
                  audioCacheService.download(audioItem.url);
                } else {
                  Intent downloadIntent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", audioItem.url);
                  downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", false);

                  startService(downloadIntent);
                }
                return true;
              }
            }
            break;

          case MENU_CANCEL_DOWNLOAD:
            if ((playlist != null) && (audioCacheService != null)) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                // Cancelling needs the bound service; with no bound service the case breaks
                // without acting.
                audioCacheService.cancelDownload(audioItem.url);
                return true;
              }
            }
            break;

          case MENU_PLAY:
          // Both play entries call playTrack the same way; neither resets the position first.
          case MENU_PLAY_FROM_BEGINNING:
            playTrack(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;

          case MENU_PAUSE:
            if (audioService != null) {
              boolean matches = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
              final boolean playable = (playlist != null) && (playlist.isCurrentIndex(position));
              // Pause and stop are sent only when the service plays this playlist and the chosen
              // row is its current track. Otherwise the case breaks, and the method still returns
              // true below.
              if (matches && playable) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
                return true;
              }
            }
            break;

          case MENU_STOP:
            if (audioService != null) {
              boolean matches = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
              final boolean playable = (playlist != null) && (playlist.isCurrentIndex(position));
              if (matches && playable) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
                return true;
              }
            }
            break;

          // For the current track on this playlist, the service resets the track and the cached
          // progress for its URL goes to 0. For any other row only the cached progress is reset,
          // and only when the cache service is bound. The list is redrawn only when something
          // changed.
          case MENU_RESET_QUEUE:
            if ((audioService != null) && (playlist != null)) {
              boolean changed = false;
              boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
              final boolean playable = playlist.isCurrentIndex(position);
              if (matches && playable) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                audioService.resetTrack();
                if (audioCacheService != null) {
                  String url = playlist.urlAt(position);
                  audioCacheService.setProgress2(url, 0);
                }
                changed = true;
              } else {
                if (audioCacheService != null) {
                  String url = playlist.urlAt(position);
                  audioCacheService.setProgress2(url, 0);
                  changed = true;
                }
              }
              if (changed) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
            break;

          case MENU_DELETE_DOWNLOAD:
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                if (audioCacheService != null) {
                  // Same split as the downloads: a direct delete when bound, otherwise a DELETE
                  // intent for the URL.
                  audioCacheService.deleteCache(audioItem.url);
                } else {
                  Intent downloadIntent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", audioItem.url);

                  startService(downloadIntent);
                }
                return true;
              }
            }
            break;

          default:
            // Only unknown groups reach super; every known group ends at return true below, even
            // when it acted on nothing.
            return super.onContextItemSelected(item);
        }
      } else if (playlist != null) {
        // show track info
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
          audioItem.source.isLiveStream();
          // The item is parked and the progress dialog shown; onPrepareDialog for
          // LOAD_TASK_DIALOG_ID then starts the loader for pendingItem.
          pendingItem = audioItem;
          showDialog(LOAD_TASK_DIALOG_ID);
        }
      }
      // Every position other than -1 counts as consumed here, including cases that broke out
      // without acting.
      return true;
    }
    return super.onContextItemSelected(item);
  }

  private boolean canWriteSettings() {
    boolean canWrite = false;

    // Before API 23 there is no runtime grant for writing settings, so this is always true there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    } else {
      canWrite = true;
    }

    return canWrite;
  }

  /**
   * Parks the request, then asks the user. OK opens the write-settings screen for this package
   * with request code 50, which onActivityResult checks. Cancel, the back key or the negative
   * button clears the parked request.
   */
  private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
    pendingRequestType = requestType;
    pendingTrackIndex = trackIndex;

    DialogInterface.OnClickListener okAction = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            requestIntent.setData(Uri.parse("package:com.mivorio.dev516441.app746245"));
            startActivityForResult(requestIntent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestType = -1;
            pendingTrackIndex = -1;
            break;
        }

      }
    };

    DialogInterface.OnCancelListener cancelAction = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    };
    String message;
    message = getString(R.string.write_settings_permission_request);
    showPermissionDialog(message, okAction, cancelAction);
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickAction, DialogInterface.OnCancelListener cancelAction) {
    // One listener serves both buttons; its which argument tells them apart.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickAction).setNegativeButton(android.R.string.cancel, clickAction).setOnCancelListener(cancelAction).create().show();
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    // The settings screen gives no grant result, so canWriteSettings is asked again. If the grant
    // is still missing, the parked request is dropped. If it is granted, setSoundWithPermission
    // continues with the storage permission.
    if (request == 50) {
      if (canWriteSettings()) {
        if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
          setSoundWithPermission(pendingRequestType, pendingTrackIndex);
        }
      } else {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(request, result, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  private boolean hasTelephony() {
    boolean telephony = false;

    TelephonyManager telMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports that
    // there is no phone.
    if ((telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
      telephony = true;
    }

    return telephony;
  }

  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // only update if this activity is playing
      if (!isPlaybackActive()) {
        return;
      }

      if ("com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED".equals(action)) {
        // service's playback state has changed
        String extraString = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.STATE");
        int playerType = intent.getIntExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 0);

        // valueOf throws on a null or unknown name, so STATE_CHANGED must always carry a valid
        // PlaybackState name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extraString);
        switch (state) {
          case Playing:
            updateNowPlayingUi();
            // Playing and Preparing show the pause button and stop the blink, leaving the time
            // visible. Stopped and Paused show the play button.
            updatePlayPauseButtons(true);
            if ((blinkTimer != null) && (currentTimeView != null)) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;

          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            // A stop resets the seek bar and time to 0:00, and blanks the title unless it
            // currently reads no_track.
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);

            if ((blinkTimer != null) && (currentTimeView != null)) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }

            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          case Paused:
            updatePlayPauseButtons(false);

            if (blinkTimer != null) {
              // Paused leaves the time where it is and makes it blink.
              blinkTimer.start();
            }
            break;

          case Preparing:
            if (audioService != null) {
              // Preparing shows the service's now-playing text at once and resets the position
              // display to 0:00.
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if ((blinkTimer != null) && (currentTimeView != null)) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
        }

        // Every state change redraws the list, so row indicators follow the service's state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev516441.app746245.broadcast.POSITION_CHANGED".equals(action)) {
        // service's playback position has changed
        if (seekBar != null) {
          // The same extra drives both the seek bar and the formatted time; with no seek bar only
          // the time text is updated.
          int position = intent.getIntExtra("com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev516441.app746245.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // service's now-playing text has changed
        String trackTitle = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track. A non-empty text that arrives while the service is stopped
        // blanks the title, unless the title currently reads no_track.
        if ((trackTitle == null) || (trackTitle.length() == 0)) {
          trackTitle = getString(R.string.no_track);
        } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
          if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
            trackTitle = "";
          }
        }
        setTrackTitle(trackTitle);
      } else if ("com.mivorio.dev516441.app746245.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          // A service error replaces the title with its message; a missing message leaves the
          // title as it is.
          setTrackTitle(errorMessage);
        }
      }
    }

  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      boolean currentlyPlaying = false;
      String action = intent.getAction();
      if ("com.mivorio.dev516441.app746245.Radio211410.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // the playlist was loaded
        currentlyPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
        // Repeat is reset to OFF on every load, while shuffle carries over from the current list
        // or the service.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist swapList = Radio211410_PlaylistManager.getCurrentPlaylist();

        if (swapList != null) {
          playlist = swapList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Order matters: the service gets the list first, then the adapter is rebound (which may
          // autoplay using the service), and then the list is written back to its file.
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          savePlaylistFile();
          if (currentlyPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updateNowPlayingUi();

          // As in onServiceConnected, a paused service on this list makes the time blink.
          if ((audioService != null) && isPlaybackActive() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      } else if ("com.mivorio.dev516441.app746245.Radio211410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // playlist couldn't be loaded, so try expanding it
        loadPlaylistFromResources();
      } else if ("com.mivorio.dev516441.app746245.Radio211410.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // list was expanded
        currentlyPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist savedList = Radio211410_PlaylistManager.getCurrentPlaylist();
        if (savedList != null) {
          playlist = savedList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();

          // Same handover as for a load, but an expanded list is not saved from here.
          if (currentlyPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // The animation stops on every expanded broadcast, even when the manager returned no list.
        stopRefreshAnimation();
      } else if ("com.mivorio.dev516441.app746245.Radio211410.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // the playlist was saved
      } else if ("com.mivorio.dev516441.app746245.Radio211410.PlaylistManager.broadcast.ERROR".equals(action)) {
        String extra = intent.getStringExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS");
        if (extra != null) {
          // valueOf throws on an unknown name. Only an expansion error has a visible effect here:
          // it stops the refresh animation.
          PlaylistStatus status = PlaylistStatus.valueOf(extra);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            case ERROR_LOADING:
              break;
            case ERROR_SAVING:
              break;
          }
        }
      }
    }
  }

  // hands the new playlist to the service, keeping the service's current track if it holds the same tracks
  private void syncServicePlaylist(Playlist newPlaylist) {
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist svcPlaylist = audioService.getPlaylist();
      if (svcPlaylist != null) {
        Playlist.ensureInitialized();

        // When the service's list equals the activity's playlist field (which callers have already
        // set to newPlaylist), only the playback state is copied across.
        if (!svcPlaylist.equals(playlist)) {
          // A service list with different tracks is left alone: the method returns before
          // setPlaylist.
          if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = svcPlaylist.getCurrentIndex();
          // The service's own cursor is trusted only when it points at the item the service is
          // playing. Otherwise that item is looked up in the new list, first as an item and then
          // by URL. For example, a service cursor of -1 while item X plays, with X at index 2 in
          // newPlaylist, gives newPlaylist a cursor of 2.
          if ((index == -1) || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem svcItem = audioService.getCurrentItem();
            if (svcItem != null) {
              index = newPlaylist.indexOf(svcItem);
              if (index == -1) {
                index = newPlaylist.indexOf(svcItem.url);
              }
            } else {
              index = -1;
            }
          }
          // An item that is not found (-1) leaves the new list's cursor unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // ringtone was set
      } else if ("com.mivorio.dev516441.app746245.SetRingtoneService.ERROR".equals(action)) {
        // ringtone couldn't be set
      }
    }
  }

  private static String getAnalyticsEventName() {
    // Lower-cases the activity type, giving "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Accepts only the sound type codes 1, 2 and 4. Any other code throws, including the request
   * code 3 used for alarms, so callers must map request codes first.
   */
  private String getSoundTypeName(int typeCode) {
    int stringId = 0;

    switch (typeCode) {
      case MENU_ALARM_SOUND:
        stringId = R.string.alarm_sound;
        break;

      case MENU_NOTIFICATION_SOUND:
        stringId = R.string.notification_sound;
        break;

      case MENU_RINGTONE:
        stringId = R.string.ringtone;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + typeCode);
    }

    return getString(stringId);
  }

  private void setTrackTitle(String trackTitle) {
    // The text is recorded even when the view cannot be found, so it still reaches the saved
    // state.
    statusText = trackTitle;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(trackTitle);
    }

  }

  private boolean isPlaybackActive() {
    // True when the bound service holds the same tracks as this screen. Most UI updates driven by
    // the service are gated on this.
    return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Example: title "Song", artist "Band", no album, year "1999", URL "s.mp3" gives "Song (Band,
   * 1999) s.mp3". Without a title only the URL is used. A non-empty inner text is wrapped in
   * listening_to; an empty one gives an empty result.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    String nowPlaying = "";

    if (audioItem != null) {
      String title = audioItem.title;
      if ((title != null) && (title.length() > 0)) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = ((artist != null) && (artist.length() > 0));
        boolean hasAlbum = ((album != null) && (album.length() > 0));
        boolean hasYear = ((year != null) && (year.length() > 0));

        if (hasArtist || hasAlbum || hasYear) {
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += ", " + album;
            }
            if (hasYear) {
              title += ", " + year;
            }
          } else {
            if (hasAlbum) {
              title += album;
              if (hasYear) {
                title += ", " + year;
              }
            } else {
              if (hasYear) {
                title += year;
              }
            }
          }
          title += ")";
        }

        // title is non-empty in this branch, so the separator is always one space.
        if (audioItem.hasUrl()) {
          String space = (title.length() > 0) ? " " : "";
          nowPlaying = title + space + audioItem.url;
        } else {
          nowPlaying = title;
        }
      } else {
        String url = audioItem.url;
        if ((url != null) && (url.length() > 0)) {
          nowPlaying = audioItem.url;
        }
      }
    }

    return (nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : "";
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must exist before onStart registers the receivers and before onStop unregisters them.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio211410_activity_title);

    // The controls stub is replaced by radio_controls before the buttons are looked up. NO_ID lets
    // the inflated layout keep its own ids.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(ViewStub.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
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

    // Later code calls recyclerView.getAdapter() without null checks, so the layout must provide
    // R.id.recycler.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameId == -1) {
      appNameId = AppInfo.getAppNameId(this);
    }

    boolean hasPendingLoad = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

      lastHtml = savedInstanceState.getString("LastBad7Html");

      pendingItem =
          (AudioItem)
              savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved pendingItem means an info fetch was running; this makes the playlist load below
      // use a max age of 0.
      if (pendingItem != null) {
        hasPendingLoad = true;
      }

      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY =
          savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        // The restored text is shown again before any service update arrives.
        setTrackTitle(statusText);
      }

      refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    boolean fromNotification = false;
    if (intent != null) {
      // AutoPlayTrack selects a track to play once the service and playlist are ready; -1 means
      // none.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // Autoplay from the start is requested only on a fresh launch that did not come from a
    // notification.
    autoPlayOnCreate = (savedInstanceState == null) && !fromNotification;

    // While the manager is already loading, no new request is sent; the result broadcast arrives
    // at the receiver registered in onStart.
    if (Radio211410_PlaylistManager.isLoading(this)) {
      if (savedInstanceState == null) {
        // Only a fresh creation recomputes expandability; on recreation the saved flags stand.
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio211410_track_types, R.array.Radio211410_track_files);
        needsRefresh = playlistExpandable;
      }
      if (Radio211410_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    } else {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio211410_track_types, R.array.Radio211410_track_files);
      if (playlistExpandable) {
        // expandable resource(s) exist, so load and expand...
        needsRefresh = true;
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, when no info dialog or info fetch is
        // active; otherwise 0.
        long maxAge = (!showingTrackInfo && !hasPendingLoad) ? 24 * 60 * 60 * 1000 : 0;
        Intent loadIntent = new Intent("com.mivorio.dev516441.app746245.Radio211410.PlaylistManager.action.LOAD", null, this, Radio211410_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211410_playlist.json");
        loadIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
      } else {
        // A list that cannot be expanded is built at once from the resource arrays and shown,
        // without going through the manager or its broadcasts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio211410/radio_playlist_746245_516441_211410";

        expander = expander.fromResources(this, R.array.Radio211410_track_files, R.array.Radio211410_track_titles,
            R.array.Radio211410_track_descriptions, R.array.Radio211410_track_types);

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        playlist = expander.build();
        refreshPlaylistView();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager winMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = winMgr.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 means use the toolbar theme's text color until onToolbarSwatchReady supplies an accent.
    applyThemeColor(-1);
  }

  /**
   * Precedence: the activity's playlist, then the service's mode, then SEQUENTIAL when neither
   * exists.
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

  @Override
  protected void onRestart() {
    super.onRestart();
    // Ads are refreshed on restart only for expandable playlists.
    if (playlistExpandable) {
      AdManager.refresh();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    playbackMode = PodcastPreferences.getPlaybackMode(this);

    // bindRequested keeps a second bind from being issued before onServiceConnected arrives.
    // onStop clears it when it releases the binding.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev516441.app746245.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      // Records whether the bind was accepted, so onStop unbinds only then.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only if its field is null. onStop unregisters it and nulls the
    // field, so the next onStart registers a new one.
    if (audioStateReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev516441.app746245.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev516441.app746245.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev516441.app746245.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev516441.app746245.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioStateReceiver = new AudioServiceReceiver();
      if (audioStateReceiver != null) {
        broadcastManager.registerReceiver(audioStateReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev516441.app746245.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app746245.Radio211410.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev516441.app746245.Radio211410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev516441.app746245.Radio211410.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev516441.app746245.Radio211410.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev516441.app746245.Radio211410.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Refreshes the UI in case the service was already bound.
    updateNowPlayingUi();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Expandable lists are saved on each stop unless the manager is already saving.
    if (playlistExpandable && !Radio211410_PlaylistManager.isSaving(this)) {
      savePlaylistFile();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Also unbinds a bind that was requested but has not connected, and clears both flags so
    // onStart binds again.
    if (serviceBound || bindRequested) {
      unbindService(playbackConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (audioStateReceiver != null) {
      broadcastManager.unregisterReceiver(audioStateReceiver);
      audioStateReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // These views are cleared so the lazy lookups in setTrackTitle and the receiver find them
    // again after the activity returns.
    this.trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
    if (blinkTimer != null) blinkTimer.stop();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is captured only while the info dialog is showing; otherwise the key is
    // absent and onCreate reads 0.
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshPending);
    outState.putBoolean("NeedRefreshAction", needsRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (!shareOptionEnabled) {
      // sharing isn't implemented for this app
      menu.removeItem(R.id.share);
    } else {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }

    // The refresh item exists only when a refresh is possible. An animation requested before the
    // menu existed starts now.
    if (needsRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshPending) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * If the menu item is not created yet, the request is remembered in refreshPending and replayed
   * by onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      refreshPending = false;
    } else {
      refreshPending = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    // Cleared even without a menu item, so a stop cancels an animation that was requested but
    // never started.
    refreshPending = false;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case R.id.refresh:
        // user wants to load/expand playlists
        savePlaybackState();
        loadPlaylistFromResources();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      case R.id.shuffle_mode_off:
        // The mode changes here, but handled stays false so super also sees the item.
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          // Without a playlist the repeat entries are passed on to super instead.
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;
      case R.id.share:
        String nowPlaying = "";
        String message;

        // With a loaded track, the message is "listening to" plus the service's text (when it is
        // not no_track), followed by the current URL with a space between. Without a service
        // track, the list's current item is formatted by buildNowPlayingText.
        if ((audioService != null) && audioService.hasTrack()) {
          String trackTitle = audioService.getNowPlayingText();
          if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, trackTitle);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if ((audioItem != null) && audioItem.hasUrl()) {
            String space = (nowPlaying.length() > 0) ? " " : "";
            nowPlaying += space + audioItem.url;
          }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
        }

        // Falls back to "listening to" with the app name.
        if (nowPlaying.length() == 0) {
          String appName = AppInfo.getAppName(this, appNameId);
          message = getString(R.string.listening_to, appName);
        } else {
          message = nowPlaying;
        }

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        startActivity(shareIntent);
        break;
      default:
        handled = false;
        break;
    }

    // Unhandled items go to super, and its answer is returned.
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }

    return true;
  }

  /**
   * The mode is set on both the activity's list and the service's list, so the two stay in step,
   * and stored under PLAYLIST_MODE. commit writes it before returning. A null or empty message
   * shows no toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist svcList = (audioService != null) ? audioService.getPlaylist() : null;
    if (svcList != null) {
      svcList.shuffleMode = mode;
    }

    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516441.app746245.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("PLAYLIST_MODE", mode.name());
        edit.commit();
      }
    }

    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * Repeat goes through the service's setter and onto the activity's list, then is stored under
   * REPEAT_MODE in the same preferences.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516441.app746245.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("REPEAT_MODE", mode.name());
        edit.commit();
      }
    }

    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * One Toast is reused, so quick toggles replace its text instead of queuing new toasts.
   */
  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void savePlaybackState() {
    int position = 0;
    int index;
    String state;

    if (layoutManager != null) {
      // The first fully visible row; -1, when no row is fully visible, is stored as 0.
      position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
          edit.putInt("listIndex", position);

          // Player state and current track are stored only when a playlist exists.
          if (playlist != null) {
            state = playlist.playbackState.name();
            edit.putString("playerState", state);
            index = playlist.getCurrentIndex();
            edit.putInt("currentTrack", index);
          }

          edit.commit();
        }
      }
    }
  }

  private void loadPlaylistFromResources() {
    // expand the playlist from the track resources
    Intent intent = new Intent("com.mivorio.dev516441.app746245.Radio211410.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio211410_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.folder = "Radio211410/radio_playlist_746245_516441_211410";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    // A playlist with the folder, modes and id but no resource tracks becomes the manager's
    // current list before the EXPAND intent is sent. The intent names the resource arrays to
    // expand and asks for the result to be saved to the JSON file.
    Radio211410_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILES_RES_ID", R.array.Radio211410_track_files);
    intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio211410_track_titles);
    intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio211410_track_descriptions);
    intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio211410_track_types);
    intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211410_playlist.json");
    intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    // The animation runs until an expanded broadcast or an expansion error arrives.
    startRefreshAnimation();
  }

  /**
   * The adapter is created once and then only rebound. Autoplay runs only if the service is
   * stopped, or is paused on a different playlist. autoPlayTrack is cleared either way.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio211410);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Scrolls back to the first fully visible row that savePlaybackState last stored.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayOnCreate) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(0);
        }
      } else {
        // With no autoplay request pending, autoPlayOnCreate keeps its value.
        return;
      }

      autoPlayOnCreate = false;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onDestroy() {
    // Cancels a running info loader so it cannot show a dialog on a destroyed activity.
    if (loadTask != null) {
      loadTask.cancel(true);
      loadTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Parks the request, then checks the storage permission. With the permission granted the sound
   * is set at once. Otherwise the request is made, after a rationale dialog when the system asks
   * for one.
   */
  private void setSoundWithPermission(int requestType, int trackIndex) {
    pendingRequestType = requestType;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener okAction = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The request code is the parked MENU_SET_* value, which
                // onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(Radio211410.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelAction = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        };
        showPermissionDialog(message, okAction, cancelAction);
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
      }
    } else {
      // Maps request codes to sound types: 3 becomes 4 for alarms, while 1 and 2 keep their
      // values.
      switch (requestType) {
        case MENU_SET_ALARM_SOUND:
          setAsSound(trackIndex, MENU_ALARM_SOUND);
          break;
        case MENU_SET_NOTIFICATION_SOUND:
          setAsSound(trackIndex, MENU_NOTIFICATION_SOUND);
          break;
        case MENU_SET_RINGTONE:
          setAsSound(trackIndex, MENU_RINGTONE);
          break;
      }
      pendingRequestType = -1;
      pendingTrackIndex = -1;
    }
  }

  @Override
  public void onRequestPermissionsResult(
      final int requestCode, String[] permissions, int[] results) {
    // Codes 1 to 3 come from setSoundWithPermission; other codes go to super. An empty results
    // array, from a cancelled request, sets nothing. The parked request is cleared in every case.
    switch (requestCode) {
      case MENU_SET_ALARM_SOUND:
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, MENU_ALARM_SOUND);
        }
        break;
      case MENU_SET_NOTIFICATION_SOUND:
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, MENU_NOTIFICATION_SOUND);
        }
        break;
      case MENU_SET_RINGTONE:
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, MENU_RINGTONE);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, results);
        break;
    }

    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onToolbarSwatchReady(int primary, int accentColor) {
    // -1 means no primary color, so the controls keep their background.
    if (primary != -1) {
      toolbarColor = primary;
      LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyThemeColor(accentColor);
  }

  private void applyThemeColor(int accent) {
    // With -1 the color comes from the toolbar theme's text color; if that attribute is missing,
    // themeColor keeps its previous value.
    if (accent == -1) {
      int attrResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (attrResId != 0) {
        Context themed = ThemeUtils.getThemedContext(this, attrResId);
        themeColor = ThemeUtils.getTextColor(themed);
      }
    } else {
      themeColor = accent;
    }

    toolbarAccentColor = themeColor;
    // The accent is derived from the theme's secondary color, with themeColor as the fallback
    // passed in.
    int attrResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (attrResId != 0) {
      Context themed = ThemeUtils.getThemedContext(this, attrResId);
      toolbarAccentColor = ThemeUtils.getSecondaryColor(themed, themeColor);
    }

    // Tints the play, pause and stop icons and colors the title and time text with the same color.
    ImageView icon = (ImageView) this.findViewById(R.id.play);
    if (icon != null) {
      icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    icon = (ImageView) this.findViewById(R.id.pause);
    if (icon != null) {
      icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) this.findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(themeColor);
    }
    textView = (TextView) this.findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(themeColor);
    }
    icon = (ImageView) this.findViewById(R.id.stop);
    if (icon != null) {
      icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Checks run in order: external storage mounted, playlist present, valid index, not a live
   * stream, and a phone radio for ringtones. Only then does SetRingtoneService get the item, the
   * playlist folder and the sound type.
   */
  private void setAsSound(int position, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

        if (item != null) {
          if (item.source.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && type == MENU_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          } else {
            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
            ringtoneIntent.putExtra(
                "com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_ITEM", item);
            ringtoneIntent.putExtra(
                "com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            ringtoneIntent.putExtra(
                "com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_TYPE", type);

            startService(ringtoneIntent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage,
              getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  private void setCurrentTimeText(String text) {
    // Looks the view up lazily, because onStop may have left it unset.
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private boolean blinkVisible = false;

  /**
   * The pause button is shown only when the argument is true and this playlist is the service's.
   * For example, true while the service plays another list still shows play.
   */
  private void updatePlayPauseButtons(boolean audioIsRemote) {
    boolean showPause = (audioIsRemote && isPlaybackActive());

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void updateNowPlayingUi() {
    // Nothing changes unless the service plays this playlist.
    if ((audioService != null) && isPlaybackActive()) {
      if (audioService.hasTrack()) {
        // The title is set only when the view reference was cleared, such as by playTrack or
        // onStop.
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int currentPosition = audioService.getPosition();
        // A position of -1 means unknown and is shown as 0:00.
        String text = (currentPosition != -1) ? TimeFormatter.format(currentPosition) : "0:00";
        setCurrentTimeText(text);

        if (audioService.isPlaying() && (currentTimeView != null)) {
          // Starts the once-a-second progress updates; progressRunnable keeps reposting itself
          // only while playing.
          currentTimeView.postDelayed(progressRunnable, 1000);
        }
      } else {
        setCurrentTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private boolean isCacheFilePresent(String path) {
    // The cache service resolves the stored name to a path, and the file is checked on disk; a
    // null or empty name counts as absent.
    return (audioCacheService != null) && (path != null) && (path.length() > 0)
        && new File(audioCacheService.getCachedPath(path)).exists();
  }

  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // Each tick flips the time text between visible and invisible; the tick interval is set by
      // BlinkTimer.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int currentPosition = audioService.getPosition();
          String text;
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            text = TimeFormatter.format(currentPosition);
            setCurrentTimeText(text);
          } else {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText("0:00");
          }
          // Reposts itself after 1000 ms only while playing, so the updates stop once playback
          // pauses or stops.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          int currentPosition = audioService.getPosition();
          String text;
          if (currentPosition != -1) {
            text = TimeFormatter.format(currentPosition);
          } else {
            text = "0:00";
          }
          setCurrentTimeText(text);
          // Without a seek bar, the time view carries the repeat post instead.
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };

  private void savePlaylistFile() {
    Intent saveIntent = new Intent("com.mivorio.dev516441.app746245.Radio211410.PlaylistManager.action.SAVE", null, this,
        Radio211410_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211410_playlist.json");
    // The manager saves its current playlist, so this list is set as current before the SAVE
    // intent is sent.
    Radio211410_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Clears the loader state, then posts the dialog work to handler. The progress dialog is removed
   * and the info dialog is filled from the stream metadata, or from the item alone when the
   * metadata is empty.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata info) {
    loadTask = null;
    pendingItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(LOAD_TASK_DIALOG_ID);
          // TrackMetadata.empty() is compared by identity and means that no stream data is
          // available.
          if ((info != null) && (info != TrackMetadata.empty())) {
            String terminator = System.getProperty("line.separator");

            trackTitle = item.title;
            if (info.getSongTitle().length() > 0) {
              // For example, item "Station" and song "Tune" give "Station", two line separators,
              // then "Tune".
              trackTitle = item.title + terminator + terminator + info.getSongTitle();
            }

            // A non-zero status reads as online. The listener counts and bitrate each go on their
            // own line.
            String online = getString(((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));
            String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
            trackShoutcast = online + terminator + currentListeners + terminator + peakListeners + terminator + maxListeners + terminator + bitrate;
          } else {
            trackTitle = item.title;
            trackShoutcast = "";
          }
          trackArtist = "";
          trackAlbum = "";
          trackYear = "";
          // A live stream has no tags, so artist, album and year are blanked and the item's
          // description is kept.
          trackDescription = item.description;

          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(INFO_DIALOG_ID);
          isNewHtml(item.url);
        }
      });
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case INFO_DIALOG_ID:
        // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
        // scroll offset.
        trackInfoView =
            LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(
                  DialogInterface dialog, int which) {
                // Closing the dialog with OK or cancel stops the info being treated as showing
                // across recreation.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).create();

      case LOAD_TASK_DIALOG_ID:
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog cancels the loader and forgets the pending item, so
            // no info dialog follows.
            if (loadTask != null) {
              loadTask.cancel(true);
              loadTask = null;
              pendingItem = null;
              removeDialog(LOAD_TASK_DIALOG_ID);
            }
          }
        });

        return dialog;
    }

    return super.onCreateDialog(id);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case INFO_DIALOG_ID:
        // Each section below is shown only when its text is non-empty; the heading, line and text
        // change visibility together.
        if (showingTrackInfo && (trackInfoView != null)) {
          TextView textView =
              (TextView)
                  trackInfoView
                      .findViewById(R.id.title_text);
          String title =
              (trackTitle != null) && (trackTitle.length() > 0)
                  ? trackTitle
                  : getString(R.string.track_has_no_title);
          if (textView != null) {
            textView.setText(title);
          }

          {
            View divider =
                trackInfoView
                    .findViewById(R.id.artist_heading);
            View divider2 =
                trackInfoView
                    .findViewById(R.id.artist_line);
            textView =
                (TextView)
                    trackInfoView
                        .findViewById(R.id.artist_text);
            if ((trackArtist != null) && (trackArtist.length() > 0)) {
              if (divider != null) {
                divider.setVisibility(View.VISIBLE);
              }
              if (divider2 != null) {
                divider2.setVisibility(View.VISIBLE);
              }
              if (textView != null) {
                textView.setText(trackArtist);
                textView.setVisibility(View.VISIBLE);
              }
            } else {
              if (divider != null) {
                divider.setVisibility(View.GONE);
              }
              if (divider2 != null) {
                divider2.setVisibility(View.GONE);
              }
              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }
          }

          {
            View divider =
                trackInfoView.findViewById(R.id.album_heading);
            View divider2 =
                trackInfoView.findViewById(R.id.album_line);
            textView =
                (TextView) trackInfoView
                    .findViewById(R.id.album_text);
            if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
              if (divider != null) {
                divider.setVisibility(View.VISIBLE);
              }
              if (divider2 != null) {
                divider2.setVisibility(View.VISIBLE);
              }
              if (textView != null) {
                textView.setText(trackAlbum);
                textView.setVisibility(View.VISIBLE);
              }
            } else {
              if (divider != null) {
                divider.setVisibility(View.GONE);
              }
              if (divider2 != null) {
                divider2.setVisibility(View.GONE);
              }
              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }
          }

          {
            View divider =
                trackInfoView.findViewById(R.id.year_heading);
            View divider2 =
                trackInfoView.findViewById(R.id.year_line);
            textView =
                (TextView) trackInfoView
                    .findViewById(R.id.year_text);
            if ((trackYear != null) && (trackYear.length() > 0)) {
              if (divider != null) {
                divider.setVisibility(View.VISIBLE);
              }
              if (divider2 != null) {
                divider2.setVisibility(View.VISIBLE);
              }
              if (textView != null) {
                textView.setText(trackYear);
                textView.setVisibility(View.VISIBLE);
              }
            } else {
              if (divider != null) {
                divider.setVisibility(View.GONE);
              }
              if (divider2 != null) {
                divider2.setVisibility(View.GONE);
              }
              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }
          }

          {
            View divider =
                trackInfoView
                    .findViewById(R.id.shoutcast_heading);
            View divider2 =
                trackInfoView.findViewById(R.id.shoutcast_line);
            textView =
                (TextView)
                    trackInfoView
                        .findViewById(R.id.shoutcast_text);
            if ((trackShoutcast != null)
                && (trackShoutcast.length() > 0)) {
              if (divider != null) {
                divider.setVisibility(View.VISIBLE);
              }
              if (divider2 != null) {
                divider2.setVisibility(View.VISIBLE);
              }
              if (textView != null) {
                textView.setText(trackShoutcast);
                textView.setVisibility(View.VISIBLE);
              }
            } else {
              if (divider != null) {
                divider.setVisibility(View.GONE);
              }
              if (divider2 != null) {
                divider2.setVisibility(View.GONE);
              }
              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }
          }

          {
            View divider =
                trackInfoView
                    .findViewById(R.id.description_heading);
            View divider2 =
                trackInfoView
                    .findViewById(R.id.description_line);
            textView =
                (TextView)
                    trackInfoView
                        .findViewById(R.id.description_text);
            if ((trackDescription != null)
                && (trackDescription.length() > 0)) {
              if (divider != null) {
                divider.setVisibility(View.VISIBLE);
              }
              if (divider2 != null) {
                divider2.setVisibility(View.VISIBLE);
              }
              if (textView != null) {
                textView.setText(trackDescription);
                textView.setVisibility(View.VISIBLE);
                final ScrollView scrollView =
                    (ScrollView) trackInfoView
                        .findViewById(R.id.scrollview);
                if (scrollView != null) {
                  // The scroll is posted so it runs after the new text has been laid out.
                  scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }
              }
            } else {
              if (divider != null) {
                divider.setVisibility(View.GONE);
              }
              if (divider2 != null) {
                divider2.setVisibility(View.GONE);
              }
              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }
          }
        }
        break;

      case LOAD_TASK_DIALOG_ID:
        // Preparing the progress dialog is what starts the loader for pendingItem.
        final AudioItem item = pendingItem;
        if (item != null) {
          if (item.source.isLiveStream()) {
            // Live streams are queried only when their URL is not the last one recorded as
            // failing; such a URL goes straight to empty info.
            if (isNewHtml(item.url)) {
              pendingItem = item;
              TrackInfoLoader.FetchCallback callback = new TrackInfoLoader.FetchCallback() {
                @Override
                public void onMetadata(TrackMetadata info) {
                  showTrackInfo(item, info);
                }

                @Override
                public void onError(String url, int errorCode) {
                  // Not a status page, or no page: the stream is not asked again.
                  if ((errorCode == -1) || (errorCode == -3)) {
                    lastHtml = url;
                  }
                }
              };
              TrackInfoLoader metadataLoader = new TrackInfoLoader(callback);
              loadTask = metadataLoader;
              metadataLoader.execute(new String[]{item.url});
            } else {
              showTrackInfo(item, TrackMetadata.empty());
            }
          } else {
            pendingItem = item;
            // Local files and non-live streams are read for their tags; the same callback is used
            // for assets and other URLs.
            TrackInfoCallback callback = new TrackInfoCallback() {
              @Override
              public void onTrackInfo(TrackInfo info) {
                loadTask = null;
                pendingItem = null;
                removeDialog(LOAD_TASK_DIALOG_ID);
                // The file's tags fill artist, album and year; a file without tags shows the
                // title and description only.
                trackTitle = item.title;
                trackArtist = (info != null) ? info.artist : "";
                trackAlbum = (info != null) ? info.album : "";
                trackYear = (info != null) ? info.year : "";
                trackShoutcast = "";
                trackDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(INFO_DIALOG_ID);
              }
            };
            if (item.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(callback);
              loadTask = assetTask;
              try {
                String path = item.url;
                // Asset paths are relative to the playlist folder, or to the default folder when
                // there is no playlist.
                String folder = (playlist != null) ? playlist.folder : "Radio211410/radio_playlist_746245_516441_211410";
                if ((folder != null) && !"".equals(folder)) {
                  path = folder + "/" + path;
                }
                AssetFileDescriptor afd = this.getAssets().openFd(path);
                assetTask.execute(new AssetFileDescriptor[]{afd});
              } catch (IOException e) {
                // If the asset cannot be opened, the loader state is cleared and the progress
                // dialog removed, with no info dialog.
                e.printStackTrace();
                loadTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(LOAD_TASK_DIALOG_ID);
                    }
                  });
                }
              }
            } else {
              StreamInfoLoader streamLoader = new StreamInfoLoader(callback);
              loadTask = streamLoader;
              streamLoader.execute(new String[]{item.url});
            }
          }
        } else if (handler != null) {
          // With no pending item there is nothing to load, so the progress dialog is removed.
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(LOAD_TASK_DIALOG_ID);
            }
          });
        }
        break;
    }
  }

  /**
   * The last stream URL that returned no status page. The loader's error callback writes it, and
   * it is saved across recreation.
   */
  volatile String lastHtml;

  private boolean isNewHtml(String html) {
    // A null URL counts as not new.
    boolean isNew = false;
    if (html != null) {
      isNew = (!html.equals(lastHtml));
    }
    return isNew;
  }

  // brings the cache state of every playlist item in line with the files and the player
  final class CacheRefreshTask extends AsyncTask {
    Radio211410 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist list = activity.playlist;
      boolean changed = false;
      if ((list != null) && (activity.audioCacheService != null)) {
        // doInBackground runs on AsyncTask's worker thread, while onPostExecute runs on the main
        // thread and redraws the list.
        boolean storageAvailable = CacheSettings.isCacheEnabled();
        boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // For another playlist no row can be current, because AudioItem.empty() is used as the
          // current item.
          AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String url = audioItem.url;
              boolean isCurrent = audioItem.isSameTrack(currentItem);
              if (activity.audioCacheService.isDownloaded(url)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                if (cacheItem.saved) {
                  // A saved item loses its saved flag when caching is off or its file is missing.
                  if (!(storageAvailable && activity.isCacheFilePresent(cacheItem.fileName))) {
                    activity.audioCacheService.setSaved(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // A downloaded item that is not yet saved becomes saved if its file exists;
                  // otherwise its status is reset to NONE.
                  if (storageAvailable && activity.isCacheFilePresent(cacheItem.fileName)) {
                    activity.audioCacheService.setSaved(url, true);
                  } else {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                // Queued items start downloading when auto-download is allowed and the item can be
                // downloaded and is not live.
                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                    activity.audioCacheService.download(audioItem.url);
                  }
                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's status is taken from the service: STREAMING or PLAYING while
              // it plays, PAUSED while it is paused.
              if (samePlaylist && isCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a service, only the saved and downloaded flags are reconciled, as in the
          // branch above.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String url = audioItem.url;
              if (activity.audioCacheService.isDownloaded(url)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                if (cacheItem.saved) {
                  if (storageAvailable && activity.isCacheFilePresent(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setSaved(url, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && activity.isCacheFilePresent(cacheItem.fileName)) {
                    activity.audioCacheService.setSaved(url, true);
                  } else {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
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
      // changed tells onPostExecute whether the list needs to be redrawn.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // The list is redrawn only when something changed and the task was not cancelled.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
