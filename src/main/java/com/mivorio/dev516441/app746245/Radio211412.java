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

public class Radio211412 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextListener
{
  private static boolean initialized = true;
  /**
   * Static, so every instance uses the same helper; it is read only by isParentReachable, which
   * asks it about the "material" key.
   */
  private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

  /**
   * Title resources for the track context menu. The group id each one is added under in
   * onCreateTrackContextMenu (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info) is what
   * onContextItemSelected switches on, so a group and its handler must change together.
   */
  private static final int RINGTONE_TITLE = R.string.audio_context_menu_ringtone;
  private static final int NOTIFICATION_TITLE = R.string.audio_context_menu_notification_sound;
  private static final int ALARM_TITLE = R.string.audio_context_menu_alarm_sound;
  private static final int SHARE_TITLE = R.string.audio_context_menu_share;
  private static final int TRACK_INFO_TITLE = R.string.audio_context_menu_track_info;

  private static final int MENU_SHARE = R.id.share;
  private static final int MENU_REFRESH = R.id.refresh;

  /**
   * Used as the playlist folder when the playlist is built, and as the asset path prefix in
   * onPrepareDialog when no playlist exists yet.
   */
  private static final String PLAYLIST_NAME = "Radio211412/radio_playlist_746245_516441_211412";

  /**
   * Request code for the system write-settings screen; onActivityResult tests the literal 50, so
   * both must stay equal.
   */
  private static final int REQUEST_FOR_WRITE_SETTINGS = 50;

  /**
   * A non-null pendingTask means a track-info result is still wanted; every loader callback checks
   * it first, so clearing it (on cancel, error or destroy) makes a late result do nothing.
   * pendingTrack is saved in onSaveInstanceState, so after recreation onPrepareDialog(3) starts
   * the fetch again.
   */
  LoaderTask pendingTask;
  AudioItem pendingTrack;
  /**
   * Holds the value the stream loader reported with error -1 or -3; isDifferentFromLastHtml
   * compares a stream's url with it, and an equal url skips the fetch. Volatile because the loader
   * callback that writes it and the UI code that reads it are separate paths.
   */
  volatile String lastBadHtml;

  /**
   * The trackInfo fields are the contents of dialog 2; they are written before showDialog(2), read
   * by onPrepareDialog, and saved and restored across recreation so the dialog can be refilled.
   */
  boolean showingTrackInfo;
  private String statusText;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Inflated in onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads its
   * scroll position. Null until dialog 2 has been created once.
   */
  private View trackInfoView;

  private PlaybackMode playbackMode = PlaybackMode.STREAM;
  /**
   * One Toast is reused by showToast, so a new message replaces the text of the one on screen
   * instead of queuing behind it.
   */
  private Toast toast = null;

  private SeekBar seekBar;
  private TextView trackTitleView;
  private TextView currentTimeView;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  private int toolbarColor;
  private int primaryColor = -536870913;
  private int accentColor = -536870913;
  /**
   * -1 means not yet resolved; onCreate resolves it once, and it feeds the app-name fallback text
   * when sharing.
   */
  int appNameId = -1;

  /**
   * Together these record a pending "set as" request while it passes through dialogs, the settings
   * screen and the permission prompt; -1 means none. The code is 1 ringtone, 2 notification or 3
   * alarm, and it is also the request code passed to requestPermissions.
   */
  private int permissionRequestCode = -1;
  private int permissionRequestItem = -1;
  /**
   * Set before the player bind is requested, so onStart does not bind twice; onStop clears it with
   * serviceBound.
   */
  private boolean serviceBindRequested = false;
  /**
   * Holds the result of bindService in onStart and is set again when the connection arrives;
   * onStop unbinds only while it is true.
   */
  private boolean cacheServiceBound;

  /**
   * True when the track resources must be expanded by the playlist manager. It decides whether
   * onStop saves the playlist file and whether onRestart refreshes the ad, and it survives
   * recreation through the saved state.
   */
  private boolean playlistExpandable;

  /**
   * Gate both the context-menu entries and their handlers. With these values only sharing is
   * offered, and ringtone also needs a phone radio.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuVisible = true;

  private Playlist playlist;
  /**
   * True on a fresh launch that did not come from a notification. Whichever of onServiceConnected
   * or refreshPlaylistView first sees both a playlist and a service consumes it.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  /**
   * needsRefresh decides whether the refresh menu item stays. refreshSpinning records a spinner
   * request made before that item existed, so onCreateOptionsMenu can replay it.
   */
  private boolean needsRefresh;
  private boolean refreshSpinning;
  private boolean blinkVisible = false;
  /**
   * A Handler created with no arguments posts to the thread that built the activity, the main
   * thread; loader results are posted through it to reach the UI.
   */
  private final Handler handler = new Handler();
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  private int lastRotation = -1;
  /**
   * Track index from the "AutoPlayTrack" extra, -1 for none. When set it takes priority over
   * autoPlayPending and is cleared after one attempt.
   */
  private int autoPlayTrackIndex = -1;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  private CacheSyncTask cacheSyncTask;
  private AudioCacheHandle audioCacheHandle;

  private AudioService audioService;
  private boolean serviceBound;
  /**
   * Called once the player service is bound. It reconciles the two playlists and then runs any
   * pending autoplay, because autoplay needs both the playlist and the service.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName name, IBinder binder) {
      ServiceBinder sb = (ServiceBinder) binder;
      AudioService service = (AudioService) sb.serviceReference.get();
      audioService = service;
      serviceBound = true;
      // updatePlayerDisplay acts only when the service is on this activity's playlist, so the
      // screen does not show another list's track.
      updatePlayerDisplay();

      // A track paused on this playlist makes the time label blink again after rebinding.
      if (audioService != null && isPlayingPlaylist()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinkTask != null) blinkTask.start();
        }
      }
      // An empty service gets this playlist. If the service already holds the same list, the
      // activity adopts the service's instance, so both share one current index and state, and the
      // adapter is pointed at it. A different list is left as it is.
      if (playlist != null && audioService != null) {
        Playlist engine = audioService.getPlaylist();
        if (engine == null || engine.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        } else if (playlist.isSamePlaylist(engine)) {
          playlist = engine;
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(engine);
          }
        }
        // Autoplay must not interrupt: it starts only when the service is stopped, or paused on
        // another playlist. Example: paused on this playlist gives canPlay false, and nothing
        // starts.
        boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist());
        // The flags are cleared whether or not a track started, so a blocked autoplay is not
        // retried on a later connection.
        if (autoPlayTrackIndex >= 0) {
          if (canPlay) playTrackAt(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          if (canPlay) playTrackAt(0);
          autoPlayPending = false;
        }
      }
    }

    // Only the flag is reset; audioService keeps its last value until onDestroy sets it to null.
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };
  /**
   * Each tick flips the time label between visible and invisible. It is started in the Paused
   * state and stopped on Preparing, Playing, Stopped and in onStop; the state handlers also make
   * the label visible again.
   */
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  private AudioCacheService audioCacheService;
  private ServiceConnection cacheConnection = new ServiceConnection() {
    // Stores the service, then names the cache file before asking it to load the activity-specific
    // cache. The calls run in that order.
    public void onServiceConnected(ComponentName name, IBinder binder) {
      ServiceBinder sb = (ServiceBinder) binder;
      AudioCacheService service = (AudioCacheService) sb.serviceReference.get();
      audioCacheService = service;
      cacheServiceBound = true;
      audioCacheService.setCacheFile("audio_cache.dat");
      audioCacheService.loadCacheIfNeeded("Radio211412_" + "cache.dat");
    }

    // The handle is dropped with the connection so nothing keeps using it after the service goes
    // away.
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      audioCacheHandle = null;
    }
  };

  /**
   * Refreshes the seek bar and time label, then reposts itself after 1000 ms for as long as the
   * service reports playing, so the loop ends on its own at pause or stop. A position of -1 means
   * none and is shown as 0:00.
   */
  private Runnable progressTask = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            // ProgressBar clamps progress to its range, so -1 shows as an empty bar.
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressTask, 1000L);
          }
        } else {
          int position = audioService.getPosition();
          if (position != -1) {
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressTask, 1000L);
          }
        }
      }
    }
  };

  /**
   * Example: title "Song", album "A", artist "B" and no year give "Song (A, B)"; for a stream, the
   * uri follows after a space. With no title only the uri is used, without extras. Non-empty text
   * goes through the listening_to format; a null item, or one with neither, gives an empty string.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String trackInfo = "";
    if (item != null) {
      String title = item.title;
      if (title == null || title.length() <= 0) {
        title = item.url;
        if (title != null && title.length() > 0) {
          trackInfo = item.url;
        }
      } else {
        trackInfo = item.title;
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean includeAlbum = album != null && album.length() > 0;
        boolean includeArtist = artist != null && artist.length() > 0;
        boolean includeYear = year != null && year.length() > 0;
        if (includeAlbum || includeArtist || includeYear) {
          trackInfo = trackInfo + " (";
          if (includeAlbum) {
            trackInfo = trackInfo + album;
            if (includeArtist) trackInfo = trackInfo + ", " + artist;
            if (includeYear) trackInfo = trackInfo + ", " + year;
          } else if (includeArtist) {
            trackInfo = trackInfo + artist;
            if (includeYear) trackInfo = trackInfo + ", " + year;
          } else if (includeYear)
            trackInfo = trackInfo + year;
          trackInfo = trackInfo + ")";
        }
        if (item.hasUrl()) {
          if (trackInfo.length() > 0) trackInfo = trackInfo + " ";
          String url = item.url;
          trackInfo = trackInfo + url;
        }
      }
    }
    return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
  }

  /**
   * Before Android 6.0 the write-settings permission is granted at install time, so there is
   * nothing to check.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * The pair is stored first because the rationale dialog, the permission prompt and
   * onRequestPermissionsResult all complete later and read it back. The result is one of three:
   * the rationale dialog, a direct request whose answer arrives in onRequestPermissionsResult
   * under the same code, or, when already granted, an immediate setAsSound.
   */
  private void checkStoragePermissionThenSet(int type, int menuIndex)
  {
    permissionRequestCode = type;
    permissionRequestItem = menuIndex;

    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        // Positive asks for the permission. Negative, or any other button, clears the pair, so
        // onActivityResult cannot replay a request the user turned down.
        DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface paramDialogInterface, int paramInt) {
            switch (paramInt) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Radio211412.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                permissionRequestCode = -1;
                permissionRequestItem = -1;
                break;
              default:
                permissionRequestCode = -1;
                permissionRequestItem = -1;
            }
          }
        };
        DialogInterface.OnCancelListener ocl2 = new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface paramDialogInterface) {
            permissionRequestCode = -1;
            permissionRequestItem = -1;
          }
        };
        showPermissionDialog(getString(R.string.file_save_permission_request), ocl, ocl2);
      }
      else {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
      }
    }
    else {
      // request code 3 (alarm) maps to sound type 4
      switch (permissionRequestCode) {
        case 1:
          setAsSound(permissionRequestItem, 1);
          break;
        case 2:
          setAsSound(permissionRequestItem, 2);
          break;
        case 3:
          setAsSound(permissionRequestItem, 4);
      }

      // Cleared after acting, so a later onActivityResult finds nothing to repeat.
      permissionRequestCode = -1;
      permissionRequestItem = -1;
    }
  }

  /**
   * Both buttons share okListener, which tells them apart by the button value; back or a tap
   * outside goes to cancelListener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, okListener)
      .setNegativeButton(android.R.string.cancel, okListener)
      .setOnCancelListener(cancelListener)
      .create().show();
  }

  /**
   * Null or empty text is ignored. The Toast is created once with empty text and then only has its
   * text replaced.
   */
  private void showToast(String s)
  {
    if ((s != null) && (s.length() > 0)) {
      if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(s);
        toast.show();
      }
    }
  }

  /**
   * -1 means derive the color: the text color of the toolbar theme is used when that attribute
   * resolves, otherwise primaryColor keeps its value. Play, pause and stop icons are tinted with
   * SRC_IN and the title and time text are recolored; views missing from the layout are skipped.
   */
  private void applyThemeColor(int paramInt) {
    ImageView imageView = null;
    TextView textView = null;
    if (paramInt == -1) {
      int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (themeAttr != 0) {
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
      }
    } else {
      primaryColor = paramInt;
    }

    // accentColor starts equal to primaryColor and is replaced only when a toolbar theme exists.
    accentColor = primaryColor;
    int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
    }

    imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }

    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }

    imageView = (ImageView)findViewById(R.id.stop);
    if (imageView != null)
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * soundType is 1 ringtone, 2 notification or 4 alarm, the codes getSoundTypeName accepts. The
   * checks run in order: storage mounted, playlist present, valid index, not a live stream, and a
   * phone radio for ringtones. Only then are the item, the folder and the type handed to
   * SetRingtoneService. Example: index 5 in a 3-item playlist leaves item null and shows the
   * "could not get selected item" toast.
   */
  private void setAsSound(int index, int soundType)
  {
    String extState = Environment.getExternalStorageState();
    if ("mounted".equals(extState)) {
      AudioItem item = null;
      if (playlist != null) {
        if (playlist.isValidIndex(index)) item = playlist.getItem(index);
        if (item != null) {
          if (item.source.isLiveStream()) {
            String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
          }
          else if ((!hasPhoneService()) && (soundType == 1)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

            intent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
      Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
  }

  private void setCurrentTimeText(String text)
  {
    // The view is looked up once and cached; if the layout lacks it the text is dropped.
    if (currentTimeView == null) currentTimeView = ((TextView)findViewById(R.id.time_current));
    if (currentTimeView != null) currentTimeView.setText(text); 
  }

  /**
   * Sets the current index on this playlist first, then reads the item through the adapter, so the
   * adapter must already be set. It hands the playlist to the service and starts playback at that
   * index.
   */
  private void playTrackAt(int index) {
    if (playlist != null) playlist.setCurrentIndex(index);
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(index) : null;
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        String action = audioService.getPlayAction();
        Intent intent = new Intent(action, null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", index);
        startService(intent);
        // Clearing the cached title view makes updatePlayerDisplay fetch the title again, because
        // it sets the title only while this view is null.
        trackTitleView = null;
        // This path runs only with a service reference from an earlier connection; if that
        // connection dropped, the same intent rebinds, and onServiceConnected refreshes the
        // display.
        if (!serviceBound) {
          serviceBindRequested = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          updatePlayerDisplay();
        }
      }
    }
  }

  /**
   * The text is kept in statusText too, so it survives recreation and the Stopped handling can
   * compare against it.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Can be called from a loader callback, so all UI work is posted to the handler. The pending
   * pair is cleared at once, so a cancel of the progress dialog does nothing further.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo)
  {
    pendingTask = null;
    pendingTrack = null;

    if (handler != null)
      handler.post(new Runnable()
      {
        public void run() {
          Radio211412.this.removeDialog(3);
          // TrackMetadata.empty() is tested by identity, so only that exact object means there is
          // no data. Example: song "S" under item title "T" gives T, two line separators, then S.
          if ((trackInfo != null) && (trackInfo != TrackMetadata.empty())) {
            String cr = System.getProperty("line.separator");
            String track = trackInfo.getSongTitle();
            if (track.length() > 0)
              Radio211412.this.trackInfoTitle = (item.title + cr + cr + track);
            else {
              Radio211412.this.trackInfoTitle = item.title;
            }
            // One line each: online or offline, current and unique listeners, peak listeners, max
            // listeners and bitrate, joined with the platform line separator.
            String status = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + cr + getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + cr + getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + cr + getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + cr + getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));

            Radio211412.this.trackInfoShoutcast = status;
          }
          else {
            Radio211412.this.trackInfoTitle = item.title;
            Radio211412.this.trackInfoShoutcast = "";
          }
          // A stream has no tags, so artist, album and year are blanked and their rows are hidden
          // in dialog 2.
          Radio211412.this.trackInfoArtist = "";
          Radio211412.this.trackInfoAlbum = "";
          Radio211412.this.trackInfoYear = "";
          Radio211412.this.trackInfoDescription = item.description;
          Radio211412.this.trackInfoScrollY = 0;
          Radio211412.this.showingTrackInfo = true;
          Radio211412.this.showDialog(2);
          Radio211412.this.isDifferentFromLastHtml(item.url);
        }
      });
  }

  /**
   * Expands the refresh item's action view when the menu exists. Otherwise the request is only
   * recorded, and onCreateOptionsMenu replays it once the item is created.
   */
  private void startRefreshSpinner()
  {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      refreshSpinning = false;
    }
    else
      refreshSpinning = true;
  }

  private void stopRefreshSpinner()
  {
    if (refreshMenuItem != null)
      MenuItemCompat.collapseActionView(refreshMenuItem);
    refreshSpinning = false;
  }

  private static String getEventName() {
    return "Radio"
      .toLowerCase() + "_event";
  }

  /**
   * Order of precedence: this activity's playlist, then the service's mode, then SEQUENTIAL when
   * there is neither.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode retVal = null;
    if (retVal == null) {
      if (playlist != null) retVal = playlist.shuffleMode;
      else if (audioService != null) retVal = audioService.getShuffleMode();
      else retVal = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return retVal;
  }

  /**
   * Registers a new, configured playlist as the manager's current one and then sends EXPAND with
   * the resource array ids. The manager fills it, saves it because SAVE_AFTER_EXPANDING is true,
   * and answers with PLAYLIST_EXPANDED or ERROR, which stops the spinner started here.
   */
  private void reloadPlaylist() {
    Intent intent = new Intent("com.mivorio.dev516441.app746245.Radio211412.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio211412_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

    expander.folder = PLAYLIST_NAME;
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    // The id is the class name, so every playlist built here carries the same id.
    expander.id = getClass().getName();
    Radio211412_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILES_RES_ID", R.array.Radio211412_track_files);

    intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio211412_track_titles);

    intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio211412_track_descriptions);

    intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio211412_track_types);

    intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211412_playlist.json");

    intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    startRefreshSpinner();
  }

  /**
   * The adapter is created the first time and only given the new playlist afterwards. The scroll
   * position saved by saveListState is restored, and then the same autoplay rules as
   * onServiceConnected run.
   */
  private void refreshPlaylistView()
  {
    if (recyclerView == null) return;
    PlaylistAdapter adapter;
    if (recyclerView.getAdapter() == null) {
      adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio211412);

      recyclerView.setAdapter(adapter);
    } else {
      adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
    if (pref != null) {
      int top = pref.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(top);
      }
    }
    if (playlist != null && audioService != null) {
      boolean isSame;
      if (autoPlayTrackIndex >= 0) {
        isSame = playlist.isSamePlaylist(audioService.getPlaylist());
        // Start only when the service is stopped, or paused on a different list. Example: paused
        // on this same list starts nothing, but the flags are still cleared below.
        if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
          playTrackAt(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      } else if (autoPlayPending) {
        isSame = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
          playTrackAt(0);
        }
      } else {
        // With nothing pending, return early so autoPlayPending is left alone.
        return;
      }
      autoPlayPending = false;
    }
  }

  /**
   * Stores the first fully visible row; -1 (none fully visible) becomes 0. With a playlist it also
   * stores the playback state name and the current index, written synchronously by commit.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int top = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (top == -1) top = 0;
      SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
      if (pref != null) {
        SharedPreferences.Editor prefs = pref.edit();
        if (prefs != null) {
          prefs.putInt("listIndex", top);
          if (playlist != null) {
            prefs.putString("playerState", playlist.playbackState.name());
            prefs.putInt("currentTrack", playlist.getCurrentIndex());
          }
          prefs.commit();
        }
      }
    }
  }

  /**
   * The manager takes the playlist from its static current slot, so that slot is set before the
   * SAVE intent is started.
   */
  private void savePlaylistToFile() {
    Intent intent = new Intent("com.mivorio.dev516441.app746245.Radio211412.PlaylistManager.action.SAVE", null, this, Radio211412_PlaylistManager.class);

    intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211412_playlist.json");

    Radio211412_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Only PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated as having one.
   */
  private boolean hasPhoneService() {
    TelephonyManager tm = (TelephonyManager)getSystemService("phone");
    if (tm != null) {
      int phoneType = tm.getPhoneType();
      if (phoneType == TelephonyManager.PHONE_TYPE_NONE) return false; 
    }
    return true;
  }

  /**
   * Matches setAsSound's codes. 3 is rejected because the alarm uses 4 here, so passing the
   * permission request code 3 directly would throw.
   */
  private String getSoundTypeName(int type)
  {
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
      case 3:
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(id);
  }

  /**
   * The gate used across the class: service updates, buttons and the display apply only while the
   * service plays this playlist.
   */
  private boolean isPlayingPlaylist()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Applies the mode to the service and to this playlist, then stores its enum name under
   * REPEAT_MODE. A toast appears only when a message is given; the options-menu path passes null.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String msg)
  {
    if ((audioService != null)) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) playlist.repeatMode = mode;

    SharedPreferences pref = getSharedPreferences("com.mivorio.dev516441.app746245.AudioActivity", Context.MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor prefs = pref.edit();
      if (prefs != null) {
        prefs.putString("REPEAT_MODE", mode.name());
        prefs.commit();
      }
    }

    if ((msg != null) && (msg.length() > 0))
      showToast(msg);
  }

  /**
   * Sets the mode on this playlist and on the service's playlist; after adoption they are one
   * object. The enum name is stored under PLAYLIST_MODE.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
  {
    if ((playlist != null)) {
      playlist.shuffleMode = mode;
    }

    Playlist engine = null;
    if ((audioService != null)) {
      engine = audioService.getPlaylist();
    }

    if ((engine != null)) {
      engine.shuffleMode = mode;
    }

    SharedPreferences pref = getSharedPreferences("com.mivorio.dev516441.app746245.AudioActivity", Context.MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor prefs = pref.edit();
      if (prefs != null) {
        prefs.putString("PLAYLIST_MODE", mode.name());
        prefs.commit();
      }
    }

    if ((msg != null) && (msg.length() > 0))
      showToast(msg);
  }

  /**
   * Does nothing unless the service is on this playlist. With a track it shows the position and,
   * while playing, starts the one-second progress loop; without a track it shows 0:00. The buttons
   * follow the playing state either way.
   */
  private void updatePlayerDisplay()
  {
    if ((audioService != null) && (isPlayingPlaylist()))
    {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          String title = audioService.getNowPlayingText();
          setTrackTitle(title);
        }
        int position = audioService.getPosition();
        setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

        if (audioService.isPlaying())
          if (currentTimeView != null) currentTimeView.postDelayed(progressTask, 1000L);
      }
      else {
        setCurrentTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * When the service has no list, or its list matches this activity's playlist, the loaded copy
   * replaces it. When the lists differ, it is replaced only if the service's list isSamePlaylist the
   * loaded one. In that case the service's current track is located in the loaded copy, and the
   * playback state is always carried over.
   */
  private void syncPlaylistWithService(Playlist loaded)
  {
    if (audioService != null && loaded != null) {
      Playlist engine = audioService.getPlaylist();
      if (engine != null) {
        Playlist.ensureInitialized();
        if (!engine.equals(playlist)) {
          if (!engine.isSamePlaylist(loaded)) return;
          // keep the track the service is on as the current one of the new playlist
          int index = engine.getCurrentIndex();
          // The service's own index is trusted only if its item matches the item being played.
          // Otherwise the current item is searched in the loaded list, first as an item and then
          // by url. Example: the service is on index 2 but the current item is at 4 in the loaded
          // list, so 4 is used.
          if (index == -1 || !AudioItem.areSame(engine.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = loaded.indexOf(current);
              if (index == -1) {
                index = loaded.indexOf(current.url);
              }
            } else {
              index = -1;
            }
          }
          // A failed search leaves -1, which fails isValidIndex, so the loaded list keeps its own
          // current index.
          if (loaded.isValidIndex(index)) {
            loaded.setCurrentIndex(index);
          }
        }
        loaded.playbackState = audioService.getState();
      }
      // Whenever the service and the loaded list exist, the service ends up holding the loaded
      // list, including when it had none.
      audioService.setPlaylist(loaded);
      audioService.playerType = 3;
    }
  }

  /**
   * Pause is shown only while playing and on this playlist; otherwise play is shown. Exactly one
   * of the two is visible when both exist, and the stop button is not touched.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean playingCurrentPlaylist = (isPlaying) && (isPlayingPlaylist());
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      if (playingCurrentPlaylist)
        playButton.setVisibility(View.GONE);
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      if (playingCurrentPlaylist)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  public final void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) return;

    playTrackAt(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry uses the track position as its item id and its action as its group id;
   * onContextItemSelected relies on both.
   */
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if (playlist == null) return;
    if (!playlist.isValidIndex(position)) return;

    AudioItem item = playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, TRACK_INFO_TITLE);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // A ringtone also needs a phone radio, the same test setAsSound repeats.
    if ((ringtoneAllowed) && (hasPhoneService())) {
      menu.add(1, position, 0, RINGTONE_TITLE);
    }
    if (notificationAllowed) {
      menu.add(2, position, 0, NOTIFICATION_TITLE);
    }
    if (alarmAllowed) {
      menu.add(3, position, 0, ALARM_TITLE);
    }
    if (shareAllowed)
      menu.add(4, position, 0, SHARE_TITLE);

    if (playlist != null && playlist.getItem(position) != null) {
      // current needs the service to be on this playlist and the row to be its current index.
      // current therefore implies a service, so the isPlaying call that follows has one.
      boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
      PlaylistAdapter.addTrackEntries(menu, position, playlist.getItem(position), current, current && audioService.isPlaying(),
          audioCacheService != null ? audioCacheService.getCacheItem(playlist.getItem(position).url) : null);
    }
  }

  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio211412_activity_title);
  }

  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  protected boolean isDetailActivity()
  {
    return false;
  }

  protected boolean isParentReachable()
  {
    return activityHelper.isReachable(this, "material");
  }

  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * 50 is REQUEST_FOR_WRITE_SETTINGS. Permission is judged by calling canWriteSettings again, not
   * from resultCode. When it is granted and a request is still recorded, the chain goes on to the
   * storage check; otherwise the request is dropped.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((permissionRequestCode != -1) && (permissionRequestItem != -1))
          checkStoragePermissionThenSet(permissionRequestCode, permissionRequestItem);
      }
      else {
        permissionRequestCode = -1;
        permissionRequestItem = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Play hands this playlist to the service and starts at its current index, or 0 without a
   * playlist. Pause and stop send only the service's actions.
   */
  public void onClick(View view)
  {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          String playAction = audioService.getPlayAction();
          Intent intent = new Intent(playAction, null, this, audioService.getClass());

          int index = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", index);

          intent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);

          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          String pauseAction = audioService.getPauseAction();
          Intent intent = new Intent(pauseAction, null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          String stopAction = audioService.getStopAction();
          Intent intent = new Intent(stopAction, null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // When the service is on this list it moves the track. Otherwise only this playlist's
        // cursor moves and the list is redrawn, and nothing plays.
        if (isPlayingPlaylist()) {
          String prevAction = audioService.getPreviousAction();
          Intent intent = new Intent(prevAction, null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next) {
        if (isPlayingPlaylist()) {
          String nextAction = audioService.getNextAction();
          Intent intent = new Intent(nextAction, null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.next(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE, reading the mode through getShuffleMode's
        // precedence.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat) {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or mode counts
        // as OFF.
        Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (mode) {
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
  }

  public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();
    // Entries not built by onCreateTrackContextMenu have item id -1 and go to the base class.
    if (index == -1) {
      boolean res = super.onContextItemSelected(item);
      return res;
    }
    int menuId = item.getGroupId();
    switch (menuId)
    {
    // Only stores the track and shows progress dialog 3; onPrepareDialog(3) starts the actual
    // fetch.
    case 6: {
      AudioItem audioItem = playlist != null ? playlist.getItem(index) : null;
      if (audioItem != null) {
        audioItem.source.isLiveStream();

        pendingTrack = audioItem;
        showDialog(3);
      }
      break;
    }
    case 1:
      if ((!ringtoneAllowed))
        break;
      // On Android 6.0 and later the write-settings screen comes first; the storage permission
      // check follows, possibly after a round trip through onActivityResult.
      if (!canWriteSettings()) {
        requestWriteSettingsPermission(1, index);
      } else {
        checkStoragePermissionThenSet(1, index);
      }
      break;
    case 4: {
      if (!shareAllowed)
        break;
      Intent intent = null;
      String shareText;
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
          // Falls back to "listening to" with the app name when the item has neither a title nor a
          // url.
          shareText = buildNowPlayingText(audioItem);
          if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
          }

          intent = new Intent("android.intent.action.SEND");
          intent.setType("text/plain");
          intent.putExtra("android.intent.extra.TEXT", shareText);
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      if (intent != null) {
        startActivity(intent);
      }

      break;
    }
    case 2:
      if (!notificationAllowed)
        break;
      if (!canWriteSettings()) {
        requestWriteSettingsPermission(2, index);
      } else {
        checkStoragePermissionThenSet(2, index);
      }
      break;
    case 3:
      if (!alarmAllowed)
        break;
      if (!canWriteSettings()) {
        requestWriteSettingsPermission(3, index);
      } else {
        checkStoragePermissionThenSet(3, index);
      }
      break;
    case 5:
    case 7:
    case 8:
    case 9:
    case 10:
    case 20:
    default: {
      boolean res = super.onContextItemSelected(item);
      return res;
    }
    case 14:
    case 15:
      // Both groups play the chosen track.
      playTrackAt(index);
      getEventName();
      getActivityTitleForAnalytics();
      break;
    case 16: {
      // Pause, and stop below, act only on the current track of this playlist while the service
      // plays it; other rows do nothing.
      if ((audioService == null) || (playlist == null) || (!playlist.isSamePlaylist(audioService.getPlaylist()))) break;
      boolean isPlayable = playlist.isCurrentIndex(index);
      if (!isPlayable) break;
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      String pauseAction = audioService.getPauseAction();
      Intent intent = new Intent(pauseAction, null, this, audioService.getClass());
      startService(intent);
      break;
    }
    case 17: {
      if ((audioService == null) || (playlist == null) || (!playlist.isSamePlaylist(audioService.getPlaylist()))) break;
      boolean isPlayable = playlist.isCurrentIndex(index);
      if (!isPlayable) break;
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      String stopAction = audioService.getStopAction();
      Intent intent = new Intent(stopAction, null, this, audioService.getClass());
      startService(intent);
      break;
    }
    // Resets saved progress. The current track on this list is also reset in the player.
    // Otherwise, with the cache service bound, only the cached progress is zeroed. Either way the
    // list is redrawn. Example: a non-current row with the cache bound sets restart true and
    // redraws.
    case 18: {
      if (audioService == null) break;
      if (playlist == null) break;
      boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
      boolean isPlayable = playlist.isCurrentIndex(index);
      boolean restart = (isSame) && (isPlayable);

      if (restart) {
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        audioService.resetTrack();
        if ((audioCacheService != null))
        {
          audioCacheService.setProgress2(playlist.urlAt(index), 0);
        }
      } else if ((audioCacheService != null))
      {
        audioCacheService.setProgress2(playlist.urlAt(index), 0);
        restart = true;
      }
      if (restart) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      break;
    }
    // Downloads a track and then plays it. The PendingIntent, fired by the cache service after the
    // download, starts AudioService with the index, player type, playlist id, manager prefix,
    // title and a nested PendingIntent that reloads the saved playlist file.
    case 11: {
      if (playlist == null) break;
      AudioItem audioItem = playlist.getItem(index);
      if (audioItem == null) break;
      if (!audioItem.isDownloadable()) break;
      if (audioItem.source.isLiveStream()) break;
      // Each PendingIntent gets a fresh request code from IdGenerator; PendingIntents that differ
      // only in extras would otherwise match, and the same one would be returned.
      int requestCode = IdGenerator.next();
      String cachePath = audioItem.url;

      Playlist cachePlaylist = playlist;
      String trackTitle = audioItem.title;
      Intent sendItent = new Intent("com.mivorio.dev516441.app746245.audio.action.PLAY", null, this, AudioService.class);

      sendItent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", index);

      sendItent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);

      if (cachePlaylist != null) {
        sendItent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_ID", cachePlaylist.id);
      }

      sendItent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_MANAGER_PREFIX", Radio211412_PlaylistManager.getActionPrefix());

      if ((trackTitle != null) && (!trackTitle.isEmpty())) sendItent.putExtra("com.mivorio.dev516441.app746245.extra.TITLE", trackTitle);

      Intent load = Radio211412_PlaylistManager.createLoadIntent(this, "Radio211412_playlist.json");

      sendItent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), load, 0));

      PendingIntent sendIntent = PendingIntent.getService(this, requestCode, sendItent, 0);
      if (sendIntent == null) {
        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
        break;
      }
      // A bound cache service is called directly; otherwise a DOWNLOAD intent carrying the same
      // autoplay PendingIntent starts it.
      if (audioCacheService != null) {
        audioCacheService.startDownload(cachePath, false, true, sendIntent);
      }
      else {
        Intent intent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

        intent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", audioItem.url);

        intent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", true);

        intent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY_INTENT", sendIntent);

        startService(intent);
      }
      getEventName();
      getActivityTitleForAnalytics();
      break;
    }
    // Download only: the same checks as download-and-play, with AUTOPLAY false when the service
    // has to be started by intent.
    case 12: {
      if (playlist == null) break;
      AudioItem audioItem = playlist.getItem(index);
      if (audioItem == null) break;
      if (!audioItem.isDownloadable()) break;
      if (audioItem.source.isLiveStream()) break;
      Intent intent;
      if (audioCacheService != null) {
        String cachePath = audioItem.url;
        audioCacheService.download(cachePath);
      } else {
        intent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

        intent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", audioItem.url);

        intent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", false);

        startService(intent);
      }
      break;
    }
    // Cancelling needs a bound cache service; there is no intent fallback here.
    case 13: {
      if ((playlist == null) || (audioCacheService == null)) break;
      AudioItem audioItem = playlist.getItem(index);
      if (audioItem == null) break;
      String cancelPath = audioItem.url;
      audioCacheService.cancelDownload(cancelPath);

      break;
    }
    // Deletes the cached copy, either directly or through a DELETE intent; as the last case it
    // ends at the shared return.
    case 19: {
      if (playlist == null) break;
      AudioItem audioItem = playlist.getItem(index);
      if (audioItem == null) break;
      Intent intent;
      if (audioCacheService != null) {
        String deletePath = audioItem.url;
        audioCacheService.deleteCache(deletePath);
      } else {
        intent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

        intent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", audioItem.url);

        startService(intent);
      }
    }
    }
    return true;
  }

  public void onCreate(Bundle paramBundle) {
    super.onCreate(paramBundle);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio211412_activity_title);

    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // With the inflated id set to NO_ID, the inflated layout keeps its own id, so its buttons
      // are found by their ids below.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null)
        stub.setVisibility(View.GONE);
    }
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = ((ImageButton)findViewById(R.id.stop));
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    // The layout must contain the recycler, because it is used at once without a null check.
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameId == -1) {
      appNameId = AppInfo.getAppNameId(this);
    }

    boolean autoPlayFromNotification = false;
    boolean trackInfoRequested = false;
    if (paramBundle != null) {
      showingTrackInfo = paramBundle.getBoolean("ShowingTrackInfo");
      trackInfoRequested = showingTrackInfo;
      // The keys read here must match those written in onSaveInstanceState.
      lastBadHtml = paramBundle.getString("LastBad7Html");
      pendingTrack = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
      if (pendingTrack != null) {
        trackInfoRequested = true;
      }
      trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      trackInfoYear = paramBundle.getString("TrackInfoYear");
      trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      statusText = paramBundle.getString("StatusText");
      if (statusText != null) setTrackTitle(statusText);
      refreshSpinning = paramBundle.getBoolean("StartProgressWhenActionReady");
      needsRefresh = paramBundle.getBoolean("NeedRefreshAction");
      playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      autoPlayFromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // Example: after rotation the bundle is non-null, so nothing autoplays; a fresh launch from a
    // notification also does not.
    autoPlayPending = ((paramBundle == null) && (autoPlayFromNotification == false));

    // If the manager is already loading, no second request is sent; only expandability and the
    // spinner state are set, and the result comes through the receiver registered in onStart.
    boolean isLoading = Radio211412_PlaylistManager.isLoading(this);
    if (!isLoading) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio211412_track_types, R.array.Radio211412_track_files);

      // An expandable playlist loads the saved file through the manager; PLAYLIST_NOT_LOADED then
      // falls back to reloadPlaylist. Otherwise the playlist is built from the resource arrays
      // here and shown at once.
      if (playlistExpandable) {
        needsRefresh = true;
        // reload right away while track info is shown or pending, else accept a day-old playlist
        long maxAge = (!showingTrackInfo) && (!trackInfoRequested) ? 86400000L : 0L;
        Intent loadIntent = new Intent("com.mivorio.dev516441.app746245.Radio211412.PlaylistManager.action.LOAD", null, this, Radio211412_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211412_playlist.json");

        loadIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(loadIntent);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.folder = PLAYLIST_NAME;
        Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Radio211412_track_files, R.array.Radio211412_track_titles, R.array.Radio211412_track_descriptions, R.array.Radio211412_track_types);

        tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
        tracks.shuffleMode = getShuffleMode();
        tracks.repeatMode = Playlist.RepeatMode.OFF;
        tracks.id = getClass().getName();

        playlist = tracks.build();
        refreshPlaylistView();
      }
    } else {
      if (paramBundle == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio211412_track_types, R.array.Radio211412_track_files);

        needsRefresh = playlistExpandable;
      }
      if (Radio211412_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }
    // The volume keys control playback volume here.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, adLayout);

    WindowManager wm = (WindowManager)getSystemService("window");
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 takes colors from the theme until onToolbarSwatchReady provides real ones.
    applyThemeColor(-1);
  }

  /**
   * Dialog 2 shows track info and dialog 3 shows progress while it loads. Closing dialog 2 in
   * either way clears showingTrackInfo, so it is not shown again after recreation.
   */
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id) {
    case 2:
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

      dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.track_info_dialog_title)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
          showingTrackInfo = false;
        }
      })
        .setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public void onCancel(DialogInterface paramDialogInterface) {
          showingTrackInfo = false;
        }
      })
        .create();
      break;
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      // Cancelling stops the loader and clears the pending pair, so any late result is ignored.
      // The dialog is removed, not just dismissed, so it is built fresh next time.
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialogInterface) {
          if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
            pendingTrack = null;
            removeDialog(3);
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

  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // Share is pinned to the action bar with its icon; otherwise it is removed from the menu.
    if (shareMenuVisible) {
      MenuItem shareItem = menu.findItem(MENU_SHARE);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(MENU_SHARE);
    }

    // Refresh stays only for expandable playlists, and a spinner requested before the menu existed
    // is started now.
    if (needsRefresh) {
      refreshMenuItem = menu.findItem(MENU_REFRESH);
      if (refreshSpinning)
        startRefreshSpinner();
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(MENU_REFRESH);
    }
    boolean res = super.onCreateOptionsMenu(inflater, menu, false);
    return res;
  }

  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, adLayout);
  }

  /**
   * Clearing pendingTask makes a loader callback that arrives late do nothing.
   */
  protected void onDestroy() {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingTrack = null;
    audioService = null;
    super.onDestroy();
  }

  public boolean onOptionsItemSelected(MenuItem mi) {
    boolean retVal = false;
    switch (mi.getItemId()) {
    case R.id.stop:
      if (audioService != null) {
        String stopAction = audioService.getStopAction();
        startService(new Intent(stopAction, null, this, audioService.getClass()));
      }
      retVal = true;
      break;
    case R.id.refresh:
      saveListState();
      reloadPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      retVal = true;
      break;
    case R.id.share:
      // With a track in the service: "listening to" its now-playing text, unless that is the
      // no_track text, followed by the item's url after a space. Example: text "T" and url "U"
      // give listening_to("T") + " U". Without one, the playlist's current item is used, and the
      // app name if both are empty.
      String songName = "";
      if ((audioService != null) && (audioService.hasTrack())) {
        String title = audioService.getNowPlayingText();
        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
          songName = getString(R.string.listening_to, title);
        }
        AudioItem audioItem = audioService.getCurrentItem();
        if (audioItem != null && audioItem.hasUrl()) {
          if (songName.length() > 0) songName = songName + " ";
          String url = audioItem.url;
          songName = songName + url;
        }
      } else if (playlist != null) {
        int currentIndex = playlist.getCurrentIndex();
        if (currentIndex != -1) {
          AudioItem audioItem = playlist.getCurrentItem();
          songName = buildNowPlayingText(audioItem);
        }
      }
      if (songName.length() == 0) {
        songName = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
      }

      Intent sendIntent = new Intent("android.intent.action.SEND");
      sendIntent.setType("text/plain");
      sendIntent.putExtra("android.intent.extra.TEXT", songName);
      startActivity(sendIntent);
      retVal = true;
      break;
    // Only shows the no-current-track message.
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      retVal = true;
      break;
    case R.id.repeat_mode_off:
      if (playlist != null)
      {
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        setRepeatMode(repeatMode, null);
        retVal = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null)
      {
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
        setRepeatMode(repeatMode, null);
        retVal = true;
      }
      break;
    case R.id.repeat_mode_all:
      if (playlist != null)
      {
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        setRepeatMode(repeatMode, null);
        retVal = true;
      }
      break;
    // The shuffle cases leave retVal false, so the base class also receives these items.
    case R.id.shuffle_mode_off:
    {
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      setShuffleMode(shuffleMode, null);
    }
    break;
    case R.id.shuffle_mode_on:
    {
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      setShuffleMode(shuffleMode, null);
    }
    }

    boolean handled = retVal;
    if (retVal) return handled; 
    return super.onOptionsItemSelected(mi);
  }

  protected void onPause()
  {
    super.onPause();

    // The list position is saved on every pause, so refreshPlaylistView can restore it.
    saveListState();

    retainingInstance = false;
  }

  /**
   * Runs before each showing. Case 3 starts the fetch for pendingTrack: stream status metadata for
   * live streams, file tags for other tracks. Case 2 copies the trackInfo fields into the dialog's
   * view.
   */
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
    case 3:
      final AudioItem item = pendingTrack;
      if (item != null)
      {
        boolean isStream = item.source.isLiveStream();

        if (isStream) {
          // A url equal to the last failure is not fetched again, and empty metadata is shown at
          // once instead.
          if (isDifferentFromLastHtml(item.url)) {
            pendingTrack = item;
            TrackInfoLoader.FetchCallback listener = new TrackInfoLoader.FetchCallback()
            {
              public void onMetadata(TrackMetadata info) {
                if (pendingTask != null) {
                  if ((handler != null) && (pendingTrack != null)) {
                    AudioItem current = pendingTrack;
                    showTrackInfo(current, info);
                  }
                }
              }

              public void onError(String html, int errorCode) {
                // Not a status page, or no page: the stream is not asked again.
                if (errorCode == -1 || errorCode == -3) {
                  lastBadHtml = html;
                }
                // Any error dismisses the progress dialog and shows a toast, but only while the
                // request is still pending.
                if (pendingTask != null) {
                  pendingTask = null;
                  pendingTrack = null;
                  if (handler != null) {
                    handler.post(new Runnable() {
                      public void run() {
                        removeDialog(3);
                        String err = Radio211412.this.getString(R.string.error_could_not_get_track_info);
                        Radio211412.this.showToast(err);
                      }
                    });
                  }
                }
              }
            };
            LoaderTask task = new TrackInfoLoader(listener);
            pendingTask = task;
            String streamUrl = item.url;
            task.execute(new String[] { streamUrl });
          } else {
            TrackMetadata info = TrackMetadata.empty();
            showTrackInfo(item, info);
          }
        }
        else {
          pendingTrack = item;
          TrackInfoCallback listener = new TrackInfoCallback()
          {
            public void onTrackInfo(TrackInfo info) {
              if (pendingTask != null) {
                if ((handler != null) && (pendingTrack != null)) {
                  AudioItem current = pendingTrack;
                  pendingTask = null;
                  pendingTrack = null;
                  removeDialog(3);
                  // The file's tags fill artist, album and year; a file without tags shows the
                  // title and description only.
                  trackInfoTitle = current.title;
                  trackInfoArtist = info != null ? info.artist : "";
                  trackInfoAlbum = info != null ? info.album : "";
                  trackInfoYear = info != null ? info.year : "";
                  trackInfoShoutcast = "";
                  trackInfoDescription = current.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              }
            }
          };
          // Asset tracks are opened as an AssetFileDescriptor under the playlist folder, or
          // PLAYLIST_NAME without a playlist, joined by "/". Other tracks are read from their url.
          if (item.isAsset()) {
            LoaderTask task = new AssetInfoTask(listener);
            pendingTask = task;
            try {
              String fileName = item.url;
              String folder = (playlist != null) ? playlist.folder : PLAYLIST_NAME;
              if ((folder != null) && (!"".equals(folder))) {
                fileName = folder + "/" + fileName;
              }
              task.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
            } catch (IOException e) {
              e.printStackTrace();
              pendingTask = null;
              pendingTrack = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  public void run() {
                    removeDialog(3);
                    String track = item.title;
                    Radio211412.this.showToast(Radio211412.this.getString(R.string.error_could_not_get_track_info_for, track));
                  }
                });
              }
            }
          }
          else {
            LoaderTask task = new StreamInfoLoader(listener);
            pendingTask = task;
            String streamUrl = item.url;
            task.execute(new String[] { streamUrl });
          }
        }
      }
      else if (handler != null)
        handler.post(new Runnable() {
          public void run() {
            removeDialog(3);
            String err = Radio211412.this.getString(R.string.error_no_current_track);
            Radio211412.this.showToast(err);
          }
        });
      break;
    case 2:
      // Each section follows one rule: a non-empty value shows its heading, divider and text, and
      // an empty or null one hides all three. The title instead falls back to track_has_no_title.
      if ((showingTrackInfo) && 
        (trackInfoView != null)) {
        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);

          textView.setText(title);
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
              // Scrolling is posted so it runs after layout, restoring the position saved across
              // recreation.
              scroll.post(new Runnable() {
                public void run() {
                  scroll.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
      }
      break;
    }
  }

  public boolean onPrepareOptionsMenu(Menu menu)
  {
    boolean retVal = super.onPrepareOptionsMenu(menu);
    return retVal;
  }

  /**
   * A null url gives false, so no fetch starts. Example: with no failure recorded, any non-null
   * url gives true.
   */
  private boolean isDifferentFromLastHtml(String html) {
    return (html != null) && (!html.equals(lastBadHtml));
  }

  /**
   * Stores the request, then offers the system screen for this package. The outcome returns
   * through onActivityResult with code 50; declining clears the pair.
   */
  private void requestWriteSettingsPermission(int type, int menuIndex) {
    permissionRequestCode = type;
    permissionRequestItem = menuIndex;

    DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface paramDialogInterface, int paramInt) {
        switch (paramInt) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            Uri uri = Uri.parse("package:com.mivorio.dev516441.app746245");
            intent.setData(uri);
            startActivityForResult(intent, REQUEST_FOR_WRITE_SETTINGS);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            permissionRequestCode = -1;
            permissionRequestItem = -1;
            break;
          default:
            permissionRequestCode = -1;
            permissionRequestItem = -1;
        }
      }
    };
    DialogInterface.OnCancelListener ocl2 = new DialogInterface.OnCancelListener()
    {
      public void onCancel(DialogInterface paramDialogInterface) {
        permissionRequestCode = -1;
        permissionRequestItem = -1;
      }
    };
    showPermissionDialog(getString(R.string.write_settings_permission_request), ocl, ocl2);
  }

  /**
   * Codes 1 to 3 are the request codes set by checkStoragePermissionThenSet. An empty
   * grantResults, from an interrupted request, does nothing. The pair is cleared afterwards in
   * every case, including other codes.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          setAsSound(permissionRequestItem, 1);
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          setAsSound(permissionRequestItem, 2);
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          setAsSound(permissionRequestItem, 4);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    permissionRequestCode = -1;
    permissionRequestItem = -1;
  }

  protected void onRestart()
  {
    super.onRestart();

    // The ad is refreshed only for expandable playlists.
    if (playlistExpandable)
      AdManager.refresh();
  }

  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  protected void onResume() {
    super.onResume();
  }

  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The dialog's scroll position is read from the live view only while dialog 2 shows; otherwise
   * the key is left out and restore defaults it to 0.
   */
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingTrack != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrack);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && 
      (trackInfoView != null)) {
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
    outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    outState.putBoolean("NeedRefreshAction", needsRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the player with the START action and player type 3, and binds the cache service, storing
   * bindService's result directly. Each local receiver is registered once. updatePlayerDisplay
   * does nothing until a service connection has set audioService.
   */
  protected void onStart() {
    super.onStart();

    PlaybackMode curPlaybackMode = PodcastPreferences.getPlaybackMode(this);
    if (playbackMode != curPlaybackMode) {
      playbackMode = curPlaybackMode;
    }

    // serviceBindRequested blocks a second bind while the first connection is still pending.
    if (!serviceBound) {
      if (!serviceBindRequested) {
        serviceBindRequested = true;
        String action = "com.mivorio.dev516441.app746245.audio.action.START";
        Intent intent = new Intent(action, null, this, AudioService.class);

        intent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }

    }
    if (!cacheServiceBound) {
      cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED");

      filter.addAction("com.mivorio.dev516441.app746245.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev516441.app746245.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev516441.app746245.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev516441.app746245.broadcast.ERROR");

      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_SET");

      filter.addAction("com.mivorio.dev516441.app746245.SetRingtoneService.ERROR");

      filter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app746245.Radio211412.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction("com.mivorio.dev516441.app746245.Radio211412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

      filter.addAction("com.mivorio.dev516441.app746245.Radio211412.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev516441.app746245.Radio211412.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

      filter.addAction("com.mivorio.dev516441.app746245.Radio211412.PlaylistManager.broadcast.ERROR");

      filter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }
    updatePlayerDisplay();
  }

  /**
   * Undoes onStart: the playlist file is saved unless the manager is already saving, the sync task
   * is cancelled, both services are unbound, the receivers are unregistered and the cached views
   * are dropped, so the next start looks them up again.
   */
  protected void onStop()
  {
    super.onStop();
    if ((playlistExpandable) && (!Radio211412_PlaylistManager.isSaving(this))) {
      savePlaylistToFile();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinds while bound or while a bind is still pending, so a connection still being made is
    // also released.
    if (serviceBound || serviceBindRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);

      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);

      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);

      playlistManagerReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    stopRefreshSpinner();
    if (blinkTask != null) blinkTask.stop();
  }

  /**
   * A background of -1 leaves the controls bar color unchanged. The text color goes to
   * applyThemeColor, where -1 means derive it from the theme.
   */
  protected void onToolbarSwatchReady(int bgColor, int textColor)
  {
    if (bgColor != -1)
    {
      toolbarColor = bgColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColor(textColor);
  }

  protected void onUserLeaveHint() {
  }

  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Compares each playlist item's cache record with the files on disk and with the player's state,
   * off the main thread, and returns whether anything changed. The activity field must be set
   * before execute, because it is used without a check. The loop tests isCancelled for each item,
   * so onStop's cancel ends it between items.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Radio211412 activity;

    final protected Object doInBackground(Object[] args)
    {
      boolean changes = false;
      if ((activity.playlist != null) && (activity.audioCacheService != null)) {
        boolean cachingEnabled = CacheSettings.isCacheEnabled();
        boolean autoQueued = CacheSettings.isAutoDownloadEnabled();
        boolean serviceAvailable = activity.audioService != null;
        if (serviceAvailable) {
          boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // On another playlist the current track is compared against AudioItem.empty() instead of
          // the service's item.
          AudioItem currentTrack = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int count = activity.playlist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String path = item.url;
              boolean sameTrack = item.isSameTrack(currentTrack);
              if (activity.audioCacheService.isDownloaded(path)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                // A saved record whose file is gone, or with caching off, is marked unsaved. A
                // DOWNLOADED but unsaved record becomes saved if its file exists, or goes back to
                // NONE. Example: a DOWNLOADED record whose file was deleted becomes NONE.
                if (cacheItem.saved) {
                  boolean cacheAvailable = (cachingEnabled) && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists());

                  if (!cacheAvailable) {
                    activity.audioCacheService.setSaved(path, false);
                    changes = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean cacheAvailable = (cachingEnabled) && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists());

                  if (cacheAvailable) {
                    activity.audioCacheService.setSaved(path, true);
                  } else {
                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                  }
                  changes = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // With auto-download on, queued downloadable non-stream tracks are started.
                // PLAYING or STREAMING left on a track that is no longer current becomes STOPPED.
                if ((autoQueued) && (state == CacheItem.CacheState.QUEUED)) {
                  boolean cacheable = (item.isDownloadable()) && (!item.source.isLiveStream());
                  if (cacheable) {
                    activity.audioCacheService.download(item.url);
                  }
                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!sameList) || (!sameTrack))) {
                  activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                  changes = true;
                }
              }

              // The current track gets STREAMING or PLAYING while playing, or PAUSED while paused;
              // in any other state its status is left as it is.
              if ((sameList) && (sameTrack)) {
                CacheItem.CacheState state;
                if (activity.audioService.isPlaying()) {
                  boolean isStreaming = activity.audioService.isStreaming();
                  state = isStreaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;

                  activity.audioCacheService.setStatus(path, state);
                  changes = true; } else {
                  if (!activity.audioService.isPaused()) continue;
                  state = CacheItem.CacheState.PAUSED;

                  activity.audioCacheService.setStatus(path, state);
                  changes = true;
                }
              }
            }
          }
        }
        else {
          // Without the player only the file checks run, so playback states are not touched.
          int count = activity.playlist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String path = item.url;

              if (activity.audioCacheService.isDownloaded(path)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                if (cacheItem.saved) {
                  boolean cacheAvailable = (cachingEnabled) && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists());

                  if (!cacheAvailable) {
                    activity.audioCacheService.setSaved(path, false);
                    changes = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean cacheAvailable = (cachingEnabled) && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists());

                  if (cacheAvailable) {
                    activity.audioCacheService.setSaved(path, true);
                  } else {
                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                  }
                  changes = true;
                }
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.audioCacheService;
      }

      return new Boolean(changes);
    }

    final protected void onCancelled()
    {
    }

    /**
     * The list is redrawn only for a finished, not cancelled, run that changed something.
     */
    final protected void onPostExecute(Object result)
    {
      boolean changes = ((Boolean)result).booleanValue();
      if ((!isCancelled()) && (changes) && (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Handles the playlist manager's broadcasts: loaded, not loaded, expanded, saved and error.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public void onReceive(Context arg0, Intent data)
    {
      String action = data.getAction();

      if ("com.mivorio.dev516441.app746245.Radio211412.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Worked out before the playlist is replaced, against the old one: the service holds no
        // list, or the same list.
        boolean switchBack = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        // Read before the replacement, so the old playlist's shuffle mode carries over while
        // repeat is reset to OFF.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist newPlaylist = Radio211412_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // After reconciling with the service the view is refreshed and the file saved, then the
          // list goes to the service when it was empty or on the old list.
          syncPlaylistWithService(playlist);
          refreshPlaylistView();
          savePlaylistToFile();
          if (switchBack) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlayerDisplay();
          if ((audioService != null) && (isPlayingPlaylist()))
          {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinkTask != null) blinkTask.start();
            }
          }
        }
      }
      else if ("com.mivorio.dev516441.app746245.Radio211412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A saved file that cannot be loaded falls back to expanding from the resources.
        reloadPlaylist();
      }
      else if ("com.mivorio.dev516441.app746245.Radio211412.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean switchBack = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist newPlaylist = Radio211412_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          refreshPlaylistView();
          if (switchBack) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The spinner started by reloadPlaylist stops whether or not a playlist came back.
        stopRefreshSpinner();
      }
      else if ("com.mivorio.dev516441.app746245.Radio211412.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.mivorio.dev516441.app746245.Radio211412.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = data.getStringExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS");

        // The spinner stops only on ERROR_EXPANDING; Enum.valueOf throws IllegalArgumentException
        // for a name it does not know.
        if ((status != null) && 
          (PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING))
          stopRefreshSpinner();
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public void onReceive(Context arg0, Intent data)
    {
      String action = data.getAction();
      if (!"com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev516441.app746245.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public void onReceive(Context arg0, Intent data)
    {
      String action = data.getAction();

      // Every broadcast is ignored while the service plays another playlist, so this screen
      // reflects only its own list.
      if (!isPlayingPlaylist()) {
        return;
      }

      if ("com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = data.getStringExtra("com.mivorio.dev516441.app746245.extra.STATE");
        int playerTypeId = data.getIntExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 0);

        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        switch (state) {
          // Preparing shows the pause button early, stops blinking and resets the time to 0:00.
          case Preparing:
            if (audioService != null) {
              String title = audioService.getNowPlayingText();
              setTrackTitle(title);
            }
            updatePlayPauseButtons(true);
            if ((blinkTask != null) && (currentTimeView != null)) {
              blinkTask.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;
          // Stopped finds the seek bar if needed, resets progress and time, and clears the title
          // unless it already shows the no_track text.
          case Stopped:
            seekBar = seekBar != null ? seekBar : (SeekBar)findViewById(R.id.seekbar);

            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            if ((blinkTask != null) && (currentTimeView != null)) {
              blinkTask.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
            {
              setTrackTitle("");
            }break;
          // Playing refreshes the display and continues into default's break.
          case Playing:
            updatePlayerDisplay();
            updatePlayPauseButtons(true);
            if ((blinkTask != null) && (currentTimeView != null)) {
              blinkTask.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
          default:
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTask != null) blinkTask.start(); 
            break;
        }
        // Every state change redraws the list so the rows show the new playback state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev516441.app746245.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing position extra gives 0, shown as 0:00.
          int position = data.getIntExtra("com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          int position = data.getIntExtra("com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.mivorio.dev516441.app746245.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) { String title = data.getStringExtra("com.mivorio.dev516441.app746245.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. While stopped, with a title already shown that is not
        // no_track, new text is replaced by an empty title.
        if (title == null || title.length() == 0)
          title = getString(R.string.no_track);
        else {
          if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
          {
            title = "";
          }
        }setTrackTitle(title);
      }
      else if (!"com.mivorio.dev516441.app746245.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev516441.app746245.broadcast.ERROR".equals(action)) {
        // An error message replaces the title; a missing message leaves it as it is.
        String status = data.getStringExtra("com.mivorio.dev516441.app746245.extra.ERROR_MESSAGE");

        if (status != null)
          setTrackTitle(status);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public void onReceive(Context arg0, Intent data)
    {
    }
  }
}
