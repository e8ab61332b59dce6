/*
 * Drives a radio track-list screen: it shows a playlist in a RecyclerView, binds to AudioService
 * for playback and AudioCacheService for downloads, and mirrors the player's state in the play,
 * pause, stop, title and time controls. The playlist comes from one of two places.
 * Radio211422_PlaylistManager is started with LOAD or EXPAND intents, answers by local broadcast
 * and hands the playlist over through its static current playlist. When the resource arrays are
 * not expandable, the playlist is built straight from them instead. Playback broadcasts are
 * applied only while the service is playing this activity's playlist, as isPlaybackActive decides.
 * Services are bound and receivers registered in onStart and released in onStop, while scroll
 * position and track-info dialog contents survive recreation through preferences and the saved
 * instance state.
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

import com.mivorio.dev516441.app746245.AudioService.PlaybackState;
import com.mivorio.dev516441.app746245.CacheItem.CacheState;
import com.mivorio.dev516441.app746245.Playlist.RepeatMode;
import com.mivorio.dev516441.app746245.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter. Its fields are shared by the broadcast receivers, the
 * service connections and the lifecycle methods, all of which run on the main thread.
 */
public class Radio211422 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.OnTrackContextListener {

  /**
   * Used as the playlist's folder when the playlist is built here. It is also the asset folder
   * that onPrepareDialog falls back to when no playlist exists.
   */
  private static final String PLAYLIST_ID = "Radio211422/radio_playlist_746245_516441_211422";
  /**
   * One file name is used for every LOAD, SAVE and EXPAND request sent to the playlist manager,
   * and for the load intent that is handed to the player. The four therefore read and write the
   * same stored playlist.
   */
  private static final String PLAYLIST_FILENAME = "Radio211422_playlist.json";
  /**
   * Keys in the activity's private preferences, written by savePlaylistState. Of these three keys,
   * only listIndex is read back in this class, by setupPlaylistView to restore the scroll
   * position.
   */
  private static final String PREF_PLAYLIST_LIST_INDEX = "listIndex";
  private static final String PREF_PLAYLIST_PLAYER_STATE = "playerState";
  private static final String PREF_PLAYLIST_CURRENT_TRACK = "currentTrack";

  /**
   * Managed dialog ids passed to showDialog and handled by onCreateDialog and onPrepareDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_LOADING_TRACK_INFO = 3;

  /**
   * Bundle keys written in onSaveInstanceState and read back in onCreate. KEY_GETTING_TRACK_INFO
   * holds the pending AudioItem parcelable rather than a boolean.
   * KEY_START_PROGRESS_WHEN_ACTION_READY stores refreshProgressVisible.
   */
  private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
  private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
  private static final String KEY_STATUS_TEXT = "StatusText";

  private static boolean firstRun = true;

  /**
   * Static, so one helper serves every instance. It is used only by isParentReachable.
   */
  private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

  /**
   * -1 marks the id as not yet resolved. onCreate fills it from AppInfo once, and the share
   * actions use it to name the app.
   */
  int appNameId = -1;
  private int toolbarColor;
  /**
   * Starting text colours, replaced by applyToolbarTheme during onCreate and again whenever the
   * toolbar swatch arrives.
   */
  private int textColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * The last text given to setTrackTitle. It is saved across recreation and compared with the
   * no_track string to decide whether a stopped player should blank the title.
   */
  private String statusText;

  /**
   * A sound request waiting on a permission: the type (1 ringtone, 2 notification, 3 alarm, as
   * requestSoundSet maps them) and the track position. -1 in either field means nothing is
   * pending. Every dialog path and result callback resets both to -1 once the request ends.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionTrack = -1;

  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlaybackMode playbackMode = PlaybackMode.STREAM;
  private LocalBroadcastManager localBroadcastManager;

  /**
   * A single Toast is reused so that a new message replaces the one on screen rather than queuing
   * behind it.
   */
  private Toast toast = null;

  /**
   * audioService is set when playerConnection connects and is cleared only in onDestroy.
   */
  private AudioService audioService;
  /**
   * serviceBound is true only between onServiceConnected and a disconnect or onStop.
   */
  private boolean serviceBound = false;
  /**
   * serviceStarted is set as soon as a bind is requested, so that onStart does not bind a second
   * time while the first connection is still pending.
   */
  private boolean serviceStarted = false;
  private AudioCacheService audioCacheService;
  /**
   * Set from the return value of bindService in onStart and again when cacheConnection connects.
   * onStop clears it after unbinding.
   */
  private boolean cacheBound;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;

  /**
   * Each tick flips the current-time text between visible and invisible, so the time blinks while
   * playback is paused. Every path that stops the timer also forces the view back to VISIBLE, so
   * the time is never left hidden.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if(currentTimeView != null) {
        currentTimeView.setVisibility(
            blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Because this starts false, the first tick hides the time view and sets the flag to true. The
   * next tick shows the view again, and so on.
   */
  private boolean blinkVisible = false;

  /**
   * Records the pending sound request, then asks the user to allow the system write-settings
   * permission. OK opens the system screen with request code 50, which onActivityResult matches in
   * order to resume the request. Cancel, back or any other button clears the pending pair.
   */
  private void requestWriteSettings(int type, int track) {
    pendingPermissionType = type;
    pendingPermissionTrack = track;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package URI opens the write-settings page for this application rather than
                // the general list.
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
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
          }
        });
  }

  /**
   * The positive and negative buttons share onConfirmListener, which tells them apart by the which
   * argument. The cancel listener covers back presses and taps outside the dialog, which fire
   * neither button.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener onConfirmListener,
                                 DialogInterface.OnCancelListener onCancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onConfirmListener)
        .setNegativeButton(android.R.string.cancel, onConfirmListener)
        .setOnCancelListener(onCancelListener);
    builder.create().show();
  }

  /**
   * Sets a ringtone, notification or alarm sound once storage write permission is present. When
   * the permission is missing, the method either explains and then asks, or asks directly. It
   * returns with the pending pair still set, so onRequestPermissionsResult can finish the job. The
   * permission request code is the type itself, so codes 1 to 3 map back to the three sound kinds.
   */
  private void requestSoundSet(int type, int track) {
    pendingPermissionType = type;
    pendingPermissionTrack = track;
    if (ContextCompat.checkSelfPermission(
      this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(
        this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // pendingPermissionType equals the type argument here, so the request code
                    // matches the cases in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(Radio211422.this,
                        new String[]{
                            "android.permission.WRITE_EXTERNAL_STORAGE"},
                        pendingPermissionType);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
              }
            });
        return;
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
            type);
        return;
      }
    }
    // Maps the menu group to a RingtoneManager constant; for example, type 2 becomes
    // TYPE_NOTIFICATION. Any other type sets nothing, but the pending pair is still cleared below.
    switch (type) {
      case 1:
        setSoundFromItem(track, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setSoundFromItem(track, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setSoundFromItem(track, RingtoneManager.TYPE_ALARM);
        break;
    }
    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }

  /**
   * statusText is updated even when the title view cannot be found, so the text is still saved in
   * the bundle. The view is looked up lazily because onStop and playTrack set trackTitleView to
   * null.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if(trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if(trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private TextView trackTitleView;

  /**
   * Null or empty messages are ignored. Otherwise the shared Toast gets the new text and is shown
   * again.
   */
  private void showToast(String message) {
    if(message != null && message.length() > 0) {
      if(toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if(toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * On API 23 and later this asks Settings.System.canWrite. Earlier versions return true without
   * asking.
   */
  private boolean canWriteSettings() {
    boolean canWrite;
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    } else {
      canWrite = true;
    }
    return canWrite;
  }

  /**
   * Handles the local broadcasts that AudioService sends about state, position, now-playing text,
   * track changes and errors. Every broadcast is ignored unless isPlaybackActive holds, so a
   * service playing some other playlist never changes this screen.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if(!isPlaybackActive()) {
        return;
      }

      if("com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.STATE");
        intent.getIntExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 0);
        // PlaybackState.valueOf throws if the state extra is missing or is not a constant name.
        PlaybackState state = PlaybackState.valueOf(stateString);
        switch(state) {
          // A new track is loading. The title is refreshed from the service, the pause button is
          // shown, and the blink is stopped with the time forced visible. Seek and time then
          // restart from zero.
          case Preparing:
            if(audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if(blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if(seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;

          // The seek bar is looked up again because onStop clears it. Play replaces pause, and the
          // blink is stopped.
          case Stopped:
            if(seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if(seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayPauseButtons(false);
            if(blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // A stopped player blanks the title, unless the title already reads the no_track text.
            // For example, a title of "Song A" becomes "", while the no_track string is kept.
            if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          // updatePlaybackUi refreshes the time and schedules progressUpdater while the service
          // reports playing.
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            if(blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;

          // Paused shows the play button and starts the blink, which keeps going until another
          // state stops it.
          case Paused:
            updatePlayPauseButtons(false);
            if(blinkTimer != null) {
              blinkTimer.start();
            }
            break;

          default:
            break;
        }
        // Every state change redraws the rows, so that per-row playing and paused indicators
        // follow the service. recyclerView is assumed to be set, which onCreate does.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if("com.mivorio.dev516441.app746245.broadcast.POSITION_CHANGED".equals(action)) {
        // The time text is updated whether or not a seek bar exists. The seek bar is moved only
        // when one is cached.
        if(seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }

      } else if("com.mivorio.dev516441.app746245.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty or missing text shows no_track. A non-empty text that arrives while the service
        // is Stopped becomes "", unless the title already reads no_track, which matches the rule
        // in the Stopped case.
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.NOW_PLAYING_TEXT");
        if(nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else if(audioService != null) {
          PlaybackState state = audioService.getState();
          if(state == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        }
        setTrackTitle(nowPlayingText);

      } else if("com.mivorio.dev516441.app746245.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to update here.

      } else if("com.mivorio.dev516441.app746245.broadcast.ERROR".equals(action)) {
        // Errors replace the title text. A broadcast without a message leaves the title unchanged.
        String errorMessage = intent.getStringExtra(
            "com.mivorio.dev516441.app746245.extra.ERROR_MESSAGE");
        if(errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }
  private AudioServiceReceiver audioServiceReceiver;

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * On connect, the service is taken from the binder's reference and the controls are refreshed. A
   * paused player restarts the blink. The service's playlist is then synced with this activity's
   * playlist, and any pending auto-play is carried out.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      ServiceBinder sb = (ServiceBinder)binder;
      audioService = (AudioService) sb.serviceReference.get();
      serviceBound = true;
      updatePlaybackUi();
      if(audioService != null && isPlaybackActive()) {
        PlaybackState state = audioService.getState();
        if(state == PlaybackState.Paused) {
          if(blinkTimer != null) {
            blinkTimer.start();
          }
        }
      }

      /*
       * If new playlist was loaded before service was connected,
       * set it in the service.
       */
      if(playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // If the service has no playlist, it is given this one. If the service already holds the
        // same playlist, the activity adopts the service's instance, so the current index and
        // state match what is playing, and the adapter is pointed at that instance.
        if(servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        } else if(playlist.isSamePlaylist(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if(adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // && binds tighter than ||, so playing is allowed when the service is stopped, or when it
        // is paused on some other playlist. A service paused on this playlist is left alone.
        boolean canPlay = audioService.isStopped() || audioService.isPaused() && !isPlaybackActive();
        // An explicit AutoPlayTrack index from the launching intent takes priority over
        // autoPlayPending, which plays track 0. Both are cleared after one attempt, even when
        // canPlay was false, so auto-play fires at most once.
        if(autoPlayTrack >= 0) {
          if(canPlay) playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if(autoPlayPending) {
          if(canPlay) playTrack(0);
          autoPlayPending = false;
        }

      }
    }
    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * On every connect, setCacheFile is called before loadCacheIfNeeded, with two different file
   * names.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      ServiceBinder sb = (ServiceBinder)binder;
      audioCacheService = (AudioCacheService) sb.serviceReference.get();
      cacheBound = true;
      audioCacheService.setCacheFile("audio_cache.dat");
      audioCacheService.loadCacheIfNeeded("Radio211422_cache.dat");
    }
    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // Drops the handle together with the binding flag.
      audioCacheHandle = null;
    }
  };

  private SetRingtoneReceiver setRingtoneReceiver;

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // No feedback is shown for these broadcasts.
      if("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if("com.mivorio.dev516441.app746245.SetRingtoneService.ERROR".equals(action)) {
      }

    }
  }

  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Reacts to the playlist manager's results. A load or expansion replaces the activity's playlist
   * and pushes it to the service. A failed load triggers an expansion from resources. Expansion
   * outcomes stop the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if("com.mivorio.dev516441.app746245.Radio211422.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // This is computed before playlist is replaced, so it compares the service's playlist with
        // the old one. It is also true when the service has no playlist yet.
        boolean wasCurrentPlaylist = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // Repeat is always reset to OFF. The shuffle mode is carried over by getShuffleMode, which
        // still reads the old playlist because playlist has not been replaced yet.
        RepeatMode newRepeatMode = RepeatMode.OFF;
        ShuffleMode newShuffleMode = getShuffleMode();
        // The manager hands the loaded playlist over through its static current playlist, not
        // through the intent.
        Playlist loadedPlaylist = Radio211422_PlaylistManager.getCurrentPlaylist();
        if(loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = newRepeatMode;
          playlist.shuffleMode = newShuffleMode;
          updateServicePlaylist(playlist);
          setupPlaylistView();
          // Re-saving right after a load goes through savePlaylist, which sets the manager's
          // current playlist before starting SAVE.
          savePlaylist();
          if(wasCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          if(audioService != null && isPlaybackActive()) {
            PlaybackState state = audioService.getState();
            if(state == PlaybackState.Paused) {
              if(blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        }

      } else if("com.mivorio.dev516441.app746245.Radio211422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No stored playlist, so one is built from the resource arrays. expandPlaylist also starts
        // the refresh spinner.
        expandPlaylist();

      } else if("com.mivorio.dev516441.app746245.Radio211422.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // The same hand-over as a load, except there is no savePlaylist call here, because the
        // EXPAND intent already asked the manager to save. The spinner stops even when no playlist
        // came back.
        boolean wasCurrentPlaylist = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        RepeatMode newRepeatMode = RepeatMode.OFF;
        ShuffleMode newShuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Radio211422_PlaylistManager.getCurrentPlaylist();
        if(expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = newRepeatMode;
          playlist.shuffleMode = newShuffleMode;
          updateServicePlaylist(playlist);
          setupPlaylistView();
          if(wasCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        stopRefreshAnimation();

      } else if("com.mivorio.dev516441.app746245.Radio211422.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        ;

      } else if("com.mivorio.dev516441.app746245.Radio211422.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra(
            "com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS");
        if(statusString != null) {
          // valueOf throws for an unknown status name. Only an expansion error needs action, since
          // only expansion shows a spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch(status) {
            case ERROR_LOADING:
            case ERROR_SAVING:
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

  /**
   * Gives newPlaylist to the service. If the service already holds a playlist, the new one first
   * takes over the service's current track and playback state. If the service is playing a
   * different playlist identity, the method returns early and leaves the service untouched.
   */
  private void updateServicePlaylist(Playlist newPlaylist) {
    if(audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if(servicePlaylist != null) {
        Playlist.ensureInitialized();
        // When the service's playlist equals the activity's playlist field, the index carry-over
        // is skipped and only the state is copied.
        if(servicePlaylist.equals(playlist) == false) {
          if(servicePlaylist.isSamePlaylist(newPlaylist) == false) {
            return;
          }
          // Set what was playing as the current track
          int whatsPlaying = servicePlaylist.getCurrentIndex();
          // The service's own index is kept only if the item at that index is the item the service
          // reports as current. Otherwise the new playlist is searched for that item, first by
          // item and then by its url.
          if (whatsPlaying == -1 || !AudioItem.areSame(servicePlaylist.getItem(whatsPlaying), audioService.getCurrentItem())) {
            // Find what is playing some other way
            AudioItem nowPlayingItem = audioService.getCurrentItem();
            if (nowPlayingItem != null) {
              whatsPlaying = newPlaylist.indexOf(nowPlayingItem);
              if (whatsPlaying == -1) {
                whatsPlaying = newPlaylist.indexOf(nowPlayingItem.url);
              }
            } else {
              // Nothing is playing, so there is no index to carry over.
              whatsPlaying = -1;
            }
          }
          // An invalid or -1 index leaves the new playlist's own current index unchanged.
          if(newPlaylist.isValidIndex(whatsPlaying)) {
            newPlaylist.setCurrentIndex(whatsPlaying);
          }
        }
        // Set player state
        newPlaylist.playbackState = audioService.getState();
      }
      // Reached when the service had no playlist or held the same playlist identity.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Background pass that reconciles the cache service's records for each track with the files on
   * disk and with what the player is doing. doInBackground returns whether any record changed, and
   * onPostExecute redraws the list if so. The activity field must be set before execute, since
   * every step reads the activity's playlist and services through it.
   */
  final class CacheSyncTask extends AsyncTask {

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      if(activity.playlist != null && activity.audioCacheService != null) {
        // deleteListenedEnabled holds CacheSettings.isAutoDownloadEnabled and gates the QUEUED
        // handling below.
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean deleteListenedEnabled = CacheSettings.isAutoDownloadEnabled();
        if(activity.audioService != null) {
          boolean currentPlaylist = activity.playlist.isSamePlaylist(
              activity.audioService.getPlaylist());
          // When the service is playing this playlist, rows are compared with the service's
          // current item. Otherwise they are compared with AudioItem.empty().
          AudioItem audioItem = currentPlaylist != false
              ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          // Stops early once the task is cancelled, which onStop does.
          for(int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if(item == null) {
              continue;
            }
            String fromUri = item.url;
            boolean sameItem = item.isSameTrack(audioItem);
            // Only tracks that the cache service reports as downloaded have their cache records
            // checked.
            if(activity.audioCacheService.isDownloaded(fromUri)) {
              CacheItem ci = activity.audioCacheService.getCacheItem(fromUri);
              CacheState cs = ci.state;
              // A record marked saved whose file is missing is marked unsaved. With the cache
              // disabled, exists stays false, so every saved record is unmarked.
              if(ci.saved) {
                boolean exists = false;
                if(cacheEnabled) {
                  exists = activity.audioCacheService != null
                      && ci.fileName != null && ci.fileName.length() > 0
                      && new File(
                          activity.audioCacheService.getCachedPath(ci.fileName)).exists();
                }
                if(exists == false) {
                  activity.audioCacheService.setSaved(fromUri, false);
                  changed = true;
                }
              } else if(cs == CacheState.DOWNLOADED) {
                boolean exists = false;
                if(cacheEnabled) {
                  exists = activity.audioCacheService != null
                      && ci.fileName != null && ci.fileName.length() > 0
                      && new File(
                          activity.audioCacheService.getCachedPath(ci.fileName)).exists();
                }
                if(exists) {
                  activity.audioCacheService.setSaved(fromUri, true);
                } else {
                  activity.audioCacheService.setStatus(fromUri, CacheState.NONE);
                }
                changed = true;
              }

              // ci.state is read again after the updates above, before the queue and playing
              // checks.
              cs = ci.state;
              // Queued tracks are sent to download when the flag is on, but only if they are
              // downloadable and not a live stream.
              if(deleteListenedEnabled && cs == CacheState.QUEUED) {
                boolean canDelete = item.isDownloadable() && !item.source.isLiveStream();
                if(canDelete) {
                  activity.audioCacheService.download(item.url);
                }
              } else if(cs == CacheState.PLAYING || cs == CacheState.STREAMING) {
                if(currentPlaylist == false || sameItem == false) {
                  activity.audioCacheService.setStatus(fromUri, CacheState.STOPPED);
                  changed = true;
                }
              }
            }
            // The row being played gets STREAMING or PLAYING from the service, or PAUSED. This
            // happens whether or not the track was downloaded.
            if(currentPlaylist && sameItem) {
              if(activity.audioService.isPlaying()) {
                // Playing
                if(activity.audioService.isStreaming()) {
                  activity.audioCacheService.setStatus(fromUri, CacheState.STREAMING);
                } else {
                  activity.audioCacheService.setStatus(fromUri, CacheState.PLAYING);
                }
                changed = true;
              } else if(activity.audioService.isPaused()) {
                // Paused
                activity.audioCacheService.setStatus(fromUri, CacheState.PAUSED);
                changed = true;
              }
            }
          }
        } else {
          // Without a player, only the saved and downloaded reconciliation runs, and no playback
          // marks are set.
          int count = activity.playlist.size();
          for(int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if(item == null) {
              continue;
            }
            String fromUri = item.url;
            if(activity.audioCacheService.isDownloaded(fromUri)) {
              CacheItem ci = activity.audioCacheService.getCacheItem(fromUri);
              CacheState cs = ci.state;
              if(ci.saved) {
                boolean exists = false;
                if(cacheEnabled) {
                  exists = activity.audioCacheService != null
                      && ci.fileName != null && ci.fileName.length() > 0
                      && new File(
                      activity.audioCacheService.getCachedPath(ci.fileName)).exists();
                }
                // The file is still present, so there is nothing to change and changed stays
                // untouched.
                if(exists != false) {
                  continue;
                }
                activity.audioCacheService.setSaved(fromUri, false);
              } else if(cs == CacheState.DOWNLOADED) {
                boolean exists = false;
                if(cacheEnabled) {
                  exists = activity.audioCacheService != null
                      && ci.fileName != null && ci.fileName.length() > 0
                      && new File(
                      activity.audioCacheService.getCachedPath(ci.fileName)).exists();
                }
                if(exists) {
                  activity.audioCacheService.setSaved(fromUri, true);
                } else {
                  activity.audioCacheService.setStatus(fromUri, CacheState.NONE);
                }
              } else {
                // Records in any other state are skipped without counting as a change.
                continue;
              }
              changed = true;
            }
          }
        }
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // A cancelled task never touches the views. An unchanged result skips the redraw.
      Boolean changed = (Boolean) result;
      if(isCancelled() == false) {
        if(changed && activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    /**
     * Back-reference set by whoever creates the task. Left null, doInBackground throws on its
     * first field access.
     */
    Radio211422 activity;
  }
  /**
   * Cancelled and cleared in onStop.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * True when the track resource arrays allow expansion. It decides whether onCreate loads through
   * the manager, whether onStop saves, and whether onRestart refreshes ads. It survives recreation
   * in the bundle.
   */
  private boolean playlistExpandable;
  /**
   * Set in onCreate only for a fresh start that did not come from a notification. It requests
   * playing track 0 once the service and playlist are both available.
   */
  private boolean autoPlayPending;

  /**
   * The playlist is passed to the manager through its static current playlist before the SAVE
   * intent starts, so the manager saves this instance to PLAYLIST_FILENAME.
   */
  private void savePlaylist() {
    Intent intent = new Intent(
      "com.mivorio.dev516441.app746245.Radio211422.PlaylistManager.action.SAVE",
      null, this, Radio211422_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Radio211422_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void setSoundFromItem(int position, int type) {

    // Each failed check shows its own long toast and stops. The checks run in order: external
    // storage mounted, a playlist exists, the index is valid, the track is not a live stream, and
    // a ringtone requires a phone.
    if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,getSoundName(type)),Toast.LENGTH_LONG).show();
      return;
    }

    if(playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem item = playlist.isValidIndex(position)
        ? playlist.getItem(position) : null;
    if(item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
          .show();
      return;
    }
    if(item.source.isLiveStream()) {
      String message = getString(R.string.unable_to_set_live_stream, getSoundName(type));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }
    // Only the ringtone is refused on a device without telephony; notification and alarm sounds
    // still go ahead.
    if(isPhone() == false) {
      if(type == RingtoneManager.TYPE_RINGTONE) {
        Toast.makeText(
          this, R.string.unable_to_set_ringtone_on_wifi,
          Toast.LENGTH_LONG).show();
        return;
      }
    }

    // SetRingtoneService receives the item, the playlist's folder and the RingtoneManager type.
    // Its result comes back to SetRingtoneReceiver.
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_TYPE", type);
    startService(intent);
  }

  /**
   * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE is treated as a device
   * without telephony.
   */
  private boolean isPhone() {
    TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Callers pass only the three RingtoneManager types. Any other value throws
   * IllegalArgumentException instead of returning a name.
   */
  private String getSoundName(int type) {
    int resId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }

  /**
   * Lowercases the prefix before adding the suffix, so the result is "radio_event".
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  // Refreshing ---------------------------------------------------------------

  private MenuItem refreshMenuItem;
  /**
   * Set when the spinner is requested before the options menu exists. onCreateOptionsMenu then
   * starts it, and the value is saved in the bundle so a recreated activity resumes the spinner.
   */
  private boolean refreshProgressVisible;
  /**
   * Keeps the refresh item in the options menu. It is set when the playlist is expandable.
   */
  private boolean needRefreshAction;

  /**
   * Without the menu item, the request is only recorded. With it, the action view is expanded and
   * the flag is cleared.
   */
  private void updateRefreshAction() {
    if(refreshMenuItem == null) {
      refreshProgressVisible = true;
    } else {
      MenuItemCompat.expandActionView(refreshMenuItem);
      refreshProgressVisible = false;
    }
  }

  /**
   * Clears the recorded request too, so a later menu rebuild does not restart the spinner.
   */
  private void stopRefreshAnimation() {
    if(refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshProgressVisible = false;
  }

  /**
   * Asks the manager to build the playlist from the four resource arrays. A skeleton playlist
   * carrying folder, modes and id is set as the manager's current playlist first, then EXPAND is
   * started with SAVE_AFTER_EXPANDING. The result arrives as PLAYLIST_EXPANDED or ERROR, and the
   * spinner starts right away.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
      "com.mivorio.dev516441.app746245.Radio211422.PlaylistManager.action.EXPAND",
      null, getApplicationContext(), Radio211422_PlaylistManager.class);
    Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
    pe.folder = PLAYLIST_ID;
    pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
    pe.shuffleMode = getShuffleMode();
    pe.repeatMode = RepeatMode.OFF;
    // The class name serves as the playlist id, the same id the non-expandable path in onCreate
    // uses.
    pe.id = getClass().getName();
    Radio211422_PlaylistManager.setCurrentPlaylist(pe.build());
    intent.putExtra(
      "com.mivorio.dev516441.app746245.PlaylistManager.extra.FILES_RES_ID",
      R.array.Radio211422_track_files);
    intent.putExtra(
      "com.mivorio.dev516441.app746245.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Radio211422_track_titles);
    intent.putExtra(
      "com.mivorio.dev516441.app746245.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Radio211422_track_descriptions);
    intent.putExtra(
      "com.mivorio.dev516441.app746245.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Radio211422_track_types);
    intent.putExtra(
      "com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra(
      "com.mivorio.dev516441.app746245.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
      true);
    startService(intent);
    updateRefreshAction();
  }

  // End Refreshing ---------------------------------------------------------------

  private void setupPlaylistView() {
    // Creates the adapter on the first call and swaps its playlist on later calls. It then
    // restores the saved scroll position. Once both playlist and service exist, it runs any
    // pending auto-play, which otherwise waits for playerConnection.
    if(recyclerView == null) {
      return;
    }
    if(recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_radio211422));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if(adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if(preferences != null) {
      int listIndex = preferences.getInt(PREF_PLAYLIST_LIST_INDEX, 0);
      if(layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if(playlist != null && audioService != null) {
      if(autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // Plays when the service is stopped, or when it is paused on another playlist. A service
        // paused on this same playlist keeps its place.
        if(audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // With no explicit index and nothing pending, there is nothing to play.
        if(!autoPlayPending) {
          return;
        }
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if(audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      // Cleared after one attempt, whether or not a track started.
      autoPlayPending = false;
    }
  }

  private void updatePlaybackUi() {
    // Does nothing unless the service is playing this activity's playlist.
    if(audioService == null || isPlaybackActive() == false) {
      return;
    }
    if (audioService.hasTrack()) {
      if(trackTitleView == null) {
        // The title is only refilled when no title view is cached, which is the case after onStop
        // or playTrack.
        setTrackTitle(audioService.getNowPlayingText());
      }
      int seekPosition = audioService.getPosition();
      // -1 from getPosition means no position, shown as "0:00".
      setTimeText(seekPosition != -1
          ? TimeFormatter.format(seekPosition) : "0:00");
      if(audioService.isPlaying() && currentTimeView != null) {
        // Starts the one-second progress loop while playing.
        currentTimeView.postDelayed(progressUpdater, 1000);
      }
    } else {
      setTimeText("0:00");
    }
    // The pause button is shown only when the service is playing.
    updatePlayPauseButtons(audioService.isPlaying());
  }

  // Preferences
  private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
    // The mode is applied to the service and to the local playlist, then stored under REPEAT_MODE
    // in a shared preferences file with commit, which writes synchronously.
    if(audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if(playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    SharedPreferences preferences = getSharedPreferences(
        "com.mivorio.dev516441.app746245.AudioActivity",
        Context.MODE_PRIVATE);
    if(preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if(editor != null) {
        editor.putString(
            "REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if(toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  // Preferences
  private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
    // Writes the mode onto both the local playlist and the service's playlist object, which may be
    // the same instance. It is stored under PLAYLIST_MODE.
    if(playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if(servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }

    SharedPreferences preferences = getSharedPreferences(
        "com.mivorio.dev516441.app746245.AudioActivity",
        Context.MODE_PRIVATE);
    if(preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if(editor != null) {
        editor.putString(
            "PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if(toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Precedence: the local playlist's mode, then the service's, then SEQUENTIAL when neither
   * exists.
   */
  private ShuffleMode getShuffleMode() {
    ShuffleMode mode = null;
    if(mode == null) {
      if(playlist != null) {
        mode = playlist.shuffleMode;
      } else if(audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  private void savePlaylistState() {
    if(layoutManager != null) {
      // -1 means no row is fully visible; it is saved as 0 so the restore scrolls to the top.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if(listIndex == -1) {
        listIndex = 0;
      }

      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if(preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if(editor != null) {
          editor.putInt(PREF_PLAYLIST_LIST_INDEX, listIndex);
          if(playlist != null) {
            // State and current index are written only when a playlist exists. The list index is
            // written whenever the layout manager exists.
            editor.putString(PREF_PLAYLIST_PLAYER_STATE, playlist.playbackState.name());
            editor.putInt(PREF_PLAYLIST_CURRENT_TRACK, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Cleared when the cache service disconnects.
   */
  private AudioCacheHandle audioCacheHandle;

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * The gate for most playback UI: a connected service, a local playlist, and the service holding
   * the same playlist identity.
   */
  private boolean isPlaybackActive() {
    return audioService != null && playlist != null
        && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private TextView currentTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  private void updatePlayPauseButtons(boolean isPlaying) {
    // Play and pause are never both visible. Pause shows only while playing this activity's
    // playlist. For example, a service playing another playlist still shows play here.
    boolean showPause = isPlaying && isPlaybackActive();
    if(playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if(playButton != null) {
      if(showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if(pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if(pauseButton != null) {
      if(showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private ImageButton stopButton;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private SeekBar seekBar;

  /**
   * Contents of the track-info dialog. onPrepareDialog reads them, the track-info callbacks and
   * showTrackInfo fill them, and the bundle carries them across recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  /**
   * Inflated in onCreateDialog and reused by onPrepareDialog to fill fields and by
   * onSaveInstanceState to read the scroll offset.
   */
  private View trackInfoView;

  /**
   * Builds the two managed dialogs. The info dialog's OK and cancel both clear showingTrackInfo.
   * The loading dialog's cancel aborts the pending fetch and calls removeDialog, so the next
   * showDialog builds a fresh dialog and its preparation starts a new fetch.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch(id) {
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(
            R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(
                      DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                  }
                })
            .setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                  }
                }).create();
      case DIALOG_LOADING_TRACK_INFO: {
        ProgressDialog pdialog = new ProgressDialog(this);
        pdialog.setMessage(
            getString(R.string.getting_track_info));
        pdialog.setIndeterminate(true);
        pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if(pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(DIALOG_LOADING_TRACK_INFO);
            }
          }
        });
        return pdialog;
      }
      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * Runs every time a managed dialog is shown. For the info dialog it fills the fields. For the
   * loading dialog it starts the fetch that will later show the info dialog.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    View headerView;
    View headerLine;
    TextView textView;

    switch(id) {
      case DIALOG_TRACK_INFO:
        // Fields are filled only while the info dialog is meant to be visible and its view exists.
        if(showingTrackInfo == false || trackInfoView == null) {
          break;
        }
        textView = (TextView)
            trackInfoView.findViewById(R.id.title_text);
        if(textView != null) {
          // A missing or empty title falls back to the track_has_no_title string.
          textView.setText(
              trackInfoTitle != null && trackInfoTitle.length() > 0
                  ? trackInfoTitle
                  : getString(R.string.track_has_no_title));
        }
        // Each optional section — artist, album, year, shoutcast and description — shows its
        // heading, divider line and text only when its text is non-empty, and hides all three
        // otherwise.
        headerView = trackInfoView.findViewById(R.id.artist_heading);
        headerLine = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if(headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }
          if(headerLine != null) {
            headerLine.setVisibility(View.VISIBLE);
          }
          if(textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if(headerView != null) {
            headerView.setVisibility(View.GONE);
          }
          if(headerLine != null) {
            headerLine.setVisibility(View.GONE);
          }
          if(textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        headerView = trackInfoView.findViewById(R.id.album_heading);
        headerLine = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if(headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }
          if(headerLine != null) {
            headerLine.setVisibility(View.VISIBLE);
          }
          if(textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if(headerView != null) {
            headerView.setVisibility(View.GONE);
          }
          if(headerLine != null) {
            headerLine.setVisibility(View.GONE);
          }
          if(textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        headerView = trackInfoView.findViewById(R.id.year_heading);
        headerLine = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if(trackInfoYear != null && trackInfoYear.length() > 0) {
          if(headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }
          if(headerLine != null) {
            headerLine.setVisibility(View.VISIBLE);
          }
          if(textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if(headerView != null) {
            headerView.setVisibility(View.GONE);
          }
          if(headerLine != null) {
            headerLine.setVisibility(View.GONE);
          }
          if(textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        // For live streams this section holds the listener and bitrate summary built by
        // showTrackInfo. Local tracks set it to "".
        headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
        headerLine = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if(headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }
          if(headerLine != null) {
            headerLine.setVisibility(View.VISIBLE);
          }
          if(textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if(headerView != null) {
            headerView.setVisibility(View.GONE);
          }
          if(headerLine != null) {
            headerLine.setVisibility(View.GONE);
          }
          if(textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        headerView = trackInfoView
            .findViewById(R.id.description_heading);
        headerLine = trackInfoView
            .findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if(trackInfoDescription != null
          && trackInfoDescription.length() > 0) {
          if(headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }
          if(headerLine != null) {
            headerLine.setVisibility(View.VISIBLE);
          }
          if(textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)
                trackInfoView.findViewById(R.id.scrollview);
            // Restore the saved scroll position once laid out.
            if(scrollView != null) {
              // Posted, so the scroll runs after the dialog has laid out its text.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if(headerView != null) {
            headerView.setVisibility(View.GONE);
          }
          if(headerLine != null) {
            headerLine.setVisibility(View.GONE);
          }
          if(textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        break;
      case DIALOG_LOADING_TRACK_INFO:
        // The fetch for pendingItem starts here rather than in onContextItemSelected. A restored
        // pendingItem therefore restarts its fetch when the dialog is shown again.
        final AudioItem item = pendingItem;
        if(item != null) {
          if(item.source.isLiveStream()) {
            // A live-stream url equal to lastBadHtml skips the fetch and shows the dialog with
            // empty metadata.
            if(isNewHtml(item.url)) {
              pendingItem = item;
              TrackInfoLoader.FetchCallback listener = new TrackInfoLoader.FetchCallback() {
                @Override
                public void onMetadata(TrackMetadata metadata) {
                  showTrackInfo(item, metadata);
                }

                @Override
                public void onError(String url, int errorCode) {
                  // Error codes -1 and -3 record the url as lastBadHtml, so the next request for
                  // that url takes the no-fetch path.
                  if(errorCode == -1 || errorCode == -3) {
                    lastBadHtml = url;
                  }
                }
              };
              TrackInfoLoader loader = new TrackInfoLoader(listener);
              pendingTask = loader;
              loader.execute(item.url);
            } else {
              showTrackInfo(item, TrackMetadata.empty());
            }

          } else {
            pendingItem = item;
            // For files, this callback clears the pending request, removes the loading dialog,
            // fills title, tags and description, and shows the info dialog.
            TrackInfoCallback listener = new TrackInfoCallback() {
              @Override
              public void onTrackInfo(TrackInfo info) {
                pendingTask = null;
                pendingItem = null;
                removeDialog(DIALOG_LOADING_TRACK_INFO);
                // The file's tags fill artist, album and year; a file without tags shows the
                // title and description only.
                trackInfoTitle = item.title;
                // A null info leaves artist, album and year empty, so those sections stay hidden.
                trackInfoArtist = info != null ? info.artist : "";
                trackInfoAlbum = info != null ? info.album : "";
                trackInfoYear = info != null ? info.year : "";
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
              }
            };
            if(item.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(listener);
              pendingTask = task;
              try {
                String audioUri = item.url;
                // The asset path is folder + "/" + url unless the folder is null or empty. For
                // example, folder "F" and url "a.mp3" open "F/a.mp3".
                String audioFolder = playlist != null ? playlist.folder : PLAYLIST_ID;
                if(audioFolder != null && "".equals(audioFolder) == false) {
                  audioUri = audioFolder + "/" + audioUri;
                }
                AssetFileDescriptor afd = getAssets().openFd(audioUri);
                task.execute(afd);
              } catch(IOException e) {
                e.printStackTrace();
                pendingTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DIALOG_LOADING_TRACK_INFO);
                    }
                  });
                }
              }
            } else {
              // Tracks that are neither live nor assets read their tags through StreamInfoLoader
              // using the url.
              StreamInfoLoader loader = new StreamInfoLoader(listener);
              pendingTask = loader;
              loader.execute(item.url);
            }
          }
        } else if(handler != null) {
          // No pending item, so the loading dialog is removed after this preparation returns.
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_LOADING_TRACK_INFO);
            }
          });
        }
        break;
      default:
        ;
    }
  }

  private boolean isNewHtml(String html) {
    // True for any non-null url other than the one last recorded as bad. For example, with
    // lastBadHtml "u1", "u2" is new and "u1" is not.
    return html != null && html.equals(lastBadHtml) == false;
  }

  /**
   * Volatile, so a write from the loader's callback thread is seen by the main thread.
   */
  volatile String lastBadHtml;

  /**
   * Clears the pending request at once, then builds and shows the info dialog on the handler. For
   * a live stream, the title gains the song title after a blank line, and the shoutcast section
   * lists online status, listener counts and bitrate.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    pendingTask = null;
    pendingItem = null;
    if(handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_LOADING_TRACK_INFO);
          String body;
          // Compared by reference, so only the shared empty instance or null leaves the body
          // blank.
          if(metadata == null || metadata == TrackMetadata.empty()) {
            trackInfoTitle = item.title;
            body = "";
          } else {
            String br = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + br + br + metadata.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            // Online is chosen for any non-zero status, offline for zero.
            body = getString(
                metadata.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                + br
                + getString(
                R.string.metadata_current_listeners,
                metadata.currentListeners, metadata.uniqueListeners)
                + br
                + getString(R.string.metadata_peak_listeners,
                metadata.peakListeners)
                + br
                + getString(R.string.metadata_max_listeners,
                metadata.maxListeners)
                + br
                + getString(R.string.metadata_bitrate,
                metadata.bitrate);
          }
          trackInfoShoutcast = body;
          // Live streams have no tag data, so artist, album and year are cleared and their
          // sections hide.
          trackInfoArtist
              = trackInfoAlbum
              = trackInfoYear
              = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(item.url);
        }
      });
    }
  }

  /**
   * The track whose info is being fetched and the task doing it. The dialog's cancel and onDestroy
   * cancel the task. pendingItem is saved in the bundle.
   */
  AudioItem pendingItem;
  LoaderTask pendingTask;

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // An item id of -1 means that nothing was selected.
    if(item.getItemId() == -1) {
      return super.onContextItemSelected(item);
    }

    // Group ids match those added in onCreateTrackContextMenu and PlaylistAdapter.addTrackEntries.
    // The item id is always the track's position in the playlist.
    int groupId = item.getGroupId();
    // Track info only records the item and shows the loading dialog, whose preparation starts the
    // fetch.
    if(groupId == 6) {
      // Track Info.
      if(playlist != null) {
        AudioItem audioItem = playlist.getItem(item.getItemId());
        if(audioItem != null) {
          audioItem.source.isLiveStream();
          pendingItem = audioItem;
          showDialog(DIALOG_LOADING_TRACK_INFO);
        }
      }
      return true;
    }

    switch(groupId) {
      // The three sound groups first need the system write-settings permission, then storage
      // permission through requestSoundSet. A disabled kind is consumed without doing anything.
      case 1:
        // Ringtone.
        if(ringtoneEnabled) {
          if(canWriteSettings()) {
            requestSoundSet(1, item.getItemId());
          } else {
            requestWriteSettings(1, item.getItemId());
          }
        }
        return true;

      case 2:
        // Notification Sound.
        if(notificationSoundEnabled) {
          if(canWriteSettings()) {
            requestSoundSet(2, item.getItemId());
          } else {
            requestWriteSettings(2, item.getItemId());
          }
        }
        return true;

      case 3:
        // Alarm Sound.
        if(alarmSoundEnabled) {
          if(canWriteSettings()) {
            requestSoundSet(3, item.getItemId());
          } else {
            requestWriteSettings(3, item.getItemId());
          }
        }
        return true;

      // Shares buildNowPlayingText for the row. An empty result falls back to naming the app.
      case 4: {
        // Share Track.
        if(shareEnabled == false) {
          return true;
        }
        Intent intent = null;
        if(playlist != null) {
          int id = item.getItemId();
          AudioItem audioItem = playlist.getItem(id);
          if(audioItem != null) {
            String nowPlayingText = buildNowPlayingText(audioItem);
            if(nowPlayingText.length() == 0) {
              nowPlayingText = getString(R.string.listening_to,
                  AppInfo.getAppName(this, appNameId));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
          } else {
            Toast.makeText(
                this,
                R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
        if(intent != null) {
          startActivity(intent);
        }
        return true;
      }

      // Downloads the track and plays it when the download finishes. The cache service is handed a
      // PendingIntent for AudioService's PLAY action carrying the index, playlist id, manager
      // prefix, optional title, and a further PendingIntent that loads PLAYLIST_FILENAME.
      case 11: {
        // Play Downloaded Track.
        if(playlist == null) {
          return true;
        }
        int trackIndex = item.getItemId();
        AudioItem audioItem = playlist.getItem(trackIndex);
        if(audioItem == null) {
          return true;
        }
        boolean cacheable = audioItem.isDownloadable()
            && audioItem.source.isLiveStream() == false;
        if(cacheable == false) {
          return true;
        }
        // Each PendingIntent takes its own code from IdGenerator.next().
        int requestCode = IdGenerator.next();
        Playlist currentPlaylist = playlist;
        String title = audioItem.title;
        Intent playIntent = new Intent("com.mivorio.dev516441.app746245.audio.action.PLAY",
            null, this, AudioService.class);
        playIntent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
        if(currentPlaylist != null) {
          playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_ID", currentPlaylist.id);
        }
        playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_MANAGER_PREFIX",
            Radio211422_PlaylistManager.getActionPrefix());
        if(title != null && !title.isEmpty()) {
          playIntent.putExtra("com.mivorio.dev516441.app746245.extra.TITLE", title);
        }
        Intent loadIntent = Radio211422_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
        playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
        // Without an autoplay PendingIntent, no download is started.
        if(autoplayIntent == null) {
          Toast.makeText(
            Radio211422.this,
            R.string.error_unable_to_start_audio_service,
            Toast.LENGTH_LONG).show();
          return true;
        }
        // A bound cache service is called directly. Otherwise the same request is sent as a
        // DOWNLOAD intent with the autoplay extras.
        if(audioCacheService != null) {
          audioCacheService.startDownload(
            audioItem.url, false, true, autoplayIntent);
        } else {
          Intent downloadIntent = new Intent(
              "com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD",
              null, getApplicationContext(),
              AudioCacheService.class);
          downloadIntent.putExtra(
              "com.mivorio.dev516441.app746245.extra.FROM_URI",
              audioItem.url);
          downloadIntent.putExtra(
              "com.mivorio.dev516441.app746245.extra.AUTOPLAY", true);
          downloadIntent.putExtra(
              "com.mivorio.dev516441.app746245.extra.AUTOPLAY_INTENT",
              autoplayIntent);
          startService(downloadIntent);
        }
        // Unlike the cases that return, this one and Play Track break to the shared tail below.
        break;
      }

      case 12: {
        // Download Track.
        if(playlist == null) {
          return true;
        }
        AudioItem audioItem = playlist.getItem(item.getItemId());
        if(audioItem == null) {
          return true;
        }
        // Only downloadable, non-live tracks are queued. Other tracks are consumed silently.
        boolean queueable = audioItem.isDownloadable()
            && audioItem.source.isLiveStream() == false;
        if(queueable) {
          if(audioCacheService != null) {
            audioCacheService.download(audioItem.url);
          } else {
            Intent downloadIntent = new Intent(
                "com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(),
                AudioCacheService.class);
            downloadIntent.putExtra(
                "com.mivorio.dev516441.app746245.extra.FROM_URI", audioItem.url);
            downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
        }
        return true;
      }

      case 13: {
        // Cancel Download.
        if(playlist == null || audioCacheService == null) {
          return true;
        }
        AudioItem audioItem = playlist.getItem(item.getItemId());
        if(audioItem != null) {
          audioCacheService.cancelDownload(audioItem.url);
        }
        return true;
      }

      // Both play groups start the chosen track through playTrack.
      case 14:
      case 15:
        // Play Track.
        playTrack(item.getItemId());
        break;

      case 16: {
        // Pause Track.
        if(audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isCurrentIndex(item.getItemId())) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent intent = new Intent(
              audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        return true;
      }

      case 17: {
        // Stop Track.
        if(audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isCurrentIndex(item.getItemId())) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent intent = new Intent(
            audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        return true;
      }

      case 18: {
        // Reset Progress.
        if(audioService != null && playlist != null) {
          boolean reset = false;
          if(playlist.isSamePlaylist(audioService.getPlaylist())
              && playlist.isCurrentIndex(item.getItemId())) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.resetTrack();
            if(audioCacheService != null) {
              audioCacheService.setProgress2(
                  playlist.urlAt(item.getItemId()), 0);
            }
            reset = true;
          } else if(audioCacheService != null) {
            audioCacheService.setProgress2(
                playlist.urlAt(item.getItemId()), 0);
            reset = true;
          }
          // The list redraws only if something was reset.
          if(reset) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      }

      case 19: {
        // Delete Downloaded Track.
        if(playlist == null) {
          return true;
        }
        AudioItem audioItem = playlist.getItem(item.getItemId());
        if(audioItem != null) {
          // A bound cache service is called directly; otherwise a DELETE intent goes to the
          // service.
          if(audioCacheService != null) {
            audioCacheService.deleteCache(audioItem.url);
          } else {
            Intent deleteIntent = new Intent(
                "com.mivorio.dev516441.app746245.AudioCache.action.DELETE",
                null, getApplicationContext(),
                AudioCacheService.class);
            deleteIntent.putExtra(
              "com.mivorio.dev516441.app746245.extra.FROM_URI", audioItem.url);
            startService(deleteIntent);
          }
        }
        return true;
      }

      default:
        return super.onContextItemSelected(item);
    }
    // Reached only through the cases that break: Play Downloaded Track and Play Track.
    getEventName();
    getActivityTitleForAnalytics();
    return true;
  }

  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingInstance;
  /**
   * Kept in the bundle so a recreated activity shows the info dialog again with the saved fields.
   */
  boolean showingTrackInfo;

  /**
   * Sets up the controls and list, restores dialog and refresh state from the bundle, and reads
   * the auto-play extras. It then either starts a manager LOAD for an expandable playlist or
   * builds the playlist from resources at once.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio211422_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if(stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // NO_ID keeps the inflated layout's own id, so the controls can still be found by their
      // layout ids.
      stub.setInflatedId(View.NO_ID);
      if(stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if(playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if(playButton != null) {
      playButton.setOnClickListener(this);
    }
    if(pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if(pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if(stopButton == null) {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if(stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    // The layout is expected to contain the recycler. Later code calls it without a null check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if(appNameId == -1) {
      appNameId = AppInfo.getAppNameId(this);
    }
    boolean gettingTrackInfo;
    if(savedInstanceState != null) {
      // gettingTrackInfo starts from the saved showing flag and is forced true if a pending item
      // was saved. It only affects the max age chosen below.
      gettingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
      showingTrackInfo = gettingTrackInfo;
      lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
      pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
      if(pendingItem != null) {
        gettingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
      if(statusText != null) {
        setTrackTitle(statusText);
      }
      refreshProgressVisible = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
      needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
    } else {
      gettingTrackInfo = false;
    }
    Intent intent = getIntent();
    boolean fromNotification;
    if(intent != null) {
      // -1 means no track was requested. setupPlaylistView and playerConnection consume the value.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    } else {
      fromNotification = false;
    }
    // Auto-play of track 0 is armed only for a fresh start that did not come from a notification.
    // A recreated activity or a notification tap leaves the player alone.
    autoPlayPending = savedInstanceState == null && !fromNotification;
    // If the manager is already loading, no second request is started; the flags are recomputed
    // and an expansion in progress resumes the spinner.
    if(!Radio211422_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio211422_track_types,
          R.array.Radio211422_track_files);
      if(playlistExpandable) {
        needRefreshAction = true;
        // The max age is 86400000 ms, which is 24 hours. It drops to 0 when a track-info dialog is
        // showing or being fetched.
        long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
        Intent loadIntent = new Intent("com.mivorio.dev516441.app746245.Radio211422.PlaylistManager.action.LOAD",
            null, this, Radio211422_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
      } else {
        // Non-expandable arrays are turned into a playlist right here, with no manager round trip
        // and no refresh action.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.folder = PLAYLIST_ID;
        Playlist.PlaylistExpander withTracks = pe.fromResources(this, R.array.Radio211422_track_files,
            R.array.Radio211422_track_titles,
            R.array.Radio211422_track_descriptions,
            R.array.Radio211422_track_types);
        withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
        withTracks.shuffleMode = getShuffleMode();
        withTracks.repeatMode = RepeatMode.OFF;
        withTracks.id = getClass().getName();
        playlist = withTracks.build();
        setupPlaylistView();
      }
    } else {
      if(savedInstanceState == null) {
        // Only a fresh start recomputes the flags; a recreated activity keeps the values restored
        // from the bundle.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio211422_track_types,
            R.array.Radio211422_track_files);
      }
      if(Radio211422_PlaylistManager.isExpanding(this)) {
        updateRefreshAction();
      }
    }
    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if(defaultDisplay != null) {
      rotation = defaultDisplay.getRotation();
    }
    // -1 makes applyToolbarTheme take the text colour from the toolbar theme attribute.
    applyToolbarTheme(-1);
  }

  /**
   * Binds both services and registers the three local receivers. Each step is guarded so repeated
   * starts do not double up. onStop undoes them all.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playbackMode = PodcastPreferences.getPlaybackMode(this);
    // The START intent is used only for binding here; playback is started by later PLAY intents.
    if(!serviceBound && !serviceStarted) {
      serviceStarted = true;
      Intent intent = new Intent("com.mivorio.dev516441.app746245.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }
    if(!cacheBound) {
      // The return value of bindService records whether a bind was made, so onStop unbinds only
      // then.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }
    if(audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev516441.app746245.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev516441.app746245.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev516441.app746245.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev516441.app746245.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if(audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if(setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev516441.app746245.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if(setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if(playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app746245.Radio211422.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev516441.app746245.Radio211422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev516441.app746245.Radio211422.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev516441.app746245.Radio211422.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev516441.app746245.Radio211422.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if(playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    updatePlaybackUi();
  }

  /**
   * Saves an expandable playlist unless a save is already running, cancels the cache sync, unbinds
   * both services and unregisters every receiver. Cached views are dropped, and the spinner and
   * blink are stopped.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if(playlistExpandable && !Radio211422_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if(cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if(serviceBound || serviceStarted) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceStarted = false;
    }
    if(cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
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
    // Clearing these makes the next update look the views up again.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
    if(blinkTimer != null) blinkTimer.stop();
  }

  @Override
  protected void onDestroy() {
    // A fetch still running is cancelled so its callback does not show a dialog for a destroyed
    // activity.
    if(pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The scroll position and player state are written each time the activity leaves the
    // foreground.
    savePlaylistState();
    retainingInstance = false;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the pending item, dialog contents, refresh flags, expandability and status text for
   * onCreate to restore.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if(pendingItem != null) {
      outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
    }
    outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
    outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing. Otherwise the field
    // is not written and onCreate reads 0.
    if(showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if(scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

    outState.putBoolean(
      KEY_START_PROGRESS_WHEN_ACTION_READY, refreshProgressVisible);
    outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);

    outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);

    outState.putString(KEY_STATUS_TEXT, statusText);
  }

  /**
   * Share is pinned as an action when enabled and removed otherwise. Refresh stays only for
   * expandable playlists, and a spinner requested before the menu existed starts now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if(showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if(shareItem != null) {
        shareItem.setShowAsAction(
            MenuItem.SHOW_AS_ACTION_ALWAYS);
        if(shareItem != null) {
          shareItem.setShowAsAction(
            MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if(needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if(refreshProgressVisible) {
        updateRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    // Cases that leave handled false are passed to the superclass, whose answer becomes the
    // result.
    boolean handled = true;
    RepeatMode repeatMode;
    ShuffleMode shuffleMode;

    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this,
            R.string.no_current_track,
            Toast.LENGTH_LONG).show();
        break;

      case R.id.repeat_mode_off:
        // Repeat changes need a playlist; without one the item goes to the superclass.
        if(playlist != null) {
          repeatMode = RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          break;
        }
        handled = false;
        break;

      case R.id.repeat_mode_single:
        if(playlist != null) {
          repeatMode = RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          break;
        }
        handled = false;
        break;

      case R.id.repeat_mode_all:
        if(playlist != null) {
          repeatMode = RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          break;
        }
        handled = false;
        break;

      case R.id.shuffle_mode_off:
        shuffleMode = ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        handled = false;
        break;

      case R.id.shuffle_mode_on:
        shuffleMode = ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        handled = false;
        break;

      case R.id.refresh:
        // The scroll position is saved before expanding, so setupPlaylistView can restore it when
        // the expanded playlist arrives.
        savePlaylistState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;

      case R.id.share:
        String nowPlayingText = "";
        // Prefers the service's track: the listening_to text with its title, followed by its url.
        // For example, title "X" and url "u" give the listening_to text for "X", then " u". With
        // no service track, the playlist's current item is used, and the app name is the final
        // fallback.
        if(audioService != null && audioService.hasTrack()) {
          String titleText = audioService.getNowPlayingText();
          if(titleText != null && titleText.length() > 0
              && titleText.equals(getString(R.string.no_track)) == false) {
            nowPlayingText = getString(R.string.listening_to, titleText);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if(audioItem != null && audioItem.hasUrl()) {
            if(nowPlayingText.length() > 0) {
              nowPlayingText += " ";
            }
            nowPlayingText += audioItem.url;
          }
        } else if(playlist != null && playlist.getCurrentIndex() != -1) {
          nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
        }
        if(nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.listening_to,
              AppInfo.getAppName(this, appNameId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(intent);
        break;

      case R.id.stop:
        if(audioService != null) {
          Intent stopIntent = new Intent(
            audioService.getStopAction(),
            null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;

      default:
        handled = false;
        break;
    }

    if(handled == false) {
      if(super.onOptionsItemSelected(item)) {
        return true;
      }
    } else {
      return true;
    }

    return false;
  }

  /**
   * Builds "title (album, artist, year)" from whichever of the three are non-empty, then appends
   * the url, and wraps the result in the listening_to string. For example, title "T", artist "R"
   * and url "u" give "T (R) u". A track without a title uses its url alone. An item with neither
   * returns "".
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    String nowPlayingText = "";
    if(audioItem != null) {
      String title = audioItem.title;
      if(title != null && title.length() > 0) {
        String album = audioItem.album;
        String artist = audioItem.artist;
        // The variable is named shoutcast but holds the item's year field.
        String shoutcast = audioItem.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
        if(hasAlbum || hasArtist || hasShoutcast) {
          nowPlayingText = title + " (";
          if(hasAlbum) {
            nowPlayingText += album;
            if(hasArtist) {
              nowPlayingText += ", " + artist;
            }
            if(hasShoutcast) {
              nowPlayingText += ", " + shoutcast;
            }
          } else if(hasArtist) {
            nowPlayingText += artist;
            if(hasShoutcast) {
              nowPlayingText += ", " + shoutcast;
            }
          } else if(hasShoutcast) {
            nowPlayingText += shoutcast;
          }
          nowPlayingText += ")";
        } else {
          nowPlayingText = title;
        }
        if(audioItem.hasUrl()) {
          if(nowPlayingText.length() > 0) {
            nowPlayingText += " ";
          }
          nowPlayingText += audioItem.url;
        }
      } else {
        String url = audioItem.url;
        if(url != null && url.length() > 0) {
          nowPlayingText = audioItem.url;
        }
      }
    }
    return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
  }

  /**
   * Sets the current index on the playlist, checks the adapter has an item at that index, and then
   * gives the playlist to the service and sends PLAY with the index. If the service is not bound
   * yet, the PLAY intent is also used to bind. A missing item or service sends nothing.
   */
  private void playTrack(int trackIndex) {
    if(playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    AudioItem audioItem = null;
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if(adapter != null) {
      audioItem = adapter.getItem(trackIndex);
    }
    if(audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent playIntent = new Intent(
          audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", trackIndex);
      startService(playIntent);
      // Clearing the cached title view lets updatePlaybackUi refill the title for the new track.
      trackTitleView = null;
      if(serviceBound == false) {
        serviceStarted = true;
        bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  @Override
  public void onClick(View view) {
    if(view == null) {
      return;
    }
    int id = view.getId();
    if(id == R.id.play) {
      if(audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra(
            "com.mivorio.dev516441.app746245.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
        startService(playIntent);
        getEventName();
        getActivityTitleForAnalytics();
      }

    } else if(id == R.id.pause) {
      if(audioService != null) {
        Intent pauseIntent = new Intent(
            audioService.getPauseAction(), null, this, audioService.getClass());
        startService(pauseIntent);
      }

    } else if(id == R.id.stop) {
      if(audioService != null) {
        Intent stopIntent = new Intent(
            audioService.getStopAction(),
            null, this, audioService.getClass());
        startService(stopIntent);
      }

    } else if(id == R.id.prev) {
      // While the service plays this playlist, the step goes to the service. Otherwise only the
      // local playlist's cursor moves and the list redraws.
      if(isPlaybackActive()) {
        Intent prevIntent = new Intent(
            audioService.getPreviousAction(),
            null, this, audioService.getClass());
        startService(prevIntent);
      } else if(playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(
            this,
            R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }

    } else if(id == R.id.next) {
      if(isPlaybackActive()) {
        Intent nextIntent = new Intent(
            audioService.getNextAction(),
            null, this, audioService.getClass());
        startService(nextIntent);
      } else if(playlist != null) {
        playlist.next(Playlist.AdvanceMode.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(
            this,
            R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }

    } else if(id == R.id.indicator_shuffle) {
      ShuffleMode shuffleMode = getShuffleMode();
      // Toggles between the two modes and toasts the result.
      if(shuffleMode == ShuffleMode.SEQUENTIAL) {
        shuffleMode = ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
      } else {
        shuffleMode = ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
      }

    } else if(id == R.id.indicator_repeat) {
      RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
      // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. The mode is read from the
      // playlist, or OFF without one.
      switch(repeatMode) {
        case OFF:
          repeatMode = RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          repeatMode = RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          repeatMode = RepeatMode.OFF;
          setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }

  }

  /**
   * Updates the seek bar and time from the service, then posts itself again one second later while
   * the service is still playing, so the loop ends on its own after a pause or stop. It posts
   * through the seek bar when one is cached and through the time view otherwise.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if(audioService != null) {
        if(seekBar != null) {
          int seekPosition = audioService.getPosition();
          if(seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setTimeText(TimeFormatter.format(seekPosition));
          } else {
            seekBar.setProgress(seekPosition);
            setTimeText("0:00");
          }
          if(audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          int seekPosition = audioService.getPosition();
          if(seekPosition != -1) {
            setTimeText(TimeFormatter.format(seekPosition));
          } else {
            setTimeText("0:00");
          }
          if(audioService.isPlaying()) {
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  private void setTimeText(String text) {
    // Looked up lazily; a missing view makes the call do nothing.
    if(currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if(currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * The display rotation at creation time, or -1 if no display was found.
   */
  private int rotation = -1;

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onActivityResult(
    int requestCode, int resultCode, Intent intent) {
    // Code 50 comes from requestWriteSettings. If the permission is now granted and a request is
    // pending, requestSoundSet continues it and may still ask for storage permission. Otherwise
    // the pending pair is dropped.
    switch (requestCode) {
      case 50: {
        if(canWriteSettings()) {
          if(pendingPermissionType != -1 && pendingPermissionTrack != -1) {
            requestSoundSet(pendingPermissionType, pendingPermissionTrack);
          }
        } else {
          pendingPermissionType = -1;
          pendingPermissionTrack = -1;
        }
      }
    }

    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio211422_activity_title);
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
    return getResources()
      .getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared static helper with the "material" argument.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    // Request codes 1 to 3 are the sound types that requestSoundSet passes as codes. A grant sets
    // that sound for the pending track. An empty result array counts as a refusal. The pending
    // pair is cleared after every result, including codes handled by the superclass.
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundFromItem(
            pendingPermissionTrack,
            RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Ads are refreshed on restart only for expandable playlists.
    if(playlistExpandable) {
      AdManager.refresh();
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarPrimaryColor,
                                      int toolbarSecondaryColor) {
    // -1 means no primary colour, so the controls keep their background.
    if(toolbarPrimaryColor != -1) {
      toolbarColor = toolbarPrimaryColor;
      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(toolbarSecondaryColor);
  }

  private void applyToolbarTheme(int toolbarSecondaryColor) {
    // The text colour comes from the argument unless it is -1; otherwise it comes from the toolbar
    // theme attribute. The play, pause and stop icons are tinted and the title and time text are
    // recoloured to match.
    if(toolbarSecondaryColor != -1) {
      textColor = toolbarSecondaryColor;
    } else {
      int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (attr != 0) {
        textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
      }
    }

    secondaryColor = textColor;
    // secondaryColor starts as the text colour and is replaced only when the theme attribute
    // resolves.
    int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (attr != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attr), textColor);
    }
    ImageView image = (ImageView)findViewById(R.id.play);
    if(image != null) {
      image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView)findViewById(R.id.pause);
    if(image != null) {
      image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if(titleView != null) {
      titleView.setTextColor(textColor);
    }
    TextView timeView = (TextView)findViewById(R.id.time_current);
    if(timeView != null) {
      timeView.setTextColor(textColor);
    }
    image = (ImageView)findViewById(R.id.stop);
    if(image != null) {
      image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  // Adapter stuff

  @Override
  public void onItemClick(int position) {
    // Negative positions are ignored; any other position starts that track.
    if(position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Created with the activity, so posted work runs on the main thread that created it.
   */
  private final Handler handler = new Handler();

  @Override
  public void onCreateTrackContextMenu(ContextMenu contextMenu,
      int position) {
    // Builds the row menu. The group ids are the ones onContextItemSelected switches on, and every
    // entry's item id is the row position. Nothing is added for an invalid position.
    if(playlist == null || playlist.isValidIndex(position) == false) {
      return;
    }
    AudioItem item = playlist.getItem(position);

    if(item != null) {
      contextMenu.setHeaderTitle(item.title);
      contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
    } else {
      contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // Set sounds.
    if(ringtoneEnabled && isPhone()) {
      contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    if(notificationSoundEnabled) {
      contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if(alarmSoundEnabled) {
      contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if(shareEnabled) {
      contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    if(item != null) {
      // current is true only for the service's current track on this same playlist.
      // PlaylistAdapter then adds the play, pause, download and other entries based on that, the
      // playing state and the track's cache record.
      boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
      PlaylistAdapter.addTrackEntries(contextMenu, position, item, current, current && audioService.isPlaying(),
          audioCacheService != null ? audioCacheService.getCacheItem(item.url) : null);
    }
  }

  /**
   * These flags gate the ringtone, notification and alarm entries, both when the menu is built and
   * when an entry is selected.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;

  /**
   * Track index requested by the launching intent, or -1 when none is pending.
   */
  private int autoPlayTrack = -1;

  /**
   * The activity's playlist. The manager receiver, playerConnection and onCreate replace it, and
   * it is null until one of them runs.
   */
  private Playlist playlist;

}
