/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService and
 * downloads through a bound AudioCacheService. onStart binds both services and registers local
 * broadcast receivers, and onStop saves, unbinds and unregisters them, so the service and receiver
 * fields can be null at many points and most paths check them first. The playlist is either built
 * at once from resource arrays or loaded and expanded by Radio211423_PlaylistManager, which hands
 * results back through its static current playlist plus a broadcast. Most user actions become
 * intents started on the audio or cache service, while the track-info dialogs and the ringtone
 * permission chain keep their progress in fields saved across recreation.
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
 * The activity is its own click listener for the control strip (play, pause, stop, prev, next,
 * shuffle and repeat ids) and, because refreshList passes `this` into the PlaylistAdapter, also
 * the row-click and row-context-menu listener of the list.
 */
public class Radio211423 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextListener {

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop; its handler only inspects the action and changes no activity state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev516441.app746245.SetRingtoneService.ERROR".equals(action);
            }
        }

    } // SetRingtoneReceiver class

    /**
     * Receives the outcome of LOAD and EXPAND requests sent to the playlist manager service. The
     * playlist itself does not travel in the intent; it is read from the manager's static current
     * playlist, so the broadcast only tells the activity which case happened.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String status = null;
            String action = intent.getAction();

            // PLAYLIST_LOADED: the saved playlist file was read. The flag below is computed
            // against the old playlist before the field is replaced, so the service is only handed
            // the new object if it holds no playlist or one matching the old one; a different
            // playlist the service is already playing stays untouched.
            if ("com.mivorio.dev516441.app746245.Radio211423.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean syncPlaylistPlayState = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        syncPlaylistPlayState = true;
                    }
                }

                // Repeat is forced to OFF on every load, while shuffle keeps the mode
                // getPlaylistMode reads from the old playlist (or from the service) before the
                // field is overwritten.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // A null current playlist in the manager leaves the old list, service and UI as
                // they were.
                Playlist loaded = Radio211423_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {

                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist carries the service's current index and playback state over to
                    // the new object, refreshList points the adapter at it and restores the scroll
                    // position, and savePlaylist writes it back through the manager.
                    syncPlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    // audioService cannot be null here: syncPlaylistPlayState is only set inside
                    // the audioService != null check above.
                    if (syncPlaylistPlayState) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // After a reload while this playlist is paused, the elapsed time starts
                    // blinking again so the paused display matches the service state.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }

                }
            } else if ("com.mivorio.dev516441.app746245.Radio211423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // PLAYLIST_NOT_LOADED: no usable saved file, so the playlist is rebuilt from
                // resources by an EXPAND request whose result comes back as PLAYLIST_EXPANDED or
                // ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app746245.Radio211423.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // PLAYLIST_EXPANDED follows the same steps as PLAYLIST_LOADED but does not call
                // savePlaylist, since expandPlaylist asks the manager to save after expanding.
                boolean syncPlaylistPlayState = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        syncPlaylistPlayState = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expanded = Radio211423_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {

                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();

                    if (syncPlaylistPlayState) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not an expanded playlist was found, so the refresh spinner
                // started by expandPlaylist always ends on this broadcast.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev516441.app746245.Radio211423.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev516441.app746245.Radio211423.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra carries the name of a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for a name that is not one. Only ERROR_EXPANDING
                // changes the UI, by ending the refresh spinner started by expandPlaylist; load
                // and save errors are ignored.
                status = intent.getStringExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus code = PlaylistStatus.valueOf(status);

                    switch (code) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }

    } // PlaylistManagerReceiver class

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    } // AudioCacheServiceReceiver class

    /**
     * Turns the audio service's broadcasts into updates of the control strip. Every broadcast is
     * dropped while the service holds a different playlist, so another screen's playback never
     * changes this screen's title, time or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra holds a PlaybackState name; valueOf throws on a missing or
                // unknown name, so the service must always send one with STATE_CHANGED.
                String value = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(value)) {
                    // Stopped: position back to zero, play button shown, blinking stopped. The
                    // title is cleared unless it already shows the no-track text, so that text
                    // survives a stop.
                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        resetTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // Preparing shows the pause button already (updatePlayControls(true)) and
                    // zeroes the bar and time before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayControls(true);
                        resetTimeBlink();
                        break;
                    // Paused keeps the position visible but makes the time blink via blinkHelper.
                    case Paused:
                        updatePlayControls(false);
                        startBlink();
                        break;
                }

                // Every state change rebinds all rows so each row's play state follows the
                // service; recyclerView is set in onCreate, before onStart registers this
                // receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app746245.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is nulled in onStop and looked up again only by resetProgress, so it may
                // be null; then only the time text follows the position.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev516441.app746245.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty title becomes the no-track text. When the service is stopped, a real
                // title is replaced by an empty string unless the strip already shows no-track:
                // for example status "Song A" and incoming "Song B" while stopped give "", but
                // with status showing no-track the incoming "Song B" is displayed.
                String title = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    String noTrack = getString(R.string.no_track);
                    if (statusText != null && !statusText.equals(noTrack)) {
                        title = "";
                    }
                }
                setTitleText(title);
            } else if ("com.mivorio.dev516441.app746245.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev516441.app746245.broadcast.ERROR".equals(action)) {
                // The error text goes through setTitleText, so it is also kept in statusText and
                // restored after recreation.
                String error = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitleText(error);
                }
            }
        }

    } // AudioServiceReceiver class

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with what the audio service is playing, returning true when any entry changed. The caller
     * must set radio before execute because doInBackground dereferences it; onStop cancels the
     * task, and the loops stop early once it is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio211423 radio;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean updated = false;

            // Without a playlist or a bound cache service there is nothing to reconcile and the
            // result is false.
            if (radio.playlist == null ||
                    radio.audioCacheService == null) {
                return updated;
            }

            // Two settings gates: cache-enabled decides whether a downloaded file may stay or
            // become saved, auto-download decides whether QUEUED entries are started.
            boolean gateAutoSave = CacheSettings.isCacheEnabled();
            boolean gateAutoQueue = CacheSettings.isAutoDownloadEnabled();

            if (radio.audioService != null) {
                Playlist played = radio.audioService.getPlaylist();
                // Note that it could be null.
                boolean playing = radio.playlist.isSamePlaylist(played);
                // When the service plays another playlist, current is the empty item, so no item
                // of this playlist counts as current below.
                AudioItem current;
                if (playing) {
                    current = radio.audioService.getCurrentItem();
                } else {
                    current = AudioItem.empty();
                }

                int size = radio.playlist.size();
                for (int i = 0; i < size && !isCancelled(); ++i) {
                    AudioItem item = radio.playlist.getItem(i);
                    if (item != null) {
                        String path = item.url;
                        boolean currentItem = item.isSameTrack(current);
                        if (radio.audioCacheService.isDownloaded(path)) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(path);

                            // A saved entry keeps that mark only while caching is on and its file
                            // still exists in the cache folder; otherwise it is unsaved and
                            // counted as a change.
                            if (cacheItem.saved) {
                                boolean saveConfirmed = gateAutoSave && radio.isCachedFile(cacheItem.fileName);
                                if (!saveConfirmed) {
                                    radio.audioCacheService.setSaved(path, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean saveConfirmed = gateAutoSave && radio.isCachedFile(cacheItem.fileName);
                                if (saveConfirmed) {
                                    radio.audioCacheService.setSaved(path, true);
                                } else {
                                    radio.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            // QUEUED entries are started only when auto-download is on and the
                            // item is downloadable and not a live stream.
                            CacheItem.CacheState state = cacheItem.state;
                            if (gateAutoQueue && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLiveStream()) {
                                    radio.audioCacheService.download(item.url);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!playing || !currentItem) {
                                    radio.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // The service's current item is marked STREAMING, PLAYING or PAUSED from
                        // the service's state; this sits outside the isDownloaded check, so it
                        // also applies to items that were never downloaded. A stopped service
                        // leaves the mark as it is.
                        if (playing && currentItem) {
                            if (radio.audioService.isPlaying()) {
                                radio.audioCacheService.setStatus(path, radio.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                updated = true;
                            } else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                // With no audio service bound only the saved/downloaded reconciliation runs;
                // playing marks are neither set nor cleared.
                int size = radio.playlist.size();
                for (int i = 0; i < size && !isCancelled(); ++i) {
                    AudioItem item = radio.playlist.getItem(i);
                    if (item != null) {
                        String path = item.url;
                        if (radio.audioCacheService.isDownloaded(path)) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(path);

                            if (cacheItem.saved) {
                                boolean saveConfirmed = gateAutoSave && radio.isCachedFile(cacheItem.fileName);
                                if (!saveConfirmed) {
                                    radio.audioCacheService.setSaved(path, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean saveConfirmed = gateAutoSave && radio.isCachedFile(cacheItem.fileName);
                                if (saveConfirmed) {
                                    radio.audioCacheService.setSaved(path, true);
                                } else {
                                    radio.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }

            // The result is boxed because onPostExecute receives it as an Object and casts it back
            // to Boolean.
            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the UI thread after doInBackground; the list is redrawn only when the pass
         * changed something and the task was not cancelled in between.
         */
        @Override
        protected void onPostExecute(Object o) {
            boolean updated = (Boolean) o;
            if (!isCancelled()) {
                if (updated && radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    } // CacheSyncTask class

    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop, so a null field means not registered.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * -1 means not resolved yet; onCreate resolves it once through AppInfo.getAppNameId.
     */
    int appNameId = -1;
    private int toolbarColor;
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist that must be expanded; it decides whether
     * loading and saving go through the playlist manager, whether onStop saves, and whether
     * onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    private static boolean useDefaultSettings = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    /**
     * audioCacheHandle is only reset here, in the cache connection's disconnect callback.
     */
    private AudioCacheHandle audioCacheHandle;
    private CacheSyncTask cacheSyncTask;

    private TextView titleView;
    private TextView timeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Mirrors the last text passed to setTitleText; it is saved across recreation and compared
     * with the no-track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set when startRefreshAnimation is called before the refresh menu item exists, so
     * onCreateOptionsMenu can start the spinner once it does.
     */
    private boolean refreshProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;

    private boolean retainingInstance;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none; refreshList or
     * onServiceConnected plays it once and resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch not started from a notification; asks for track 0 to be played
     * once both the playlist and the service are available.
     */
    private boolean shouldAutoPlay;

    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) and row position held while the
     * write-settings screen or the storage permission dialog is open; -1 when nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * The track-info dialog state; all of it is written in onSaveInstanceState and read back in
     * onCreate so the dialog content survives recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;

    /**
     * Vertical scroll of the description area, restored by a posted scrollTo when dialog 2 is
     * prepared.
     */
    int trackInfoScrollY;
    /**
     * The running track-info loader; cancelled when the waiting dialog is cancelled and in
     * onDestroy, and cleared when a result arrives.
     */
    LoaderTask activeTask;
    /**
     * URL of the last stream whose status page fetch failed with code -1 or -3; isHtmlChanged
     * skips the fetch for that URL. Volatile so a write made on another thread is seen by the UI
     * thread.
     */
    volatile String lastBadHtml;
    private View trackInfoView;

    /**
     * Reread from PodcastPreferences in every onStart.
     */
    private PlaybackMode streamMode = PlaybackMode.STREAM;
    private Toast toast = null;

    /**
     * Starting colors, replaced by applyToolbarTheme when it finds a toolbar theme or is given a
     * text color.
     */
    private int themeColor = -536870913;
    private int themeColorDark = -536870913;
    /**
     * Set from bindService's return value in onStart, before the connection callback arrives, so
     * true means binding requested as well as connected.
     */
    private boolean cacheBound;
    /**
     * On connect the cache service is taken from the binder's serviceReference and told which
     * cache file to use, then asked to load "Radio211423_cache.dat" if it has not already.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.loadCacheIfNeeded("Radio211423_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            audioCacheHandle = null;
        }
    };

    /**
     * serviceBinding marks a requested bind whose callback has not arrived; onStart skips binding
     * while either flag is set and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * On connect the strip is refreshed, the activity and service playlists are reconciled, and a
     * pending autoplay request is carried out.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // A non-empty service playlist that matches ours is adopted as the activity's object,
            // so index and state changes are shared and the adapter shows the service's copy. An
            // empty or missing service playlist is replaced by ours; a different non-empty one is
            // left alone.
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
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Playback may start only when the service is stopped, or paused on a different
                // playlist; a paused session of this playlist is not interrupted. Example: paused
                // on another screen's playlist gives canPlay true.
                boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist());
                // An explicit track index wins over shouldAutoPlay; both are cleared even when
                // canPlay is false, so the request is tried once only, and the return skips the
                // track-0 case.
                if (autoPlayTrack >= 0) {
                    if (canPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                    return;
                }
                if (shouldAutoPlay) {
                    if (canPlay) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Flipped by the blink runnable each tick, so the time view alternates between visible and
     * invisible.
     */
    private boolean timeVisible = false;
    // Toggles the elapsed time display while playback is paused.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * main thread, where dialogs can be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation at creation time.
     */
    private int rotation = -1;

    /**
     * Negative positions, such as a click on a row that is being removed, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected decodes. Groups 1 to 4 and 6 are added here;
     * PlaylistAdapter.addTrackEntries adds the per-track entries based on whether the row is
     * current and playing and on its cache entry.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only when hasTelephony finds a phone type.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }

        if (item != null) {
            // A row is current when the service holds this same playlist and the row is that
            // playlist's current index.
            boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            PlaylistAdapter.addTrackEntries(menu, position, item, current, current && audioService.isPlaying(),
                    audioCacheService != null ? audioCacheService.getCacheItem(item.url) : null);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Radio211423_activity_title);
        return title;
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        boolean ok = parentChecker.isReachable(this, "material");
        return ok;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. When
     * the permission is now granted, the pending type and track continue to the storage permission
     * step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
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

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands the service this playlist and starts its current index, or index 0 when there
        // is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;

                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                playIntent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", (playlist == null ? 0 : playlist.getCurrentIndex()));
                playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();;
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();;
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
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
            }
        }
    }

    /**
     * The item id is the row position stored by onCreateTrackContextMenu, and -1 means an item
     * that did not come from that menu. Groups that reach a break fall through to the final return
     * true, so a known group is reported as handled even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;

        switch (item.getGroupId()) {
            // Stores the item and shows the waiting dialog; onPrepareDialog for id 3 then starts
            // the fetch that suits the item.
            case 6: // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        trackInfoItem = audioItem;
                        this.showDialog(3); // DIALOG_WAITING_FOR_TRACK_INFO
                        return true;
                    }
                }
                break;
            case 14: // play
            case 15: // replay
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Setting a sound goes through two permission steps, the system write-settings screen
            // on API 23 and later and then storage, before setAsSound; group 3 later maps to sound
            // type 4.
            case 1: // ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            case 2: // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            case 3: // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            // The share text comes from buildNowPlayingText, falling back to a "listening to" line
            // with the app name when the item has neither title nor URL.
            case 4: // share
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String msg = buildNowPlayingText(audioItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    return true;
                }
                break;
            // Pause and stop only act on the row the service is currently on within this same
            // playlist; other rows fall through to the final return.
            case 16: // pause
                if (audioService != null && playlist != null) {
                    boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (sameTrack && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null) {
                    boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (sameTrack && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            // Reset rewinds the service's track when the row is current and clears the stored
            // progress of the row's URL in the cache. When the cache is not bound and the row is
            // not current, nothing changes.
            case 18: // reset
                if (audioService != null && playlist != null) {
                    boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean changed = false;
                    if (sameTrack && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetTrack();

                        if (audioCacheService != null) {
                            String uri = playlist.urlAt(position);
                            audioCacheService.setProgress2(uri, 0);
                        }
                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            String uri = playlist.urlAt(position);
                            audioCacheService.setProgress2(uri, 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();

                            return true;
                        }
                    }
                }
                break;
            // Download and play: builds a PLAY intent for the service with the track index, player
            // type 3, playlist id, manager action prefix, title and a pending intent that reloads
            // the saved playlist, and gives it to the cache service as the autoplay intent of the
            // download.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null &&
                            audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        // Separate IdGenerator request codes keep this PendingIntent and the
                        // playlist-load PendingIntent from being matched to each other.
                        int requestCode = IdGenerator.next();

                        Playlist p = playlist;
                        String title = audioItem.title;

                        Intent returnIntent = new Intent("com.mivorio.dev516441.app746245.audio.action.PLAY", null, this, AudioService.class);
                        returnIntent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", position);
                        returnIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);

                        if (p != null) {
                            returnIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_ID", p.id);
                        }
                        returnIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_MANAGER_PREFIX", Radio211423_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            returnIntent.putExtra("com.mivorio.dev516441.app746245.extra.TITLE", title);
                        }

                        intent = Radio211423_PlaylistManager.createLoadIntent(this, "Radio211423_playlist.json");
                        PendingIntent pendingIntent = PendingIntent.getService(this, IdGenerator.next(), intent, 0);
                        returnIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

                        pendingIntent = PendingIntent.getService(this, requestCode, returnIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.url, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();;
                        }
                        return true;
                    }
                }
                break;
            // Plain download: same filters as download-and-play, no autoplay.
            case 12: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url);
                        } else {
                            intent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; otherwise the group falls through.
            case 13: // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;
            // Deletes the cached copy either directly or through a DELETE intent to the cache
            // service.
            case 19: // delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.url);
                        } else {
                            intent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the control strip and list, restores track-info and status state, then starts or
     * builds the playlist; services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio211423_activity_title);
        // The control strip is a ViewStub filled with radio_controls; if inflation yields nothing
        // the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // The inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; it is used without a null check here and in many
        // other methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean trackInfoPending = false;

        // Restores the fields written in onSaveInstanceState; a saved trackInfoItem means the info
        // fetch was still running.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one used in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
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
            if (statusText != null) {
                setTitleText(statusText);
            }

            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A restored activity or a launch from a notification never autoplays; autoPlayTrack is
        // still honored.
        shouldAutoPlay = savedInstanceState == null && !fromNotification;

        // When the manager is not busy, an expandable playlist is requested from the saved json
        // file with a maximum age, and any other playlist is built right away from the resource
        // arrays.
        if (!Radio211423_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio211423_track_types, R.array.Radio211423_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 60 * 60 * 24 * 1000 = 86,400,000 ms, one day.
                long maxAge = 60 * 60 * 24 * 1000;
                // A maximum age of 0 is sent while a track-info dialog is showing or pending.
                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0;
                }

                Intent load = new Intent("com.mivorio.dev516441.app746245.Radio211423.PlaylistManager.action.LOAD", null, this, Radio211423_PlaylistManager.class);
                load.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211423_playlist.json");
                load.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(load);

            } else {
                // Non-expandable: the playlist is built synchronously with AUTOMATIC expand mode,
                // the saved shuffle mode and repeat OFF; its id is the class name, which
                // isSamePlaylist comparisons can rely on.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.folder = "Radio211423/radio_playlist_746245_516441_211423";
                Playlist.PlaylistExpander resources = expander.fromResources(this, R.array.Radio211423_track_files, R.array.Radio211423_track_titles, R.array.Radio211423_track_descriptions, R.array.Radio211423_track_types);
                resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resources.shuffleMode = getPlaylistMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.id = getClass().getName();
                playlist = resources.build();
                refreshList();
            }
        } else {
            // The manager is still loading, for example after recreation; on a fresh start the
            // expandable flag is recomputed, and the spinner is kept until the manager's broadcast
            // arrives.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio211423_track_types, R.array.Radio211423_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio211423_PlaylistManager.isLoading(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys act on the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to derive the colors from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs: id 2 shows track info and id 3 the waiting spinner; each is created once
     * here and filled in onPrepareDialog every time it is shown, and removeDialog(3) forces a new
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;

        switch (id) {
            case 2: // DIALOG_TRACK_INFO
                LayoutInflater inflater = LayoutInflater.from(this);

                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog by OK or cancel clears showingTrackInfo,
                                // so it is not shown again after recreation.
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

            case 3: // DIALOG_WAITING_FOR_TRACK_INFO
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the wait stops the loader and forgets the item; the dialog is removed
                // only when a loader was running.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (activeTask != null) {
                            activeTask.cancel(true);
                            activeTask = null;

                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }

        Dialog result = super.onCreateDialog(id);

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is always shown as an action with the share icon, or removed when
        // showShareAction is false.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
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


        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgress) {
                startRefreshAnimation();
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

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    /**
     * Stops a pending track-info load and drops references to the item and the audio service.
     */
    @Override
    protected void onDestroy() {
        if (activeTask != null) {
            activeTask.cancel(true);
            activeTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        // goto_current_track only shows a message here.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();;
            handled = true;
        } else if (id == R.id.refresh) {
            // Refresh saves the scroll position first, then rebuilds the playlist through the
            // manager.
            savePreferences();

            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.share) {
            // Share text comes from the service's now-playing text plus the current item's URL
            // when the service has a track, otherwise from the playlist's current item, and
            // finally falls back to a "listening to" line with the app name.
            String msg = "";
            if (audioService != null && audioService.hasTrack()) {
                String musicTitle = audioService.getNowPlayingText();
                if (musicTitle != null &&
                        musicTitle.length() > 0 && !musicTitle.equals(getString(R.string.no_track))) {
                    msg = getString(R.string.listening_to, musicTitle);
                }
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.hasUrl()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += current.url;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }
            }
            if (msg.length() == 0) {
                msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(shareIntent);
            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            // The shuffle items leave handled false, so the superclass also sees them.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
        } else {
            handled = false;
        }

        boolean result;

        if (!handled) {
            result = super.onOptionsItemSelected(item);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Stores the first fully visible row and the playlist's playback state and index each time the
     * screen is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePreferences();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: // DIALOG_TRACK_INFO
                // Dialog 2 is filled only while showingTrackInfo is set and its view exists.
                if (!this.showingTrackInfo || this.trackInfoView == null) {
                    break;
                }

                {
                    TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String text = this.trackInfoTitle;
                        if (text == null || text.length() == 0) {
                            text = getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }

                    // Each section (artist, album, year, status, description) shows its heading,
                    // line and text only when its text is non-empty and hides all three otherwise.
                    View view1 = this.trackInfoView.findViewById(R.id.artist_heading);
                    View view2 = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    String text = this.trackInfoArtist;
                    if (text != null && text.length() > 0) {
                        if (view1 != null) {
                            view1.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view1 != null) {
                            view1.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    Object view11 = this.trackInfoView.findViewById(R.id.album_heading);
                    Object view21 = this.trackInfoView.findViewById(R.id.album_line);
                    TextView textView1 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    String text1 = this.trackInfoAlbum;
                    if (text1 != null && text1.length() > 0) {
                        if (view11 != null) {
                            ((View) view11).setVisibility(View.VISIBLE);
                        }
                        if (view21 != null) {
                            ((View) view21).setVisibility(View.VISIBLE);
                        }
                        if (textView1 != null) {
                            textView1.setText(text1);
                            textView1.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view11 != null) {
                            ((View) view11).setVisibility(View.GONE);
                        }
                        if (view21 != null) {
                            ((View) view21).setVisibility(View.GONE);
                        }
                        if (textView1 != null) {
                            textView1.setVisibility(View.GONE);
                        }
                    }

                    Object view12 = this.trackInfoView.findViewById(R.id.year_heading);
                    Object view22 = this.trackInfoView.findViewById(R.id.year_line);
                    TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    String text2 = this.trackInfoYear;
                    if (text2 != null && text2.length() > 0) {
                        if (view12 != null) {
                            ((View) view12).setVisibility(View.VISIBLE);
                        }
                        if (view22 != null) {
                            ((View) view22).setVisibility(View.VISIBLE);
                        }
                        if (textView2 != null) {
                            textView2.setText(text2);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view12 != null) {
                            ((View) view12).setVisibility(View.GONE);
                        }
                        if (view22 != null) {
                            ((View) view22).setVisibility(View.GONE);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    }

                    Object view13 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    Object view23 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    String text3 = this.trackInfoShoutcast;
                    if (text3 != null && text3.length() > 0) {
                        if (view13 != null) {
                            ((View) view13).setVisibility(View.VISIBLE);
                        }
                        if (view23 != null) {
                            ((View) view23).setVisibility(View.VISIBLE);
                        }
                        if (textView3 != null) {
                            textView3.setText(text3);
                            textView3.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view13 != null) {
                            ((View) view13).setVisibility(View.GONE);
                        }
                        if (view23 != null) {
                            ((View) view23).setVisibility(View.GONE);
                        }
                        if (textView3 != null) {
                            textView3.setVisibility(View.GONE);
                        }
                    }

                    Object view14 = this.trackInfoView.findViewById(R.id.description_heading);
                    Object view24 = this.trackInfoView.findViewById(R.id.description_line);
                    TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    final String text4 = this.trackInfoDescription;
                    if (text4 != null && text4.length() > 0) {
                        if (view14 != null) {
                            ((View) view14).setVisibility(View.VISIBLE);
                        }
                        if (view24 != null) {
                            ((View) view24).setVisibility(View.VISIBLE);
                        }
                        if (textView4 != null) {
                            textView4.setText(text4);
                            textView4.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text; scrolling earlier would have nothing to scroll.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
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
                        if (view14 != null) {
                            ((View) view14).setVisibility(View.GONE);
                        }
                        if (view24 != null) {
                            ((View) view24).setVisibility(View.GONE);
                        }
                        if (textView4 != null) {
                            textView4.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the fetch that matches the item: a stream status page for live streams, file
            // tags read through an asset descriptor for assets, and StreamInfoLoader for other
            // URLs. Results close dialog 3 and show dialog 2.
            case 3: // DIALOG_WAITING_FOR_TRACK_INFO
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // A live stream whose URL is lastBadHtml skips the fetch and is shown with
                    // empty metadata right away.
                    if (item.source.isLiveStream()) {
                        String uri = item.url;
                        if (isHtmlChanged(uri)) {
                            trackInfoItem = item;

                            TrackInfoLoader.FetchCallback listener = new TrackInfoLoader.FetchCallback() {
                                @Override
                                public void onMetadata(TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String url, int errorCode) {
                                    // Not a status page, or no page: this stream is recorded as
                                    // failing, so the next request for it skips the fetch.
                                    if (errorCode == -1 || errorCode == -3) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            // The loader runs with the stream URL and reports through the callback
                            // above; activeTask lets cancel and onDestroy stop it.
                            TrackInfoLoader task = new TrackInfoLoader(listener);

                            activeTask = task;
                            task.execute(new String[]{uri});
                        } else {
                            // Known to fail before: show the info without stream metadata.
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        // Tag results close the waiting dialog, fill title and description from
                        // the item, then replace artist, album and year with the file's tags.
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                activeTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                                fillTrackInfo(item, TrackMetadata.empty());
                                // The file's tags fill artist, album and year; a file without
                                // tags shows the title and description only.
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);

                            activeTask = task;
                            try {
                                String path = item.url;
                                // The asset path is the playlist folder, a slash and the item URL:
                                // folder "F" and URL "a.mp3" give "F/a.mp3"; an empty folder
                                // leaves the URL alone.
                                String folder = playlist != null ? playlist.folder : "Radio211423/radio_playlist_746245_516441_211423";
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = this.getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                activeTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            fillTrackInfo(item, TrackMetadata.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoLoader task = new StreamInfoLoader(listener);

                            activeTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // No item to fetch: the waiting dialog is removed through a post, after the
                    // current show has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * Request codes 1 to 3 are the context-menu groups passed by requestRingtonePermission; they
     * map to sound types 1, 2 and 4. The pending row must still be set when the result arrives and
     * is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Ads are refreshed on restart only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle in) {
        super.onRestoreInstanceState(in);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration-change retain is happening; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        Object retain = super.onRetainCustomNonConfigurationInstance();

        return retain;
    }

    /**
     * Writes the keys onCreate reads back; the dialog's scroll position is captured only while the
     * info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (this.trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service with a START intent for player type 3 unless a bind is already done
     * or pending, binds the cache service, and registers each receiver once; onStop nulls them, so
     * every start registers fresh ones.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.streamMode = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev516441.app746245.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's result, so a refused bind is retried on the next start.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app746245.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app746245.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app746245.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app746245.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev516441.app746245.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app746245.Radio211423.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app746245.Radio211423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app746245.Radio211423.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev516441.app746245.Radio211423.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev516441.app746245.Radio211423.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the strip from a service that is already bound; a first bind is refreshed in
        // onServiceConnected instead.
        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio211423_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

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

        // Dropping titleView and seekBar makes setTitleText and the progress code look them up
        // again; with titleView null, updateNowPlaying rewrites the title on the next start.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
        resetTimeBlink();
    }

    /**
     * A real primary color paints the control strip; the text color then tints the controls
     * through applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A color of -1 means derive the text color from the toolbar theme attribute. The secondary
     * color is derived from it, then the play, pause and stop icons and the title and time texts
     * are tinted with themeColor.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                this.themeColor = color;
            }
        } else {
            this.themeColor = color;
        }

        this.themeColorDark = this.themeColor;
        {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColorDark = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), themeColor);
            }
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the "listening to" share text from title, then album, artist and year in brackets,
     * then the URL. Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
     * 1999)" followed by a space and the URL when the item has one. No title gives the URL alone,
     * and nothing at all gives "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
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
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }

                text = title;
                if (item.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Fills the dialog fields from the item and, for live streams, from the status page metadata;
     * artist, album and year are always empty here and only tag results set them afterwards.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String title, shoutcast, artist, album, year, description;

        // TrackMetadata.empty() is compared by reference, so only that exact value or null means
        // no stream metadata.
        if (metadata == null || metadata == TrackMetadata.empty()) {
            title = item.title;
            shoutcast = "";
            artist = "";
            album = "";
            year = "";
            description = item.description;
        } else {
            // With metadata the song title follows the station title after a blank line, and the
            // status section lists online or offline, current and unique listeners, peak, maximum
            // and bitrate, one per line.
            String separator = System.getProperty("line.separator");

            title = item.title;
            if (metadata.getSongTitle().length() > 0) {
                title += separator + separator + metadata.getSongTitle();
            }
            String status = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            status += separator;
            status += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            status += separator;
            status += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            status += separator;
            status += getString(R.string.metadata_max_listeners, metadata.maxListeners);
            status += separator;
            status += getString(R.string.metadata_bitrate, metadata.bitrate);

            shoutcast = status;
            artist = "";
            album = "";
            year = "";
            description = item.description;
        }

        trackInfoTitle = title;
        trackInfoAlbum = album;
        trackInfoArtist = artist;
        trackInfoYear = year;
        trackInfoShoutcast = shoutcast;
        trackInfoDescription = description;
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        final String ACTIVITY_EVENT_SUFFIX = "_event";
        return "Radio".toLowerCase() + ACTIVITY_EVENT_SUFFIX;
    }

    /**
     * Seeds the manager's static current playlist with a playlist holding only folder, modes and
     * id, then asks the manager to expand it from the resource arrays and save it to the json
     * file; the result arrives as PLAYLIST_EXPANDED or ERROR, which end the spinner started here.
     */
    private void expandPlaylist() {
        String folder = "Radio211423/radio_playlist_746245_516441_211423";
        Playlist.ShuffleMode mode = getPlaylistMode();

        Intent expand = new Intent("com.mivorio.dev516441.app746245.Radio211423.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio211423_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.folder = folder;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = mode;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio211423_PlaylistManager.setCurrentPlaylist(expander.build());

        expand.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILES_RES_ID", R.array.Radio211423_track_files);
        expand.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio211423_track_titles);
        expand.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio211423_track_descriptions);
        expand.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio211423_track_types);
        expand.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211423_playlist.json");
        expand.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);

        startRefreshAnimation();

    }

    /**
     * Valid types are 1, 2 and 4, matching setAsSound; any other value throws, so callers must map
     * context group 3 to 4 first.
     */
    private String getSoundTypeName(int type) {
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

    /**
     * Sets the local current index, takes the track through the adapter and asks the service to
     * play that index. Nothing is sent when the adapter has no item there or no service is bound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null ? adapter.getItem(position) : null);

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing titleView makes updateNowPlaying write the new track's title.
            titleView = null;

            // A play without a bound service also binds with the play intent, so
            // onServiceConnected refreshes the strip.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Creates the adapter on the first call and swaps its playlist afterwards, restores the saved
     * scroll row, then carries out a pending autoplay if the playlist and the service both exist;
     * otherwise the request stays for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter pAdapter =
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio211423);
            recyclerView.setAdapter(pAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The "listIndex" preference is written by savePreferences from the first fully visible
        // row.
        int listIndex = 0;
        SharedPreferences outPrefs = getPreferences(MODE_PRIVATE);
        if (outPrefs != null) {
            listIndex = outPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }

        // Same start rule as onServiceConnected: stopped, or paused on another playlist. The index
        // is tried once and cleared; shouldAutoPlay is also cleared afterwards.
        if (autoPlayTrack >= 0) {
            boolean sameTrack =
                    playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameTrack)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (shouldAutoPlay) {
            boolean sameTrack =
                    playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameTrack)) {
                playTrack(0);
            }
        } else {
            return;
        }

        shouldAutoPlay = false;
    }

    /**
     * The manager saves its static current playlist, so the playlist must be set there before the
     * SAVE intent is started.
     */
    private void savePlaylist() {
        Intent save = new Intent("com.mivorio.dev516441.app746245.Radio211423.PlaylistManager.action.SAVE", null, this, Radio211423_PlaylistManager.class);
        save.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211423_playlist.json");

        Radio211423_PlaylistManager.setCurrentPlaylist(playlist);

        startService(save);
    }

    private void savePreferences() {
        if (layoutManager == null) {
            return;
        }

        // -1 (no row fully visible, for example an empty list) is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }

        SharedPreferences pInfo = getPreferences(MODE_PRIVATE);
        if (pInfo != null) {
            SharedPreferences.Editor prefs = pInfo.edit();
            if (prefs != null) {
                prefs.putInt("listIndex", listIndex);
                if (playlist != null) {
                    prefs.putString("playerState", playlist.playbackState.name());
                    prefs.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefs.commit();
            }
        }
    }

    /**
     * Shuffle mode comes from the local playlist, then from the service, then defaults to
     * SEQUENTIAL.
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
     * Makes the service use the incoming playlist. If the service holds a different object of the
     * same playlist, its current track is carried over by index, or by finding the service's
     * current item (then its URL) in the incoming list; a different playlist in the service
     * returns without any change.
     */
    private void syncPlaylist(Playlist incoming) {
        if (audioService == null || incoming == null) {
            return;
        }

        Playlist playing = audioService.getPlaylist();
        if (playing != null) {
            Playlist.ensureInitialized();

            if (!playing.equals(this.playlist)) {
                if (!playing.isSamePlaylist(incoming)) {
                    return;
                }
                // Example: service index 4 whose item differs from the service's current item
                // (list reordered) leads to a search of the incoming list; an item not found
                // leaves -1 and the incoming index is not changed.
                int index = playing.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(playing.getItem(index), audioService.getCurrentItem())) {
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        index = incoming.indexOf(current);
                        if (index == -1) {
                            index = incoming.indexOf(current.url);
                        }
                    } else {
                        index = -1;
                    }
                }

                if (incoming.isValidIndex(index)) {
                    incoming.setCurrentIndex(index);
                }
            }

            // The incoming playlist takes over the service's playback state so the list shows the
            // right play state.
            incoming.playbackState = audioService.getState();
        }
        audioService.setPlaylist(incoming);
        audioService.playerType = 3;
    }

    /**
     * A device without a TelephonyManager is treated as having telephony; PHONE_TYPE_NONE means no
     * phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * Only acts while the service holds this playlist; writes the title only when titleView is
     * null, shows the position or "0:00" for -1, and starts the once-per-second progress updater
     * while playing.
     */
    private void updateNowPlaying() {
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }

        if (audioService.hasTrack()) {
            if (titleView == null) {
                setTitleText(audioService.getNowPlayingText());
            }
            int pos = audioService.getPosition();
            setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
            if (audioService.isPlaying() && timeView != null) {
                timeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayControls(audioService.isPlaying());
    }

    /**
     * False whenever the service or playlist is missing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        return playing;
    }

    /**
     * Updates the bar and time once per second and posts itself again only while the service is
     * playing, so the loop ends on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Pause shows and play hides only while playing this playlist; the stop button is never
     * changed here.
     */
    private void updatePlayControls(boolean playing) {
        boolean playingOrLoading = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingOrLoading) {
                playButton.setVisibility(View.GONE);
            } else  {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingOrLoading) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The time view is looked up lazily, so calls before the strip is inflated do nothing.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Stops the blink and leaves the time visible; does nothing before the time view has been
     * looked up.
     */
    private void resetTimeBlink() {
        if (blinkHelper == null || timeView == null) {
            return;
        }
        blinkHelper.stop();
        timeView.setVisibility(View.VISIBLE);
    }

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
     * statusText is recorded even when no title view exists, so saved state and the no-track
     * comparisons still see the latest text.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }


    private void startBlink() {
        if (blinkHelper == null) {
            return;
        }

        blinkHelper.start();
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist object, then stores it
     * under PLAYLIST_MODE; a null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist current = null;
        if (audioService != null) {
            current = audioService.getPlaylist();
        }
        if (current != null) {
            current.shuffleMode = shuffleMode;
        }

        // Remember this mode for next sessions.
        SharedPreferences appInfo =
                this.getSharedPreferences("com.mivorio.dev516441.app746245.AudioActivity", Context.MODE_PRIVATE);
        if (appInfo != null) {
            SharedPreferences.Editor prefs = appInfo.edit();
            if (prefs != null) {
                prefs.putString("PLAYLIST_MODE", shuffleMode.name());
                prefs.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and the local playlist and stores it under REPEAT_MODE in the
     * same preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences appInfo =
                this.getSharedPreferences("com.mivorio.dev516441.app746245.AudioActivity", Context.MODE_PRIVATE);
        if (appInfo != null) {
            SharedPreferences.Editor prefs = appInfo.edit();
            if (prefs != null) {
                prefs.putString("REPEAT_MODE", repeatMode.name());
                prefs.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        // One Toast is reused, so quick toggles replace its text instead of queueing several
        // messages.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Records the pending request and asks the user; OK opens the system write-settings screen for
     * this package with request code 50, and onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionTrack = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app746245"));
                        // Any other button, including Cancel, clears the pending request because
                        // both buttons share this listener.
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Records the pending request, then needs WRITE_EXTERNAL_STORAGE: with a rationale dialog
     * first when the system suggests one, otherwise a direct request using the group as request
     * code. When already granted, setAsSound runs at once with group 3 mapped to type 4.
     */
    private void requestRingtonePermission(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionTrack = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio211423.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsSound(position, 1);
                    break;
                case 2:
                    setAsSound(position, 2);
                    break;
                case 3:
                    setAsSound(position, 4);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * telephony for ringtones; each failure shows a toast. Then SetRingtoneService gets the item,
     * its folder and the type.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem current = null;
        if (playlist.isValidIndex(position)) {
            current = playlist.getItem(position);
        }

        if (current == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (current.source.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent service = new Intent(this, SetRingtoneService.class);
        service.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_ITEM", current);
        service.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        service.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_TYPE", type);
        startService(service);
    }

    /**
     * True for a non-null URL other than the last stream whose status fetch failed; null gives
     * false.
     */
    private boolean isHtmlChanged(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Called from the loader callback; clears the task and item at once and posts the dialog swap
     * to the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        activeTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 removeDialog(3);
                                 fillTrackInfo(item, metadata);
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(2);
                                 isHtmlChanged(item.url);
                             }
                         }
            );
        }

    }

    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        } else {
            // Write settings is not managed on API<23.
            return true;
        }
    }

    /**
     * True when the cache service's path for the given cache file name exists on disk; false
     * without a bound cache service or with an empty name.
     */
    private boolean isCachedFile(String uri) {
        if (audioCacheService != null && uri != null && uri.length() > 0) {
            File file = new File(audioCacheService.getCachedPath(uri));
            return file.exists();
        }
        return false;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets refreshProgress
     * so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean newProgress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            newProgress = false;
        }
        refreshProgress = newProgress;
    }

    /**
     * Collapses the refresh action view if present and clears the pending-start flag.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgress = false;
    }

    /**
     * Both buttons share clickListener, which tells them apart by the which argument; back or
     * outside touches go to cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

} // Radio211423 class
