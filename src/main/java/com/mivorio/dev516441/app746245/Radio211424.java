/*
 * Runs a radio playlist screen: it builds or loads a playlist from bundled resource arrays, shows
 * it in a RecyclerView, and drives a bound AudioService for playback and a bound AudioCacheService
 * for downloads and cache state. In onCreate, an expandable playlist is requested from
 * Radio211424_PlaylistManager, whose broadcasts come back to PlaylistManagerReceiver; that
 * receiver swaps in the new playlist and reattaches it to the audio service. A playlist that is
 * not expandable is built directly from the resources. onStart binds both services and registers
 * three local receivers, and onStop saves, unbinds and unregisters them, so these steps are paired
 * per start/stop cycle. The fields playlist, audioService and audioCacheService are shared by the
 * receivers, the service connections and the menu handlers, and most UI updates run only while
 * isPlayingThisPlaylist holds.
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

public class Radio211424 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnTrackContextListener {

    /**
     * Registered in onStart for the ringtone service's success and error actions; receiving either
     * action leaves the activity's state and views unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();
            if ("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev516441.app746245.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts for a loaded, missing, expanded or saved playlist
     * and for errors, keeping the playlist field, the list view and the audio service's playlist
     * in step.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();
            if ("com.mivorio.dev516441.app746245.Radio211424.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // If audio service is running and has the same playlist attached as ours, reattach
                // the audio service to the newly loaded playlist
                boolean reattachAudioService = (audioService != null)
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat mode is reset to OFF for every loaded playlist, while shuffle carries
                // over through currentShuffleMode, which reads the old playlist first, then the
                // service, then falls back to SEQUENTIAL.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // The reattach decision above has to be made before the playlist field is replaced
                // here, because it compares the service's playlist with the old one; a null result
                // from the manager leaves everything unchanged.
                Playlist newPlaylist = Radio211424_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Copies the service's current index and playback state into the new playlist
                    // when both describe the same list, and attaches it to the service whenever
                    // the service is bound; the adapter is then rebound and the playlist handed
                    // back to the manager to be saved.
                    syncWithServicePlaylist(playlist);
                    populatePlaylistView();
                    savePlaylist();

                    // update the audio service if necessary
                    if (reattachAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                    }

                    // Refreshes title, time and play/pause buttons, then resumes the blinking time
                    // display if the service is paused on this playlist.
                    updateNowPlaying();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()
                                && audioService.getState() == AudioService.PlaybackState.Paused) {
                            startTimeBlink();
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app746245.Radio211424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Run playlist manager to create playlist
                expandPlaylist();

            } else if ("com.mivorio.dev516441.app746245.Radio211424.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // If audio service is running and has the same playlist attached as ours, reattach
                // the audio service to the newly loaded playlist
                boolean reattachAudioService = (audioService != null)
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Same steps as for a loaded playlist, except that nothing is saved here, since
                // expandPlaylist already asks the manager to save after expanding, and the
                // now-playing display is not refreshed.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist newPlaylist = Radio211424_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    populatePlaylistView();

                    // update the audio service if necessary
                    if (reattachAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                    }
                }
                // Runs whether or not a playlist came back, so the refresh spinner stops after
                // every expansion.
                hideRefreshProgress();

            } else if ("com.mivorio.dev516441.app746245.Radio211424.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev516441.app746245.Radio211424.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status travels as the name of a PlaylistStatus constant; a missing extra
                // ends handling without any change.
                String statusString = i.getStringExtra(
                        "com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS");
                if (statusString == null) {
                    return;
                }

                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                case ERROR_LOADING:
                    break;

                case ERROR_SAVING:
                    break;

                // Only a failed expansion affects the screen: the refresh spinner started by
                // expandPlaylist is stopped, so it does not keep spinning after the failure.
                case ERROR_EXPANDING:
                    hideRefreshProgress();
                    break;

                default:
                    break;
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
        }
    }

    /**
     * Turns the audio service's state, position, now-playing text and error broadcasts into
     * updates of the controls, time display and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();
            // Broadcasts about another playlist are dropped, so a different screen's playback does
            // not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = i.getStringExtra(
                        "com.mivorio.dev516441.app746245.extra.STATE");
                i.getIntExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 0);
                // The state arrives as the name of an AudioService.PlaybackState constant and is
                // turned back into the enum here.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                // Paused shows the play button and starts blinking the time so the pause is
                // visible.
                case Paused:
                    updatePlayControls(false);
                    startTimeBlink();
                    break;

                case Playing:
                    updateNowPlaying();
                    updatePlayControls(true);
                    stopTimeBlink();
                    break;

                // While a track prepares, the title comes straight from the service, the pause
                // button is shown and the seek bar and time restart at zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayControls(true);
                    stopTimeBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;

                // On stop the position resets and the title is cleared, unless it already shows
                // the no_track message, which is kept.
                case Stopped:
                    resetPosition();
                    updatePlayControls(false);
                    stopTimeBlink();
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }

                // Every state change rebinds all rows so each one reflects the service's new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app746245.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is null after onStop and before the first resetPosition, so only
                // the time text is updated in that case.
                if (seekBar != null) {
                    int position = i.getIntExtra(
                            "com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = i.getIntExtra(
                            "com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev516441.app746245.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = i.getStringExtra(
                        "com.mivorio.dev516441.app746245.extra.NOW_PLAYING_TEXT");
                // Example: an empty text becomes the no_track message; while the service is
                // stopped and the title shows "Song A", an incoming "Song B" blanks the title, but
                // if the title shows no_track the incoming text replaces it.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState()
                            == AudioService.PlaybackState.Stopped
                            && statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.mivorio.dev516441.app746245.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev516441.app746245.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title; a missing message leaves the
                // title alone.
                String statusString = i.getStringExtra(
                        "com.mivorio.dev516441.app746245.extra.ERROR_MESSAGE");
                if (statusString != null) {
                    setTrackTitle(statusString);
                }
            }
        }
    }

    /**
     * Appended to the lower-cased activity type, so getAnalyticsEventName returns "radio_event".
     */
    private static final String ANALYTICS_ACTION_SUFFIX = "_event";

    /**
     * Context menu group ids; the item id of each entry carries the track position, and
     * onContextItemSelected picks the action from the group. onCreateTrackContextMenu adds the
     * info, sound and share groups itself.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL = 13;
    private static final int GROUP_PLAY_FROM_HERE = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_STOP_AND_FORGET = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING_TRACK_INFO = 3;

    // Permission request codes for the sound types
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    /**
     * The same values are stored in pendingPermissionType and come back as the request code of
     * onRequestPermissionsResult, which maps each to its RingtoneManager type.
     */
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult checks for it.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Written to audioService.playerType and sent as the PLAYER_TYPE extra whenever this screen
     * hands a playlist to the service or starts it.
     */
    private static final int AUDIO_PLAYER_TYPE = 3;

    private static boolean defaultEnabled = true;

    /**
     * One helper shared by all instances, used by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper parentChecker =
            new MivorioActivity.ActivityHelper();

    /**
     * Last toolbar background color received in onToolbarSwatchReady, also applied to the controls
     * bar.
     */
    private int toolbarColor;
    /**
     * Mirrors the title text set through setTrackTitle; it is compared with the no_track message
     * and saved across recreation.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; null until the first bind completes, so
     * every user checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBinding marks a requested bind and cacheBound a completed one; onStop unbinds when
     * either is set.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it.
     */
    private Radio211424.CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Text and scroll position for the track info dialog; the loaders fill them, onPrepareDialog
     * shows them and they survive recreation through the saved instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being loaded; a non-null value is saved and restored so the loading
     * dialog resumes after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Loader currently fetching track info; cancelling the loading dialog or destroying the
     * activity cancels it.
     */
    LoaderTask infoTask;
    /**
     * URL of the last stream whose status lookup failed with a recognised error; isNewHtml
     * compares against it so that stream skips the lookup.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist resources allow expansion through the manager; it controls saving in
     * onStop and the ad refresh in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that is not from a notification; cleared once the service
     * has been checked for autoplay.
     */
    private boolean autoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu exists, so onCreateOptionsMenu can
     * replay it.
     */
    private boolean refreshProgress;
    /**
     * Whether the refresh action stays in the options menu; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; it decides whether onPrepareDialog fills the view
     * and is saved across recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheHandle audioCacheHandle;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Resource id of the app name used as share fallback text.
     */
    int appNameId = -1;
    /**
     * Sound type and track position of a ringtone request waiting on a permission; -1 in both
     * means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting colors, replaced by applyColors from onCreate and onToolbarSwatchReady.
     */
    private int defaultColor = -536870913;
    private int themeColor = -536870913;
    /**
     * serviceBinding marks a requested bind and serviceBound a completed one; onStart binds only
     * when both are false, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Set to true if ringtone, notification and alarm sounds are supported
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Control whether the context menu offers sharing and whether the share action appears in the
     * options menu.
     */
    private boolean shareAllowed = true;
    private boolean shareActionAllowed = true;

    /**
     * Visibility the next blink tick will apply; each tick flips it.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created on the main thread with the activity, so work posted from loader callbacks runs
     * where dialogs may be shown or removed.
     */
    private final Handler handler = new Handler();
    private int screenRotation = -1;
    /**
     * Track position from the launch intent's AutoPlayTrack extra; -1 means none, and it is
     * cleared after its first use.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            // The binder exposes the service through serviceReference; the first UI refresh runs
            // as soon as it is known.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateNowPlaying();

            // Restores the blinking time display when the service is paused on this playlist.
            if (audioService != null) {
                if (isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }
            }

            if (playlist == null || audioService == null) {
                return;
            }
            // An empty or missing service playlist gets this screen's playlist with autoplay
            // turned off inside the service.
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist == null || svcPlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = AUDIO_PLAYER_TYPE;
                audioService.setAutoPlay(false);
            } else {
                // When the service already holds the same playlist, its instance replaces the
                // local one, so the list shows the service's live index and state.
                if (playlist.isSamePlaylist(svcPlaylist)) {
                    playlist = svcPlaylist;
                    audioService.playerType = AUDIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);

                    // Update the adapter with the audio service's playlist
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
            }

            // A specific track from the launch intent wins over plain autoplay. Both are cleared
            // after one use, so a later rebind in onStart does not restart playback. Playback
            // starts only when the service is stopped, or paused on a different playlist.
            boolean canStart = audioService.isStopped()
                    || (audioService.isPaused() && !playlist.isSamePlaylist(svcPlaylist));
            // Example: launched with AutoPlayTrack 2 while the service is paused on another
            // playlist, canStart is true, track 2 plays and autoPlayTrack becomes -1.
            if (autoPlayTrack >= 0) {
                if (canStart) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlay = false;
            } else if (autoPlay) {
                if (canStart) {
                    playTrack(0);
                }
                autoPlay = false;
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cache file names are set as soon as the cache service connects, before any
            // download or status call from this screen reaches it.
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.loadCacheIfNeeded("Radio211424_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioCacheService keeps its reference; only the bound flag changes here.
            cacheBound = false;
            // The handle on the disconnected cache service is dropped.
            audioCacheHandle = null;
        }
    };

    // Toggles the visibility of the current time while blinking
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the stored visibility and flips it, so ticks alternate between
            // shown and hidden; stopTimeBlink forces the time back to visible.
            if (timeCurrent != null) {
                timeCurrent.setVisibility(timeBlinkVisible
                        ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, updating the seek bar and time, and stops
     * rescheduling itself as soon as the service is not playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00"; the -1 given to the seek bar is clamped into
                    // its range by the widget.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // Repeat progress updates if audio is playing
                    if (audioService.isPlaying()) {
                        // Posting through a view runs the next update on the main thread one
                        // second later.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar only the time text is updated.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    // Repeat progress updates if audio is playing
                    if (audioService.isPlaying()) {
                        timeCurrent.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one track. Example: title "Blue", no artist, album "Live", year
     * "1999" gives "Blue (Live, 1999)". A shareable track adds a space and its URL. With no title
     * the URL stands alone, and a null track gives an empty text. A non-empty text is wrapped in
     * the listening_to string.
     */
    private String getNowPlayingText(AudioItem track) {
        String nowPlaying = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";

                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }

                if (track.hasUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += track.url;
                }
            } else {
                // Without a title the URL is used whenever it is non-empty, without the hasUrl
                // test applied to titled tracks.
                String url = track.url;
                if (url != null && url.length() > 0) {
                    nowPlaying = track.url;
                }
            }
        }

        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Setting a sound needs the storage permission; the request code is the sound type, so
     * onRequestPermissionsResult knows which sound to set for the stored track.
     */
    private void requestSoundPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, a dialog explains the need first; OK
            // requests the permission and Cancel or dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener;
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(
                                    Radio211424.this,
                                    new String[]{Manifest.permission
                                            .WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener;
                cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener);
            } else {
                // Without a rationale the permission is requested at once; the pending values stay
                // until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // The permission is already granted, so the sound is set immediately and the pending
            // request is cleared.
            switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case RINGTONE_TYPE_ALARM:
                setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Called from the stream status loader; all dialog work is posted to the handler so it runs on
     * the main thread.
     */
    void showTrackInfo(final AudioItem audioItem,
            final TrackMetadata trackMetadata) {
        // Clearing the task first means a later cancel of the loading dialog has no running task
        // to cancel.
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_LOADING_TRACK_INFO);

                    String shoutcastDetails = "";
                    // The metadata object is compared by reference with TrackMetadata.empty();
                    // only real metadata adds the song title and listener details.
                    if (trackMetadata != null
                            && trackMetadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: station title "Station" and song "Song" give "Station", two
                        // line separators, then "Song"; an empty song title leaves the station
                        // title alone.
                        if (trackMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title
                                    + lineSeparator + lineSeparator
                                    + trackMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A status of 0 shows the offline text; any other value shows online.
                        String connectionStatus = getString(
                                trackMetadata.status == 0
                                        ? R.string.metadata_status_offline
                                        : R.string.metadata_status_online);
                        shoutcastDetails = connectionStatus
                                + lineSeparator
                                + getString(
                                        R.string.metadata_current_listeners,
                                        trackMetadata.currentListeners,
                                        trackMetadata.uniqueListeners)
                                + lineSeparator
                                + getString(
                                        R.string.metadata_peak_listeners,
                                        trackMetadata.peakListeners)
                                + lineSeparator
                                + getString(
                                        R.string.metadata_max_listeners,
                                        trackMetadata.maxListeners)
                                + lineSeparator
                                + getString(
                                        R.string.metadata_bitrate,
                                        trackMetadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcastDetails;
                    // Streams have no artist, album or year, so those are blanked and their rows
                    // are hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to both this screen's playlist and the service's, stores the mode
     * name under PLAYLIST_MODE, and shows the message only when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
            String shuffleModeString) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioServicePlaylist = audioService == null ? null
                : audioService.getPlaylist();
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev516441.app746245.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the stored mode is in place before the toast
                // appears.
                editor.commit();
            }
        }
        if (shuffleModeString != null && shuffleModeString.length() > 0) {
            showToast(shuffleModeString);
        }
    }

    /**
     * Applies the repeat mode through the service and to the local playlist, stores its name under
     * REPEAT_MODE, and shows the message only when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
            String repeatModeString) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev516441.app746245.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (repeatModeString != null && repeatModeString.length() > 0) {
            showToast(repeatModeString);
        }
    }

    /**
     * One click listener serves both OK and Cancel; callers tell them apart by the button id
     * passed to onClick.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The play button shows when show is false or when the service plays another playlist;
     * otherwise the pause button shows. Example: show true on this playlist gives pause visible
     * and play gone.
     */
    private void updatePlayControls(boolean show) {
        boolean playShow = !show || !isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playShow) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!playShow) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is unbound or the path is empty; otherwise the path is resolved
     * through the cache service and checked on disk. CacheSyncTask calls it from its background
     * thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Example: with lastBadHtml "u", the URL "u" gives false and any other non-null URL gives
     * true; null gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * From Android M on, changing system sounds needs the write-settings grant, which the user
     * gives in a system screen; OK opens that screen for this package, and onActivityResult
     * resumes the stored request.
     */
    private void requestWriteSettings(int setting, int position) {
        pendingPermissionType = setting;
        pendingPermissionTrack = position;

        DialogInterface.OnClickListener listener;
        listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev516441.app746245"));
                    Radio211424.this.startActivityForResult(intent,
                            REQUEST_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener;
        cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                listener,
                cancelListener);
    }

    // Matches the position of the service's playlist if it represents the same playlist
    private void syncWithServicePlaylist(Playlist newUserPlaylist) {
        if (audioService != null && newUserPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                // The service's playlist is compared with the new one: a playlist that is not the
                // same list returns early, so the service keeps its own playlist and nothing is
                // attached.
                Playlist.ensureInitialized();
                if (!playingPlaylist.equals(playlist)) {
                    if (!playingPlaylist.isSamePlaylist(newUserPlaylist)) {
                        return;
                    }
                    // Example: the service is at index 4, but its item there differs from the
                    // service's current item "u"; "u" is then searched in the new playlist, first
                    // as an item and then by URL, and found at 2, which becomes the new current
                    // index.
                    int playingIndex = playingPlaylist.getCurrentIndex();
                    if (playingIndex == -1
                            || !AudioItem.areSame(
                                    playingPlaylist.getItem(playingIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            playingIndex = newUserPlaylist.indexOf(audioItem);
                            if (playingIndex == -1) {
                                playingIndex = newUserPlaylist.indexOf(
                                        audioItem.url);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    // An index of -1 or past the end leaves the new playlist's index unchanged.
                    if (newUserPlaylist.isValidIndex(playingIndex)) {
                        newUserPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // The service's playback state is copied so the new playlist shows the same state.
                newUserPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newUserPlaylist);
            audioService.playerType = AUDIO_PLAYER_TYPE;
        }
    }

    /**
     * Empty or null messages are ignored; the toast is created once with empty text and then only
     * its text changes.
     */
    private void showToast(String message) {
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
     * A color of -1 asks for the text color of the toolbar theme; that color is then applied to
     * the play, pause and stop icons, the title and the time, and a secondary theme color is
     * derived from it.
     */
    private void applyColors(int defaultColor_) {
        if (defaultColor_ == -1) {
            // Try to get theme default color, if it's different than the toolbar default
            int colorResId = ThemeUtils.resolveThemeAttr(this,
                    R.attr.toolbar_theme);
            // When the theme attribute is missing, the current defaultColor is kept.
            if (colorResId != 0) {
                this.defaultColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, colorResId));
            }
        } else {
            this.defaultColor = defaultColor_;
        }
        this.themeColor = this.defaultColor;
        int colorResId = ThemeUtils.resolveThemeAttr(this,
                R.attr.toolbar_theme);
        if (colorResId != 0) {
            this.themeColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, colorResId), this.defaultColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.defaultColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.defaultColor);
        }

        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid position, a track that is
     * not a live stream, and telephony for ringtones; each failed check shows a long toast and
     * stops. Otherwise SetRingtoneService gets the item, folder and sound type.
     */
    private void setSoundFromTrack(int position, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }
            if (audioItem != null) {
                if (audioItem.source.isLiveStream()) {
                    String msg = getString(
                        R.string.unable_to_set_live_stream,
                        getSoundTypeName(ringtoneType));
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    return;
                }
                boolean skip = !hasTelephony()
                    && (ringtoneType == RingtoneManager.TYPE_RINGTONE);
                if (skip) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent i = new Intent(this, SetRingtoneService.class);
                i.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_ITEM", audioItem);
                i.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                i.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                startService(i);
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up lazily, so calls after onStop still work.
     */
    private void setTimeText(String timeText) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(timeText);
        }
    }

    /**
     * The playlist's index moves first; playback needs both an adapter item at that position and a
     * bound service, otherwise only the index has changed.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter == null ? null : adapter.getItem(position);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AUDIO_PLAYER_TYPE;
            audioService.setAutoPlay(false);
            // The play intent carries the position as TRACK_INDEX, and the same intent is used to
            // bind when the service is not bound yet.
            Intent i = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            i.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", position);
            startService(i);
            // Clearing the cached title view makes the next updateNowPlaying set the title from
            // the service again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * statusText is updated even when no title view exists, so comparisons and saved state stay
     * current.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Turns a RingtoneManager type into its display name; any other type throws
     * IllegalArgumentException, and the callers here pass only the three RingtoneManager types.
     */
    private String getSoundTypeName(int type) {
        int typeNameResId;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            typeNameResId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeNameResId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            typeNameResId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeNameResId);
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + ANALYTICS_ACTION_SUFFIX;
    }

    /**
     * Gives the manager a template playlist with folder, modes and id, plus the ids of the four
     * resource arrays and the file name; with SAVE_AFTER_EXPANDING set, the answer arrives as
     * PLAYLIST_EXPANDED in PlaylistManagerReceiver. The refresh spinner starts at once.
     */
    private void expandPlaylist() {
        Intent i = new Intent(
                "com.mivorio.dev516441.app746245.Radio211424.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio211424_PlaylistManager.class);

        // Expand playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio211424/radio_playlist_746245_516441_211424";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        // The template goes into the manager's static current-playlist slot before the service is
        // started.
        Radio211424_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio211424_track_files);
        i.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio211424_track_titles);
        i.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio211424_track_descriptions);
        i.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio211424_track_types);
        i.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME",
                "Radio211424_playlist.json");
        i.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards swaps the playlist into it, then restores
     * the list scroll position saved by savePlaybackState.
     */
    private void populatePlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio211424));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)
                    recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // With no saved value the list scrolls to the top, position 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both a playlist and a bound service; otherwise onServiceConnected handles
        // it later.
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
            // Autoplay starts only when the service is stopped, or is paused on a different
            // playlist, so something already playing is never interrupted. autoPlayTrack is
            // dropped either way, but autoPlay is cleared only in the branches that consider it.
            if (audioService.isStopped()
                    || (audioService.isPaused() && !isSame)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlay) {
            boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !isSame)) {
                playTrack(0);
            }
        } else {
            return;
        }
        autoPlay = false;
    }

    /**
     * Precedence: the local playlist's mode, then the service's, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is, plus the playlist's playback state
     * name and current index, in this activity's private preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound, a playlist exists and isSamePlaylist matches the
     * service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android M the grant comes with installation, so no check is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The time view is forced visible so blinking never stops with the time hidden.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && timeCurrent != null) {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is treated as
     * telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before the menu exists the request is only recorded; onCreateOptionsMenu replays it, and the
     * flag resets once the spinner runs.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgress = false;
        } else {
            refreshProgress = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgress = false;
    }

    /**
     * The seek bar is looked up lazily and, when present, set to 0 along with "0:00".
     */
    private void resetPosition() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Does nothing unless the service plays this playlist.
     */
    private void updateNowPlaying() {
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }

        if (!audioService.hasTrack()) {
            setTimeText("0:00");
        } else {
            // The title is set here only when the title view is not cached, which is after
            // playTrack or onStop cleared it.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            String timeText = "0:00";
            int position = audioService.getPosition();
            if (position != -1) {
                timeText = TimeFormatter.format(position);
            }

            setTimeText(timeText);
            // Starts the one-second position polling when playback is running.
            if (audioService.isPlaying() && timeCurrent != null) {
                timeCurrent.postDelayed(progressUpdater, 1000);
            }
        }

        updatePlayControls(audioService.isPlaying());
    }

    /**
     * Save the current playlist to the file name "Radio211424_playlist.json".
     */
    private void savePlaylist() {
        Intent i = new Intent(
                "com.mivorio.dev516441.app746245.Radio211424.PlaylistManager.action.SAVE", null,
                this, Radio211424_PlaylistManager.class);
        i.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME",
                "Radio211424_playlist.json");
        // The manager reads the playlist from its static slot, so it is set before the save
        // request starts the service.
        Radio211424_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the track position as item id; the ringtone entry also needs telephony, and
     * the adapter then adds playback and cache entries with flags telling whether this row is the
     * current and playing track.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_INFO, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(GROUP_RINGTONE, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(GROUP_NOTIFICATION, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(GROUP_ALARM, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(GROUP_SHARE, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }

        if (playlist != null && playlist.getItem(position) != null) {
            boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            PlaylistAdapter.addTrackEntries(menu, position, playlist.getItem(position), current, current && audioService.isPlaying(),
                    audioCacheService != null ? audioCacheService.getCacheItem(playlist.getItem(position).url) : null);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Activity title and type for analytics; the type is lower-cased into the event name.
        return getString(R.string.Radio211424_activity_title);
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
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared helper with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode,
            int resultCode,
            Intent data) {
        // The write-settings grant is checked directly instead of reading resultCode; when
        // granted, the stored request continues through requestSoundPermission, which may still
        // ask for storage access, otherwise it is cleared.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1
                        && pendingPermissionTrack != -1) {
                    requestSoundPermission(
                            pendingPermissionType,
                            pendingPermissionTrack);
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
     * Handles the play, pause and stop buttons and the prev, next, shuffle and repeat controls;
     * the playback actions go to the service as intents.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play attaches this playlist and starts from its current index, or 0 without a
                // playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = AUDIO_PLAYER_TYPE;
                Intent i = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                i.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
                startService(i);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays another playlist, prev and next only move this playlist's
            // cursor and redraw the list, without starting playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = playlist != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, a missing playlist
            // counting as OFF.
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position; -1 goes to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

        // Stores the track and opens the loading dialog; onPrepareDialog starts the loader for
        // that track.
        case GROUP_INFO:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.source.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_LOADING_TRACK_INFO);
                }
            }
            return true;

        // The sound entries ask for the write-settings grant first when it is missing and for
        // storage permission after that.
        case GROUP_RINGTONE:
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    requestSoundPermission(RINGTONE_TYPE_RINGTONE, position);
                } else {
                    requestWriteSettings(RINGTONE_TYPE_RINGTONE, position);
                }
            }
            return true;

        case GROUP_NOTIFICATION:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    requestSoundPermission(
                        RINGTONE_TYPE_NOTIFICATION, position);
                } else {
                    requestWriteSettings(RINGTONE_TYPE_NOTIFICATION, position);
                }
            }
            return true;

        case GROUP_ALARM:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    requestSoundPermission(
                        RINGTONE_TYPE_ALARM, position);
                } else {
                    requestWriteSettings(RINGTONE_TYPE_ALARM, position);
                }
            }
            return true;

        case GROUP_SHARE:
            if (shareAllowed) {
                Intent share = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // An empty share text falls back to the listening_to message with the app
                        // name.
                        String nowPlaying = getNowPlayingText(audioItem);
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, appNameId));
                        }

                        share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
                if (share != null) {
                    startActivity(share);
                }
            }
            return true;

        // Builds a PendingIntent that starts AudioService playing this track of this playlist,
        // carrying the playlist id, the manager's action prefix, the title and a nested
        // PendingIntent that reloads the saved playlist file, then asks the cache service to
        // download and fire it.
        case GROUP_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null
                        && audioItem.isDownloadable()
                        && !audioItem.source.isLiveStream()) {

                    // Each PendingIntent gets its own request code from IdGenerator, so one built
                    // for another track is not reused in its place.
                    int requestId = IdGenerator.next();

                    // Return intent for caching service to start audio service
                    // when download is complete
                    Playlist p = playlist;
                    String title = audioItem.title;
                    Intent i = new Intent("com.mivorio.dev516441.app746245.audio.action.PLAY", null,
                            this, AudioService.class);
                    i.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", position);
                    i.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE",
                            AUDIO_PLAYER_TYPE);
                    if (p != null) {
                        i.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_ID", p.id);
                    }
                    i.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio211424_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        i.putExtra("com.mivorio.dev516441.app746245.extra.TITLE", title);
                    }
                    Intent intent = Radio211424_PlaylistManager.createLoadIntent(this, "Radio211424_playlist.json");
                    i.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), intent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this,
                            requestId,
                            i,
                            0);
                    if (pendingIntent == null) {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // A bound cache service is called directly; otherwise a DOWNLOAD intent with
                    // the AUTOPLAY flag and the PendingIntent starts it.
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(audioItem.url, false, true,
                                pendingIntent);
                    } else {
                        Intent download = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        download.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", audioItem.url);
                        download.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", true);
                        download.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY_INTENT",
                                pendingIntent);
                        startService(download);
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            return true;

        case GROUP_DOWNLOAD:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null
                        && audioItem.isDownloadable()
                        && !audioItem.source.isLiveStream()) {
                    // A plain download without autoplay, sent directly or through a DOWNLOAD
                    // intent.
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.url);
                    } else {
                        Intent i = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", audioItem.url);
                        i.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", false);
                        startService(i);
                    }
                }
            }
            return true;

        case GROUP_CANCEL:
            // Cancelling needs a bound cache service; otherwise nothing happens.
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.url);
                }
            }
            return true;

        case GROUP_PLAY_FROM_HERE:
        case GROUP_PLAY:
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;

        case GROUP_PAUSE:
            // Pause and stop act only on this playlist's tracks, and only on the current track.
            if (audioService != null
                    && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position)) {
                audioService.playerType = AUDIO_PLAYER_TYPE;
                audioService.setAutoPlay(false);
                Intent i = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(i);
            }
            return true;

        case GROUP_STOP:
            if (audioService != null
                    && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position)) {
                audioService.playerType = AUDIO_PLAYER_TYPE;
                audioService.setAutoPlay(false);
                Intent i = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(i);
            }
            return true;

        case GROUP_STOP_AND_FORGET:
            // For the current track of this playlist the service's track resets and the cached
            // progress drops to 0; for any other track only the cached progress resets, which
            // needs the cache service. The list is redrawn only when something changed.
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = AUDIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    audioService.resetTrack();
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(
                                playlist.urlAt(position), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress2(
                            playlist.urlAt(position), 0);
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

        case GROUP_DELETE:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    // Deletes the cached file directly or through a DELETE intent when unbound.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCache(audioItem.url);
                    } else {
                        Intent i = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", audioItem.url);
                        startService(i);
                    }
                }
            }
            return true;

        default:
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The controls stub is inflated before the play, pause and stop buttons are looked up,
        // since they live in its layout.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio211424_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app name id is not looked up yet.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean restoringTrackInfo;
        // Restores the track info dialog state, title and refresh flags; a restored pending item
        // means the info is still loading.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a fresh launch gives autoPlay true; a recreation, or a launch with
        // fromNotification true, gives false.
        autoPlay = savedInstanceState == null && !fromNotification;

        // While the manager is already loading, no new request is sent; instead expandability is
        // computed on a fresh start and the spinner shown if it is expanding.
        if (!Radio211424_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio211424_track_types,
                    R.array.Radio211424_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The load request allows a saved playlist up to 86,400,000 ms (one day) old, and
                // passes 0 instead when a track info dialog is being restored.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                Intent i = new Intent(
                        "com.mivorio.dev516441.app746245.Radio211424.PlaylistManager.action.LOAD",
                        null, this, Radio211424_PlaylistManager.class);
                i.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME",
                        "Radio211424_playlist.json");
                i.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(i);
            } else {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio211424/radio_playlist_746245_516441_211424";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Radio211424_track_files,
                        R.array.Radio211424_track_titles,
                        R.array.Radio211424_track_descriptions,
                        R.array.Radio211424_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = currentShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                populatePlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio211424_track_types,
                        R.array.Radio211424_track_files);
            }
            if (Radio211424_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
        // -1 takes the colors from the toolbar theme until a toolbar swatch arrives.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_TRACK_INFO:
            // The inflated view is kept in trackInfoView for onPrepareDialog and
            // onSaveInstanceState; OK or cancel marks the dialog closed.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

        case DIALOG_LOADING_TRACK_INFO: {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling the loading dialog stops a running loader and forgets the pending track.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_LOADING_TRACK_INFO);
                    }
                }
            });
            return dialog;
        }

        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is pinned as an action with its icon when allowed and removed otherwise.
        if (shareActionAllowed) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a spinner requested earlier
        // is started now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgress) {
                showRefreshProgress();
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
        // Stops any running loader and drops the service reference before the activity is torn
        // down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // Saves the scroll position, then rebuilds the playlist from resources through the
        // manager.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
            break;

        case R.id.share: {
            String nowPlaying = "";
            // With a track in the service, its now-playing text and URL are used, whichever
            // playlist it comes from; otherwise the local current item is used. Example: "Song"
            // with URL "u" gives the listening_to text for "Song", a space, then "u".
            if (audioService != null && audioService.hasTrack()) {
                String trackName = audioService.getNowPlayingText();
                if (trackName != null && trackName.length() > 0
                        && !trackName.equals(
                        getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, trackName);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.url;
                }
            } else if (playlist != null
                    && playlist.getCurrentIndex() != -1) {
                nowPlaying = getNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to,
                        AppInfo.getAppName(this, appNameId));
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(share);
            handled = true;
            break;
        }

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }

        // Unhandled items go to the base class.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playback state are saved on every pause.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs each time they are shown, including after recreation, so a
     * restored pending track restarts its loader here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section (title, artist, album, year, stream status, description) shows its
            // heading, line and text only when its value is non-empty; an empty title shows
            // track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is restored after layout, by posting to the scroll view,
                            // so the saved offset applies to the measured content.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
        } else if (id == DIALOG_LOADING_TRACK_INFO) {
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                // Live streams fetch a status page unless their URL already failed, in which case
                // empty metadata shows the dialog at once.
                if (audioItem.source.isLiveStream()) {
                    if (isNewHtml(audioItem.url)) {
                        this.pendingTrackItem = audioItem;
                        TrackInfoLoader shoutcastTask = new TrackInfoLoader(
                                new TrackInfoLoader.FetchCallback() {
                                    @Override
                                    public void onMetadata(TrackMetadata metadata) {
                                        showTrackInfo(audioItem, metadata);
                                    }

                                    @Override
                                    public void onError(String url, int errorCode) {
                                        // Not a status page, or no page: the stream is not asked
                                        // again.
                                        if (errorCode == -1 || errorCode == -3) {
                                            lastBadHtml = url;
                                        }
                                    }
                                });
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.url});
                        return;
                    }
                    showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }
                // For other tracks the callback fills title, description and any tag values, and
                // closes the loading dialog before opening the info dialog.
                this.pendingTrackItem = audioItem;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        infoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_LOADING_TRACK_INFO);
                        // The file's tags fill artist, album and year; a file without tags shows
                        // the title and description only.
                        trackInfoTitle = audioItem.title;
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoYear = info != null ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String url = audioItem.url;
                        String folder = playlist != null ? playlist.folder : "Radio211424/radio_playlist_746245_516441_211424";
                        // Example: folder "F" and URL "a.mp3" give "F/a.mp3"; an empty or null
                        // folder leaves the URL alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        this.pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                                }
                            });
                        }
                    }
                    return;
                }
                // Tracks that are neither live streams nor assets have their tags read from the
                // URL.
                StreamInfoLoader urlTask = new StreamInfoLoader(listener);
                infoTask = urlTask;
                urlTask.execute(new String[]{audioItem.url});
                return;
            }
            // Without a pending track the loading dialog closes itself.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_LOADING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults) {
        // The request code is the sound type from requestSoundPermission; a grant sets that sound
        // for the stored track, and the pending request is cleared in every case.
        switch (requestCode) {
        case RINGTONE_TYPE_RINGTONE: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundFromTrack(pendingPermissionTrack,
                        RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case RINGTONE_TYPE_NOTIFICATION: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundFromTrack(pendingPermissionTrack,
                        RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case RINGTONE_TYPE_ALARM: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundFromTrack(pendingPermissionTrack,
                        RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default: {
            super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
            break;
        }
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads refresh on restart only for expandable playlists.
        if (playlistExpandable) {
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marked during configuration changes and cleared in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the open dialog and saved only while it is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // These keys are read back in onCreate; a missing scroll offset restores as 0.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                refreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The playback mode preference is reloaded on every start.
        playerType = PodcastPreferences.getPlaybackMode(this);

        // Bind to audio service
        if (!serviceBound && !serviceBinding) {
            // The audio service is bound with a START intent carrying this screen's player type.
            serviceBinding = true;
            Intent i = new Intent("com.mivorio.dev516441.app746245.audio.action.START", null,
                    this, AudioService.class);
            i.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE",
                    AUDIO_PLAYER_TYPE);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start; onStop unregisters and clears
        // it, so a start never registers twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app746245.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app746245.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app746245.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app746245.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app746245.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev516441.app746245.Radio211424.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app746245.Radio211424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app746245.Radio211424.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app746245.Radio211424.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app746245.Radio211424.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the display from the bound service, if any.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Radio211424_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind service
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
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

        // Cached views are dropped so the next start looks them up again and refreshes the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
        stopTimeBlink();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means no swatch color, so only the text color is applied; applyColors
        // treats a text color of -1 as the theme default.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The base class calls this to set the screen's layout.
        setContentView(R.layout.audio_main);
    }

    // Updates the cache states of the playlist items in the background
    final class CacheSyncTask extends AsyncTask {
        Radio211424 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // With a bound audio service the loop also sets playing, streaming, paused or
                // stopped states; without one it only checks saved files.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThis
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A saved entry whose file is gone, or whose storage is disabled,
                                // is marked unsaved; a downloaded entry that is not saved becomes
                                // saved when its file exists and NONE otherwise.
                                if (cacheItem.saved) {
                                    if (!(storageAvailable
                                            && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable
                                            && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading only when auto-download is on
                                // and the track is downloadable and not a live stream; entries
                                // shown as playing or streaming that are not this playlist's
                                // current track become STOPPED.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.url);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // when paused; a stopped service leaves its state unchanged.
                            if (playingThis && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // Saved entries with a present file, and unsaved entries that are
                                // not DOWNLOADED, are left alone; any other entry counts as a
                                // change.
                                if (cacheItem.saved) {
                                    if (storageAvailable
                                            && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setSaved(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable
                                            && activity.isCachedFileAvailable(cacheItem.fileName)) {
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
            // The result says whether any cache entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task, or one with no change, leaves the list as it is.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
