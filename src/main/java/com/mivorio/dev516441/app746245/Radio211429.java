/*
 * Shows a fixed radio playlist, plays it through a bound AudioService, and keeps the list, the
 * play/pause/stop buttons, the seek bar, the time label and the title in step with that service's
 * local broadcasts. In onCreate the playlist is either built at once from resource arrays or, when
 * its files can be expanded, loaded or expanded by the Radio211429_PlaylistManager service. Those
 * results come back through PlaylistManagerReceiver and are handed to the audio service by
 * syncServicePlaylist. onStart binds the audio and cache services and registers three local
 * receivers, and onStop undoes each of these, so every start must be paired with a stop. The track
 * context menu, the options menu and dialogs 2 and 3 add per-track actions: track info, sharing,
 * downloads and setting a sound. Permission answers are carried between callbacks in
 * pendingRequestType and pendingRequestItem.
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

import java.io.File;
import java.io.IOException;

public class Radio211429 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
     * can be reached, passing the key "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Obtained in onCreate. Every receiver in onStart is registered on this in-process broadcast
     * manager, and onStop must unregister through the same instance.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Null until playerConnection first connects. onStop unbinds but keeps this reference, and
     * only onDestroy sets it back to null, so code after a restart can still reach the last
     * service object.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart creates and registers it only when the field is
     * null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the return value of bindService from onStart, so it turns true as soon as the bind
     * request is accepted, before cacheConnection has connected. onServiceDisconnected and onStop
     * clear it.
     */
    private boolean cacheServiceBound;
    /**
     * Set by cacheConnection once the cache service connects. Several context menu actions start
     * AudioCacheService with an intent instead when this is still null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Registered and cleared with the same pairing as audioServiceReceiver, in onStart and onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Registered and cleared with the same pairing as audioServiceReceiver; it is how manager
     * results reach this screen.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Handles results from the playlist manager service. A loaded or expanded playlist replaces
     * the field, keeps the current shuffle mode with repeat set to OFF, and is passed to the audio
     * service. When nothing could be loaded an expansion is started, and a failed expansion stops
     * the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded playlist is also saved back through the manager and refreshes the playback
            // UI; the expanded branch below does neither.
            if ("com.mivorio.dev516441.app746245.Radio211429.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it tells whether the service
                // had no playlist or was on the previous one. Only in that case is the service
                // switched to the new playlist further down.
                boolean sameAsService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is reset to OFF on every load. Shuffle keeps what getPlaylistMode returns
                // from the old playlist, the service, or the SEQUENTIAL default, in that order.
                Playlist.RepeatMode playlistRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistShuffleMode = getPlaylistMode();
                // A null result leaves the screen on its old playlist and skips every update in
                // this branch.
                Playlist newPlaylist = Radio211429_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;
                    // The field already holds the new playlist when syncServicePlaylist runs, and
                    // its equals check relies on that order.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Hands the new playlist to the manager again and asks it to write
                    // Radio211429_playlist.json.
                    savePlaylist();
                    if (sameAsService) {
                        // syncServicePlaylist returns without handing over the playlist when the
                        // service holds one that matches neither instance. This step still
                        // switches the service whenever it had no playlist or was on the previous
                        // one.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Update the UI so prev/next buttons are used as needed.
                    updatePlaybackUi();
                    if (audioService != null) {
                        // While paused, progressRunnable does not run, so the blink timer is
                        // started to flash the time label instead.
                        if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            // If we're paused, then the timer won't be running - might
                            // need to switch it to visible
                            if (blinkTask != null)
                                blinkTask.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app746245.Radio211429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing to load, fire off a new expand
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app746245.Radio211429.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for a loaded playlist. The expanded playlist is not saved here,
                // because expandPlaylist already asks the manager to save after expanding.
                boolean sameAsService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode playlistRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistShuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio211429_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no playlist came back, so the spinner started by expandPlaylist
                // stops on every PLAYLIST_EXPANDED broadcast.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev516441.app746245.Radio211429.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to be done here
            } else if ("com.mivorio.dev516441.app746245.Radio211429.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Playlist manager service detected an error
                String statusString = intent.getStringExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS");
                // A missing status extra is ignored. A present one must name a PlaylistStatus
                // constant, otherwise valueOf throws IllegalArgumentException.
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only a failed expansion changes the screen, by stopping the spinner.
                        // Save and load errors leave it as it is.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService results, ringtone set and error.
     * Neither branch changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // The ringtone was set
            } else if ("com.mivorio.dev516441.app746245.SetRingtoneService.ERROR".equals(action)) {
                // The ringtone was not set - an error occurred
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles AudioCacheService records with the files
     * on disk and with the service's playback state. It returns whether any record changed, so
     * onPostExecute redraws the list at most once. It reaches the playlist and both services
     * through its activity field, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio211429 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Set whenever a cache record is changed, so onPostExecute can skip the redraw when
            // nothing changed.
            boolean anyChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per pass, so a change made during the pass takes
                // effect on the next one.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // Two loops follow. With an audio service, stale PLAYING or STREAMING states are
                // cleared and the current track's state is written. Without one, only the
                // downloaded files are checked.
                if (activity.audioService != null) {
                    // Decides which track, if any, may be marked as playing. For another playlist,
                    // each item is compared against AudioItem.empty() instead of the service's
                    // item.
                    boolean sameAsService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem =
                            sameAsService ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < itemCount; ++trackIndex) {
                        // Checked before each track, so cancel(true) from onStop ends the pass
                        // between tracks.
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item == null)
                            continue;

                        String uri = item.url;
                        boolean trackMatches = item.isSameTrack(currentItem);

                        // Verify any downloaded files are still there
                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A track marked saved loses that mark when its file is gone or
                            // caching has been disabled.
                            if (cacheItem.saved) {
                                // True only when caching is enabled and the record names a
                                // non-empty file that exists at getCachedPath. A record whose file
                                // was deleted from storage counts as missing.
                                boolean inCache = (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists());
                                if (!inCache) {
                                    activity.audioCacheService.setSaved(uri, false);
                                    anyChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean inCache = (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists());
                                if (inCache) {
                                    activity.audioCacheService.setSaved(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                anyChanged = true;
                            }
                            CacheItem.CacheState status = cacheItem.state;
                            // With auto download on, a queued track is downloaded, except tracks
                            // that are not downloadable or are live streams.
                            if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLiveStream()) {
                                    activity.audioCacheService.download(item.url);
                                }
                            }
                            else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING state for a track that isn't the one the
                                // service is cued up on is stale
                                if (!sameAsService || !trackMatches) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    anyChanged = true;
                                }
                            }
                        }

                        // Update the playback state if needed
                        if (sameAsService) {
                            if (trackMatches) {
                                CacheItem.CacheState newStatus;
                                // PLAYING and STREAMING both mean audio is running; isStreaming
                                // decides which of the two is recorded.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    else
                                        newStatus = CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    newStatus = CacheItem.CacheState.PAUSED;
                                } else {
                                    // Skips both setStatus and the change flag, so a stopped
                                    // service does not trigger a redraw by itself.
                                    continue;
                                }
                                activity.audioCacheService.setStatus(uri, newStatus);
                                anyChanged = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service no playback states are touched. A saved track whose
                    // file still exists is left alone and does not count as a change.
                    int itemCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < itemCount; ++trackIndex) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item == null)
                            continue;

                        String uri = item.url;

                        // Verify any downloaded files are still there
                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.saved) {
                                boolean inCache = (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists());
                                if (inCache) {
                                    continue;
                                }
                                activity.audioCacheService.setSaved(uri, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean inCache = (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists());
                                if (inCache) {
                                    activity.audioCacheService.setSaved(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                // Records in other states are neither checked nor counted as
                                // changes.
                                continue;
                            }
                            anyChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // False when there was no playlist or no cache service, or when nothing had to be
            // changed.
            return new Boolean(anyChanged);
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Boolean value) {
            // Runs on the UI thread, so the adapter can be notified here. A cancelled task, or a
            // pass with no changes, redraws nothing.
            boolean anyChanged = value.booleanValue();
            if (!isCancelled()) {
                if (anyChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts onto the controls, but only while the service is on
     * this screen's playlist. Broadcasts about any other playlist return at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws for an
                // unknown or missing name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button ahead of playback, resets the seek bar and
                    // time label to zero, and stops any blinking so the label stays visible.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused starts the blink timer so the time label flashes. Preparing, Playing
                    // and Stopped stop the timer and make the label visible again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    // Looks up the seek bar again because onStop clears that field. The title is
                    // cleared, unless it already shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null && currentTimeView != null) {
                            // Reset the current time view when not playing
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Update the list so drawables can be changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev516441.app746245.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0. The same value drives the seek bar and,
                    // formatted by TimeFormatter, the time label.
                    int position = intent.getIntExtra("com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev516441.app746245.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no-track string. Text that arrives while the
                // service is stopped clears the title to empty, but only when the current title is
                // set and is not the no-track string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // If there's text and we've stopped playing, reset the text
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev516441.app746245.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to be done here
            } else if ("com.mivorio.dev516441.app746245.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; when the message extra is missing the title
                // is left as it is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Lowercases the fixed name and appends a suffix, so "Radio" gives "radio_event".
     */
    private static String getEventName() {
        String eventName = "Radio";
        return eventName.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio211429_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int primaryColor) {
        // A vibrant color of -1 means none was found, so the controls keep their background. The
        // primary color is applied either way, and -1 there makes applyToolbarColor read the color
        // from the theme instead.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(primaryColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared parentChecker with this activity and the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // onCreate uses R.id.recycler from this layout without a null check, so audio_main must
        // contain it. The music_controls stub is optional.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used to register for local broadcasts
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio211429_activity_title);

        // Deferred inflation of the music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is inflated once with radio_controls. setInflatedId(View.NO_ID) leaves the
        // inflated root with the id it has in radio_controls instead of giving it the stub's id.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Get a handle to the play button and set a tap listener
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Each button is looked up only when its field is null, and each one found gets this
        // activity as its click listener; onClick then tells the buttons apart by view id.
        if (playButton != null)
            playButton.setOnClickListener(this);

        // Get a handle to the pause button and set a tap listener
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Get a handle to the stop button and set a tap listener
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Get a handle to the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Improve performance by saying contents won't affect layout size
        recyclerView.setHasFixedSize(true);

        // Kept in a field because savePlaylistPosition and refreshList use it to read and restore
        // the scroll position.
        listLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(listLayoutManager);

        // -1 marks the app name id as not yet resolved.
        if (appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);

        // Retrieve any state
        boolean restoringTrackInfo = false;
        // Restores what onSaveInstanceState wrote, under the same keys. A stored status text is
        // shown on the title at once.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track whose info was still being fetched when the state was saved counts as
            // restoring. Below, this sets the playlist load's maximum age to 0.
            restoringTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // Whether the spinner should start once the refresh menu item exists;
            // onCreateOptionsMenu acts on it.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        Intent startingIntent = getIntent();
        boolean startedFromNotification = false;
        if (startingIntent != null) {
            // -1 means no track was requested. refreshList or onServiceConnected plays a requested
            // index once and then sets this back to -1.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startedFromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }
        // Track 0 plays automatically only on a fresh launch: not after a configuration change or
        // a restore, and not when the screen was opened from the notification.
        if (savedInstanceState != null || startedFromNotification)
            autoPlayOnStart = false;
        else
            autoPlayOnStart = true;

        // Asset folder for this screen's tracks. The track-info lookup falls back to the same
        // folder before the playlist has loaded.
        final String playlistKey = "Radio211429/radio_playlist_746245_516441_211429";

        // Check whether the playlist manager is already loading the playlist
        if (Radio211429_PlaylistManager.isLoading(this)) {
            // Do nothing - the service will notify the UI when it's done
            if (savedInstanceState == null) {
                // On a fresh start while a load is already running, expandability is worked out
                // here so the refresh action is offered. After a restore, the saved flags are
                // kept.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio211429_track_types,
                        R.array.Radio211429_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the spinner now. PLAYLIST_EXPANDED, or an expansion error,
            // stops it.
            if (Radio211429_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            // Expandable track lists are loaded from Radio211429_playlist.json by the manager
            // service. Otherwise the playlist is built at once from the four resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio211429_track_types,
                    R.array.Radio211429_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. A load made while a track info dialog is shown or being
                // restored passes 0 instead.
                long playlistMaxAgeMsecs = showingTrackInfo || restoringTrackInfo ? 0 : 86400000L;
                // We have files that potentially need to be expanded, so we'll load the
                // current manifest, if it exists
                Intent intent = new Intent("com.mivorio.dev516441.app746245.Radio211429.PlaylistManager.action.LOAD", null, this, Radio211429_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211429_playlist.json");
                intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistMaxAgeMsecs);
                // The result arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on
                // playlistManagerReceiver, which onStart registers.
                startService(intent);
            } else {
                // The expander reads files, titles, descriptions and types from matching resource
                // arrays. It gets the same folder, modes and class-name id that expandPlaylist
                // uses, with repeat OFF.
                Playlist.PlaylistExpander baseExpander = new Playlist.PlaylistExpander(this);
                baseExpander.folder = playlistKey;
                Playlist.PlaylistExpander expander = baseExpander.fromResources(
                        this,
                        R.array.Radio211429_track_files,
                        R.array.Radio211429_track_titles,
                        R.array.Radio211429_track_descriptions,
                        R.array.Radio211429_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();

                // Creates the adapter and may start auto play, but only if the service is already
                // bound. Otherwise onServiceConnected handles auto play.
                refreshList();
            }
        }

        // Hardware volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // If there is an attached content ad, request it
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The display rotation is stored in the rotation field; it stays -1 when no display is
        // returned.
        if (display != null)
            rotation = display.getRotation();

        // Apply the toolbar theme colors
        applyToolbarColor(-1);
    }

    /**
     * Last vibrant color reported by onToolbarSwatchReady, used as the background of the music
     * controls.
     */
    private int toolbarColor;
    int appNameId = -1;
    /**
     * Mirrors the text last given to setTrackTitle and is saved as "StatusText". The receivers
     * compare it with the no-track string.
     */
    private String statusText;

    /**
     * Colors the play, pause and stop icons and the title and time text with primaryColor. -1
     * means take the text color of the toolbar theme; when that theme attribute is unset, the
     * previous primaryColor stays. secondaryColor starts equal to primaryColor and is then derived
     * from the theme when one is set.
     */
    private void applyToolbarColor(int primaryColor) {
        if (primaryColor == -1) {
            int colorTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (colorTheme != 0) {
                Context themeContext = ThemeUtils.getThemedContext(this, colorTheme);
                this.primaryColor = ThemeUtils.getTextColor(themeContext);
            }
        } else
            this.primaryColor = primaryColor;
        this.secondaryColor = this.primaryColor;
        int colorTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (colorTheme != 0) {
            Context themeContext = ThemeUtils.getThemedContext(this, colorTheme);
            this.secondaryColor = ThemeUtils.getSecondaryColor(themeContext, this.primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stores the text even when no view is found, so onSaveInstanceState and the receivers still
     * see it. The view is looked up lazily because onStop and playTrackAt clear trackTitleView.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Looked up lazily, like the title view. Nothing is shown when the layout has no time_current
     * view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Cleared in onStop and looked up again only by the Stopped state. While it is null, position
     * updates go to the time label alone.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Sound request kind (RINGTONE_REQUEST, NOTIFICATION_REQUEST or ALARM_REQUEST) that is waiting
     * for a permission answer, with pendingRequestItem holding the track position. -1 in both
     * means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestItem = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    /**
     * Created on first use by showToast and reused after that.
     */
    private Toast toast = null;
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceStarting is set while a bind has been requested but has not connected, so onStart
     * does not bind twice. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These flags decide which ringtone, notification, alarm and share entries the track context
     * menu offers, and whether the matching actions run.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility the blink runnable applies on its next tick; it is flipped on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from loader callbacks run
     * on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    private int rotation = -1;
    /**
     * Track index requested through the starting intent's AutoPlayTrack extra, or -1 for none.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it shares the playlist with the service and runs any
     * pending auto play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // audioService stays set after onStop unbinds; only onDestroy clears it.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;

            // Refreshes first, so a track already playing from this playlist shows at once.
            updatePlaybackUi();

            if (audioService != null) {
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    // If we're paused, then the timer won't be running - might
                    // need to switch it to visible
                    if (blinkTask != null)
                        blinkTask.start();
                }
            }

            // Load the playlist into service
            if (playlist != null && audioService != null) {
                // If there is no playlist in the service, send over ours
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's playlist
                // without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // There is an existing playlist - if ours matches it, then let's use it
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance keeps its current index and playback
                        // state, and the adapter is switched to that instance too.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    } else {
                        // Service has a different playlist
                    }
                }

                // Auto play starts only when the service is stopped, or paused on another
                // playlist; it never interrupts a playing service. A requested track and the
                // start-of-list auto play are both used up even when canPlay is false.
                boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist());
                // A requested track takes priority over playing from track 0.
                if (autoPlayTrack >= 0) {
                    if (canPlay)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canPlay)
                        playTrackAt(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps the last reference.
            serviceBound = false;
        }
    };

    /**
     * Polls the service every second while it plays, updating the seek bar and the time label. It
     * reposts itself only while isPlaying stays true, and a position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Posting stops as soon as playback stops; updatePlaybackUi starts the chain
                    // again.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(this, 1000);
                }
            }
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;
            // The cache file is set to audio_cache.dat before loadCacheIfNeeded is called with
            // Radio211429_cache.dat.
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.loadCacheIfNeeded("Radio211429_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // Drops the cache handle along with the bound flag.
            audioCacheHandle = null;
        }
    };

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is on this playlist; in every other case play shows, including while another
     * playlist is playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean playlistPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playlistPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playlistPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reading the preference on every start picks up changes made while the screen was in the
        // background.
        playerMode = PodcastPreferences.getPlaybackMode(this);
        // Binds only when neither bound nor binding, which keeps repeated starts from stacking
        // connections.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent playIntent = new Intent("com.mivorio.dev516441.app746245.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The return value of bindService becomes the flag, so a refused bind is tried again on
        // the next start.
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created and registered only when its field is null, which onStop
        // guarantees after it unregisters.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app746245.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app746245.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app746245.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app746245.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app746245.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.mivorio.dev516441.app746245.Radio211429.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter2.addAction("com.mivorio.dev516441.app746245.Radio211429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter2.addAction("com.mivorio.dev516441.app746245.Radio211429.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter2.addAction("com.mivorio.dev516441.app746245.Radio211429.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter2.addAction("com.mivorio.dev516441.app746245.Radio211429.PlaylistManager.broadcast.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter2);
        }

        // Returns early until the first connection. After a restart, it refreshes the controls
        // from the kept service reference.
        updatePlaybackUi();
    }

    /**
     * True while the track info dialog is shown. Its OK button and cancel clear it, and it is
     * saved as ShowingTrackInfo.
     */
    boolean showingTrackInfo;
    private AudioCacheHandle audioCacheHandle;
    /**
     * The screen's playlist. It is replaced by manager results or by the service's matching
     * instance, and shared with the service through setPlaylist.
     */
    private Playlist playlist;
    /**
     * Scroll offset of the track info dialog, saved when the dialog is shown and applied again by
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog, filled before showDialog(2) and shown by onPrepareDialog.
     * An empty or null field hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated by onCreateDialog(2); onPrepareDialog and onSaveInstanceState read views from it.
     */
    private View trackInfoView;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask refreshTask;

    private boolean playlistExpandable;
    /**
     * Track whose info dialog 3 is fetching. It is saved as GettingTrackInfo and restored in
     * onCreate.
     */
    AudioItem pendingTrackItem;
    /**
     * Loader fetching track info. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    LoaderTask pendingTask;
    /**
     * True when a spinner start is waiting for the refresh menu item. It is cleared once the
     * spinner shows or is stopped.
     */
    private boolean refreshSpinning;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and set back to null when the refresh
     * action is removed.
     */
    private MenuItem refreshMenuItem;
    private boolean autoPlayOnStart;
    /**
     * Whether the options menu keeps the refresh item; it is set only for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * Set when a non-configuration instance is retained and cleared on every pause.
     */
    private boolean retainingInstance;
    /**
     * URL of the last stream whose metadata fetch failed with -1 or -3; isNewTrackInfo refuses to
     * fetch it again.
     */
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager listLayoutManager;

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback state are stored on every pause so refreshList can
        // restore the list position later.
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The ad refresh on restart happens only for an expandable playlist.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    /**
     * Each tick flips the time label between visible and invisible. The Paused state starts the
     * timer; the receiver's other states stop it and set the label visible, and onStop stops it.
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

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop, unless the manager is already saving.
        if (playlistExpandable && !Radio211429_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelled with interruption; CacheSyncTask checks isCancelled between tracks.
        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        // Unbinding while serviceStarting is set also covers a bind that has not connected yet.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        // Each receiver is unregistered and set to null, so the next onStart registers a fresh
        // one.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The title view and seek bar are looked up again after the next start; the other cached
        // views are kept.
        trackTitleView = null;
        seekBar = null;
        // stopRefreshSpinner also clears refreshSpinning, so a pending spinner start does not
        // survive a stop.
        stopRefreshSpinner();
        if (blinkTask != null)
            blinkTask.stop();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running track info fetch and drops the service reference that onStop kept.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the same content ad layout that onCreate uses.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Refreshes the title, time label, play/pause buttons and the one-second progress polling from
     * the service. It acts only when the service is on this playlist, and does nothing before the
     * service connects.
     */
    private void updatePlaybackUi() {

        // Verify we have an audio service
        if (audioService == null)
            return;

        // If the current audio service is playing the current playlist,
        if (isPlayingThisPlaylist()) {

            // With a track loaded, the title is taken from the service only when the title view
            // has not been looked up yet, as after playTrackAt or onStop clears it.
            if (audioService.hasTrack()) {
                // Update the track title if we don't have one
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                // Get the current position
                int position = audioService.getPosition();

                // -1 means the service has no position, so 0:00 is shown.
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                // While the audio is playing, keep updating the track position
                if (audioService.isPlaying()) {
                    // Starts progressRunnable, which then reposts itself every second while
                    // playback lasts.
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // Update our play/pause UI
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Populates the context menu for a track in the list
     * @param menu The context menu to be shown
     * @param position The position of the track in the list
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Positions outside the playlist get no entries. Each entry's group id picks the action in
        // onContextItemSelected and its item id carries the list position: group 6 is track info,
        // 1 ringtone, 2 notification sound, 3 alarm sound and 4 share.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add a context menu to set this as the current ringtone
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            // Add a context menu to set this as the current notification sound
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            // Add a context menu to set this as the current alarm sound
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            // Add a context menu to share this track
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            if (item != null) {
                // current is true only when the service is on this playlist and its current index
                // is this row. The cache record passed on is null without a cache service.
                boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                PlaylistAdapter.addTrackEntries(menu, position, item, current, current && audioService.isPlaying(),
                        audioCacheService != null ? audioCacheService.getCacheItem(item.url) : null);
            }
        }
    }

    /**
     * Plays the track at the specified position
     * @param index The position of the track in the list
     */
    private void playTrackAt(int index) {
        // The playlist's current index is set first, even when the service is missing, so a later
        // play starts at this track.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The item comes from the adapter, so nothing plays before refreshList has created it, or
        // for an index the adapter returns no item for.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {

                // The service gets this playlist with auto play off, then a play intent carrying
                // the track index.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Clearing trackTitleView makes updatePlaybackUi take the title from the service
                // again.
                trackTitleView = null;

                // When the service is not bound, binding with the play intent leads to
                // onServiceConnected, which refreshes the UI. Otherwise the UI is refreshed at
                // once.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        final int viewId = view.getId();

        // Play resumes at the playlist's current index, or at 0 without a playlist, and sends
        // player type 3 with the intent.
        if (viewId == R.id.play) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            // Pause and stop are plain service intents and are sent only when a service reference
            // exists.
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            // Previous and next go to the service while it is on this playlist. Otherwise only the
            // playlist's own index moves and the list is redrawn, with a toast when there is no
            // playlist.
            if (isPlayingThisPlaylist()) {
                Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousIntent);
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
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    // The advance is marked MANUAL to tell it apart from automatic advancing.
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // SEQUENTIAL turns shuffle on. SHUFFLE, and any other mode because the default label
            // sits on that case, turns it off.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            switch (shuffleMode) {
                case SEQUENTIAL:
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    break;
                default:
                case SHUFFLE:
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or repeat mode
            // counts as OFF.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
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
     * Builds the "listening to" text for a track. With a title, artist, album and year are joined
     * in parentheses in that order; for example title "Song", artist "Band", no album and year
     * "1999" give "Song (Band, 1999)". The URL follows after a space when hasUrl is true.
     */
    private String buildShareText(AudioItem track) {
        String trackData = "";
        if (track != null) {
            if (track.title != null && track.title.length() > 0) {
                String artistName = track.artist;
                String albumName = track.album;
                String year = track.year;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String artistAlbum = track.title + " (";
                    if (hasArtist) {
                        artistAlbum += artistName;
                        artistAlbum = hasAlbum ? artistAlbum + ", " + albumName : artistAlbum;
                        artistAlbum = hasYear ? artistAlbum + ", " + year : artistAlbum;
                    } else if (hasAlbum) {
                        artistAlbum = artistAlbum + albumName;
                        artistAlbum = hasYear ? artistAlbum + ", " + year : artistAlbum;
                    } else if (hasYear) {
                        artistAlbum = artistAlbum + year;
                    }
                    artistAlbum = artistAlbum + ")";
                    trackData = artistAlbum;
                } else {
                    trackData = track.title;
                }
                if (track.hasUrl()) {
                    if (trackData.length() > 0)
                        trackData = trackData + " ";
                    trackData = trackData + track.url;
                }
            } else if (track.url != null && track.url.length() > 0) {
                // Without a title only the URI is shared. With neither, the text stays empty.
                trackData = track.url;
            }
        }
        // The built text is put into the listening_to format string; when nothing could be built,
        // the result is empty.
        String text = trackData.length() > 0 ? getString(R.string.listening_to, trackData) : "";
        return text;
    }

    /**
     * Called when an item of the track context menu has been selected
     * @param item The selected context menu option
     * @return True to consume the action, false to bubble it
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position stored by onCreateTrackContextMenu. Items with id -1 go to
        // the superclass.
        final int position = item.getItemId();

        // If valid range, see which action was selected
        if (position != -1) {

            // Based on the group, try to execute an action
            int groupId = item.getGroupId();
            // Cases that end in return true skip the analytics calls after the switch. Only case
            // 11 after a successful request, and cases 14 and 15, break out to them.
            switch (groupId) {
                // The current track of this playlist is reset in the service and its cache
                // progress set to 0; any other track only has its cache progress reset. The list
                // is redrawn whenever something was reset.
                case 18: {
                    // Mark as unplayed
                    if (audioService != null && playlist != null) {
                        boolean sameAsService =
                                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (sameAsService) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetTrack();
                            if (audioCacheService != null)
                                audioCacheService.setProgress2(playlist.urlAt(position), 0);
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.urlAt(position), 0);
                            sameAsService = true;
                        }
                        if (sameAsService) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                // Download then play. A PLAY intent carries the track index, player type 3, the
                // playlist id, the manager's action prefix, the title and a pending load intent
                // for Radio211429_playlist.json, and is passed to the cache download as its
                // autoplay intent.
                case 11: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLiveStream()) {
                            // Separate request codes come from IdGenerator for the play and load
                            // PendingIntents, since PendingIntents with the same request code and
                            // equal intents resolve to the same one.
                            int requestCode = IdGenerator.next();
                            final int contextIndex = position;
                            Playlist contextPlaylist = playlist;
                            String trackTitle = selectedItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev516441.app746245.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", contextIndex);
                            playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
                            if (contextPlaylist != null)
                                playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_ID", contextPlaylist.id);
                            playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_MANAGER_PREFIX", Radio211429_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty())
                                playIntent.putExtra("com.mivorio.dev516441.app746245.extra.TITLE", trackTitle);
                            Intent loadIntent = Radio211429_PlaylistManager.createLoadIntent(this, "Radio211429_playlist.json");
                            playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // Without a bound cache service, the download is requested through an
                            // intent with AUTOPLAY true and the same pending intent.
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selectedItem.url, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", selectedItem.url);
                                    cacheIntent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                // Breaking out runs the analytics calls. When getService returned
                                // null, a toast reports it instead.
                                break;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    return true;
                }
                // Download only: the same downloadable, non-live check as above, with AUTOPLAY
                // false on the fallback intent.
                case 12: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLiveStream()) {
                            if (audioCacheService != null)
                                audioCacheService.download(selectedItem.url);
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", selectedItem.url);
                                cacheIntent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    return true;
                }
                // Cancelling needs a bound cache service; there is no intent fallback here.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.url);
                        }
                    }
                    return true;
                }
                // Deletes the cached copy, through the bound service or a DELETE intent when it is
                // not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // Remove a downloaded track
                            if (audioCacheService != null)
                                audioCacheService.deleteCache(selectedItem.url);
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", selectedItem.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    return true;
                }
                // Stores the track and opens dialog 3, whose onPrepareDialog starts the info
                // fetch.
                case 6: {
                    // Show the track info for a specific track
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            selectedItem.source.isLiveStream();
                            pendingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    return true;
                }
                // Both groups play the chosen track and then run the analytics calls.
                case 14:
                case 15: {
                    // Play a specific track
                    playTrackAt(position);
                    break;
                }
                // Pause and stop act only when the row is the service's current track on this
                // playlist.
                case 16: {
                    // Pause a specific track, if it's playing
                    boolean sameAsService = audioService != null && playlist != null &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (sameAsService) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                }
                case 17: {
                    // Stop a specific track, if it's playing
                    boolean sameAsService = audioService != null && playlist != null &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (sameAsService) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                }
                // Ringtone, notification and alarm follow the same path. With the system settings
                // write permission, setSoundWithPermission checks storage access next; without it,
                // the user is first asked to grant it through the system screen.
                case 1: {
                    // Download and set as ringtone
                    if (ringtoneAllowed) {
                        // Setting sounds needs the WRITE_SETTINGS permission, so ask the user
                        // to grant it if it hasn't been granted yet
                        boolean writeSettingsGranted = canWriteSettings();
                        if (writeSettingsGranted) {
                            setSoundWithPermission(RINGTONE_REQUEST, position);
                        } else {
                            requestWriteSettingsThenSetSound(RINGTONE_REQUEST, position);
                        }
                    }
                    return true;
                }
                case 2: {
                    // Download and set as notification
                    if (notificationAllowed) {
                        boolean writeSettingsGranted = canWriteSettings();
                        if (writeSettingsGranted) {
                            setSoundWithPermission(NOTIFICATION_REQUEST, position);
                        } else {
                            requestWriteSettingsThenSetSound(NOTIFICATION_REQUEST, position);
                        }
                    }
                    return true;
                }
                case 3: {
                    // Download and set as alarm
                    if (alarmAllowed) {
                        boolean writeSettingsGranted = canWriteSettings();
                        if (writeSettingsGranted) {
                            setSoundWithPermission(ALARM_REQUEST, position);
                        } else {
                            requestWriteSettingsThenSetSound(ALARM_REQUEST, position);
                        }
                    }
                    return true;
                }
                // An empty share text falls back to listening_to with the app name.
                case 4: {
                    // Share a track
                    if (shareAllowed) {
                        String trackInfo = "";
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                trackInfo = buildShareText(selectedItem);
                                if (trackInfo.length() == 0)
                                    trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                }
                // Groups not handled here go to the superclass.
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            getEventName();
            getActivityTitleForAnalytics();
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The playlist is set on the manager before the SAVE intent starts, the same order
     * expandPlaylist uses.
     */
    private void savePlaylist() {
        String filename = "Radio211429_playlist.json";
        Intent intent = new Intent("com.mivorio.dev516441.app746245.Radio211429.PlaylistManager.action.SAVE", null, this, Radio211429_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", filename);
        Radio211429_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track
     * selected when the service was playing a matching playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers set the playlist field to newPlaylist before calling, so the equals check
        // below compares the service's playlist with the new instance.
        if (audioService != null && newPlaylist != null) {
            // With no playlist in the service, the new one is handed over directly, without
            // mapping the index.
            Playlist curPlaylist = audioService.getPlaylist();
            if (curPlaylist != null) {
                Playlist.ensureInitialized();
                // If the service already holds this very instance, there is no index to map; its
                // playback state is still copied below.
                if (!curPlaylist.equals(playlist)) {
                    // A service on an unrelated playlist is left alone: neither the index nor the
                    // service's playlist changes.
                    if (!curPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int curTrackIdx = curPlaylist.getCurrentIndex();
                    // When the service's index still points at its current item, that same index
                    // is applied to the new playlist. Otherwise, for example index -1 with current
                    // item X, X is searched in the new playlist, first as an item and then by URL:
                    // finding it at 6 makes 6 current, and a miss gives -1, which isValidIndex
                    // rejects, so the index is left unchanged.
                    if (curTrackIdx == -1 || !AudioItem.areSame(curPlaylist.getItem(curTrackIdx), audioService.getCurrentItem())) {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            curTrackIdx = newPlaylist.indexOf(curItem);
                            // If we didn't find it with a direct match, look for it by URI
                            if (curTrackIdx == -1)
                                curTrackIdx = newPlaylist.indexOf(curItem.url);
                        } else {
                            curTrackIdx = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(curTrackIdx))
                        newPlaylist.setCurrentIndex(curTrackIdx);
                }
                // Take over the playback state from the service
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service had no playlist or held a matching one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Sets a playlist with this screen's folder, shuffle mode, repeat OFF and class-name id on the
     * manager. It then asks the manager to expand the four resource arrays and save to
     * Radio211429_playlist.json afterwards. The spinner runs until PLAYLIST_EXPANDED or an
     * expansion error arrives.
     */
    private void expandPlaylist() {
        String filename = "Radio211429_playlist.json";
        // The intent targets the application context rather than the activity.
        Intent intent = new Intent("com.mivorio.dev516441.app746245.Radio211429.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio211429_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio211429/radio_playlist_746245_516441_211429";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // This local playlist shadows the field, which stays unchanged until the manager reports
        // back.
        Playlist playlist = expander.build();
        Radio211429_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILES_RES_ID", R.array.Radio211429_track_files);
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio211429_track_titles);
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio211429_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio211429_track_types);
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, or gives the existing one the current playlist. It then
     * scrolls to the position savePlaylistPosition stored, or 0 by default.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio211429));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the last list position
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (listLayoutManager != null)
                listLayoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {

            // A requested track plays only if the service is stopped, or paused on another playlist.
            // The request is used up either way.
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService))
                    playTrackAt(0);
            } else
                return;
            // autoPlayOnStart is cleared once a service is known, whether or not playback started.
            // Without a service, both requests wait for onServiceConnected.
            autoPlayOnStart = false;
        }

    }

    /**
     * Takes the playlist's shuffle mode first, then the service's, and falls back to SEQUENTIAL
     * when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies repeat to the service and to the playlist, then stores the mode name under
     * REPEAT_MODE in the shared AudioActivity preferences with a synchronous commit. A null or
     * empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Store the current option for Shuffle/Repeat so we can restore it upon the next use
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516441.app746245.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * -1 means no row is fully visible and is stored as 0.
     */
    private void savePlaylistPosition() {
        if (listLayoutManager != null) {
            int listIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // playerState and currentTrack are written only when there is a playlist.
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
     * True whenever the service holds a playlist that isSamePlaylist matches, whether or not audio
     * is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Sets the shuffle mode on both the screen's playlist and the service's, which may be the same
     * instance, and stores it under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        // This local shadows the field and holds the service's playlist.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        // Store the current option for Shuffle/Repeat so we can restore it upon the next use
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516441.app746245.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }

    }

    /**
     * Reports a phone unless the TelephonyManager says PHONE_TYPE_NONE. Without a manager, a phone
     * is assumed.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = true;
        if (manager != null) {
            int deviceType = manager.getPhoneType();
            if (TelephonyManager.PHONE_TYPE_NONE == deviceType)
                hasTelephony = false;
        }
        return hasTelephony;
    }

    private void startRefreshSpinner() {
        // Without a menu item, remember to start once the action is ready
        if (refreshMenuItem == null) {
            refreshSpinning = true;
            return;
        }
        // Expanding the refresh item's action view shows the spinner. refreshSpinning is cleared
        // once it shows, so onSaveInstanceState records only a start that is still waiting for the
        // menu.
        MenuItemCompat.expandActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    private void stopRefreshSpinner() {
        // Don't perform any work if we're not attached to anything
        if (refreshMenuItem == null) {
            refreshSpinning = false;
            return;
        }
        MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys match those read in onCreate. The scroll offset is written only while the dialog is
     * shown; otherwise no offset is stored and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // onPause clears this flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Dialog 2 shows track info and dialog 3 a cancellable progress dialog. Their contents are
     * filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Show track info for tracks that have metadata
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                int layoutId = R.layout.audio_track_info;
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = layoutInflater.inflate(layoutId, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears showingTrackInfo, so it is
                                // not saved and restored.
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
            // Progress dialog while the track info is retrieved
            case 3:
                ProgressDialog waiting = new ProgressDialog(this);
                waiting.setMessage(getString(R.string.getting_track_info));
                waiting.setIndeterminate(true);
                waiting.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes dialog 3, so the next
                        // showDialog(3) creates it afresh. Nothing happens when no fetch is
                        // running.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return waiting;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // The title always shows, with a placeholder when empty. Artist, album, year,
                // shoutcast and description each show their heading, divider and text only when
                // non-empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Posted so the saved trackInfoScrollY is applied after the dialog has
                            // laid out its content.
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
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                }
                break;
            case 3:
                // Picks a fetcher by track kind. Live streams read station metadata with
                // TrackInfoLoader unless that URL failed before, asset files read tags with
                // AssetInfoTask, and other tracks use StreamInfoLoader. A successful fetch removes
                // dialog 3 and opens dialog 2.
                final AudioItem item = this.pendingTrackItem;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        // Only query streams whose metadata hasn't failed before
                        if (isNewTrackInfo(item.url)) {
                            pendingTrackItem = item;
                            TrackInfoLoader.FetchCallback callback = new TrackInfoLoader.FetchCallback() {
                                @Override
                                public void onMetadata(TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String url, int errorCode) {
                                    // Remember a stream whose metadata could not be read: not a
                                    // status page (-1) or no page (-3). A timeout (-2) may pass.
                                    if (errorCode == -1 || errorCode == -3)
                                        lastBadHtml = url;
                                }
                            };
                            TrackInfoLoader fetcher = new TrackInfoLoader(callback);
                            pendingTask = fetcher;
                            fetcher.execute(item.url);
                        } else {
                            // A URL that failed before gets the dialog at once, with empty
                            // metadata.
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoCallback tagsCallback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                // A file without readable tags shows its title and description
                                // only.
                                final String title = info != null ? info.title : null;
                                final String artist = info != null ? info.artist : "";
                                final String album = info != null ? info.album : "";
                                final String year = info != null ? info.year : "";
                                pendingTask = null;
                                pendingTrackItem = null;
                                // Dialog and field changes are posted to uiHandler so they run on
                                // the main thread.
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask fetcher = new AssetInfoTask(tagsCallback);
                            pendingTask = fetcher;
                            try {
                                String filename = item.url;
                                String folder = playlist != null ? playlist.folder : "Radio211429/radio_playlist_746245_516441_211429";
                                // Folder "audio" and file "intro.mp3" give "audio/intro.mp3". A
                                // null or empty folder uses the file name alone. Before the
                                // playlist has loaded, the screen's own folder is used.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                                // openFd throws for a missing or compressed asset, which lands in
                                // the catch below.
                                fetcher.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On failure the pending state is cleared and the progress dialog
                                // is replaced by a toast.
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Radio211429.this,
                                                    R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoLoader fetcher = new StreamInfoLoader(tagsCallback);
                            pendingTask = fetcher;
                            fetcher.execute(item.url);
                        }
                    }
                } else {
                    // With no pending track, the progress dialog is removed and a toast is shown
                    // instead.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Radio211429.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * False for a null URL or for the last URL whose metadata failed; any other URL may be
     * fetched.
     */
    private boolean isNewTrackInfo(String url) {
        boolean newInfo = url != null && !url.equals(lastBadHtml);
        return newInfo;
    }

    /**
     * Clears the pending fetch, then fills the dialog fields and shows dialog 2 on the UI thread.
     * With metadata, the song title goes under the item's title after a blank line: "Station" and
     * song "Tune" give "Station", two line separators, then "Tune".
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String sep = System.getProperty("line.separator");
                    // Metadata counts only when it is not the TrackMetadata.empty() result,
                    // compared by reference.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                                item.title + sep + sep + metadata.getSongTitle() : item.title;
                        // One line each for online status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate; a status of 0 reads as
                        // offline.
                        String shoutcastText =
                                getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + sep +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = shoutcastText;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(item.url);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean preparedMenu = super.onPrepareOptionsMenu(menu);
        return preparedMenu;
    }

    /**
     * Called when the options menu is created
     * @param menu The options menu to populate
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        // Add our extra menu items to the list
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // With shareMenuVisible, the share item is always shown as an action with the share icon;
        // otherwise it is removed.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the option
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed. A spinner requested before the menu existed
        // starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            // Clearing the item reference makes later spinner calls only record the flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Called when the user clicks on an item in the options menu
     * @param item The selected menu item
     * @return True to consume the action, false to bubble the action up to the next event listener
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledItem = false;
        switch (item.getItemId()) {

            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handledItem = true;
                break;
            // Stores the scroll position before expanding, so refreshList can restore it when the
            // expanded playlist arrives.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handledItem = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_single:
                // Repeat the current track
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handledItem = true;
                }
                break;
            case R.id.repeat_mode_all:
                // Repeat all tracks
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handledItem = true;
                }
                break;
            case R.id.repeat_mode_off:
                // Turn off repeat
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handledItem = true;
                }
                break;
            // Prefers the service's now-playing text and current URL, skipping the no-track
            // string. Without a service track, the playlist's current item goes through
            // buildShareText. An empty result falls back to the app name.
            case R.id.share:
            {
                String status = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasUrl()) {
                        if (status.length() > 0)
                            status += " ";
                        status += item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    status = buildShareText(currentItem);
                }
                String trackInfo = "";
                if (status.length() == 0)
                    trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                else
                    trackInfo = status;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(shareIntent);
                handledItem = true;
                break;
            }
            case R.id.stop:
                // Stop the audio to be played
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handledItem = true;
                break;
            default:
                break;
        }

        // Try to handle it as a generic action
        if (!handledItem) {

            // If we didn't handle the action, pass it up to the parent class to try to handle it
            // as a generic action
            if (super.onOptionsItemSelected(item)) {
                // Items handled neither here nor by the superclass return false.
                handledItem = true;
            }
        }

        return handledItem;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. A back
     * press or outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    private void requestWriteSettingsThenSetSound(int type, int position) {
        // If an OK-button is returned by user, then we'll show the system dialog to allow
        // write-permissions, then continue with the specified operation in onActivityResult()
        pendingRequestType = type;
        pendingRequestItem = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Any answer other than positive drops the pending request.
                                pendingRequestType = -1;
                                pendingRequestItem = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system settings screen for this package with request
                                // code 50, which onActivityResult checks.
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                i.setData(Uri.parse("package:com.mivorio.dev516441.app746245"));
                                startActivityForResult(i, 50);
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestItem = -1;
                    }
                });
    }

    /**
     * Checks the storage permission, asking for it with a rationale dialog when needed, and runs
     * setItemAsSound once it is granted. The request type doubles as the permission request code,
     * so onRequestPermissionsResult can tell ringtone, notification and alarm apart.
     */
    private void setSoundWithPermission(int type, int position) {
        // Remember the request until the storage permission has been answered
        pendingRequestType = type;
        pendingRequestItem = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String dialogMessage = getString(R.string.file_save_permission_request);
                showConfirmDialog(dialogMessage,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingRequestItem = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio211429.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestItem = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Radio211429.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // We have permission to continue, so execute the requested function and reset state
            switch (pendingRequestType) {
                // Types 1, 2 and 3 map to the matching RingtoneManager type; any other value sets
                // nothing.
                case RINGTONE_REQUEST:
                    setItemAsSound(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST:
                    setItemAsSound(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST:
                    setItemAsSound(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingRequestItem = -1;
        }
    }

    /**
     * Below API level 23 there is no runtime check, and true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handle the Write Settings result
        if (requestCode == 50) {
            // See if we can write settings now
            boolean canWrite = canWriteSettings();
            // A pending request needs both the type and the position; after a grant it continues
            // with the storage check.
            if (canWrite) {
                // When the user has granted write permission, there is a pending request to set a
                // sound, so perform it now
                if (pendingRequestType != -1 && pendingRequestItem != -1)
                    setSoundWithPermission(pendingRequestType, pendingRequestItem);
            } else {
                // Cancel the request
                pendingRequestType = -1;
                pendingRequestItem = -1;
            }
        }

        // The superclass sees every result, including request code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Updates the one shared Toast, so a new message replaces the one on screen.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Request kinds for setting a sound, also used as permission request codes. They match context
     * menu groups 1 to 3.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;

    /**
     * Only the three RingtoneManager types have names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int titleResourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                titleResourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                titleResourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                titleResourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String typeName = getString(titleResourceId);
        return typeName;
    }

    /**
     * Starts the set-ringtone service for the track at the given position.
     * @param position The position of the track in the list
     * @param type The type of sound, one of RingtoneManager.TYPE_RINGTONE,
     *             TYPE_NOTIFICATION or TYPE_ALARM
     */
    private void setItemAsSound(int position, int type) {
        // Checks run in order: external storage mounted, playlist present, item found, not a live
        // stream. Each failure shows a toast, naming the sound type where that applies.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String typeName = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position))
                item = playlist.getItem(position);
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.source.isLiveStream()) {
            String typeName = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_live_stream, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        // A ringtone needs telephony; notification and alarm sounds can be set on any device.
        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_TYPE", type);
            Radio211429.this.startService(intent);
        } else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request type is returned as the requestCode, so check it to determine which
        // sound type was approved (or denied)
        switch (requestCode) {
            // A cancelled request arrives with empty result arrays and sets nothing.
            case RINGTONE_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Cleared for every request code, including ones passed to the superclass.
        pendingRequestType = -1;
        pendingRequestItem = -1;
    }

}
