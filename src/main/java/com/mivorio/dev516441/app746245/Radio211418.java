/*
 * Presents a radio track list in a RecyclerView and drives playback through a bound AudioService,
 * downloads through a bound AudioCacheService, and playlist loading, expanding and saving through
 * the Radio211418_PlaylistManager service. onCreate either builds the playlist straight from
 * resource arrays or asks the manager to load its JSON copy. onStart binds both services and
 * registers local broadcast receivers, and onStop saves the playlist, unbinds and unregisters, so
 * those steps must stay paired. Service broadcasts and a one-second ticker keep the title, time
 * label, seek bar and play/pause buttons in step with the service, but only while it is playing
 * this activity's playlist. Track details are fetched behind managed dialog 3 and shown in dialog
 * 2, and their text lives in fields that survive recreation through the saved-state bundle.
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

public class Radio211418 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextListener {

    /**
     * -1 marks the app-name resource id as not yet looked up. onCreate fills it once from AppInfo,
     * and both share paths pass it to AppInfo.getAppName for their fallback text.
     */
    int appNameId = -1;
    /**
     * Sound type of a request that is waiting on a permission: 1 ringtone, 2 notification, 3
     * alarm, matching the context-menu groups. It doubles as the runtime-permission request code,
     * and -1 means no request is pending.
     */
    private int pendingSoundType = -1;
    /**
     * Playlist position of the track for the pending sound request. It is set and cleared together
     * with pendingSoundType.
     */
    private int pendingSoundIndex = -1;
    private static boolean enabled = true;
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Last window color from onToolbarSwatchReady, painted as the background of the playback
     * controls.
     */
    private int swatchColor;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart registers
     * only when the field is null, and onStop unregisters and clears it, so repeated start/stop
     * cycles never register a receiver twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created on first use by showToast and then reused, so a new message replaces the text of the
     * same toast.
     */
    private Toast toast = null;
    /**
     * Starting tint for the playback controls. applyControlsColor replaces it, and keeps this
     * value when -1 is passed and the toolbar theme cannot be resolved.
     */
    private int toolbarColor = 0xdfffffff;
    /**
     * Secondary color derived from toolbarColor through the toolbar theme.
     */
    private int toolbarTextColor = 0xdfffffff;
    private LocalBroadcastManager broadcastManager;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called for playerConnection until onStop unbinds.
     */
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * With these three flags false, onCreateTrackContextMenu adds no ringtone, notification or
     * alarm entries, and their group cases in onContextItemSelected do nothing.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Forces the share item into the app bar with its icon in onCreateOptionsMenu. When false, the
     * item is removed.
     */
    private boolean shareShownInBar = true;
    /**
     * The blink runnable shows the time label when this is true and hides it when false, then
     * flips it, so successive ticks alternate.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created by the thread that constructs the activity, the main thread, so runnables posted
     * from loader callbacks touch views on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured in onCreate. It stays -1 until then, or when no default display is
     * found.
     */
    private int displayRotation = -1;
    /**
     * Cancelled and cleared in onStop, so a background pass does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Track index from the launch extra "AutoPlayTrack". A value of 0 or more asks for that track
     * to start once both the service and the playlist are ready. It is reset to -1 after the first
     * attempt, whether or not playback began.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Content view of dialog 2. It is inflated in onCreateDialog, filled in onPrepareDialog and
     * read for its scroll offset in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description in dialog 2. It is saved and restored so a recreated dialog
     * reopens at the same place, and new track info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Text for dialog 2. A null or empty value hides the matching row, except the title, which
     * falls back to track_has_no_title. All of these fields are saved and restored with the
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while dialog 3 shows. It is saved as
     * "GettingTrackInfo", so a recreated activity starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * Running info loader, cancelled when dialog 3 is cancelled or the activity is destroyed.
     */
    LoaderTask currentTask;
    /**
     * URL of the last live stream whose status query failed with code -1 or -3. isNewBadHtml
     * compares against it to skip querying that stream again. It is volatile, so a write from any
     * thread is visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays describe a playlist that the manager service must expand. In that
     * case the playlist travels through the JSON file, a refresh item appears, and onStop saves
     * the playlist.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification. The first track then
     * starts once everything is ready, and the flag is cleared after that attempt.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the activity hands over a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, kept while needRefresh is true. Expanding its action view shows refresh
     * progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while dialog 2 should be on screen. OK or cancel clears it, and it is saved so the
     * dialog is shown again after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Looked up lazily by resetProgress and cleared in onStop. While it is null, the ticker and
     * position broadcasts update only the time label.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    /**
     * Cleared in onStop and by playTrack. refreshPlaybackUi writes the title only while this is
     * null, so clearing it forces the next refresh to rewrite the title.
     */
    private TextView trackTitleView;

    /**
     * Polls the service while it is playing. The position in milliseconds sets the seek bar and
     * the time label, and -1 shows "0:00". It reposts itself after 1000 ms on whichever view it
     * updated, and stops rescheduling as soon as a run finds the service not playing;
     * refreshPlaybackUi starts it again.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int milliseconds = audioService.getPosition();
                    if (milliseconds != -1) {
                        progressBar.setProgress(milliseconds);
                        // For 75000 ms the label receives TimeFormatter.format(75000).
                        setTimeText(TimeFormatter.format(milliseconds));
                    }
                    else {
                        // On -1 the bar still receives -1. ProgressBar clamps progress to its
                        // minimum, so the bar shows empty.
                        progressBar.setProgress(milliseconds);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressTicker, 1000);
                    }
                }
                else {
                    // Without a seek bar only the label is updated. The repost goes through
                    // currentTimeView, which setTimeText has just looked up.
                    int milliseconds = audioService.getPosition();
                    if (milliseconds != -1) {
                        setTimeText(TimeFormatter.format(milliseconds));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };
    /**
     * Blinks the current time text while playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                // Runs only while the time view exists. stopBlinking makes the view visible again,
                // because the timer can stop on a hidden tick.
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * On connection the service reference is taken from the binder. get() can yield null, so each
     * later use checks audioService. Then the UI is refreshed, blinking resumes if this playlist
     * is paused, the service and activity playlists are reconciled, and any pending autoplay
     * request is tried once.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Refreshing before the playlist swap makes the title, time and buttons reflect what
            // the service is already doing.
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Reconciles the two playlists. If the service holds a non-empty playlist equivalent
            // to ours, the activity adopts the service's instance so both share the current index
            // and state, and the adapter is pointed at it. If the service has none or an empty
            // one, ours is handed over. A non-empty, unrelated playlist in the service is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Autoplay may start only when the service is stopped, or paused on some other
                // playlist, so it never interrupts playback or a paused track of this playlist.
                // For example, when the service is paused on this playlist, isPaused() is true but
                // isPlayingThisPlaylist() is also true, so canPlay is false.
                boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist());
                // An explicit track index from the launch intent takes priority over
                // autoPlayOnStart. Both requests are consumed after this single attempt.
                if (autoPlayTrackIndex >= 0) {
                    if (canPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                }
                else {
                    if (autoPlayOnStart) {
                        if (canPlay) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference, which is why
            // playTrack can still reach its rebind branch.
            serviceBound = false;
        }
    };
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // cacheBound was already set in onStart from the result of bindService and is set
            // again here. The cache file is named before loadCacheIfNeeded is called.
            ServiceBinder binder = (ServiceBinder) rawBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.setCacheFile("audio_cache.dat");
            cacheService.loadCacheIfNeeded("Radio211418_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the flag lets the next onStart bind the cache service again.
            cacheBound = false;
            audioCacheHandle = null;
        }
    };
    private AudioCacheHandle audioCacheHandle;

    /**
     * Builds "radio_event": the lower-cased prefix "radio", an underscore and "event".
     */
    private static String getAnalyticsEventName() {
        String analyticsPrefix = "Radio".toLowerCase();
        String analyticsAction = "event";
        String analyticsEvent = analyticsPrefix + "_" + analyticsAction;
        return analyticsEvent;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio211418_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * This version of the method always returns {@code true}.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets up the screen in this order: inflate the controls, wire the buttons and list, restore
     * saved state, read the launch intent, then build the playlist at once or leave it to the
     * manager service. Restored track-info state must be known before the playlist load picks its
     * maximum age, and the autoplay flags must be set before setupPlaylistAdapter reads them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts stay within this app's process. The same manager registers and
        // unregisters the receivers in onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio211418_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // The inflated root keeps the id given in its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            // Hides the stub when no view comes back from inflate.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button field is looked up once and then reused. The same lazy lookup guards
        // updatePlayPauseButtons.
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
        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip
        // re-measuring itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // True when dialog 2 was showing or a fetch was in progress at save time. It makes the
        // playlist load below pass a maximum age of 0.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_TAG);
            // The restored status text goes straight to the title view, so it shows before the
            // service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_TAG);
        }
        else {
            trackInfoPending = false;
        }

        Intent launchIntent = getIntent();
        boolean fromNotification;
        if (launchIntent != null) {
            // -1 when the extra is absent, so no specific track is requested.
            autoPlayTrackIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }
        // A launcher start has no saved state and no "fromNotification" extra, so autoPlayOnStart
        // is true. A rotation or a tap on the notification leaves it false.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, the track arrays decide the path. An expandable
        // list is loaded from its JSON file by the manager, which answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED. Otherwise the playlist is built here from resources and shown at
        // once.
        if (!Radio211418_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio211418_track_types, R.array.Radio211418_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // a cached playlist may be reused for a day unless track info is being restored
                long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev516441.app746245.Radio211418.PlaylistManager.action.LOAD", null, this, Radio211418_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211418_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            }
            else {
                // At this point playlist and audioService are both still null, so getPlaylistMode
                // yields SEQUENTIAL.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio211418/radio_playlist_746245_516441_211418";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio211418_track_files,
                        R.array.Radio211418_track_titles, R.array.Radio211418_track_descriptions, R.array.Radio211418_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id here and in expandPlaylist, so
                // playlists built either way carry the same id.
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                setupPlaylistAdapter();
            }
        }
        else {
            // The manager is still busy, for example after a rotation. A restored instance keeps
            // its saved flags, a new one recomputes them, and the refresh animation resumes if an
            // expansion is running.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio211418_track_types, R.array.Radio211418_track_files);
            }
            if (Radio211418_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyControlsColor to take the color from the toolbar theme.
        applyControlsColor(-1);
    }

    /**
     * Binds the audio service with a START intent carrying player type 3, binds the cache service,
     * registers the three local receivers and refreshes the controls. On a first start the audio
     * service is not connected yet, so the refresh does nothing and onServiceConnected repeats it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlaybackMode(this);
        // bindRequested keeps a second onStart from binding again before onServiceConnected sets
        // serviceBound. It is reset when onStop unbinds a bound or pending connection.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev516441.app746245.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes the result of bindService. It is therefore true while the bind is
            // pending and false when the service cannot be bound; the connection callback sets it
            // again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // The action strings here must equal the ones the services broadcast. CATEGORY_DEFAULT
            // is added to each filter.
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app746245.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app746245.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app746245.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app746245.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app746245.Radio211418.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app746245.Radio211418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app746245.Radio211418.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app746245.Radio211418.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app746245.Radio211418.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: it saves an expandable playlist, cancels the cache pass, unbinds both
     * services, unregisters the receivers, drops view references, and stops the refresh animation
     * and blinking.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // No second SAVE request is sent while the manager is still saving.
        if (playlistExpandable && !Radio211418_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still waiting for its connection is unbound as well, so an onStop soon after
        // onStart leaves nothing bound.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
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

        // Dropping the title view makes the next refreshPlaybackUi rewrite the title. Dropping the
        // seek bar switches the ticker to the label-only path.
        trackTitleView = null;
        progressBar = null;

        stopRefreshAnimation();
        stopBlinking();
    }

    /**
     * Publishes the playlist through the manager's static setter before the SAVE intent is sent.
     * The file name is the same one used for loading.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.mivorio.dev516441.app746245.Radio211418.PlaylistManager.action.SAVE", null, this, Radio211418_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211418_playlist.json");
        Radio211418_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Touches the controls only while the service is playing this activity's playlist. With a
     * track loaded, it rewrites the title if its view reference was cleared, shows the position
     * ("0:00" for -1) and starts the ticker while playing. The buttons are set either way.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int milliseconds = audioService.getPosition();
                if (milliseconds != -1) {
                    setTimeText(TimeFormatter.format(milliseconds));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressTicker, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }

    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of NONE gives
     * false. The result gates the ringtone menu entry and ringtone setting.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Selects the track, then starts it through the service with a play intent carrying the index.
     * Nothing is started when the adapter has no item at that position or no service reference
     * exists. Because onServiceDisconnected keeps audioService, a disconnected service can still
     * be reached here, and the play intent is then also used to bind again.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            // The playlist index moves even if the item lookup below fails.
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Clearing the reference makes refreshPlaybackUi rewrite the title for the new
                // track.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    int options = Context.BIND_AUTO_CREATE;
                    bindService(playIntent, playerConnection, options);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Play and pause swap visibility. Pause shows only when playback is in progress and the
     * service is on this playlist; in every other case play shows. For example, when the service
     * plays another screen's playlist, play stays visible here.
     */
    private void updatePlayPauseButtons(boolean playbackInProgress) {

        boolean viewingCurrentPlaylist = playbackInProgress && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (viewingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (viewingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState still saves the
     * latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Runs only when the time view exists. Making it visible again matters because the timer may
     * have stopped on a hidden tick.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets both the seek bar and the label to zero.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use and swapping its
     * playlist afterwards. It then scrolls to the position saved by savePlaylistPosition. If the
     * service is already connected, it applies the same one-shot autoplay rules as
     * onServiceConnected.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity serves as click listener and context-menu listener for every row.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio211418));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // "listIndex" defaults to 0, the top of the list.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on a different
                // playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else {
                // Without any autoplay request the method returns here; autoPlayOnStart is already
                // false in that case.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // Reached after either autoplay attempt, so a request is consumed even when playback
            // could not start.
            autoPlayOnStart = false;
        }
    }

    /**
     * Stores in the activity's private preferences the first fully visible row as "listIndex", or
     * 0 when no row is fully visible. It also stores the playlist's playback state name and
     * current track. commit writes synchronously before onPause returns.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Refreshes the ad only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Maps the sound types passed to setRingtoneFromTrack (1, 2 and 4) to their display names for
     * error messages. Any other value throws IllegalArgumentException. Menu group 3 arrives here
     * as 4.
     */
    private String getSoundTypeName(int type) {
        int typeName;
        switch(type) {
            case 1:
                typeName = R.string.ringtone;
                break;
            case 2:
                typeName = R.string.notification_sound;
                break;
            case 4:
                typeName = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeName);
    }

    /**
     * False when either the service or the playlist is null.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                result = playlist.isSamePlaylist(servicePlaylist);
            }
        }
        return result;
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. If lastBadHtml holds a stream's URL,
     * that same URL gives false and any other URL gives true. Null always gives false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Returns the shuffle mode to use for the playlist.
     *
     * @return the shuffle mode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Falls through in order: the playlist's own mode, then the service's, then SEQUENTIAL. A
        // null mode stored on the playlist is returned as it is.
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

    /**
     * Loaded and expanded playlists receive this value in PlaylistManagerReceiver, so they start
     * with repeat OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the mode to the service and to this playlist and stores its name under REPEAT_MODE
     * in the shared "AudioActivity" preferences. It shows message when that is non-empty; onClick
     * passes a message, the options menu passes null. mode must not be null, because its name() is
     * stored.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // save the current mode so it will persist into the next session
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516441.app746245.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on this playlist and, separately, on the service's playlist, since the two can
     * be different objects. It then persists PLAYLIST_MODE and shows an optional toast, as
     * applyRepeatMode does.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        // set the mode
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // save the current mode so it will persist into the next session
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516441.app746245.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Ignores null or empty messages.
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
     * Hands a newly loaded playlist to the audio service, carrying over the current track
     * when the service is already playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service playlist, the new one is handed over directly. When the service
        // already holds a playlist equal to this activity's current one, only the playback state
        // is copied before the handover. When the service holds a different but equivalent
        // playlist, its current track carries over. An unrelated service playlist makes the method
        // return without replacing it.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when the item there is the playing item;
                    // otherwise the playing item is looked up in the new list, first as an item
                    // and then by URL. For example, if the index is 2 but item 2 is not playing
                    // and the item is found at 5, the new playlist gets index 5. A -1 result fails
                    // isValidIndex and leaves the index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state even when no index was
                // carried over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only for a non-empty path whose file, resolved by the cache service, exists on disk. It
     * is false while the cache service is not bound.
     */
    private boolean isCachedFileValid(String cachePath) {
        return cacheService != null && cachePath != null && cachePath.length() > 0 && new File(cacheService.getCachedPath(cachePath)).exists();
    }

    /**
     * Managed dialogs: id 2 shows the collected track details, and id 3 is a progress dialog shown
     * while they are fetched. Each is built once here and refreshed in onPrepareDialog whenever it
     * is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case 2:
                // Inflated without a parent; the dialog supplies the container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                // Clearing the flag keeps a dismissed dialog from reopening after
                                // recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                ;
                result = builder.create();
                break;
            case 3:
                // Indeterminate, because the fetch reports no progress amount.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) rebuilds it and onPrepareDialog starts a new fetch.
                        // Nothing happens here when no task is running.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = pd;
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown. Dialog 3 starts the
     * fetch for pendingItem, and the fetch result later removes dialog 3 and shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each optional section below (artist, album, year, trackInfoShoutcast and
                // description) switches its heading, divider line and text together. All three are
                // visible when the text is non-empty and gone otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String titleText;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText = trackInfoTitle;
                        }
                        else {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(titleText);
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable after the
                            // new text has been set, so the dialog reopens where it was left.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                        }
                    }
                    else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Copied into a final local, so the callbacks below report on the item that was
                // requested even if pendingItem changes.
                final AudioItem requestedItem = pendingItem;
                if (requestedItem != null) {
                    // A live stream is queried only when its URL differs from lastBadHtml. A query
                    // that finds no status page records the URL, so the next request for the same
                    // stream shows the dialog at once with empty metadata instead of querying
                    // again.
                    if (requestedItem.source.isLiveStream()) {
                        if (isNewBadHtml(requestedItem.url)) {
                            pendingItem = requestedItem;
                            TrackInfoLoader.FetchCallback listener = new TrackInfoLoader.FetchCallback() {
                                @Override
                                public void onMetadata(TrackMetadata metadata) {
                                    // showTrackInfo clears the task state and posts the dialog
                                    // switch to the UI thread.
                                    showTrackInfo(requestedItem, metadata);
                                }

                                @Override
                                public void onError(String url, int errorCode) {
                                    // Not a status page, or no page: the stream is not asked again.
                                    if (errorCode == -1 || errorCode == -3) {
                                        lastBadHtml = url;
                                    }
                                }
                            };

                            TrackInfoLoader loader = new TrackInfoLoader(listener);
                            currentTask = loader;
                            loader.execute(requestedItem.url);
                            return;
                        }
                        // The URL equals lastBadHtml, so dialog 2 opens at once with
                        // TrackMetadata.empty() and shows only the title and description.
                        showTrackInfo(requestedItem, TrackMetadata.empty());
                        return;
                    }
                    // For other items the audio tags are read. An asset goes through AssetInfoTask
                    // from a file descriptor, and anything else through StreamInfoLoader from its
                    // URL; both report to tagsListener.
                    pendingItem = requestedItem;

                    TrackInfoCallback tagsListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            // With no tags, or an empty tag title, the item's own title is used.
                            // Album, artist and year become empty without tags, trackInfoShoutcast
                            // is always empty here, and the description comes from the item.
                            trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : requestedItem.title;
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = requestedItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            // Dialog 3 is removed before dialog 2 is shown, and the scroll offset
                            // starts at 0.
                            showDialog(2);
                        }
                    };

                    if (requestedItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
                        currentTask = assetTask;
                        try {
                            String url = requestedItem.url;
                            // The asset path is folder + "/" + url, or the url alone when the
                            // folder is null or empty. For example, folder "F" with "a.mp3" gives
                            // "F/a.mp3". The built-in folder name applies when there is no
                            // playlist.
                            String folder = playlist != null ? playlist.folder : "Radio211418/radio_playlist_746245_516441_211418";
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Radio211418.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                        return;
                    }
                    StreamInfoLoader streamLoader = new StreamInfoLoader(tagsListener);
                    currentTask = streamLoader;
                    streamLoader.execute(requestedItem.url);
                }
                else {
                    // Without a pending item there is nothing to fetch. The dialog is removed in a
                    // posted runnable, so this happens after showDialog has finished showing it.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Cancels a running fetch and drops the pending item and the service reference before the base
     * class tears down.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * These keys mirror the ones read in onCreate. The scroll offset is read from the live dialog
     * only while it is showing; otherwise the key is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            // Written only while a fetch is running; its absence on restore means there is nothing
            // to resume.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_TAG, playlistExpandable);

        outState.putString(STATUS_TEXT_TAG, statusText);
    }

    /**
     * Set when startRefreshAnimation runs before the menu exists. onCreateOptionsMenu then starts
     * the animation once the refresh item is available.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the menu; it is true for expandable playlists.
     */
    private boolean needRefresh;
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_TAG = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_TAG = "StatusText";
    private String statusText;
    /**
     * Expands the refresh item's action view when the item exists; otherwise it records the
     * request in progressWhenReady.
     */
    private void startRefreshAnimation() {
        boolean progressNow = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressNow = false;
        }

        progressWhenReady = progressNow;
    }

    /**
     * Collapses the action view and drops any recorded request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Shows share as an always-visible action with its icon, or removes it. The refresh item stays
     * only while needRefresh is set, and an animation requested before the menu existed is started
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareShownInBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                MenuItem item = menu.findItem(R.id.share);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            MenuItem item = menu.findItem(R.id.refresh);

            refreshMenuItem = item;

            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A windowColor of -1 leaves the controls' background unchanged. The title color always goes
     * to applyControlsColor, where -1 selects the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(final int windowColor, final int titleColor) {
        if (windowColor != -1) {
            swatchColor = windowColor;
            LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(swatchColor);
            }
        }
        applyControlsColor(titleColor);
    }

    /**
     * Tints the playback controls; -1 takes the color from the toolbar theme.
     */
    private void applyControlsColor(int color) {
        // If -1 was passed and the theme attribute does not resolve (id 0), toolbarColor keeps its
        // previous value, initially 0xdfffffff.
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                toolbarColor = color;
            }
        }
        else {
            toolbarColor = color;
        }
        toolbarTextColor = toolbarColor;
        // toolbarTextColor starts as toolbarColor and becomes the theme's secondary color for it
        // when the theme resolves.
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), toolbarColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN paints the icon's shape in the tint color and keeps its transparency.
            playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Play sends the playlist's current index (0 without a playlist) to the service, and pause and
     * stop send their actions. Previous and next go to the service only while it plays this
     * playlist; otherwise they move the selection in the local playlist and redraw the list, and a
     * toast reports a missing playlist. Shuffle toggles and repeat cycles, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    // While the service plays this playlist, it moves to the previous track
                    // itself.
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    // Only the playlist's current index moves; nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle) {
                // A SEQUENTIAL mode switches to SHUFFLE. Any other mode, including null, switches
                // to SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. No playlist or a null mode counts as
                // OFF, so the first press turns on ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns true for items handled here. For items left unhandled, it returns the base class's
     * answer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share: {
                String contentText = "";
                // With a loaded track, the share text is the service's now-playing text in the
                // listening_to format, plus a space and the URL of the service's current item.
                // Otherwise it is built from the playlist's current item by buildNowPlayingText.
                // If both give nothing, it is listening_to with the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        contentText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasUrl()) {
                        String url = item2.url;
                        if (contentText.length() > 0) {
                            contentText += " ";
                        }
                        contentText += url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    contentText = buildNowPlayingText(currentItem);
                }
                String content = contentText;
                if (content.length() == 0) {
                    content = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, content);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh:
                // The scroll position is saved before expansion replaces the list.
                savePlaylistPosition();
                expandPlaylist();

                handled = true;
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // A handled value of false also passes the shuffle items on to the base class.
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return handled;
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Every entry carries its action in the group id and the track position in the item id, and
     * onContextItemSelected decodes both. Group 6 (track info) needs an item. Groups 1 to 4 depend
     * on the menu flags, and ringtone also on telephony. PlaylistAdapter.addTrackEntries adds the
     * per-track playback and cache entries.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtoneFromTrack.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            if (trackItem != null) {
                // current requires the service to be on this playlist at this position. The
                // playing flag additionally requires isPlaying.
                boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                PlaylistAdapter.addTrackEntries(menu, position, trackItem, current, current && audioService.isPlaying(),
                        cacheService != null ? cacheService.getCacheItem(trackItem.url) : null);
            }
        }
    }

    /**
     * The item id holds the track position set in onCreateTrackContextMenu, and the group id holds
     * the action. Cases 1 to 3 need WRITE_SETTINGS on Android 6 and later. With that permission
     * the sound is applied, after the storage permission check; without it, the settings dialog is
     * shown first.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedTrackIndex = item.getItemId();

        if (selectedTrackIndex != -1) {
            boolean handled = true;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            applySoundWithPermission(1, selectedTrackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(1, selectedTrackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            applySoundWithPermission(2, selectedTrackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(2, selectedTrackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            applySoundWithPermission(3, selectedTrackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(3, selectedTrackIndex);
                        }
                    }
                    break;
                case 4: {
                    // Builds the share text for the chosen item with buildNowPlayingText, falling
                    // back to the app name. A missing item or playlist gives a toast instead.
                    Intent shareIntent = null;
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(selectedTrackIndex);
                            if (item2 != null) {
                                String trackText = buildNowPlayingText(item2);
                                if (trackText.length() == 0) {
                                    trackText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 6:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(selectedTrackIndex);
                        if (item2 != null) {
                            item2.source.isLiveStream();
                            // pendingItem must be set before showDialog(3), because
                            // onPrepareDialog starts the fetch from it.
                            pendingItem = item2;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(selectedTrackIndex);
                        if (item2 != null && item2.isDownloadable() && !item2.source.isLiveStream()) {
                            // Two separate IdGenerator.next() values keep the play PendingIntent
                            // and the playlist-load PendingIntent from sharing a request code. The
                            // play intent carries the playlist id, manager prefix, optional title
                            // and a load intent, so the service can rebuild the playlist and start
                            // the track once the download finishes.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = item2.title;
                            // The play intent names AudioService and its PLAY action directly, so
                            // it does not depend on a connected service.
                            Intent playIntent = new Intent("com.mivorio.dev516441.app746245.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", selectedTrackIndex);
                            playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_MANAGER_PREFIX", Radio211418_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev516441.app746245.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio211418_PlaylistManager.createLoadIntent(this, "Radio211418_playlist.json");
                            playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // The PendingIntent goes to the cache service with the download
                            // request, either directly or as the AUTOPLAY_INTENT extra. A null
                            // result aborts with a toast before any download starts.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            if (cacheService != null) {
                                cacheService.startDownload(item2.url, false, true, autoplayIntent);
                            }
                            else {
                                // When the cache service is not bound, the download goes through a
                                // DOWNLOAD intent sent with the application context. It carries
                                // the URL, AUTOPLAY true and the PendingIntent.
                                Intent downloadIntent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", item2.url);
                                downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Downloads without autoplay, through the bound cache service or else a DOWNLOAD
                // intent with AUTOPLAY false. Live streams and non-downloadable items are skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(selectedTrackIndex);
                        if (item2 != null && item2.isDownloadable() && !item2.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item2.url);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", item2.url);
                                downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent path.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item2 = playlist.getItem(selectedTrackIndex);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.url);
                        }
                    }
                    break;
                // Both entries start the chosen track through playTrack.
                case 14:
                case 15:
                    playTrack(selectedTrackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the service's current track of this playlist; other
                // rows are ignored.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // For the current track, the service resets the track and the cached progress goes
                // to 0. For any other track, only the cached progress is reset, which needs the
                // cache service. The list is redrawn when something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean positionReset = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            audioService.resetTrack();

                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.urlAt(selectedTrackIndex), 0);
                            }
                            positionReset = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress2(playlist.urlAt(selectedTrackIndex), 0);
                            positionReset = true;
                        }

                        if (positionReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(selectedTrackIndex);
                        if (item2 != null) {
                            String deleteUrl = item2.url;
                            if (cacheService != null) {
                                cacheService.deleteCache(deleteUrl);
                            }
                            else {
                                Intent clearIntent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                clearIntent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", deleteUrl);
                                startService(clearIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return handled;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED replace the playlist with the manager's
     * copy, apply repeat and shuffle, sync it with the service and refresh the list. LOADED also
     * saves it and refreshes the controls, while EXPANDED ends the refresh animation. NOT_LOADED
     * starts an expansion instead, and an ERROR with ERROR_EXPANDING status ends the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean restoreServicePlaylist = false;
            if ("com.mivorio.dev516441.app746245.Radio211418.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked against the old playlist, before it is replaced. Afterwards the service
                // gets the new playlist when it had none or was on the equivalent one.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    restoreServicePlaylist = true;
                }
                // Both modes are read before the playlist is replaced, because getPlaylistMode
                // reads the current playlist's shuffle mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio211418_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    // The loaded playlist is written back to its file right away.
                    savePlaylistFile();
                    if (restoreServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // Resumes blinking when the service is paused on this playlist.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev516441.app746245.Radio211418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev516441.app746245.Radio211418.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    restoreServicePlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio211418_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    if (restoreServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only the ERROR action satisfies this condition.
            if (!"com.mivorio.dev516441.app746245.Radio211418.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev516441.app746245.Radio211418.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not one of its constants.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev516441.app746245.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Acts only while the service is playing this activity's playlist. STATE_CHANGED updates the
     * title, buttons, progress and blinking and redraws the list. POSITION_CHANGED moves the seek
     * bar and label, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws on null or on
                // an unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing: the service's text becomes the title, pause shows, blinking stops
                    // and progress goes to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped service clears the title unless the no_track placeholder is
                        // showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi restarts the ticker for the playing track.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused leaves the progress as it is, shows play and blinks the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change, so the rows match the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev516441.app746245.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position is in the same milliseconds the ticker uses.
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(seekPosition));
                return;
            }
            if ("com.mivorio.dev516441.app746245.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // Non-empty text that arrives while the service is stopped is blanked, unless
                    // the placeholder is showing. Empty or missing text shows no_track.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Only ERROR reaches the message; TRACK_CHANGED and other actions end here.
            if (!"com.mivorio.dev516441.app746245.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev516441.app746245.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

        }
    }

    // ==================================================
    // CacheSyncTask
    // ==================================================

    /**
     * Brings the cache states of the playlist's items in line with the cached files and the player.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Runs on a background thread over the activity's playlist, cache service and audio
         * service fields. Each downloaded item's saved flag is reconciled with the cache setting
         * and the file on disk. With a service connected, queued downloads are started, stale
         * PLAYING or STREAMING states become STOPPED, and the service's current track gets
         * STREAMING, PLAYING or PAUSED. The result says whether the list needs redrawing.
         */
        @Override
        final protected Boolean doInBackground(Void... unused) {
            boolean updateUi = false;

            if (playlist != null && cacheService != null) {
                // get the current cache settings
                boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist, items are compared with
                    // AudioItem.empty() instead of the service's item.
                    AudioItem currentItem = isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = playlist.size();
                    // The loop checks isCancelled() at each step, so the cancel in onStop ends the
                    // pass early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            // isSameTrack decides which row is the one the service is playing.
                            boolean matchesCurrentItem = item.isSameTrack(currentItem);

                            if (cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                // A saved entry stays saved only when caching is enabled and its
                                // file is present; otherwise it is unmarked.
                                if (cacheItem.saved) {
                                    if (!(isCacheEnabled && isCachedFileValid(cacheItem.fileName))) {
                                        cacheService.setSaved(url, false);
                                        updateUi = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCacheEnabled && isCachedFileValid(cacheItem.fileName)) {
                                        cacheService.setSaved(url, true);
                                    }
                                    else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    updateUi = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries are downloaded only when auto-download is on and
                                // the item is downloadable and not a live stream.
                                if (queueDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        cacheService.download(item.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !matchesCurrentItem)) {
                                    cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    updateUi = true;
                                }
                            }

                            // The service's current track of this playlist gets its live state:
                            // STREAMING or PLAYING while playing, PAUSED while paused. In any
                            // other state it is left unchanged.
                            if (isPlayingThisPlaylist && matchesCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updateUi = true;
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updateUi = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the saved flag is reconciled, using the same rules as
                    // above. Entries needing no change do not set the redraw flag.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    if (isCacheEnabled && isCachedFileValid(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setSaved(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isCacheEnabled && isCachedFileValid(cacheItem.fileName)) {
                                        cacheService.setSaved(url, true);
                                    }
                                    else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                updateUi = true;
                            }
                        }
                    }
                }
            }

            return updateUi;
        }

        /**
         * Runs on the UI thread and redraws the list only when the pass changed something and was
         * not cancelled.
         */
        @Override
        final protected void onPostExecute(Boolean needsUiUpdate) {
            if (!isCancelled() && needsUiUpdate) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        final protected void onCancelled() {
        }
    }

    // ==================================================
    // End of CacheSyncTask
    // ==================================================

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The fetch state is cleared on the calling thread; the dialog switch itself is posted to
        // the UI thread.
        currentTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // metadata is compared by reference with TrackMetadata.empty(). Real metadata
                    // extends the title with the song title and fills trackInfoShoutcast with five
                    // lines: status, current and unique listeners, peak, maximum, and bitrate.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String eol = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        // Item title "Station A" with song "Song B" gives "Station A", two line
                        // separators, then "Song B". An empty song title leaves the item title
                        // alone.
                        String description = metadata.getSongTitle();
                        if (description.length() > 0) {
                            String combined = trackInfoTitle + eol + eol + description;
                            trackInfoTitle = combined;
                        }
                        // A status of 0 reads as offline, and any other value as online.
                        String origin = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
                        origin += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol;
                        origin += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol;
                        origin += getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol;
                        origin += getString(R.string.metadata_bitrate, metadata.bitrate);
                        shoutcast = origin;
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;

                    // The tag fields are emptied, so the artist, album and year rows are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog(2) goes through onPrepareDialog, which reads the fields just set.
                    showDialog(2);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Builds "title (album, artist, year)" using only the parts present, then appends a space and
     * the URL when the item has one. A title "Song" with only year "1999" and no URL gives "Song
     * (1999)". Without a title, the URL alone is used. A non-empty result is wrapped in the
     * listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    String details = title;
                    details += " (";
                    // With album, artist and year, the details read "(Album, Artist, 1999)".
                    // Artist and year alone give "(Artist, 1999)", and album and year give
                    // "(Album, 1999)".
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", ";
                            details += artist;
                        }
                        if (hasYear) {
                            details += ", ";
                            details += year;
                        }
                    }
                    else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", ";
                            details += year;
                        }
                    }
                    else if (hasYear) {
                        details += year;
                    }
                    details += ")";
                    title = details;
                }

                trackTitle = title;

                // For example, "Song (1999)" gains a space and the URL when hasUrl() is true.
                if (item.hasUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.url;
                }
            }
            else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    trackTitle = item.url;
                }
            }
        }

        String result = trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
        return result;
    }

    /**
     * Request code 50 comes from the write-settings screen opened by
     * requestWriteSettingsPermission. If the permission was granted there and a request is still
     * pending, the request is retried, which may then ask for storage. Otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                // Both values must still be set; a cleared request (-1) is not retried.
                if (pendingSoundType != -1 && pendingSoundIndex != -1) {
                    applySoundWithPermission(pendingSoundType, pendingSoundIndex);
                }
            }
            else {
                pendingSoundType = -1;
                pendingSoundIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Publishes a fresh playlist with the same folder, modes and id through the manager's static
     * setter. It then asks the manager to expand it from the four track arrays and save the result
     * to the JSON file, and PLAYLIST_EXPANDED delivers it. The refresh animation runs until that
     * broadcast or an expansion error arrives.
     */
    private void expandPlaylist() {

        Intent playlistExpandIntent = new Intent("com.mivorio.dev516441.app746245.Radio211418.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio211418_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio211418/radio_playlist_746245_516441_211418";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist currentPlaylist = expander.build();
        Radio211418_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        playlistExpandIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILES_RES_ID", R.array.Radio211418_track_files);
        playlistExpandIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio211418_track_titles);
        playlistExpandIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio211418_track_descriptions);
        playlistExpandIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio211418_track_types);
        playlistExpandIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211418_playlist.json");
        playlistExpandIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistExpandIntent);
        startRefreshAnimation();
    }

    /**
     * Both buttons report to okHandler, which tells them apart by which. Back or an outside touch
     * reaches cancelHandler.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okHandler, DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okHandler)
                .setNegativeButton(android.R.string.cancel, okHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Records the request first, because every permission path finishes through pendingSoundType
     * and pendingSoundIndex. Without storage permission, the system request is made with the type
     * as request code, after a rationale dialog when Android asks for one. With the permission,
     * the sound is applied at once and the request is cleared.
     */
    private void applySoundWithPermission(int type, int trackIndex) {

        pendingSoundType = type;
        pendingSoundIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Android reports true here when the user has denied the permission before, so the
            // rationale dialog comes first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio211418.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingSoundIndex = -1;
                                break;
                            default:
                                pendingSoundType = -1;
                                pendingSoundIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingSoundIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // request types 1, 2 and 3 map to ringtone, notification and alarm sounds
            switch(type) {
                case 1:
                    setRingtoneFromTrack(trackIndex, 1);
                    break;
                case 2:
                    setRingtoneFromTrack(trackIndex, 2);
                    break;
                case 3:
                    // Alarm requests pass 4, which getSoundTypeName also expects for alarms.
                    setRingtoneFromTrack(trackIndex, 4);
                    break;
            }
            pendingSoundType = -1;
            pendingSoundIndex = -1;
        }

    }
    /**
     * Below Android 6 no runtime check is made and the result is true.
     */
    private boolean canWriteSystemSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Codes 1, 2 and 3 are the sound types used as request codes. On a grant they apply ringtone,
     * notification or alarm (type 4) to pendingSoundIndex. The pending request is cleared in every
     * case, including unrelated codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array counts as denied.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingSoundIndex, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingSoundIndex, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingSoundIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingSoundIndex = -1;
    }

    /**
     * Explains the need first. On OK it opens the system screen for this app's system-settings
     * permission with request code 50, which onActivityResult handles. Any other button or a
     * cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingSoundType = type;
        pendingSoundIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app746245"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingSoundType = -1;
                        pendingSoundIndex = -1;
                        break;
                    default:
                        pendingSoundType = -1;
                        pendingSoundIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingSoundIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Looked up lazily in onCreate and updatePlayPauseButtons and reused afterwards.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Checks in order: external storage mounted, playlist present, a valid position with an item,
     * not a live stream, and telephony for type 1. Each failing check shows its own toast; passing
     * all of them starts SetRingtoneService with the item, the playlist folder and the type. For
     * example, a live stream requested as alarm (4) reports unable_to_set_live_stream with the
     * alarm_sound name.
     */
    private void setRingtoneFromTrack(int position, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem playerItem = null;
                // An invalid position leaves playerItem null, which the item check below reports.
                if (playlist.isValidIndex(position)) {
                    playerItem = playlist.getItem(position);
                }
                if (playerItem != null) {
                    if (!playerItem.source.isLiveStream()) {
                        // Types other than 1 skip the telephony check, so notification and alarm
                        // sounds can be set on devices without a phone.
                        if (hasTelephony() || (type != 1)) {
                            Intent ringtoneIntent = new Intent(Radio211418.this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_ITEM", playerItem);
                            ringtoneIntent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(Radio211418.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        String errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(Radio211418.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String errorMessage = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(Radio211418.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                String errorMessage = getString(R.string.error_no_playlist);
                Toast.makeText(Radio211418.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(Radio211418.this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

}
