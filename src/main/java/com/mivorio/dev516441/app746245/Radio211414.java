/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * downloads and cache state go through a bound AudioCacheService. onCreate either asks
 * Radio211414_PlaylistManager to load a saved, expandable playlist or builds one straight from
 * resource arrays. The manager's broadcasts arrive in PlaylistManagerReceiver, which installs the
 * playlist, reconciles it with the service and refreshes the adapter. onStart binds both services
 * and registers three local receivers; onStop undoes this and saves the playlist and list
 * position. The playlist field and audioService are the shared state most handlers consult, and a
 * pending auto-play request is used by whichever of the service connection or the playlist refresh
 * first finds both present.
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
 * Acts as its own click listener for the transport buttons, as the row click listener, and as the
 * context menu builder for long-pressed rows, so all three paths end up in playTrack, onClick or
 * onContextItemSelected below.
 */
public class Radio211414
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextListener
{
  private static boolean adsEnabled = true;
  /**
   * Shared by every instance; isParentReachable asks it whether the parent activity can be
   * reached, passing this activity and the string "material".
   */
  private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
  /**
   * Set by onToolbarSwatchReady and used as the background of the music_controls bar.
   */
  private int toolbarColor;
  /**
   * Last text given to setTrackTitle, kept even when the title view is missing; saved as
   * "StatusText" and compared with the no_track string by the audio receiver to decide whether to
   * blank the title.
   */
  private String statusText;
  /**
   * Taken from the binder in playerConnection and cleared in onDestroy; it stays null until the
   * first connection, so the handlers below check it before use.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  /**
   * Set from the result of bindService in onStart and again when the connection arrives, so a
   * failed bind leaves it false and the next onStart tries again.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Cancelled and cleared in onStop so a reconciliation pass does not outlive the visible
   * activity.
   */
  private CacheUpdateTask cacheUpdateTask;
  private View trackInfoView;
  /**
   * These track info fields are the content of dialog 2; fillTrackInfo and the tag callback fill
   * them, onPrepareDialog reads them, and onSaveInstanceState writes them to the Bundle so the
   * dialog can be redrawn after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched; set before dialog 3 is shown and cleared when a result
   * arrives, the fetch is cancelled, or the activity is destroyed. It is saved as
   * "GettingTrackInfo" so onCreate can tell that a fetch was under way.
   */
  AudioItem pendingItem;
  /**
   * The running info loader; the progress dialog's cancel listener and onDestroy call cancel(true)
   * on it.
   */
  LoaderTask infoTask;
  /**
   * Declared volatile so a write is visible across threads; the live stream loader's error
   * callback stores the failing URL here, and isDifferentFromLastHtml then makes onPrepareDialog
   * show empty metadata for that URL instead of fetching it again.
   */
  volatile String lastBadHtml;
  /**
   * True when Playlist.isExpandable says the resource arrays need expanding; it chooses between
   * the manager LOAD path and a direct build in onCreate, and makes onStop save the playlist and
   * onRestart refresh ads.
   */
  private boolean playlistExpandable;
  /**
   * True only on a first launch not started from a notification; whichever of playerConnection or
   * refreshPlaylistAdapter finds both playlist and service present plays track 0 if the player is
   * free, then clears it.
   */
  private boolean autoPlayPending;
  /**
   * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
   */
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Null until onCreateOptionsMenu runs, and null when the refresh item is removed;
   * showRefreshAction and hideRefreshAction act on it only when it is non-null.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a request to show the refresh action made before the menu existed; onCreateOptionsMenu
   * replays it, and it is saved as "StartProgressWhenActionReady".
   */
  private boolean progressPending;
  /**
   * Whether the options menu keeps its refresh item; true whenever the playlist is expandable.
   */
  private boolean refreshNeeded;
  /**
   * True while dialog 2 is meant to be visible; set when it is shown and cleared by its OK and
   * cancel listeners.
   */
  boolean trackInfoShowing;
  /**
   * The playlist shown in the list. It may be the same object the service plays, when
   * playerConnection adopts the service's copy or syncPlaylistWithService hands this one over.
   */
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private AudioCacheHandle audioCacheHandle;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Resource id of the app label, looked up once in onCreate; used as the fallback share text when
   * no track text is available.
   */
  int appLabelRes = -1;
  /**
   * Pending ringtone request: the code (1 ringtone, 2 notification, 3 alarm) and the track index,
   * carried across the write-settings screen and the permission prompt; -1 in both means nothing
   * is pending.
   */
  private int permissionRequestCode = -1;
  private int permissionRequestItem = -1;
  /**
   * Refreshed from PodcastPreferences each time the activity starts.
   */
  private PlaybackMode playbackMode = PlaybackMode.STREAM;
  /**
   * One Toast is created lazily and reused by showToast, so repeated messages update its text
   * rather than creating a new toast each time.
   */
  private Toast toast = null;
  /**
   * Starting colours until applyToolbarColor resolves real ones from the toolbar theme or from a
   * swatch.
   */
  private int themeColor = -536870913;
  private int accentColor = -536870913;
  /**
   * serviceBound is true between the connection callback and onStop; serviceBindRequested stops
   * onStart and playTrack from issuing a second bind while one is still in flight. onStop clears
   * both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * Feature switches that decide which context menu entries onCreateTrackContextMenu adds and
   * which entries onContextItemSelected acts on; sharing is on, and the ringtone, notification and
   * alarm entries are off.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareContextEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Flipped by each blinker tick; the view is set to the current value before it is flipped, so
   * the time label alternates between visible and invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity, so posted runnables run on that thread's looper; the track info
   * callbacks use it to change dialogs from loader results.
   */
  private final Handler handler = new Handler();
  /**
   * Rotation of the default display, read once in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it takes
   * precedence over autoPlayPending and is cleared after one attempt.
   */
  private int autoPlayTrack = -1;
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      // The binder exposes the service through serviceReference; the UI is updated first so
      // buttons and time reflect the service before the playlist is reconciled.
      audioService = (AudioService) ((ServiceBinder) paramIBinder).serviceReference.get();
      serviceBound = true;
      updatePlaybackUi();
      // A player already paused on this playlist resumes the flashing time label when the activity
      // reconnects.
      if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
        startBlinking();
      }
      if ((playlist != null) && (audioService != null))
      {
        Playlist localPlaylist = audioService.getPlaylist();
        // If the service holds a non-empty playlist with the same identity, the activity adopts
        // the service's object so both share the current index and state; if it holds none or an
        // empty one, the activity's playlist is handed to it; a different non-empty playlist is
        // left alone.
        if ((localPlaylist != null) && (localPlaylist.size() != 0))
        {
          if (playlist.isSamePlaylist(localPlaylist))
          {
            playlist = localPlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter localAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (localAdapter != null) {
              localAdapter.setPlaylist(localPlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        // Playback may start only if the player is stopped, or paused on another playlist.
        // Example: paused on this playlist gives false, so reconnecting never restarts a track the
        // user paused.
        boolean canPlay = (audioService.isStopped()) || ((audioService.isPaused()) && (!isPlayingCurrentPlaylist()));
        // Both auto-play flags are cleared whether or not playback started, so a request is tried
        // once per launch.
        if (autoPlayTrack >= 0)
        {
          if (canPlay) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
          return;
        }
        if (autoPlayPending)
        {
          if (canPlay) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      cacheService = (AudioCacheService) ((ServiceBinder) paramIBinder).serviceReference.get();
      cacheBound = true;
      // Both calls run on each connection, naming the cache file and the file name given to
      // loadCacheIfNeeded.
      cacheService.setCacheFile("audio_cache.dat");
      cacheService.loadCacheIfNeeded("Radio211414_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      cacheBound = false;
      // The cache handle belongs to the connection and is dropped with it.
      audioCacheHandle = null;
    }
  };
  // Makes the current time flash while playback is paused
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // Runs on each BlinkTimer tick; it does nothing once onStop or an earlier lookup left the
      // time view missing.
      if (currentTimeView != null)
      {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  private Runnable progressTicker = new Runnable()
  {
    @Override
    public final void run()
    {
      // Reads the position from the service and reschedules itself every 1000 ms only while the
      // service reports playing, so pausing or stopping ends the loop on the next tick.
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int i = audioService.getPosition();
          // A position of -1 means no position is known; the label then shows "0:00", and the seek
          // bar is given -1 as it stands.
          if (i != -1)
          {
            seekBar.setProgress(i);
            setCurrentTimeText(TimeFormatter.format(i));
          }
          else
          {
            seekBar.setProgress(i);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressTicker, 1000L);
          }
          return;
        }
        // Without a seek bar only the time label is updated, and the next tick is posted on that
        // view instead.
        int i = audioService.getPosition();
        if (i != -1) {
          setCurrentTimeText(TimeFormatter.format(i));
        } else {
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          currentTimeView.postDelayed(progressTicker, 1000L);
        }
      }
    }
  };
  
  /**
   * Builds the "listening to" text for one item. Example: title "Song", artist "A", album empty,
   * year "1999" gives "Song (A, 1999)"; with a URL the URL is appended after a space, and the
   * whole is put into the listening_to string. An item with no title falls back to its URL, and
   * null or no title and no URL gives "".
   */
  private String getNowPlayingText(AudioItem paramAudioItem)
  {
    String str = "";
    if (paramAudioItem != null)
    {
      String title = paramAudioItem.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = paramAudioItem.artist;
        String album = paramAudioItem.album;
        String year = paramAudioItem.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // The bracket part lists artist, album and year in that order, joined by ", " and skipping
        // empty ones, and is added only when at least one exists.
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (hasAlbum)
          {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (hasYear)
          {
            details = details + year;
          }
          title = details + ")";
        }
        if (paramAudioItem.hasUrl()) {
          str = (title.length() > 0 ? title + " " : title) + paramAudioItem.url;
        } else {
          str = title;
        }
      }
      else if ((paramAudioItem.url != null) && (paramAudioItem.url.length() > 0))
      {
        str = paramAudioItem.url;
      }
    }
    return str.length() > 0 ? getString(R.string.listening_to, str) : "";
  }
  
  /**
   * Maps request codes to ringtone types (1 to 1, 2 to 2, 3 to 4). The code and item are stored
   * first because the permission prompt, the rationale dialog and onRequestPermissionsResult need
   * them later.
   */
  private void setRingtoneWithPermission(int paramInt1, int paramInt2)
  {
    permissionRequestCode = paramInt1;
    permissionRequestItem = paramInt2;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // When the system advises a rationale, the request waits behind an OK/Cancel dialog; Cancel,
      // dismissal or any other button clears the pending request so a stale item cannot be used
      // later.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface paramDialogInterface, int paramInt)
          {
            switch (paramInt)
            {
            case DialogInterface.BUTTON_POSITIVE: 
              ActivityCompat.requestPermissions(Radio211414.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
              return;
            case DialogInterface.BUTTON_NEGATIVE: 
            default: 
              permissionRequestCode = -1;
              permissionRequestItem = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface paramDialogInterface)
          {
            permissionRequestCode = -1;
            permissionRequestItem = -1;
          }
        });
        return;
      }
      // The request code passed to the system is the same 1/2/3 code, which is how
      // onRequestPermissionsResult picks the ringtone type.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, paramInt1);
      return;
    }
    // With the storage permission already granted the ringtone is set at once and the pending
    // request cleared.
    switch (paramInt1)
    {
    case 1: 
      setRingtone(paramInt2, 1);
      break;
    case 2: 
      setRingtone(paramInt2, 2);
      break;
    case 3: 
      setRingtone(paramInt2, 4);
      break;
    default: 
      break;
    }
    permissionRequestCode = -1;
    permissionRequestItem = -1;
  }
  
  /**
   * Called by the live stream loader with the fetched metadata. The dialog work is posted to the
   * handler so it runs on the activity's looper: the progress dialog is removed, the fields
   * filled, the scroll reset, and the details dialog shown.
   */
  void showTrackInfo(final AudioItem paramAudioItem, final TrackMetadata paramTrackMetadata)
  {
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          fillTrackInfo(paramAudioItem, paramTrackMetadata);
          trackInfoScrollY = 0;
          trackInfoShowing = true;
          showDialog(2);
          isDifferentFromLastHtml(paramAudioItem.url);
        }
      });
    }
  }
  
  /**
   * The mode is written to the activity's playlist and to the service's playlist separately, since
   * they may be different objects, then saved under "PLAYLIST_MODE" in a named preferences file
   * with commit, which writes synchronously. A null or empty message shows no toast.
   */
  private void setPlaylistMode(Playlist.ShuffleMode paramShuffleMode, String paramString)
  {
    if (playlist != null) {
      playlist.shuffleMode = paramShuffleMode;
    }
    Playlist localPlaylist;
    if (audioService != null) {
      localPlaylist = audioService.getPlaylist();
    } else {
      localPlaylist = null;
    }
    if (localPlaylist != null) {
      localPlaylist.shuffleMode = paramShuffleMode;
    }
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev516441.app746245.AudioActivity", Context.MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("PLAYLIST_MODE", paramShuffleMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0)) {
      showToast(paramString);
    }
  }
  
  /**
   * Same pattern as setPlaylistMode: the service is told through setRepeatMode, the activity's
   * playlist is updated, and the choice is saved as "REPEAT_MODE" with commit.
   */
  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString)
  {
    if (audioService != null) {
      audioService.setRepeatMode(paramRepeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = paramRepeatMode;
    }
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev516441.app746245.AudioActivity", Context.MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0)) {
      showToast(paramString);
    }
  }
  
  /**
   * Fills the dialog fields from the item and optional stream metadata. TrackMetadata.empty() is
   * compared by reference, so that shared instance counts as no metadata. Artist, album and year
   * are reset to empty here; the tag callback in onPrepareDialog sets them after calling this with
   * null metadata.
   */
  private void fillTrackInfo(AudioItem paramAudioItem, TrackMetadata paramTrackMetadata)
  {
    String str;
    if ((paramTrackMetadata != null) && (paramTrackMetadata != TrackMetadata.empty()))
    {
      String separator = System.getProperty("line.separator");
      // With a song title from the stream the dialog title becomes the item title, a blank line,
      // then the song title; otherwise just the item title.
      trackInfoTitle = paramTrackMetadata.getSongTitle().length() > 0 ? paramAudioItem.title + separator + separator + paramTrackMetadata.getSongTitle() : paramAudioItem.title;
      // Five lines: online or offline status (nonzero status means online), current and unique
      // listeners, peak, maximum, and bitrate.
      str = new StringBuilder()
          .append(getString(paramTrackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners, paramTrackMetadata.currentListeners, paramTrackMetadata.uniqueListeners)).append(separator)
          .append(getString(R.string.metadata_peak_listeners, paramTrackMetadata.peakListeners)).append(separator)
          .append(getString(R.string.metadata_max_listeners, paramTrackMetadata.maxListeners)).append(separator)
          .append(getString(R.string.metadata_bitrate, paramTrackMetadata.bitrate)).toString();
    }
    else
    {
      trackInfoTitle = paramAudioItem.title;
      str = "";
    }
    trackInfoShoutcast = str;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = paramAudioItem.description;
  }
  
  /**
   * The same click listener serves both buttons, so callers switch on the button argument; the
   * separate cancel listener covers back presses and outside taps.
   */
  private void showConfirmDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    new AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }
  
  /**
   * Exactly one of play and pause is visible; pause shows only when the caller says playing and
   * the service is on this playlist. Buttons are looked up lazily because the views may be cleared
   * or not yet found.
   */
  private void updatePlayPauseButtons(boolean paramBoolean)
  {
    boolean playing = (paramBoolean) && (isPlayingCurrentPlaylist());
    if (playButton == null) {
      playButton = ((ImageButton) findViewById(R.id.play));
    }
    if (playButton != null)
    {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton) findViewById(R.id.pause));
    }
    if (pauseButton != null)
    {
      if (playing)
      {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }
  
  /**
   * True only with a bound cache service, a non-empty name, and a file that exists at the path the
   * service returns for that name.
   */
  private boolean isCachedFileAvailable(String paramString)
  {
    return (cacheService != null) && (paramString != null) && (paramString.length() > 0) && (new File(cacheService.getCachedPath(paramString)).exists());
  }
  
  /**
   * A null URL gives false, so such a live item skips the fetch and shows empty metadata.
   */
  private boolean isDifferentFromLastHtml(String paramString)
  {
    return (paramString != null) && (!paramString.equals(lastBadHtml));
  }
  
  /**
   * Explains the need first, then opens the system write-settings screen for this package with
   * request code 50; onActivityResult checks the setting again and resumes the stored request,
   * while Cancel or dismissal drops it.
   */
  private void requestWriteSettingsPermission(int paramInt1, int paramInt2)
  {
    permissionRequestCode = paramInt1;
    permissionRequestItem = paramInt2;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface paramDialogInterface, int paramInt)
      {
        switch (paramInt)
        {
        case DialogInterface.BUTTON_POSITIVE: 
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          localIntent.setData(Uri.parse("package:com.mivorio.dev516441.app746245"));
          Radio211414.this.startActivityForResult(localIntent, 50);
          return;
        case DialogInterface.BUTTON_NEGATIVE: 
        default: 
          permissionRequestCode = -1;
          permissionRequestItem = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface paramDialogInterface)
      {
        permissionRequestCode = -1;
        permissionRequestItem = -1;
      }
    });
  }
  
  // Hands the freshly loaded playlist to the audio service, keeping its current track where possible
  private void syncPlaylistWithService(Playlist paramPlaylist)
  {
    // If the service has no playlist, the new one is handed over directly. If the service's
    // playlist is a different object but has the same identity, the current index is carried
    // across; a playlist of another identity makes the method return without touching the service.
    if ((audioService != null) && (paramPlaylist != null))
    {
      Playlist localPlaylist = audioService.getPlaylist();
      if (localPlaylist != null)
      {
        Playlist.ensureInitialized();
        if (!localPlaylist.equals(playlist))
        {
          if (!localPlaylist.isSamePlaylist(paramPlaylist)) {
            return;
          }
          // The service's own index is used when its item still matches what the service is
          // playing. Otherwise the current item is searched in the new list by item, then by URL.
          // Example: old index 3 matching the current item moves the new list's cursor to 3, if 3
          // is valid there.
          int index = localPlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(localPlaylist.getItem(index), audioService.getCurrentItem())))
          {
            AudioItem localAudioItem = audioService.getCurrentItem();
            if (localAudioItem != null)
            {
              index = paramPlaylist.indexOf(localAudioItem);
              if (index == -1) {
                index = paramPlaylist.indexOf(localAudioItem.url);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (paramPlaylist.isValidIndex(index)) {
            paramPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist takes the service's playback state so the list rows show playing or
        // paused correctly.
        paramPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(paramPlaylist);
      audioService.playerType = 3;
    }
  }
  
  /**
   * A null or empty message shows nothing.
   */
  private void showToast(String paramString)
  {
    if ((paramString != null) && (paramString.length() > 0))
    {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(paramString);
        toast.show();
      }
    }
  }
  
  /**
   * An argument of -1 means resolve the text colour from the toolbar theme attribute; if that
   * attribute is missing, themeColor keeps its previous value. The accent is then derived from the
   * theme's secondary colour, and play, pause, stop, the title and the time label are tinted with
   * themeColor.
   */
  private void applyToolbarColor(int paramInt)
  {
    if (paramInt == -1)
    {
      int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (themeRes != 0)
      {
        paramInt = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
        themeColor = paramInt;
      }
    }
    else
    {
      themeColor = paramInt;
    }
    accentColor = themeColor;
    int toolbarThemeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (toolbarThemeRes != 0) {
      accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), themeColor);
    }
    ImageView localImageView = (ImageView) findViewById(R.id.play);
    if (localImageView != null) {
      localImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    localImageView = (ImageView) findViewById(R.id.pause);
    if (localImageView != null) {
      localImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView localTextView = (TextView) findViewById(R.id.track_title);
    if (localTextView != null) {
      localTextView.setTextColor(themeColor);
    }
    localTextView = (TextView) findViewById(R.id.time_current);
    if (localTextView != null) {
      localTextView.setTextColor(themeColor);
    }
    localImageView = (ImageView) findViewById(R.id.stop);
    if (localImageView != null) {
      localImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Checks in order: external storage mounted, a playlist present, a valid index, not a live
   * stream, and a telephony radio when the type is 1 (ringtone). Each failure shows a toast;
   * success starts SetRingtoneService with the item, the playlist folder and the type.
   */
  private void setRingtone(int paramInt1, int paramInt2)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem localAudioItem;
        if (playlist.isValidIndex(paramInt1)) {
          localAudioItem = playlist.getItem(paramInt1);
        } else {
          localAudioItem = null;
        }
        if (localAudioItem != null)
        {
          if (localAudioItem.source.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(paramInt2)), Toast.LENGTH_LONG).show();
            return;
          }
          if ((!hasTelephony()) && (paramInt2 == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent localIntent = new Intent(this, SetRingtoneService.class);
          localIntent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_ITEM", localAudioItem);
          localIntent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          localIntent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_TYPE", paramInt2);
          startService(localIntent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(paramInt2)), Toast.LENGTH_LONG).show();
  }
  
  /**
   * Looks the time view up lazily, since onStop and the initial state leave it null.
   */
  private void setCurrentTimeText(String paramString)
  {
    if (currentTimeView == null) {
      currentTimeView = ((TextView) findViewById(R.id.time_current));
    }
    if (currentTimeView != null) {
      currentTimeView.setText(paramString);
    }
  }
  
  /**
   * The index is set on the activity's playlist before it is given to the service, so the play
   * intent's TRACK_INDEX and the playlist agree. Nothing happens unless the adapter has an item at
   * that position and the service is known.
   */
  private void playTrack(int paramInt)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(paramInt);
    }
    PlaylistAdapter localAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (((localAdapter != null ? localAdapter.getItem(paramInt) : null) != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      localIntent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", paramInt);
      startService(localIntent);
      // Clearing the cached title view makes the next updatePlaybackUi look it up again and write
      // the service's now-playing text, which it does only when the view is null.
      trackTitleView = null;
      // If not bound yet, the same play intent is used to bind; the connection callback then
      // updates the UI, so updatePlaybackUi is only called directly when already bound.
      if (!serviceBound)
      {
        serviceBindRequested = true;
        bindService(localIntent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlaybackUi();
    }
  }
  
  private void setTrackTitle(String paramString)
  {
    statusText = paramString;
    if (trackTitleView == null) {
      trackTitleView = ((TextView) findViewById(R.id.track_title));
    }
    if (trackTitleView != null) {
      trackTitleView.setText(paramString);
    }
  }
  
  /**
   * Maps ringtone types to names: 1 ringtone, 2 notification sound, 4 alarm sound; any other
   * value, such as the request code 3, throws IllegalArgumentException, which is why callers
   * convert 3 to 4 first.
   */
  private String getRingtoneTypeName(int paramInt)
  {
    int res;
    if (paramInt != 4)
    {
      switch (paramInt)
      {
      case 1: 
        res = R.string.ringtone;
        break;
      case 2: 
        res = R.string.notification_sound;
        break;
      default: 
        throw new IllegalArgumentException("Invalid type: " + paramInt);
      }
    }
    else
    {
      res = R.string.alarm_sound;
    }
    return getString(res);
  }
  
  /**
   * Returns "radio_event"; toLowerCase uses the default locale.
   */
  private static String getAnalyticsEventName()
  {
    return "Radio".toLowerCase() + "_event";
  }
  
  /**
   * Registers an empty playlist shell with the manager (folder, automatic expansion, current
   * shuffle mode, repeat off, class name as id), then asks it to expand from the resource arrays
   * and save the result. The answer comes back as PLAYLIST_EXPANDED or ERROR in
   * PlaylistManagerReceiver, and the refresh action stays expanded until one of those hides it.
   */
  private void loadPlaylist()
  {
    Intent localIntent = new Intent("com.mivorio.dev516441.app746245.Radio211414.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio211414_PlaylistManager.class);
    Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
    localPlaylistExpander.folder = "Radio211414/radio_playlist_746245_516441_211414";
    localPlaylistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    localPlaylistExpander.shuffleMode = getPlaylistMode();
    localPlaylistExpander.repeatMode = Playlist.RepeatMode.OFF;
    localPlaylistExpander.id = getClass().getName();
    Radio211414_PlaylistManager.setCurrentPlaylist(localPlaylistExpander.build());
    localIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILES_RES_ID", R.array.Radio211414_track_files);
    localIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio211414_track_titles);
    localIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio211414_track_descriptions);
    localIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio211414_track_types);
    localIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211414_playlist.json");
    localIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    showRefreshAction();
  }
  
  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
   * row saved as "listIndex" by savePreferences. The auto-play check runs only once the service is
   * connected; before that, playerConnection performs it.
   */
  private void refreshPlaylistAdapter()
  {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio211414));
    }
    else
    {
      PlaylistAdapter localAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (localAdapter != null) {
        localAdapter.setPlaylist(playlist);
      }
    }
    SharedPreferences localSharedPreferences = getPreferences(Context.MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      int i = localSharedPreferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(i);
      }
    }
    if ((playlist != null) && (audioService != null))
    {
      // Mirrors the check in playerConnection: play only if the player is stopped, or paused on a
      // different playlist. An explicit track runs once and is cleared; otherwise track 0 plays
      // for a first launch.
      if (autoPlayTrack >= 0)
      {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else
      {
        if (!autoPlayPending) {
          return;
        }
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }
  
  // The playlist's mode, else the service's, else SEQUENTIAL
  private Playlist.ShuffleMode getPlaylistMode()
  {
    Playlist.ShuffleMode localShuffleMode = null;
    if (localShuffleMode == null)
    {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return localShuffleMode;
  }
  
  /**
   * Saves the first fully visible row (or 0 when none is, as -1 is returned), the playlist's state
   * name and current index into this activity's own preferences, separate from the named file that
   * holds the shuffle and repeat modes. Nothing is saved before the layout manager exists.
   */
  private void savePreferences()
  {
    if (layoutManager != null)
    {
      int i = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (i == -1) {
        i = 0;
      }
      SharedPreferences localSharedPreferences = getPreferences(Context.MODE_PRIVATE);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putInt("listIndex", i);
          if (playlist != null)
          {
            localEditor.putString("playerState", playlist.playbackState.name());
            localEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          localEditor.commit();
        }
      }
    }
  }
  
  /**
   * The gate for most playback UI: true only when the service is known and plays a playlist with
   * the same identity as the one shown.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
  }
  
  /**
   * Before Android M apps could write system settings without this grant, so true is returned.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  /**
   * Makes the label visible after stopping, because the blinker may have stopped while it was
   * hidden.
   */
  private void stopBlinking()
  {
    if ((blinker != null) && (currentTimeView != null))
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * A missing TelephonyManager counts as having telephony; only a device reporting
   * PHONE_TYPE_NONE, such as one without a phone radio, returns false.
   */
  private boolean hasTelephony()
  {
    TelephonyManager localTelephonyManager = (TelephonyManager) getSystemService("phone");
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  /**
   * Expands the refresh item's action view; if the menu has not been created yet, progressPending
   * records the request so onCreateOptionsMenu can replay it.
   */
  private void showRefreshAction()
  {
    boolean bool;
    if (refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(refreshMenuItem);
      bool = false;
    }
    else
    {
      bool = true;
    }
    progressPending = bool;
  }
  
  private void hideRefreshAction()
  {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressPending = false;
  }
  
  /**
   * Resets the seek bar, looked up lazily, and the time label to zero when playback stops.
   */
  private void resetProgress()
  {
    if (seekBar == null) {
      seekBar = ((SeekBar) findViewById(R.id.seekbar));
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }
  
  /**
   * Does nothing unless the service plays this playlist. The title is written only when the title
   * view is not cached, and a 1000 ms ticker is started while playing; the buttons then follow the
   * service's playing state.
   */
  private void updatePlaybackUi()
  {
    if ((audioService != null) && (isPlayingCurrentPlaylist()))
    {
      if (audioService.hasTrack())
      {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int i = audioService.getPosition();
        setCurrentTimeText(i != -1 ? TimeFormatter.format(i) : "0:00");
        if ((audioService.isPlaying()) && (currentTimeView != null)) {
          currentTimeView.postDelayed(progressTicker, 1000L);
        }
      }
      else
      {
        setCurrentTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }
  
  /**
   * The manager reads the playlist to save from its static current slot, so it is set before the
   * SAVE intent is sent.
   */
  private void savePlaylist()
  {
    Intent localIntent = new Intent("com.mivorio.dev516441.app746245.Radio211414.PlaylistManager.action.SAVE", null, this, Radio211414_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211414_playlist.json");
    Radio211414_PlaylistManager.setCurrentPlaylist(playlist);
    startService(localIntent);
  }
  
  private void startBlinking()
  {
    if (blinker != null) {
      blinker.start();
    }
  }
  
  /**
   * Negative positions, such as -1 for a row no longer bound, are ignored.
   */
  @Override
  public final void onItemClick(int paramInt)
  {
    if (paramInt < 0) {
      return;
    }
    playTrack(paramInt);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Each entry uses its group id as the action and its item id as the track index, which
   * onContextItemSelected decodes: 6 info, 1 ringtone (also needing telephony), 2 notification, 3
   * alarm, 4 share.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu paramContextMenu, int paramInt)
  {
    if ((playlist != null) && (playlist.isValidIndex(paramInt)))
    {
      AudioItem localAudioItem = playlist.getItem(paramInt);
      if (localAudioItem != null)
      {
        paramContextMenu.setHeaderTitle(localAudioItem.title);
        paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((ringtoneEnabled) && (hasTelephony())) {
        paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareContextEnabled) {
        paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
      }
    }

    if (playlist != null && playlist.getItem(paramInt) != null) {
      // A row counts as current only when the service plays this playlist and the row is its
      // current index; the playing flag requires current as well, and the adapter also receives
      // the row's cache entry when the cache service is bound.
      boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(paramInt);
      PlaylistAdapter.addTrackEntries(paramContextMenu, paramInt, playlist.getItem(paramInt), current, current && audioService.isPlaying(),
          cacheService != null ? cacheService.getCacheItem(playlist.getItem(paramInt).url) : null);
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio211414_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    // The parent candidates come from the activity_000_classes string array.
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
    return parentChecker.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  /**
   * Request 50 is the write-settings screen opened by requestWriteSettingsPermission; if the grant
   * was given and a request is still stored, the ringtone flow resumes, otherwise the stored
   * request is dropped.
   */
  @Override
  protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    if (paramInt1 == 50)
    {
      if (canWriteSettings())
      {
        if ((permissionRequestCode != -1) && (permissionRequestItem != -1)) {
          setRingtoneWithPermission(permissionRequestCode, permissionRequestItem);
        }
      }
      else
      {
        permissionRequestCode = -1;
        permissionRequestItem = -1;
      }
    }
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  @Override
  public void onClick(View paramView)
  {
    if (paramView == null) {
      return;
    }
    int id = paramView.getId();
    // Play hands the activity's playlist to the service and starts it at the playlist's current
    // index, or 0 when there is none.
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        localIntent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        localIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
        startService(localIntent);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      // When the service plays this playlist, previous and next go to it; otherwise only the
      // activity's playlist cursor moves and the list redraws, so the choice applies the next time
      // play is pressed.
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.next)
    {
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null)
      {
        playlist.next(Playlist.AdvanceMode.MANUAL);
        RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Toggles between sequential and shuffle, reading the mode through getPlaylistMode and
      // confirming with a toast.
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or repeat mode
      // counts as OFF.
      Playlist.RepeatMode localRepeatMode = (playlist != null) && (playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (localRepeatMode)
      {
      case OFF: 
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK: 
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        return;
      case ALL_TRACKS: 
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        return;
      default: 
        return;
      }
    }
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    // Item id -1 carries no track index, so the superclass handles it.
    int itemId = paramMenuItem.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(paramMenuItem);
    }
    int groupId = paramMenuItem.getGroupId();
    // Track info stores the item and shows progress dialog 3; onPrepareDialog then starts the
    // fetch from pendingItem.
    if (groupId == 6)
    {
      if (playlist != null)
      {
        AudioItem localAudioItem = playlist.getItem(itemId);
        if (localAudioItem != null)
        {
          localAudioItem.source.isLiveStream();
          pendingItem = localAudioItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    // For ringtone, notification and alarm the write-settings grant is checked first; with it the
    // storage permission flow follows at once, otherwise the settings screen is requested and
    // onActivityResult continues.
    case 1: 
      if (ringtoneEnabled)
      {
        if (canWriteSettings())
        {
          setRingtoneWithPermission(1, itemId);
          return true;
        }
        requestWriteSettingsPermission(1, itemId);
        return true;
      }
      break;
    case 2: 
      if (notificationEnabled)
      {
        if (canWriteSettings())
        {
          setRingtoneWithPermission(2, itemId);
          return true;
        }
        requestWriteSettingsPermission(2, itemId);
        return true;
      }
      break;
    case 3: 
      if (alarmEnabled)
      {
        if (canWriteSettings())
        {
          setRingtoneWithPermission(3, itemId);
          return true;
        }
        requestWriteSettingsPermission(3, itemId);
        return true;
      }
      break;
    // Share uses the row's listening text, or the app name in the listening_to string when the
    // item has no title or URL.
    case 4: 
      if (shareContextEnabled)
      {
        Intent shareIntent = null;
        if (playlist != null)
        {
          AudioItem localAudioItem = playlist.getItem(itemId);
          if (localAudioItem != null)
          {
            String text = getNowPlayingText(localAudioItem);
            String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes)) : text;
            shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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
        if (shareIntent != null)
        {
          startActivity(shareIntent);
          return true;
        }
      }
      break;
    // Download and then play: a play intent for this track and playlist, with a pending load
    // intent for the saved playlist file, is wrapped in a PendingIntent that the cache service
    // fires after the download. IdGenerator supplies distinct request codes so the two
    // PendingIntents do not match each other. Without a bound cache service the same request goes
    // through a DOWNLOAD intent.
    case 11: 
      if (playlist != null)
      {
        AudioItem localAudioItem = playlist.getItem(itemId);
        if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.source.isLiveStream()))
        {
          int requestCode = IdGenerator.next();
          Playlist localPlaylist = playlist;
          String title = localAudioItem.title;
          Intent playIntent = new Intent("com.mivorio.dev516441.app746245.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
          if (localPlaylist != null) {
            playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_ID", localPlaylist.id);
          }
          playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_MANAGER_PREFIX", Radio211414_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("com.mivorio.dev516441.app746245.extra.TITLE", title);
          }
          Intent loadIntent = Radio211414_PlaylistManager.createLoadIntent(this, "Radio211414_playlist.json");
          playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
          PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (autoplayIntent != null)
          {
            if (cacheService != null)
            {
              cacheService.startDownload(localAudioItem.url, false, true, autoplayIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", localAudioItem.url);
              downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY_INTENT", autoplayIntent);
              startService(downloadIntent);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
          }
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          return true;
        }
      }
      break;
    // Plain download without auto-play, through the bound service or a DOWNLOAD intent.
    case 12: 
      if (playlist != null)
      {
        AudioItem localAudioItem = playlist.getItem(itemId);
        if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.source.isLiveStream()))
        {
          if (cacheService != null)
          {
            cacheService.download(localAudioItem.url);
            return true;
          }
          Intent downloadIntent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", localAudioItem.url);
          downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", false);
          startService(downloadIntent);
          return true;
        }
      }
      break;
    case 13: 
      if ((playlist != null) && (cacheService != null))
      {
        AudioItem localAudioItem = playlist.getItem(itemId);
        if (localAudioItem != null)
        {
          cacheService.cancelDownload(localAudioItem.url);
          return true;
        }
      }
      break;
    // Both groups start playback of the row as a row tap does.
    case 14: 
    case 15: 
      playTrack(itemId);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      return true;
    // Pause and stop act only on the row that is current in the service's playlist.
    case 16: 
      if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
      {
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        return true;
      }
      break;
    case 17: 
      if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
      {
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        return true;
      }
      break;
    // Resets the row's progress: for the current row the service's track is reset too, and the
    // cache progress is set to 0 whenever the cache service is bound; the list redraws after a
    // change.
    case 18: 
      if ((audioService != null) && (playlist != null))
      {
        boolean changed = false;
        if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
        {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          audioService.resetTrack();
          if (cacheService != null) {
            cacheService.setProgress2(playlist.urlAt(itemId), 0);
          }
          changed = true;
        }
        else if (cacheService != null)
        {
          cacheService.setProgress2(playlist.urlAt(itemId), 0);
          changed = true;
        }
        if (changed)
        {
          RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
          if (localAdapter != null)
          {
            localAdapter.notifyDataSetChanged();
            return true;
          }
        }
      }
      break;
    // Deletes the row's cached file through the bound service, or a DELETE intent when not bound.
    case 19: 
      if (playlist != null)
      {
        AudioItem localAudioItem = playlist.getItem(itemId);
        if (localAudioItem != null)
        {
          if (cacheService != null)
          {
            cacheService.deleteCache(localAudioItem.url);
            return true;
          }
          Intent deleteIntent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", localAudioItem.url);
          startService(deleteIntent);
          return true;
        }
      }
      break;
    // These groups are consumed without action; like any case that breaks out, including ones
    // whose conditions failed, they end at return true.
    case 5: 
    case 7: 
    case 8: 
    case 9: 
    case 10: 
      break;
    default: 
      return super.onContextItemSelected(paramMenuItem);
    }
    return true;
  }
  
  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio211414_activity_title);
    // Inflates the radio controls into the music_controls stub; with NO_ID the inflated root keeps
    // the id from its own layout instead of taking one from the stub.
    ViewStub localViewStub = (ViewStub) findViewById(R.id.music_controls);
    if (localViewStub != null)
    {
      localViewStub.setLayoutResource(R.layout.radio_controls);
      localViewStub.setInflatedId(View.NO_ID);
      if (localViewStub.inflate() == null) {
        localViewStub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = ((ImageButton) findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton) findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = ((ImageButton) findViewById(R.id.stop));
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    recyclerView = ((RecyclerView) findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appLabelRes == -1) {
      appLabelRes = AppInfo.getAppNameId(this);
    }
    boolean trackInfoPending;
    if (paramBundle != null)
    {
      // A saved fetch in progress also counts as pending track info, which affects the playlist
      // max age chosen below.
      trackInfoPending = paramBundle.getBoolean("ShowingTrackInfo");
      trackInfoShowing = trackInfoPending;
      lastBadHtml = paramBundle.getString("LastBad7Html");
      pendingItem = ((AudioItem) paramBundle.getParcelable("GettingTrackInfo"));
      if (pendingItem != null) {
        trackInfoPending = true;
      }
      trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      trackInfoYear = paramBundle.getString("TrackInfoYear");
      trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      statusText = paramBundle.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressPending = paramBundle.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = paramBundle.getBoolean("NeedRefreshAction");
      playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }
    Intent localIntent = getIntent();
    boolean fromNotification;
    if (localIntent != null)
    {
      autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = localIntent.getBooleanExtra("fromNotification", false);
    }
    else
    {
      fromNotification = false;
    }
    // Auto-play starts only on a first creation not launched from a notification, so rotation or
    // reopening from the notification never restarts playback.
    autoPlayPending = (paramBundle == null) && (!fromNotification);
    // If the manager is already loading, no second load is started; its broadcast will deliver the
    // playlist, and only the flags are recomputed when no saved state exists.
    if (!Radio211414_PlaylistManager.isLoading(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio211414_track_types, R.array.Radio211414_track_files);
      if (playlistExpandable)
      {
        refreshNeeded = true;
        // The max age is 86400000 ms (24 hours) normally and 0 while track info is shown or
        // pending.
        long maxAge = (!trackInfoShowing) && (!trackInfoPending) ? 86400000L : 0L;
        Intent loadIntent = new Intent("com.mivorio.dev516441.app746245.Radio211414.PlaylistManager.action.LOAD", null, this, Radio211414_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211414_playlist.json");
        loadIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
      }
      else
      {
        // A playlist that needs no expanding is built at once from the four resource arrays and
        // shown without waiting for the manager.
        Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
        localPlaylistExpander.folder = "Radio211414/radio_playlist_746245_516441_211414";
        Playlist.PlaylistExpander resourceExpander = localPlaylistExpander.fromResources(this, R.array.Radio211414_track_files, R.array.Radio211414_track_titles, R.array.Radio211414_track_descriptions, R.array.Radio211414_track_types);
        resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceExpander.shuffleMode = getPlaylistMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.id = getClass().getName();
        playlist = resourceExpander.build();
        refreshPlaylistAdapter();
      }
    }
    else
    {
      if (paramBundle == null) {
        // With saved state these flags came from the Bundle; otherwise they are recomputed from
        // the resource arrays.
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio211414_track_types, R.array.Radio211414_track_files);
      }
      if (Radio211414_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // The window service is looked up by its string name and its default display's rotation
    // recorded.
    Display localDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (localDisplay != null) {
      displayRotation = localDisplay.getRotation();
    }
    // -1 asks applyToolbarColor to take the colour from the toolbar theme until a swatch arrives.
    applyToolbarColor(-1);
  }
  
  @Override
  protected Dialog onCreateDialog(int paramInt)
  {
    switch (paramInt)
    {
    case 2: 
      // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
      // its scroll position.
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface paramDialogInterface, int paramInt)
        {
          trackInfoShowing = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramDialogInterface)
        {
          trackInfoShowing = false;
        }
      }).create();
    case 3: 
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramDialogInterface)
        {
          // Cancelling the progress dialog stops the loader and removes the dialog, so a later
          // context menu choice creates it fresh.
          if (infoTask != null)
          {
            infoTask.cancel(true);
            infoTask = null;
            pendingItem = null;
            removeDialog(3);
          }
        }
      });
      return localProgressDialog;
    default: 
      return super.onCreateDialog(paramInt);
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.radio_list_options_menu, paramMenu);
    // The share item is pinned to the toolbar with its icon when sharing is enabled, and removed
    // otherwise.
    if (shareMenuEnabled)
    {
      MenuItem localMenuItem = paramMenu.findItem(R.id.share);
      if (localMenuItem != null)
      {
        localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (localMenuItem != null)
        {
          localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
    // Without an expandable playlist the refresh item is removed and the reference cleared;
    // otherwise a refresh request made before the menu existed is replayed here.
    if (refreshNeeded)
    {
      refreshMenuItem = paramMenu.findItem(R.id.refresh);
      if (progressPending) {
        showRefreshAction();
      }
    }
    else
    {
      refreshMenuItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }
  
  @Override
  protected void onDestroy()
  {
    // Stops a running info loader so its callback does not touch a destroyed activity, and drops
    // the service reference.
    if (infoTask != null)
    {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    boolean handled;
    switch (paramMenuItem.getItemId())
    {
    // This menu only reports that there is no current track.
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    // Refresh saves the list position, then re-expands the playlist through the manager.
    case R.id.refresh: 
      savePreferences();
      loadPlaylist();
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    // Share text comes from the service's now-playing text (unless it is the no_track placeholder)
    // plus the current item's URL; with no track in the service, the playlist's current item is
    // used instead. Empty text falls back to the app name.
    case R.id.share: 
      String text = "";
      if ((audioService != null) && (audioService.hasTrack()))
      {
        String nowPlaying = audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem localAudioItem = audioService.getCurrentItem();
        if ((localAudioItem != null) && (localAudioItem.hasUrl()))
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + localAudioItem.url;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        text = getNowPlayingText(playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes)) : text;
      Intent localIntent = new Intent("android.intent.action.SEND");
      localIntent.setType("text/plain");
      localIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(localIntent);
      handled = true;
      break;
    // The shuffle entries report unhandled, so after the mode is set the item is also passed to
    // the superclass.
    case R.id.shuffle_mode_off: 
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on: 
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop: 
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      handled = true;
      break;
    default: 
      handled = false;
      break;
    }
    if (!handled) {
      return super.onOptionsItemSelected(paramMenuItem);
    }
    return true;
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    // The list position and playlist state are saved each time the activity leaves the foreground.
    savePreferences();
    retainingConfig = false;
  }
  
  @Override
  protected void onPrepareDialog(int paramInt, Dialog paramDialog)
  {
    // Runs each time a managed dialog is about to show: for 2 it fills the details view, for 3 it
    // starts the info fetch.
    super.onPrepareDialog(paramInt, paramDialog);
    if (paramInt == 2)
    {
      // Each of the five sections shows its heading, divider and text only when its field is
      // non-empty and hides all three otherwise.
      if ((trackInfoShowing) && (trackInfoView != null))
      {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The saved scroll offset is applied in a posted runnable so it runs after the text
            // has been laid out.
            final ScrollView localScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (localScrollView != null) {
              localScrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  localScrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (paramInt == 3)
    {
      // pendingItem survives recreation through the Bundle, so if this dialog is prepared again
      // the fetch starts anew. Without an item the progress dialog is simply removed.
      final AudioItem localAudioItem = pendingItem;
      if (localAudioItem != null)
      {
        // Live streams fetch stream metadata with TrackInfoLoader unless their URL is the one
        // stored after an error, in which case empty metadata is shown at once.
        if (localAudioItem.source.isLiveStream())
        {
          if (isDifferentFromLastHtml(localAudioItem.url))
          {
            pendingItem = localAudioItem;
            TrackInfoLoader.FetchCallback metadataListener = new TrackInfoLoader.FetchCallback()
            {
              @Override
              public void onMetadata(TrackMetadata paramTrackMetadata)
              {
                showTrackInfo(localAudioItem, paramTrackMetadata);
              }

              @Override
              public void onError(String paramUrl, int paramErrorCode)
              {
                // Not a status page, or no page: the stream is not asked again.
                if ((paramErrorCode == -1) || (paramErrorCode == -3)) {
                  lastBadHtml = paramUrl;
                }
              }
            };
            TrackInfoLoader shoutcastTask = new TrackInfoLoader(metadataListener);
            infoTask = shoutcastTask;
            shoutcastTask.execute(new String[] { localAudioItem.url });
            return;
          }
          showTrackInfo(localAudioItem, TrackMetadata.empty());
          return;
        }
        pendingItem = localAudioItem;
        // Other items read tags; the callback posts to the handler, removes the progress dialog,
        // fills the base fields, then overrides the title only when the tag title is non-empty,
        // and always sets artist, album and year.
        TrackInfoCallback tagListener = new TrackInfoCallback()
        {
          @Override
          public void onTrackInfo(TrackInfo paramTrackInfo)
          {
            // No tags (null) leave artist, album and year empty.
            final String paramTitle = paramTrackInfo != null ? paramTrackInfo.title : "";
            final String paramAlbum = paramTrackInfo != null ? paramTrackInfo.album : "";
            final String paramArtist = paramTrackInfo != null ? paramTrackInfo.artist : "";
            final String paramYear = paramTrackInfo != null ? paramTrackInfo.year : "";
            infoTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  removeDialog(3);
                  fillTrackInfo(localAudioItem, null);
                  if ((paramTitle != null) && (paramTitle.length() > 0)) {
                    trackInfoTitle = paramTitle;
                  }
                  trackInfoAlbum = paramAlbum;
                  trackInfoArtist = paramArtist;
                  trackInfoYear = paramYear;
                  trackInfoScrollY = 0;
                  trackInfoShowing = true;
                  showDialog(2);
                }
              });
            }
          }
        };
        // Asset items open a file descriptor in the app's assets; other items go through
        // StreamInfoLoader using their URL.
        if (localAudioItem.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(tagListener);
          infoTask = assetTask;
          try
          {
            String uri = localAudioItem.url;
            String folder = playlist != null ? playlist.folder : "Radio211414/radio_playlist_746245_516441_211414";
            // Example: folder "F" and URL "a.mp3" give "F/a.mp3"; a null or empty folder uses the
            // URL alone.
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException localIOException)
          {
            // A failure to open the asset still shows the details dialog with the item's own title
            // and description.
            localIOException.printStackTrace();
            infoTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  removeDialog(3);
                  fillTrackInfo(localAudioItem, null);
                  trackInfoScrollY = 0;
                  trackInfoShowing = true;
                  showDialog(2);
                }
              });
            }
            return;
          }
        }
        StreamInfoLoader urlTask = new StreamInfoLoader(tagListener);
        infoTask = urlTask;
        urlTask.execute(new String[] { localAudioItem.url });
        return;
      }
      if (handler != null) {
        handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);
          }
        });
      }
    }
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    return super.onPrepareOptionsMenu(paramMenu);
  }
  
  @Override
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    // permissionRequestItem still holds the track index stored by setRingtoneWithPermission. An
    // empty result array counts as denied.
    switch (paramInt)
    {
    case 1: 
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtone(permissionRequestItem, 1);
      }
      break;
    case 2: 
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtone(permissionRequestItem, 2);
      }
      break;
    case 3: 
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtone(permissionRequestItem, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
      break;
    }
    // The stored request is cleared for every request code, whether or not the permission was
    // granted.
    permissionRequestCode = -1;
    permissionRequestItem = -1;
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Ads are refreshed on restart only for an expandable playlist.
    if (playlistExpandable) {
      AdManager.refresh();
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that a configuration change is retaining state; onPause resets it.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    // Only a fetch in progress is saved; the restored item makes onCreate treat track info as
    // pending.
    if (pendingItem != null) {
      paramBundle.putParcelable("GettingTrackInfo", pendingItem);
    }
    paramBundle.putString("LastBad7Html", lastBadHtml);
    paramBundle.putBoolean("ShowingTrackInfo", trackInfoShowing);
    // The scroll offset is read from the live view at save time, so the dialog reopens where the
    // user left it.
    if ((trackInfoShowing) && (trackInfoView != null))
    {
      View localScrollView = trackInfoView.findViewById(R.id.scrollview);
      if (localScrollView != null)
      {
        trackInfoScrollY = localScrollView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", trackInfoArtist);
    paramBundle.putString("TrackInfoYear", trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", progressPending);
    paramBundle.putBoolean("NeedRefreshAction", refreshNeeded);
    paramBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    paramBundle.putString("StatusText", statusText);
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
    // The playback mode is reread on each start so changes made elsewhere take effect.
    playbackMode = PodcastPreferences.getPlaybackMode(this);
    // The player is bound with the START action and player type 3 unless a bind is already active
    // or requested; the cache service is bound separately.
    if ((!serviceBound) && (!serviceBindRequested))
    {
      serviceBindRequested = true;
      Intent localIntent = new Intent("com.mivorio.dev516441.app746245.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
      bindService(localIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Receivers go through LocalBroadcastManager, so they see only broadcasts sent inside this
    // process; each is registered once and set back to null in onStop.
    if (audioReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED");
      localIntentFilter.addAction("com.mivorio.dev516441.app746245.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter.addAction("com.mivorio.dev516441.app746245.broadcast.POSITION_CHANGED");
      localIntentFilter.addAction("com.mivorio.dev516441.app746245.broadcast.TRACK_CHANGED");
      localIntentFilter.addAction("com.mivorio.dev516441.app746245.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        localBroadcastManager.registerReceiver(audioReceiver, localIntentFilter);
      }
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_SET");
      localIntentFilter.addAction("com.mivorio.dev516441.app746245.SetRingtoneService.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, localIntentFilter);
      }
    }
    if (playlistReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev516441.app746245.Radio211414.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter.addAction("com.mivorio.dev516441.app746245.Radio211414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter.addAction("com.mivorio.dev516441.app746245.Radio211414.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter.addAction("com.mivorio.dev516441.app746245.Radio211414.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter.addAction("com.mivorio.dev516441.app746245.Radio211414.PlaylistManager.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, localIntentFilter);
      }
    }
    // Brings the buttons and time in line with a service that may already be connected.
    updatePlaybackUi();
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable playlist is saved when the activity stops, unless the manager is already
    // saving.
    if ((playlistExpandable) && (!Radio211414_PlaylistManager.isSaving(this))) {
      savePlaylist();
    }
    if (cacheUpdateTask != null)
    {
      cacheUpdateTask.cancel(true);
      cacheUpdateTask = null;
    }
    // Unbinds whenever a bind was requested, even if the connection never arrived, and resets both
    // flags so onStart binds again.
    if ((serviceBound) || (serviceBindRequested))
    {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Cached views are dropped so the next start looks them up again, and the refresh action and
    // blinking are cleared.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
    stopBlinking();
  }
  
  @Override
  protected void onToolbarSwatchReady(int paramInt1, int paramInt2)
  {
    // -1 means the swatch has no colour for the control bar; the second value goes to
    // applyToolbarColor, where -1 again means use the theme.
    if (paramInt1 != -1)
    {
      toolbarColor = paramInt1;
      LinearLayout localLinearLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (localLinearLayout != null) {
        localLinearLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColor(paramInt2);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    // The layout is audio_main, which holds the music_controls stub, the recycler and the ad
    // container that onCreate looks up.
    setContentView(R.layout.audio_main);
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      // Receives RINGTONE_SET and ERROR from SetRingtoneService; onReceive compares the action
      // with both names without changing any state.
      if (!"com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev516441.app746245.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      boolean useLoadedPlaylist = false;
      // A loaded playlist also replaces the service's playlist when the service has none or one
      // with the same identity.
      if ("com.mivorio.dev516441.app746245.Radio211414.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)))) {
          useLoadedPlaylist = true;
        }
        Playlist.RepeatMode localRepeatMode = Playlist.RepeatMode.OFF;
        // The shuffle mode is read before the field is replaced, so the previous playlist's mode
        // carries over; repeat is reset to OFF.
        Playlist.ShuffleMode localShuffleMode = getPlaylistMode();
        Playlist localPlaylist = Radio211414_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null)
        {
          playlist = localPlaylist;
          playlist.repeatMode = localRepeatMode;
          playlist.shuffleMode = localShuffleMode;
          syncPlaylistWithService(playlist);
          refreshPlaylistAdapter();
          // The freshly loaded playlist is saved straight back, after syncPlaylistWithService and
          // the adapter refresh have run with it.
          savePlaylist();
          if (useLoadedPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          // Resumes the flashing time label when the service turns out to be paused on the loaded
          // playlist.
          if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startBlinking();
          }
        }
        return;
      }
      if ("com.mivorio.dev516441.app746245.Radio211414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // A failed load falls back to expanding the playlist from the resource arrays.
        loadPlaylist();
        return;
      }
      // Handled like a load, except that the manager saves the expanded playlist itself and the
      // refresh action is collapsed.
      if ("com.mivorio.dev516441.app746245.Radio211414.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)))) {
          useLoadedPlaylist = true;
        }
        Playlist.RepeatMode localRepeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode localShuffleMode = getPlaylistMode();
        Playlist localPlaylist = Radio211414_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null)
        {
          playlist = localPlaylist;
          playlist.repeatMode = localRepeatMode;
          playlist.shuffleMode = localShuffleMode;
          syncPlaylistWithService(playlist);
          refreshPlaylistAdapter();
          if (useLoadedPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        hideRefreshAction();
        return;
      }
      // Saved broadcasts need nothing; for errors only an expansion error collapses the refresh
      // action.
      if ((!"com.mivorio.dev516441.app746245.Radio211414.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.mivorio.dev516441.app746245.Radio211414.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = paramIntent.getStringExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          switch (PlaylistStatus.valueOf(status))
          {
          case ERROR_SAVING: 
          case ERROR_LOADING: 
            break;
          case ERROR_EXPANDING: 
            hideRefreshAction();
            return;
          default: 
            return;
          }
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent) {}
  }
  
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      // Every broadcast is ignored unless the service plays this playlist, so another playlist's
      // playback never changes this screen.
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED".equals(action))
      {
        String state = paramIntent.getStringExtra("com.mivorio.dev516441.app746245.extra.STATE");
        paramIntent.getIntExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(state))
        {
        // Preparing shows the new title, the pause button and a zeroed time; Stopped resets
        // progress and blanks the title unless it shows no_track; Playing restarts the ticker;
        // Paused starts the blink. The list redraws after any state change.
        case Preparing: 
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          stopBlinking();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          break;
        case Stopped: 
          resetProgress();
          updatePlayPauseButtons(false);
          stopBlinking();
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle("");
          }
          break;
        case Playing: 
          updatePlaybackUi();
          updatePlayPauseButtons(true);
          stopBlinking();
          break;
        case Paused: 
          updatePlayPauseButtons(false);
          startBlinking();
          break;
        default: 
          break;
        }
        RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
        return;
      }
      // A position update moves the seek bar when present and always rewrites the time label.
      if ("com.mivorio.dev516441.app746245.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = paramIntent.getIntExtra("com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
          return;
        }
        int position = paramIntent.getIntExtra("com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
        setCurrentTimeText(TimeFormatter.format(position));
        return;
      }
      if ("com.mivorio.dev516441.app746245.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // An empty or missing text shows no_track; while stopped, a real text is replaced by ""
        // unless the title already shows no_track.
        String text = paramIntent.getStringExtra("com.mivorio.dev516441.app746245.extra.NOW_PLAYING_TEXT");
        if ((text != null) && (text.length() != 0))
        {
          if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            text = "";
          }
        }
        else
        {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }
      // Track change broadcasts need nothing here; an error shows its message in the title line.
      if ((!"com.mivorio.dev516441.app746245.broadcast.TRACK_CHANGED".equals(action)) && ("com.mivorio.dev516441.app746245.broadcast.ERROR".equals(action)))
      {
        String message = paramIntent.getStringExtra("com.mivorio.dev516441.app746245.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }
  
  // Brings the cache states of the playlist items in line with the files on disk and the player state
  final class CacheUpdateTask
    extends AsyncTask
  {
    /**
     * The activity whose playlist, services and list the task reads and updates.
     */
    Radio211414 activity;
    
    @Override
    protected final Object doInBackground(Object[] paramArrayOfObject)
    {
      Playlist localPlaylist = activity.playlist;
      boolean changed = false;
      if ((localPlaylist != null) && (activity.cacheService != null))
      {
        // Cache availability and the auto-download setting are read once per pass, not per item.
        boolean cacheAvailable = CacheSettings.isCacheAvailable();
        boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null)
        {
          boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When another playlist is playing, an empty item is the comparison value, and the
          // playingThisPlaylist checks below keep every row from counting as current.
          AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem localAudioItem = activity.playlist.getItem(i);
            if (localAudioItem != null)
            {
              String uri = localAudioItem.url;
              boolean isCurrent = localAudioItem.isSameTrack(currentItem);
              // Per downloaded item: a saved entry whose file is gone, or whose cache is
              // unavailable, loses its saved flag; an unsaved DOWNLOADED entry becomes saved if
              // its file exists, otherwise NONE.
              if (activity.cacheService.isDownloaded(uri))
              {
                CacheItem localCacheItem = activity.cacheService.getCacheItem(uri);
                if (localCacheItem.saved)
                {
                  if (!((cacheAvailable) && (activity.isCachedFileAvailable(localCacheItem.fileName))))
                  {
                    activity.cacheService.setSaved(uri, false);
                    changed = true;
                  }
                }
                else if (localCacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if ((cacheAvailable) && (activity.isCachedFileAvailable(localCacheItem.fileName))) {
                    activity.cacheService.setSaved(uri, true);
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState cacheState = localCacheItem.state;
                // Queued items are downloaded when auto-download is on; PLAYING or STREAMING
                // entries that are not the service's current track become STOPPED.
                if ((downloadAllowed) && (cacheState == CacheItem.CacheState.QUEUED))
                {
                  if ((localAudioItem.isDownloadable()) && (!localAudioItem.source.isLiveStream())) {
                    activity.cacheService.download(localAudioItem.url);
                  }
                }
                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!playingThisPlaylist) || (!isCurrent)))
                {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's state follows the service: STREAMING or PLAYING while playing,
              // PAUSED while paused; a stopped current track is left as it is.
              if ((playingThisPlaylist) && (isCurrent))
              {
                AudioCacheService service;
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    service = activity.cacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    service = activity.cacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  service = activity.cacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                service.setStatus(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // With no audio service only the saved flags are reconciled; playback states are not
          // touched.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem localAudioItem = activity.playlist.getItem(i);
            if (localAudioItem != null)
            {
              String uri = localAudioItem.url;
              if (activity.cacheService.isDownloaded(uri))
              {
                CacheItem localCacheItem = activity.cacheService.getCacheItem(uri);
                if (localCacheItem.saved)
                {
                  if ((cacheAvailable) && (activity.isCachedFileAvailable(localCacheItem.fileName))) {
                    continue;
                  }
                  activity.cacheService.setSaved(uri, false);
                }
                else
                {
                  if (localCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((cacheAvailable) && (activity.isCachedFileAvailable(localCacheItem.fileName))) {
                    activity.cacheService.setSaved(uri, true);
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.cacheService;
      }
      // The result says whether any cache entry changed, so the UI redraws only when needed.
      return new Boolean(changed);
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object paramObject)
    {
      Boolean result = (Boolean) paramObject;
      // Runs on the UI thread after the pass; a cancelled task or an unchanged cache leaves the
      // list alone.
      if ((!isCancelled()) && (result) && (activity.recyclerView != null))
      {
        RecyclerView.Adapter localAdapter = activity.recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      }
    }
  }
}
