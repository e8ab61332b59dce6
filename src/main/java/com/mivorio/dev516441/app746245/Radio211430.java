/*
 * Runs a radio playlist screen: it lists the tracks in a RecyclerView, drives playback through a
 * bound AudioService, and tracks download and play states through a bound AudioCacheService. It
 * also offers per-track info, share, download and ringtone actions. onCreate builds the views and
 * either builds the playlist from resource arrays or asks Radio211430_PlaylistManager to load it.
 * onStart binds both services and registers three local broadcast receivers, and onStop undoes
 * each of these. The playlist reaches the service through setPlaylist, and whichever of
 * onServiceConnected or refreshTrackList first has both a playlist and the service consumes the
 * pending auto-play request.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so all of those events arrive in onClick, onItemClick
 * and onCreateTrackContextMenu below.
 */
public class Radio211430 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextListener {

    private static boolean enabled = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();

    /**
     * -1 until onCreate reads the id of the app's name.
     */
    int appNameId = -1;
    private int toolbarColor;   // The background color from the toolbar swatch. This is used
    // to tint the bottom layout.
    private int toolbarTint = 0xDFFFFFFF;
    /**
     * Tint and accent start at the same value. applyToolbarColors replaces the tint with the
     * theme's text color or the swatch tint, then derives the accent from that tint.
     */
    private int toolbarAccent = 0xDFFFFFFF;
    /**
     * Together with pendingPermissionTrack, this holds a ringtone-style request while a permission
     * prompt or the system settings screen is open. The type is the context-menu group (1, 2 or
     * 3), and -1 in either field means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Re-read from PodcastPreferences at every onStart.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    private PlaylistManagerReceiver playlistReceiver;    // BroadcastReceiver for broadcasts from the playlist manager
    private AudioCacheService audioCacheService;   // The audio cache service.
    private View trackInfoView;  // View showing track info.
    int trackInfoScrollY;           // Track info scroll position when dialog hidden.
    String trackInfoTitle;          // Track info title when dialog hidden.
    String trackInfoAlbum;          // Track info album when dialog hidden.
    String trackInfoArtist;         // Track info artist when dialog hidden.
    String trackInfoYear;           // Track info year when dialog hidden.
    String trackInfoShoutcast;      // Track info shoutcast when dialog hidden.
    String trackInfoDescription;    // Track info description when dialog hidden.
    AudioItem pendingItem;       // The item we're getting info for.
    LoaderTask currentLoader;          // The current loader task
    /**
     * Saved and restored under the key LastBad7Html. hasNewTrackInfo compares a stream URL against
     * it so that a stream already known to give no metadata skips the fetch.
     */
    volatile String lastBadHtml;    // The last URL for which no information was found.
    /**
     * True when the track resources must be loaded or expanded by the playlist manager service
     * rather than built here. onStop then saves the playlist, onRestart refreshes ads, and the
     * flag survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch (no saved state) that did not come from the notification.
     * Rotation therefore never restarts playback.
     */
    private boolean autoPlayOnResume; // We wait until a playlist has been loaded before
    // auto-playing or resuming the current playlist.
    private boolean retainedInstance;   // True if this instance is using retained data
    boolean showingTrackInfo;       // True if the track info dialog is being shown.
    /**
     * Assigned in onCreate. The receivers and click handlers call recyclerView.getAdapter()
     * directly, so they depend on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;         // The specific playlist for this activity.
    // This will be bound to the loaded playlist.
    private AudioService audioService;  // The audio service.
    /**
     * Read from the launch intent's AutoPlayTrack extra, and reset to -1 once onServiceConnected
     * or refreshTrackList has acted on it.
     */
    private int autoPlayTrack = -1; // Track to auto-play.

    private LocalBroadcastManager broadcastManager; // The broadcast manager we'll use.
    /**
     * Every setTrackTitle call stores its text here, so the title can be put back by onCreate
     * after recreation even when the view was not found at the time.
     */
    private String statusText;      // Status text.

    /**
     * Flipped on each blinker tick; when it is true the next tick makes the time visible again.
     */
    private boolean blinkVisible = false;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made while refreshMenuItem did not exist yet, so
     * onCreateOptionsMenu can start the spinner once the item is there.
     */
    private boolean refreshAnimating;
    /**
     * Null until the menu is created, and null again when the refresh item is removed.
     * startRefreshSpinner uses this to choose between animating now and deferring.
     */
    private MenuItem refreshMenuItem;

    /**
     * Created with the looper of the thread that builds the activity. The loader callbacks use it
     * to move dialog and toast work onto that thread.
     */
    private final Handler handler = new Handler();

    /**
     * These flags pick which context-menu entries onCreateTrackContextMenu adds. With the values
     * set here, only the share entry is offered among the four.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareMenu = true;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    private AudioCacheHandle audioCacheHandle;       // Cache service marker, cleared on disconnect

    private SeekBar seekBar;                // Time/location display
    private TextView trackTitleView;        // Track title
    private TextView currentTimeView;       // Time display in UI
    private ImageButton playButton;         // Play button
    private ImageButton pauseButton;        // Pause button
    private ImageButton stopButton;         // Stop button

    private boolean serviceBound = false; // The audio service should only be bound once so we set this and are robust to multiple requests.
    private boolean bindRequested = false; // Indicates that there is a pending bind request
    private boolean cacheBound;   // True while the audio cache service is bound.
    /**
     * Both receivers are created and registered in onStart only while null, and unregistered and
     * nulled in onStop, so one start registers each receiver once.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * One Toast is kept and its text replaced, so rapid messages from showToast update a single
     * toast instead of queueing several.
     */
    private Toast toast = null;

    /**
     * The display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the local broadcasts from AudioService into updates of the title, time, seek bar, play
     * and pause buttons and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // Ignore events while playing other playlists.
                return;
            }

            if ("com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to name a PlaybackState constant; a missing or
                // unknown name throws instead of being ignored.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                // A new track is starting: show its text, show the pause button, and start the
                // time and seek bar from zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;

                // Unless the title already shows the no_track text, it is blanked on stop, so a
                // finished track's name does not linger.
                case Stopped:
                    resetProgress();
                    updatePlayButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    updatePlaybackViews();
                    updatePlayButtons(true);
                    stopBlinking();
                    break;

                // Paused is the only state that starts the blinking time; Preparing, Stopped and
                // Playing all stop it.
                case Paused:
                    updatePlayButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }

                // Rows show each track's play state, so every state change redraws the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app746245.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches format the same position into the time text; only the seek bar
                // update depends on the bar having been found.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev516441.app746245.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows the no_track string.
                String text = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // While the service is stopped, a status message already shown is cleared.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // For example, if the title shows an earlier error message while the
                        // service is stopped, a new non-empty text is replaced by an empty title.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev516441.app746245.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev516441.app746245.broadcast.ERROR".equals(action)) {
                // Shows the service's error message in the title. Without a message the title is
                // left as it was.
                String msg = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * A receiver for broadcasts from the SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev516441.app746245.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Makes the time display blink while paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // blinkVisible starts false, so the first tick hides the time, the second shows it,
            // and so on. stopBlinking forces it visible when blinking ends.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     *  Periodically updates the track position in the UI
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the service position once a second and re-posts itself only while the service
            // is playing. The chain therefore ends by itself on pause or stop, and a position of
            // -1 shows as 0:00.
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder boundService) {
            // The binder carries a reference to the service, which is unwrapped with get(). A null
            // result leaves audioService null, and the code below then skips the playlist work.
            audioService = (AudioService) ((ServiceBinder) boundService).serviceReference.get();
            serviceBound = true;
            updatePlaybackViews();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Three cases decide the hand-over. If the service holds a non-empty playlist with the
            // same identity, the activity adopts the service's object. If the service holds no
            // playlist or an empty one, it receives the activity's playlist. If it holds a
            // different non-empty playlist, nothing is handed over.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        // Don't use activity copy of playlist if service has the
                        // same playlist. The service copies the one we send to it, so
                        // any settings that are changed might be set in the service
                        // copy and not the activity copy.
                        playlist = svcPlaylist;
                        // Each hand-over in this class sets playerType to 3 and turns auto-play
                        // off alongside setPlaylist.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Notify the adapter that the playlist changed
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    // Set the service playlist to be the one for this activity
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Playback may start only when the service is stopped, or is paused on some other
                // playlist. If it is paused on this playlist, canPlay is false, so reconnecting
                // does not override the user's pause.
                boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist());
                // An explicit track from the launch intent takes priority over the generic
                // auto-play from the first track. Both flags are cleared either way, so later
                // reconnects do nothing.
                if (autoPlayTrack >= 0) {
                    if (canPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;  // Reset this since we handled it.
                    autoPlayOnResume = false;    // We handled this too for safety.
                    return;
                }
                if (autoPlayOnResume) {
                    if (canPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnResume = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder boundService) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceReference.get();
            cacheBound = true;

            // Sets the cache file first, then asks the service to load this activity's cache data
            // file.
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.loadCacheIfNeeded("Radio211430_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag and the handle. The audioCacheService reference itself is
            // kept.
            cacheBound = false;
            audioCacheHandle = null;
        }
    };

    @Override
    protected void onPause() {
        // Saving the scroll position on every pause lets refreshTrackList scroll back to it later.
        // Clearing retainedInstance undoes the mark that onRetainCustomNonConfigurationInstance
        // sets.
        super.onPause();

        // Save list position and other info
        savePlaylistPosition();
        retainedInstance = false;    // Not retaining playlist
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only activities with an expandable playlist refresh their ads on restart.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance handed data over for a configuration change. onPause sets it
        // back to false.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the track info loader and dropping the pending item keeps a late loader
        // result from acting on a destroyed activity.
        if (currentLoader != null) {
            currentLoader.cancel(true);
            currentLoader = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Fills the contentAdLayout container once the base class reports that delayed ads may
        // load.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The manager must exist before onStart, which registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio211430_activity_title);

        // Inflates the radio_controls layout into the stub. Setting the inflated id to NO_ID makes
        // the inflated view keep the id from its own layout.
        ViewStub controlPanel = (ViewStub) findViewById(R.id.music_controls);
        if (controlPanel != null) {
            controlPanel.setLayoutResource(R.layout.radio_controls);
            controlPanel.setInflatedId(ViewStub.NO_ID);
            View panel = controlPanel.inflate();
            // If inflation produced no view, the stub is hidden.
            if (panel == null) {
                controlPanel.setVisibility(View.GONE);
            }
        }

        // Initialize click listeners for control buttons
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Set up recycler view for playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the view itself when adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an unset id, which is replaced by the app name id. The app's name is the
        // fallback share text.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Remembers whether track info was shown or being fetched so we can re-show it.
        boolean wasShowingTrackInfo;
        // The keys read here mirror the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still in progress counts as showing track info, so the load below uses a
            // maximum age of 0.
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore status and if we have a status message, make sure
            // we restore the display. When the layout changes, we lose
            // the status in the UI.
            statusText = savedInstanceState.getString("StatusText");
            // The title view loses its text when the layout is rebuilt, so the saved status is
            // written back into it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores the refresh flags so a spinner that was running resumes when the menu is
            // created again.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            wasShowingTrackInfo = false;
        }

        // Check if the activity was started from the notification and
        // start the track if it exists.
        boolean fromNotification = false;
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // AutoPlayTrack defaults to -1, meaning no track was requested.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }

        // For example, a rotation has saved state, so this is false; a first launch from the
        // notification is also false. Only a plain first launch plays from the start.
        autoPlayOnResume = savedInstanceState == null && !fromNotification;

        if (!Radio211430_PlaylistManager.isLoading(this)) {
            // Check if the playlist is expandable. If so, we'll use a service
            // to load and expand it. Otherwise we'll just build it here.
            playlistExpandable = Playlist.isExpandable(this,  R.array.Radio211430_track_types, R.array.Radio211430_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, so a normal start lets the manager use a saved playlist
                // up to a day old. When track info was showing or being fetched, which means the
                // activity was recreated, 0 is passed instead.
                long maxAge = (!showingTrackInfo && !wasShowingTrackInfo) ? 86400000L : 0L;  // No load limit on screen rotation.
                Intent loadIntent = new Intent(
                        "com.mivorio.dev516441.app746245.Radio211430.PlaylistManager.action.LOAD", null,
                        this, Radio211430_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211430_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // Initialize the playlist using values from resources.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio211430/radio_playlist_746245_516441_211430";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio211430_track_files,
                    R.array.Radio211430_track_titles, R.array.Radio211430_track_descriptions,
                    R.array.Radio211430_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else {
            // Radio211430_PlaylistManager has been given the task of loading the playlist.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio211430_track_types, R.array.Radio211430_track_files);
            }
            if (Radio211430_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // This tells Android that pressing a volume button with no media
        // playing will change the volume for music playback.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Stores the current display rotation in the rotation field.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColors take the tint from the toolbar theme until a swatch
        // arrives.
        applyToolbarColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int tintColor) {
        // Color the control panel with the toolbar swatch color
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (controlPanel != null) {
                controlPanel.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(tintColor);
    }

    /**
     * Tint rule: -1 reads the text color of the toolbar theme, and any other value is used as
     * given. The accent becomes the theme's secondary color based on that tint, or equals the tint
     * when the theme attribute does not resolve. The tint then colors the play, pause and stop
     * images and the title and time text.
     */
    private void applyToolbarColors(int tintColor) {
        if (tintColor == -1) {
            int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                toolbarTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
            }
        } else {
            toolbarTint = tintColor;
        }
        toolbarAccent = toolbarTint;
        int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            toolbarAccent = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attr), toolbarTint);
        }
        ImageView buttonImage = (ImageView)findViewById(R.id.play);
        if (buttonImage != null) {
            buttonImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        buttonImage = (ImageView)findViewById(R.id.pause);
        if (buttonImage != null) {
            buttonImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        buttonImage = (ImageView)findViewById(R.id.stop);
        if (buttonImage != null) {
            buttonImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlaybackMode(this);
        // Start the AudioService and register for notifications
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev516441.app746245.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes the result of bindService, so a failed bind leaves it false and the
            // next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Register for state change notifications
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app746245.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app746245.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app746245.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app746245.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Register for set ringtone notifications
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev516441.app746245.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register for playlist notifications
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app746245.Radio211430.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app746245.Radio211430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app746245.Radio211430.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev516441.app746245.Radio211430.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev516441.app746245.Radio211430.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Set the player state now in case we missed the broadcast.
        updatePlaybackViews();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // If this activity is expandable, save the playlist prior to going in the background.
        if (playlistExpandable) {
            // An expandable playlist is saved before the activity goes to the background, unless
            // the manager is already saving.
            if (!Radio211430_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the audio service
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these forces fresh lookups after restart. With trackTitleView null,
        // updatePlaybackViews also rewrites the title.
        trackTitleView = null;
        seekBar = null;

        // Stop refresh animation if it's still running.
        stopRefreshSpinner();
        stopBlinking();
    }

    /**
     * Starts the refresh spinner animation, or marks it to start as soon as the refresh action is ready.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Stops the refresh spinner animation.
     */
    private void stopRefreshSpinner() {
        // Collapses the action view if there is one, and always drops any deferred request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Receives broadcasts from the PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app746245.Radio211430.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Use the playlist item from Radio211430_PlaylistManager
                boolean autoRestart = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded playlist always gets repeat off and the activity's current shuffle
                // mode, whatever was stored with it.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio211430_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current track index is carried over and the service is given
                    // the new object before the list is redrawn.
                    syncPlaylistWithService(playlist);

                    refreshTrackList();
                    // Saving right after a load writes back any changes that came from the load.
                    savePlaylist();    // Save the playlist in case it's changed.

                    // Restart if the service was using our old copy of the playlist.
                    if (autoRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackViews();
                    // Start blinking if paused.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev516441.app746245.Radio211430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If we get this request, renew the playlist request.
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app746245.Radio211430.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This follows the same steps as a load, except that no save is started here,
                // because expandPlaylist already asked for saving after expansion. The spinner
                // stops even if no playlist came back.
                boolean autoRestart = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio211430_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    refreshTrackList();

                    // Restart if the service was using our old copy of the playlist.
                    if (autoRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev516441.app746245.Radio211430.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev516441.app746245.Radio211430.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistStatus constant. Only ERROR_EXPANDING changes the UI,
                // by stopping the spinner.
                String statusName = intent.getStringExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Sets the current index of the loaded playlist to the service's current track and hands the playlist to the
     * audio service.
     */
    private void syncPlaylistWithService(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Index matching is skipped when the service already holds a playlist equal to the
                // activity's field, which callers have just set to loadedPlaylist.
                if (!servicePlaylist.equals(playlist)) {
                    // If the service plays a different playlist, the method returns without
                    // handing anything over.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's current index does not point at the item it is actually
                    // playing, that item is searched for in the loaded playlist, first as an item
                    // and then by its URL. For example, a track at index 3 of the old copy and
                    // index 5 of the new one gives index 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem srcItem = audioService.getCurrentItem();
                        if (srcItem != null) {
                            // Search for the item first, then for its uri.
                            index = loadedPlaylist.indexOf(srcItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOf(srcItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index such as -1 leaves the loaded playlist's own current index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded playlist takes the service's playback state, which
                // savePlaylistPosition later stores by name.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Returns true if the cached file with the given name exists.
     */
    private boolean cachedFileExists(String fileName) {
        // Returns false when there is no cache service or no file name, so callers treat that the
        // same as a missing file.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * The task that updates track cache states when the playlist is loaded or changes.
     */
    final class CacheSyncTask extends AsyncTask<Object,Object,Boolean> {

        Radio211430 radio;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            // Any change makes onPostExecute redraw the list.
            boolean changed = false; // Set to true if any track items changed state.
            if (radio.playlist != null && radio.audioCacheService != null) {
                boolean keepCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    // Only the current item of the current playlist can be PLAYING or STREAMING or PAUSED.
                    boolean svcPlaylistMatches = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service plays another playlist, tracks are compared with
                    // AudioItem.empty(). The checks below also require svcPlaylistMatches.
                    AudioItem svcCurItem;
                    if (svcPlaylistMatches) {
                        svcCurItem = radio.audioService.getCurrentItem();
                    } else {
                        svcCurItem = AudioItem.empty();
                    }
                    int trackCount = radio.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            // See if this item is currently playing
                            boolean fromService = item.isSameTrack(svcCurItem);
                            // The saved mark is kept only while caching is enabled and the file
                            // exists. An unsaved DOWNLOADED entry becomes saved under the same
                            // condition, or goes back to NONE. For example, with caching off,
                            // every downloaded entry loses its saved mark or drops to NONE.
                            if (radio.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (!(keepCache && radio.cachedFileExists(cacheItem.fileName))) {
                                        radio.audioCacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCache && radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setSaved(uri, true);
                                    } else {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // With auto download on, queued entries for downloadable non-live
                                // tracks start downloading. A PLAYING or STREAMING entry for a
                                // track that is not the service's current one becomes STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        radio.audioCacheService.download(item.url);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!svcPlaylistMatches || !fromService)) {
                                    // Items not playing in the service can't be playing.
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track in this playlist gets STREAMING, PLAYING
                            // or PAUSED from the live service state, whether or not it was
                            // downloaded.
                            if (svcPlaylistMatches && fromService) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only update the saved states.
                    int trackCount = radio.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (radio.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (!(keepCache && radio.cachedFileExists(cacheItem.fileName))) {
                                        radio.audioCacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCache && radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setSaved(uri, true);
                                    } else {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            // Boxes the flag for onPostExecute.
            return new Boolean(changed);
        }

        /*
         * Notify the adapter that data has changed.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task or one that changed nothing leaves the list alone.
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * This is the listener for clicks on the playlist.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Gets the name of the analytics event for this activity.
     */
    private static String getAnalyticsEventName() {
        // Lower-cases the literal, giving "radio_event".
        return ("Radio".toLowerCase() + "_event");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio211430_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent class names from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the fixed argument "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareMenu) {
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
            if (refreshAnimating) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands the inflater and menu to the base class variant, passing false as its last
        // argument.
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // A false consumed value sends the item on to super.onOptionsItemSelected.
        boolean consumed = true;

        switch (item.getItemId()) {
            // With a service track, the text is listening_to wrapped around the now-playing text,
            // followed by a space and the track URL. For example, "Song" and URL u give
            // listening_to("Song") + " u". Without a service track, describeTrack of the
            // playlist's current item is used.
            case R.id.share:
                // Create the sharing intent
                String track = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        track = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasUrl()) {
                        if (track.length() > 0) {
                            track += " ";
                        }
                        track += item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    track = describeTrack(playlist.getCurrentItem());
                }

                // When nothing could be described, the app name inside listening_to is shared
                // instead.
                if (track.length() == 0) {
                    track = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, track);
                startActivity(shareIntent);
                break;

            // Menu shuffle changes show no toast and report not consumed, so super still sees the
            // item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;

            // The repeat entries act only with a playlist; without one they fall through to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // The scroll position is stored first so the list can return to it after expanding
            // replaces the playlist.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Shows only the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                // Let the system try to handle it.
                consumed = false;
                break;
        }

        return consumed ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Builds the context menu for the playlist item at the given position.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        // Build the menu header.
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony; hasTelephony treats a missing TelephonyManager
        // as present.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        if (item != null) {
            // A row is current only when the service holds this playlist and the position is its
            // current index, and counts as playing only if the service is also playing.
            boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            PlaylistAdapter.addTrackEntries(menu, position, item, current, current && audioService.isPlaying(),
                    audioCacheService != null ? audioCacheService.getCacheItem(item.url) : null);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position chosen in onCreateTrackContextMenu; -1 goes straight
        // to super.
        final int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch(item.getGroupId()) {
            // Groups 1 to 3 share one path. If the app may write system settings, requestSetAudio
            // runs now; otherwise the user is sent to the settings screen first and
            // onActivityResult resumes the request. The type stays 1, 2 or 3 until setAsAudio
            // receives 1, 2 or 4.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSetAudio(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                return true;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSetAudio(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                return true;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSetAudio(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                return true;

            // Sharing a chosen row uses describeTrack with the same app-name fallback as the share
            // menu. Missing items or playlists only show a toast.
            case 4:
                if (shareAllowed) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem srcItem = playlist.getItem(itemId);
                        if (srcItem != null) {
                            String track = describeTrack(srcItem);
                            if (track.length() == 0) {
                                track = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, track);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                return true;

            // Stores the track and shows the progress dialog; onPrepareDialog starts the actual
            // fetch.
            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null) {
                        item2.source.isLiveStream();
                        pendingItem = item2;
                        showDialog(DialogId.GETTING_TRACK_INFO);
                    }
                }
                return true;

            // Download-then-play builds a PLAY intent for AudioService and wraps it in a
            // PendingIntent that the cache service fires after the download. Fresh request codes
            // from IdGenerator keep the PendingIntents for different tracks apart, because Android
            // does not compare extras when matching PendingIntents.
            case 11:
                // Download this item and play it when the download completes.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null && item2.isDownloadable() && !item2.source.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = item2.title;
                        Intent trackIntent = new Intent("com.mivorio.dev516441.app746245.audio.action.PLAY", null,
                                this, AudioService.class);
                        trackIntent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", itemId);
                        trackIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            trackIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        trackIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio211430_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            trackIntent.putExtra("com.mivorio.dev516441.app746245.extra.TITLE", trackTitle);
                        }

                        // The play intent also carries a PendingIntent for the playlist manager's
                        // load intent for this playlist file.
                        Intent loadIntent = Radio211430_PlaylistManager.createLoadIntent(this, "Radio211430_playlist.json");
                        trackIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent contentIntent = PendingIntent.getService(this, requestCode, trackIntent, 0);
                        // The bound cache service takes the PendingIntent directly. Without it, a
                        // DOWNLOAD intent with the URI, autoplay on and the PendingIntent starts
                        // the cache service.
                        if (contentIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item2.url, false, true, contentIntent);
                            } else {
                                Intent startIntent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", item2.url);
                                startIntent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY_INTENT", contentIntent);
                                startService(startIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;

            // Download only: same routes as group 11, but with autoplay off and no play intent.
            // Live streams and tracks that cannot be downloaded are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null && item2.isDownloadable() && !item2.source.isLiveStream()) {
                        // If we have the cache service, call it to perform the download.
                        if (audioCacheService != null) {
                            audioCacheService.download(item2.url);
                        } else {
                            Intent startIntent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", item2.url);
                            startIntent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", false);
                            startService(startIntent);
                        }
                    }
                }
                return true;

            // Cancelling works only through the bound cache service.
            case 13:
                // If we have the cache service, call it to cancel the download.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.url);
                    }
                }
                return true;

            // Both groups play the chosen track through playTrackAt.
            case 14:
            case 15:
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause the track if it is the current track of this playlist.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseService = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                    startService(pauseService);
                }
                return true;

            case 17:
                // Stop the track if it is the current track of this playlist.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopService = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                    startService(stopService);
                }
                return true;

            case 18:
                // Rewind the track.
                if (audioService != null && playlist != null) {
                    // The service's own track is reset only when the row is its current track. In
                    // every case the cached progress for that URL goes to 0 when the cache service
                    // is bound, and the rows are redrawn.
                    boolean updateUI = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetTrack();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.urlAt(itemId), 0);
                        }
                        updateUI = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.urlAt(itemId), 0);
                        updateUI = true;
                    }
                    if (updateUI) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deletes through the bound cache service, or otherwise through a DELETE intent
            // carrying the track URI.
            case 19:
                // Delete the downloaded file.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);

                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item2.url);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", item2.url);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Prepare a dialog before it's shown.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // Fills the managed dialogs just before they show. Track info copies the trackInfo fields
        // into the views and hides each heading, line and text trio whose value is empty.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DialogId.SHOW_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title string.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Posting defers the scroll until the views just made visible have
                            // been laid out, which restores the position saved in
                            // onSaveInstanceState. The scroll is restored only when a description
                            // is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Scroll the dialog back where it was.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // A fetch takes one of three routes. A live stream already known to give no metadata
            // shows basic info at once; other live streams are fetched with TrackInfoLoader.
            // Packaged assets are read by AssetInfoTask, and any other URL goes to
            // StreamInfoLoader. Each route keeps its loader in currentLoader so the progress
            // dialog's cancel can stop it.
            case DialogId.GETTING_TRACK_INFO: {
                final AudioItem curItem = pendingItem;
                if (curItem != null) {
                    if (curItem.source.isLiveStream()) {
                        // If this stream is known to have no metadata, show the basic info.
                        if (!hasNewTrackInfo(curItem.url)) {
                            showTrackInfo(curItem, TrackMetadata.empty());
                            break;
                        }
                        pendingItem = curItem;
                        TrackInfoLoader loader = new TrackInfoLoader(new TrackInfoLoader.FetchCallback() {
                            @Override
                            public void onMetadata(TrackMetadata info) {
                                showTrackInfo(curItem, info);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // No status page records the uri so the next request for it
                                // skips the fetch.
                                if (errorCode == -1 || errorCode == -3) {
                                    lastBadHtml = url;
                                }
                            }
                        });
                        currentLoader = loader;
                        loader.execute(curItem.url);
                        break;
                    }
                    pendingItem = curItem;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            currentLoader = null;
                            pendingItem = null;
                            removeDialog(DialogId.GETTING_TRACK_INFO);
                            // The file's tags fill artist, album and year; a file without tags
                            // shows the title and description only.
                            trackInfoTitle = curItem.title;
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = curItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DialogId.SHOW_TRACK_INFO);
                        }
                    };
                    // The asset path joins the playlist folder and the item URL. For example,
                    // folder F and URL a.mp3 give F/a.mp3; an empty folder gives just a.mp3.
                    if (curItem.isAsset()) {
                        AssetInfoTask loader = new AssetInfoTask(callback);
                        currentLoader = loader;
                        try {
                            String assetPath = curItem.url;
                            String dirPath = playlist != null ? playlist.folder : "Radio211430/radio_playlist_746245_516441_211430";
                            String fullPath = dirPath != null && !"".equals(dirPath) ? dirPath + "/" + assetPath : assetPath;
                            loader.execute(getAssets().openFd(fullPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentLoader = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DialogId.GETTING_TRACK_INFO);
                                        Toast.makeText(Radio211430.this, Radio211430.this.getString(R.string.metadata_cannot_read_this_file,
                                                curItem.title), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                        break;
                    }
                    StreamInfoLoader loader = new StreamInfoLoader(callback);
                    currentLoader = loader;
                    loader.execute(curItem.url);
                    break;
                }
                // With no pending item there is nothing to fetch, and only the not-available toast
                // is posted.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Radio211430.this, Radio211430.this.getString(R.string.selected_track_not_available), Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            }

            default: {
                break;
            }
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch (id) {
            case DialogId.SHOW_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }

            case DialogId.GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops a running loader and forgets the
                        // pending item; with no loader it does nothing.
                        if (currentLoader != null) {
                            currentLoader.cancel(true);
                            currentLoader = null;
                            pendingItem = null;
                            removeDialog(DialogId.GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Save the state for any pending request.
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void setContentView() {
        // Sets the content view to the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Returning from the WRITE_SETTINGS permission screen.
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestSetAudio(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsAudio(pendingPermissionTrack, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsAudio(pendingPermissionTrack, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsAudio(pendingPermissionTrack, 4);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE
        // counts as absent.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String audioTypeName(int type) {
        // Accepts the setAsAudio types 1, 2 and 4, and throws for anything else. For that reason
        // menu type 3 must be mapped to 4 before it gets here.
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void requestSetAudio(int type, int position) {
        // Stores the request, then needs WRITE_EXTERNAL_STORAGE. If the permission is granted, the
        // track is set now. If not, the permission is requested directly, or after an explanation
        // dialog, with the type as request code, and onRequestPermissionsResult finishes the work.
        pendingPermissionType = type;
        pendingPermissionTrack = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The result arrives in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Radio211430.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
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
                            public void onCancel(DialogInterface dialog) {
                                // If the user canceled the dialog, make sure
                                // we reset the properties we stored for this operation.
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;

                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps menu types to setAsAudio types: 1 to 1, 2 to 2 and 3 to 4.
            switch (type) {
                case 1: {
                    setAsAudio(position, 1);
                    break;
                }
                case 2: {
                    setAsAudio(position, 2);
                    break;
                }
                case 3: {
                    setAsAudio(position, 4);
                    break;
                }
                default:
                    break;
            }
            // Clear these since we've completed the operation.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void requestWriteSettings(int type, int position) {
        // OK opens the system write-settings screen for this package with request code 50, so the
        // answer arrives in onActivityResult. Cancel, the negative button or dismissing the dialog
        // drops the stored request.
        pendingPermissionType = type;
        pendingPermissionTrack = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:  {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev516441.app746245"));
                                startActivityForResult(intent, 50);
                                break;
                            }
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
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;

                    }
                });
    }

    /**
     * Shows a permission confirmation dialog with the given message.
     *
     * @param message The message to show.
     * @param action The action to take when a button is clicked.
     * @param cancel The action to take when the dialog is cancelled.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener action, DialogInterface.OnCancelListener cancel) {
        // Both buttons share one listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, action).setNegativeButton(android.R.string.cancel, action).setOnCancelListener(cancel).create().show();
    }

    private boolean canWriteSettings() {
        // Before Android M the permission is granted at install, so only M and later ask
        // Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * This checks if we're playing this playlist, but does not verify
     * that the current track is the same track.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Saves the current list position for the currently selected playlist.
     */
    private void savePlaylistPosition() {

        // Stores the first fully visible row, or 0 when none is, in the activity's private
        // preferences, where refreshTrackList reads it. The player state and current track are
        // added only when a playlist exists, and commit writes them synchronously.
        if (layoutManager == null) {
            return;
        }

        // Get the current list index.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putInt("listIndex", listIndex);
                if (playlist != null) {
                    // playlist.playbackState must be set here because name() is called on it.
                    edit.putString("playerState", playlist.playbackState.name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from resources.
     */
    private void expandPlaylist() {
        // The manager's current playlist is set to one built with the folder, modes and id but
        // without the resource arrays. The intent carries those resource ids and asks the manager
        // to save after expanding, and the spinner runs until PLAYLIST_EXPANDED or an expansion
        // error arrives.
        Intent intent = new Intent("com.mivorio.dev516441.app746245.Radio211430.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio211430_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio211430/radio_playlist_746245_516441_211430";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio211430_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio211430_track_files);
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio211430_track_titles);
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio211430_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio211430_track_types);
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211430_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Asks the playlist manager to save the playlist.
     */
    private void savePlaylist() {
        // The playlist goes to the manager through setCurrentPlaylist, not through the intent, so
        // it must be set before the service starts.
        Intent intent = new Intent("com.mivorio.dev516441.app746245.Radio211430.PlaylistManager.action.SAVE", null,
                this, Radio211430_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211430_playlist.json");
        Radio211430_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds the playlist to the list view, restores the list position and handles pending auto-play.
     */
    private void refreshTrackList() {
        // Binds the playlist to a new or existing adapter and scrolls to the saved row. It then
        // applies the same auto-play rule as onServiceConnected: play only when the service is
        // stopped or paused on another playlist. Without the service the request stays pending for
        // onServiceConnected.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio211430));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnResume) {
                    return;
                }
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrackAt(0);
                }
            }
            autoPlayOnResume = false;
        }
    }

    /**
     * Sets the current index first, then needs both an adapter item at that index and the service.
     * With both, the service gets this playlist and a PLAY intent for the index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            // Update the service's copy of the playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view makes updatePlaybackViews rewrite the title for the new
            // track.
            trackTitleView = null;

            // When the service is not yet bound, it is bound with the same intent and the method
            // returns; onServiceConnected refreshes the views then.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Make sure the UI is in sync-- we might have been sitting idle.
            updatePlaybackViews();
        }
    }

    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                // If we're playing this playlist, move to the previous track.
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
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
            if (isPlayingThisPlaylist()) {
                // If we're playing this playlist, advance to the next track.
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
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
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
     * Update dialog data and show the track info dialog.
     * @param item The item whose info we're showing.
     * @param metadata The current metadata for this item.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

        currentLoader = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DialogId.GETTING_TRACK_INFO);
                    String shoutcastText;
                    // TrackMetadata.empty() is compared by reference.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Set Shoutcast description
                        shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DialogId.SHOW_TRACK_INFO);

                    hasNewTrackInfo(item.url);
                }
            });
        }
    }

    /**
     * Check if the given URL is different than the last one that
     * was found to have no metadata.
     * @param url The URL that was checked.
     * @return True if this URL has not been previously found, false
     * if this is a known URL without metadata.
     */
    private boolean hasNewTrackInfo(String url) {
        // A null URL counts as known, so no fetch is started for it.
        return (url != null && !url.equals(lastBadHtml));
    }

    /** The dialog IDs. */
    final class DialogId {
        public static final int SHOW_TRACK_INFO = 2;
        public static final int GETTING_TRACK_INFO = 3;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Forcing the time visible keeps a stop during a hidden blink phase from leaving the time
        // blank. Nothing happens until the time view has been found.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar if needed and puts both the bar and the time text back to zero.
     */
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
     * statusText is recorded before the view lookup, so the text is saved even when the title view
     * is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) Radio211430.this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Finds the time view once and reuses it; the blinker and progress updater rely on this field
     * being set.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) Radio211430.this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Show a Toast message on screen.
     */
    private void showToast(String message) {
        // Null or empty messages are ignored.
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
     * Both the activity's playlist and the service's copy are updated, because they can be
     * different objects. The mode is stored by name under PLAYLIST_MODE in the AudioActivity
     * preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516441.app746245.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * Goes through the service's setter and the local playlist, then stores the mode by name under
     * REPEAT_MODE in the same preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516441.app746245.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * Takes the activity playlist's mode first, then the service's, and falls back to SEQUENTIAL
     * when neither is there.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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

    private void updatePlayButtons(boolean playing) {
        // Playing counts only while the service plays this playlist. In that case the pause button
        // shows and play hides; otherwise it is the reverse. Stop is left alone.
        boolean active = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) Radio211430.this.findViewById(R.id.play);
        }
        if (playButton != null) {

            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) Radio211430.this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing unless the service plays this playlist. The title is written only when the
     * title view was cleared, and the once-a-second progress chain starts only while playing.
     */
    private void updatePlaybackViews() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeFromStart = "0:00";
                if (position != -1) {
                    timeFromStart = TimeFormatter.format(position);
                }
                setTimeText(timeFromStart);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Set the track at the given index as the given audio type. If the index is invalid, or there is no playlist, an
     * error toast message will be displayed. Otherwise it will ask the SetRingtoneService to set the track.
     *
     * @param index The index of the track
     * @param type The audio type for which the track will be used
     */
    private void setAsAudio(int index, int type) {
        // Verify that we have external storage
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, audioTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.source.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, audioTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent setIntent = new Intent(this, SetRingtoneService.class);
                setIntent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_ITEM", item);
                setIntent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setIntent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_TYPE", type);
                startService(setIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds "title (artist, album, year)" from the parts that are present: title "Song", artist
     * "A" and year "1999" give "Song (A, 1999)". With extra info the uri follows after a space,
     * and without a title only the uri is used. A non-empty result is wrapped in the listening_to
     * string.
     */
    private String describeTrack(AudioItem item) {
        String track = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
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
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                track = title;
                if (item.hasUrl()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += item.url;
                }
            } else if (item.url != null && item.url.length() > 0) {
                track = item.url;
            }
        }
        // An empty result lets callers fall back to the app name instead of sharing an empty
        // listening_to text.
        return track.length() > 0 ? getString(R.string.listening_to, track) : "";
    }

}
