/*
 * Hosts a radio playlist screen: it shows tracks in a RecyclerView, drives playback through a
 * bound AudioService and downloads through a bound AudioCacheService. The playlist is built from
 * resource arrays, or loaded, expanded and saved by Radio211419_PlaylistManager, which reports
 * back through local broadcasts. onCreate builds or requests the playlist. onStart binds both
 * services and registers the receivers. audioConnection reconciles the screen's playlist with the
 * service's and runs any pending autoplay, and onStop saves, unbinds and unregisters in the
 * reverse direction. Clicks and context-menu items become intents to the services, while
 * AudioServiceReceiver keeps the title, time, buttons and list rows in step with the player.
 * Setting a ringtone spans dialogs, a settings screen and a permission request, so the pending
 * request code and track index are held in fields between those callbacks.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons, and its own row-click and
 * context-menu listener for PlaylistAdapter. This is why the adapter is constructed with this
 * three times.
 */
public class Radio211419 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextListener {
    private static boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance of this screen. It is only consulted by
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBinding is raised before each
     * bindService call, so onStart does not bind a second time while a bind is still pending.
     * onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheHandle audioCacheHandle;
    /**
     * The trackInfo fields are the text shown by dialog 2. They are filled by showTrackInfo or by
     * the onTrackInfo callback and read by onPrepareDialog. They are written to the saved-state
     * bundle so an open info dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * currentTask is the lookup running behind the progress dialog (id 3). pendingTrackItem is the
     * track being looked up, and it is non-null only while that lookup is outstanding. Both are
     * cleared when the result is shown, when the dialog is cancelled, or in onDestroy.
     */
    LoaderTask currentTask;
    AudioItem pendingTrackItem;
    /**
     * This holds the last stream URL whose status lookup failed with code -1 or -3, and
     * isNewTrackHtml compares against it so that URL is not fetched again. It is volatile so a
     * write made on another thread is visible to later reads. It survives recreation under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * This mirrors whatever setTrackTitle last displayed. It is saved and restored so the title
     * survives recreation, and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers use it to tell a
     * real title from the no_track placeholder.
     */
    private String statusText;
    private Toast statusToast = null;
    /**
     * These two fields hold an autoplay request made in onCreate. autoPlayTrack is a specific
     * index from the launching intent, with -1 meaning none. autoPlayPending asks for track 0.
     * Whichever runs first with both a playlist and a connected service consumes them:
     * onServiceConnected or refreshPlaylistAdapter.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private boolean playlistExpandable;
    private boolean retainingInstance;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * needRefreshAction decides whether the refresh menu item is kept. refreshSpinning records a
     * spinner request made before the menu existed, and onCreateOptionsMenu applies it later.
     * refreshMenuItem is null whenever the item was removed or the menu is not yet built.
     */
    private boolean needRefreshAction;
    private boolean refreshSpinning;
    private MenuItem refreshMenuItem;
    /**
     * The ringtone, notification and alarm context entries are only added to the menu, and only
     * acted on, while the matching flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * These fields carry a ringtone request across asynchronous steps: the rationale dialog, the
     * system write-settings screen and the permission result. pendingRingtoneType holds the
     * playlist index of the chosen track, not a RingtoneManager type. The value -1 in either field
     * means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheTask;
    /**
     * This stays -1 until onCreate fills it from AppInfo.getAppNameId. It is passed to
     * AppInfo.getAppName when the share fallback text is built.
     */
    int themeColor = -1;
    private int textColor = -536870913;
    private int toolbarColor;
    private int accentColor = -536870913;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode podcastPreferenceMode = PlaybackMode.STREAM;
    /**
     * A Handler created with no arguments attaches to the thread that constructs the activity,
     * which is the main thread. Runnables posted here therefore run on the UI thread, where
     * dialogs can be shown and removed.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Flipped by the blink runnable on every tick to alternate the visibility of the current-time
     * view.
     */
    private boolean titleVisible = false;
    /**
     * Recorded once in onCreate from the default display.
     */
    private int rotation = -1;
    private AudioService audioService;

    /**
     * On connect, the weakly held service is fetched, and the activity shares one playlist object
     * with it. If the service already holds a non-empty copy of the same playlist, that copy is
     * adopted, so its current index and state are shown. If the service holds nothing, the
     * activity's playlist is handed to it. Any pending autoplay is then consumed.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceReference.get() can yield null. The later audioService != null checks cover
            // that case, leaving the UI untouched.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateNowPlayingUi();
            // A paused player on this playlist resumes the blinking time display as soon as the
            // screen reconnects.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null)
                    blinkHandler.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a different, non-empty playlist is left alone. The screen then
                // shows its own list without taking the player over.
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
                // Autoplay only starts when it would interrupt nothing. For example, a stopped
                // service plays, and a service paused on another playlist plays. A service playing
                // anything, or paused on this playlist, is left as it is.
                boolean shouldPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist());
                // An explicit track index wins over the generic autoplay flag. Both requests are
                // cleared whether or not playback started, so autoplay is attempted at most once
                // per launch.
                if (autoPlayTrack >= 0) {
                    if (shouldPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (shouldPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is told which cache files to use as soon as it is bound. Download
            // and status calls made through audioCacheService afterwards rely on those files.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.loadCacheIfNeeded("Radio211419_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and handle are reset here. audioCacheService keeps its last reference
            // until the next connect.
            cacheBound = false;
            audioCacheHandle = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused.
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The view is set from titleVisible before the flag flips, so successive ticks
            // alternate between VISIBLE and INVISIBLE. Ticks do nothing until the time view has
            // been looked up.
            if (currentTimeView != null) {
                if (titleVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * This reschedules itself every 1000 ms only while the service reports playing, so it stops by
     * itself after a pause or stop. A position of -1 shows as "0:00". When a seek bar is present,
     * scheduling goes through the seek bar; otherwise it goes through the time view.
     */
    private Runnable progressUpdater = new Runnable() {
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * requestCode selects the sound kind (1 ringtone, 2 notification, 3 alarm) and is reused as
     * the permission request code, which returns in onRequestPermissionsResult. When storage write
     * access is missing and a rationale is due, a dialog asks first: OK requests the permission,
     * while Cancel or dismiss drops the pending request. When access is already granted, the sound
     * is set at once.
     */
    private void checkRingtonePermission(final int requestCode, final int playlistIndex) {
        int readWritePermissionCheck;
        pendingRequestCode = requestCode;
        pendingRingtoneType = playlistIndex;

        readWritePermissionCheck = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (readWritePermissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog uses the stored pendingRequestCode rather than the
                // parameter. onActivityResult re-enters this method with those stored fields.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio211419.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Radio211419.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes map onto RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to
            // TYPE_NOTIFICATION (2) and 3 to TYPE_ALARM (4). An unknown code sets nothing, but the
            // pending fields are still cleared.
            switch (requestCode) {
                case 1:
                    setItemAsRingtone(playlistIndex, 1);
                    break;

                case 2:
                    setItemAsRingtone(playlistIndex, 2);
                    break;

                case 3:
                    setItemAsRingtone(playlistIndex, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * This builds the "listening to" text for sharing. For a title "Song", artist "A", no album,
     * year "1999" and a URL, with hasUrl true, the result is listening_to of "Song (A, 1999)
     * <url>". With no title, the URL alone is used. With neither, the result is an empty string,
     * and callers replace that with the app name.
     */
    private String buildStatusText(AudioItem item) {
        String status = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part lists only the fields that are present, comma-separated,
                // in the order artist, album, year. For example, album "B" and year "2001" give
                // "Song (B, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum)
                            details += ", " + album;
                        if (hasYear)
                            details += ", " + year;
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear)
                            details += ", " + year;
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                status = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else if (item.url != null && item.url.length() > 0) {
                status = item.url;
            }
        }
        return status.length() > 0 ? getString(R.string.listening_to, status) : "";
    }

    /**
     * This may be called from a loader callback, so only the two task fields are cleared directly.
     * All dialog work is posted to uiHandler: the progress dialog 3 is removed, the info fields
     * are filled, and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        currentTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastText = "";
                    // The metadata is compared by reference with TrackMetadata.empty(). Only a
                    // real result adds the song title under the station title, followed by the
                    // listener and bitrate block.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String LF = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + LF + LF + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // The status block has five lines joined by the platform line separator:
                        // online or offline (from status != 0), current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        shoutcastText = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + LF +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + LF +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + LF +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + LF +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Stream lookups carry no tag data, so artist, album and year are cleared.
                    // onPrepareDialog then hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackHtml(item.url);
                }
            });
        }
    }

    /**
     * The mode is written to both the screen's playlist and the service's playlist, which may be
     * the same object. It is then persisted under PLAYLIST_MODE. commit() writes synchronously. A
     * null or empty message, as the options menu passes, shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516441.app746245.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * This mirrors setPlaylistMode, but the service is updated through setRepeatMode rather than a
     * field. The mode is persisted under REPEAT_MODE in the same preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516441.app746245.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The same listener handles both buttons and tells them apart by the which argument.
        // Dismissing the dialog any other way goes to the cancel listener instead.
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause is shown instead of play only when the service is playing and holds this screen's
     * playlist. Playback of another playlist leaves the play button visible. Both buttons are
     * looked up lazily and are skipped when absent from the layout.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPausedLayout;
        if (playing && isPlayingCurrentPlaylist())
            showPausedLayout = true;
        else
            showPausedLayout = false;

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPausedLayout)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPausedLayout)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * This is false without a bound cache service or a file name. Otherwise it checks the disk
     * path that the cache service reports for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * A null URL counts as not new. Any other URL counts as new unless it equals the one that
     * failed last.
     */
    private boolean isNewTrackHtml(String html) {
        boolean rc = false;
        if (html != null && !html.equals(lastBadHtml)) {
            rc = true;
        }
        return rc;
    }

    /**
     * This hands a freshly loaded playlist to the service while keeping its place. If the service
     * holds a playlist other than the screen's, the new list is only attached when it is the same
     * playlist. The current index is then carried over: it is taken from the old list, or, when
     * that index no longer matches the service's current item, located in the new list by item and
     * then by URL.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.ensureInitialized();
                // If it's not the one we know about, try to update state
                if (!oldPlaylist.equals(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    // For example, an old index of 3 pointing at a different item than the one the
                    // service plays triggers a search. If the service's item now sits at index 5
                    // of the new list, index 5 becomes current. If neither search finds it, the
                    // index stays unset.
                    if (currentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            currentIndex = newPlaylist.indexOf(nowPlayingItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOf(nowPlayingItem.url);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The service's current state is copied onto the new playlist so row rendering
                // reflects it. This is skipped when the service held no playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * This is used on API 23 and later when writing system settings is not yet allowed. OK opens
     * the system write-settings screen for this package with request code 50, and onActivityResult
     * resumes from there. Cancel or dismiss clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int playlistIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = playlistIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app746245"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * A single Toast is created once and reused, so a new message replaces the text of one already
     * showing instead of queuing behind it. Empty or null messages are ignored.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(toastMessage);
                statusToast.show();
            }
        }
    }

    /**
     * The parameter shadows the themeColor field, and only the argument is read here. A value of
     * -1 means "resolve from the toolbar theme". If that theme attribute is missing, textColor
     * keeps its previous value. The play, pause and stop icons are tinted with SRC_IN, and the
     * title and time texts are recoloured.
     */
    private void applyThemeColors(int themeColor) {
        int i;
        if (themeColor == -1) {
            i = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (i != 0) {
                i = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, i));
                textColor = i;
            }
        } else {
            textColor = themeColor;
        }

        accentColor = textColor;
        i = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (i != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, i), textColor);
        }

        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }


        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * ringtoneType is a RingtoneManager type. External storage must be mounted, the index must be
     * valid, and live streams are refused. The ringtone type also requires isGsmPhone(). When
     * every check passes, SetRingtoneService is started with the item, the playlist folder and the
     * type. Every failure is reported by a long toast.
     */
    private void setItemAsRingtone(int playlistIndex, int ringtoneType) {
        String extStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            AudioItem item = null;

            if (playlist != null) {
                boolean isAllowed;
                if (playlist.isValidIndex(playlistIndex)) {
                    item = playlist.getItem(playlistIndex);
                }

                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        isAllowed = false;
                    } else if (!isGsmPhone() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        isAllowed = false;
                    } else {
                        isAllowed = true;
                    }

                    if (isAllowed) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up on first use and cached. Calls made before the layout holds it do
     * nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The index is set on the screen's playlist, but the item is read through the adapter, so the
     * adapter must already hold that playlist. Nothing is sent while the service is unbound.
     * Clearing trackTitleView makes the next updateNowPlayingUi rewrite the title, because that
     * method only sets the title while the view reference is null.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? ((PlaylistAdapter) adapter).getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                trackTitleView = null;

                // If not yet bound, the same play intent is also used to bind. onServiceConnected
                // then refreshes the UI, which is why the direct refresh happens only in the bound
                // branch.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * The text is recorded before the view exists, so a title set early in onCreate is still saved
     * and restored.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * This accepts only the three RingtoneManager types (1, 2 and 4) and throws for any other
     * value, so callers must map request codes first.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * This always returns "radio_event".
     */
    private static String getEventName() {
        String eventPrefix = "Radio";
        return eventPrefix.toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The reachability check delegates to the shared static helper, with the flavor fixed to
     * "material".
     */
    @Override
    protected boolean isParentReachable() {
        String packageFlavor = "material";
        return activityHelper.isReachable(this, packageFlavor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The expander configured here only carries folder, modes and id. The playlist manager service
     * fills it from the resource arrays named in the intent and saves the result to
     * Radio211419_playlist.json. The configured playlist is set on the manager before the service
     * is started. The spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
     * expanding error.
     */
    private void expandPlaylist() {
        // Расширяем список трэков
        Intent intent = new Intent("com.mivorio.dev516441.app746245.Radio211419.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio211419_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio211419/radio_playlist_746245_516441_211419";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio211419_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILES_RES_ID", R.array.Radio211419_track_files);
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio211419_track_titles);
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio211419_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio211419_track_types);
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211419_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }

    /**
     * The adapter is created on first use and re-pointed at the current playlist afterwards. The
     * list then scrolls to the index stored by savePlaybackPrefs. If the service is already
     * connected, any autoplay still pending runs here with the same rules as in
     * onServiceConnected. This covers a playlist that arrives after the service has connected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio211419));
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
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
            // With no specific track and no pending flag there is nothing to start, so the method
            // returns before clearing anything.
            if (autoPlayTrack < 0) {
                if (!autoPlayPending) {
                    return;
                }
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean shouldPlay = audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist);
                if (shouldPlay) {
                    playTrack(0);
                }
            } else {
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean shouldPlay = audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist);
                if (shouldPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            autoPlayPending = false;
        }
    }

    /**
     * The mode source is chosen in order: the screen's playlist, then the service, then SEQUENTIAL
     * when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode(){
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

    /**
     * This stores the first fully visible row. -1, meaning no row is fully visible, is stored as
     * 0. The player state and current index are also stored when a playlist exists. It uses the
     * activity's own getPreferences file, not the named file used for shuffle and repeat. It does
     * nothing before the layout manager exists.
     */
    private void savePlaybackPrefs(){
            if (layoutManager != null) {
                int listIndex = 0;
                listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
                if (listIndex == -1)
                    listIndex = 0;
                SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null) {
                        editor.putInt("listIndex", listIndex);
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
     * This is false whenever the service or the playlist is missing. Otherwise it is true when the
     * service holds the same playlist as this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isCurrent = false;
        if (audioService != null && playlist != null) {
            isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isCurrent;
    }

    /**
     * Below API 23 there is no runtime grant for writing settings, so it is treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * This is false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A missing
     * TelephonyManager counts as true.
     */
    private boolean isGsmPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio211419_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Without a menu item yet, the request is remembered in refreshSpinning, and
     * onCreateOptionsMenu starts the spinner once the item exists. When the spinner starts
     * immediately, the flag is cleared.
     */
    private void startRefreshSpin() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * This only acts when the service holds this screen's playlist. The title is written only
     * while trackTitleView is null: on first display, after playTrack, or after onStop. Later
     * title changes arrive by broadcast. While playing, progressUpdater is scheduled one second
     * out to keep the time running.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed to the manager before the SAVE intent is started, so it is in place
     * by the time the service handles the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app746245.Radio211419.PlaylistManager.action.SAVE", null, this, Radio211419_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211419_playlist.json");
        Radio211419_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Request code 50 comes back from the write-settings screen. If the permission is now granted,
     * the stored request resumes through checkRingtonePermission, which may still ask for storage
     * access. Otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    checkRingtonePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The play button always hands the screen's playlist to the service and plays its current
     * index, or 0 without a playlist. Prev and next go through the service only when it holds this
     * playlist. Otherwise they just move the local selection and redraw the rows, without starting
     * playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
                if (playingCurrentPlaylist) {
                    // isPlayingCurrentPlaylist returns true only with a non-null audioService, so
                    // the service calls in this branch are reached only when it exists.
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
            } else if (viewId == R.id.next) {
                boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
                if (playingCurrentPlaylist) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL
                // switches back to SEQUENTIAL.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. It starts
                // from the screen's playlist, or from OFF when no playlist is known.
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
    }

    /**
     * Each context entry carries the playlist index as its item id and the action as its group id,
     * as set up in onCreateTrackContextMenu and PlaylistAdapter.addTrackEntries. An id of -1 goes
     * to the superclass. Group 6, track info, is handled after the switch. Most cases return true
     * even when they did nothing. Only play (14 and 15) and download-and-play (11) fall through to
     * the analytics calls.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index;

        index = item.getItemId();
        if (index != -1) {
            if (item.getGroupId() != 6) {
                Intent intent;
                switch (item.getGroupId()) {
                    // Groups 1 to 3 need two permissions. On API 23 and later the write-settings
                    // permission is requested first, and the storage check follows through
                    // onActivityResult.
                    case 1:
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                checkRingtonePermission(1, index);
                            } else {
                                requestWriteSettingsPermission(1, index);
                            }
                        }
                        return true;

                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                checkRingtonePermission(2, index);
                            } else {
                                requestWriteSettingsPermission(2, index);
                            }
                        }
                        return true;

                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                checkRingtonePermission(3, index);
                            } else {
                                requestWriteSettingsPermission(3, index);
                            }
                        }
                        return true;

                    // Sharing a row uses buildStatusText for that item. An empty result falls back
                    // to listening_to with the app name.
                    case 4:
                        intent = null;
                        if (shareAllowed) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    String status = buildStatusText(audioItem);
                                    if (status.length() == 0)
                                        status = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, status);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        return true;

                    // Download-and-play wraps a play request for this index, playlist and title in
                    // a PendingIntent. It embeds a second PendingIntent that reloads the saved
                    // playlist JSON, and hands both to the cache service to fire after the
                    // download. Each PendingIntent gets a fresh IdGenerator request code, so they
                    // do not replace each other. When the cache service is not bound, the same
                    // request goes out as a DOWNLOAD intent.
                    case 11:
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 == null || !item2.isDownloadable() || item2.source.isLiveStream())
                                return true;
                            int requestCode = IdGenerator.next();
                            Playlist activePlaylist = playlist;
                            String trackTitle = item2.title;
                            intent = new Intent("com.mivorio.dev516441.app746245.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", index);
                            intent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
                            if (activePlaylist != null)
                                intent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_ID", activePlaylist.id);
                            intent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_MANAGER_PREFIX", Radio211419_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty())
                                intent.putExtra("com.mivorio.dev516441.app746245.extra.TITLE", trackTitle);

                            Intent loadPlaylistIntent = Radio211419_PlaylistManager.createLoadIntent(this, "Radio211419_playlist.json");

                            intent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item2.url, false, true, pendingIntent);
                                } else {
                                    loadPlaylistIntent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    loadPlaylistIntent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", item2.url);
                                    loadPlaylistIntent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", true);
                                    loadPlaylistIntent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(loadPlaylistIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            break;
                        }
                        return true;

                    // Download-only follows the same rules as 11: downloadable, not a live stream,
                    // sent through the bound service or a DOWNLOAD intent with autoplay false.
                    case 12:
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null && item2.isDownloadable() && !item2.source.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item2.url);
                                } else {
                                    Intent intentLocal = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intentLocal.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", item2.url);
                                    intentLocal.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", false);
                                    startService(intentLocal);
                                }
                                return true;
                            }
                        }
                        return true;

                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                audioCacheService.cancelDownload(item2.url);
                                return true;
                            }
                        }
                        return true;

                    case 14:
                    case 15:
                        playTrack(index);
                        break;

                    // Pause and stop act only when the row is the current track of the service's
                    // playlist. A context action on any other row does nothing.
                    case 16:
                        boolean canPause = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (canPause) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                        return true;

                    case 17:
                        boolean canStop = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (canStop) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                        return true;

                    // Rewind to start: for the current track, the player is reset and the cached
                    // progress is zeroed. For other rows, only the cached progress is zeroed,
                    // which needs the cache service. Rows are redrawn only when something changed.
                    case 18:
                        boolean handled = false;
                        if (audioService != null && playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.resetTrack();
                                if (audioCacheService != null)
                                    audioCacheService.setProgress2(playlist.urlAt(index), 0);
                                handled = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.urlAt(index), 0);
                                    handled = true;
                                }
                            }
                            if (handled) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        return true;

                    // Deleting a cached copy goes through the bound service when possible, and
                    // otherwise through a DELETE intent to the same service class.
                    case 19:
                        if (playlist != null) {
                            AudioItem item99 = playlist.getItem(index);
                            if (item99 != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCache(item99.url);
                                    return true;
                                }

                                Intent deleteIntent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", item99.url);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        return true;

                    default:
                        return super.onContextItemSelected(item);
                }
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Track info: the item is stored, then the progress dialog 3 is shown. onPrepareDialog
            // starts the actual lookup from pendingTrackItem.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.source.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio211419_activity_title);
        // The control bar is a ViewStub inflated with the radio layout. Its inflated id is
        // cleared, so the controls keep their own ids, which the findViewById calls below rely on.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsStub.inflate();
            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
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


        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameId(this);
        }
        boolean isSavedInstanceState = false;
        // When restoring, the flag isSavedInstanceState marks that an info dialog was open or a
        // lookup was pending. In that case the playlist load below is requested with a max age of
        // 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isSavedInstanceState = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) isSavedInstanceState = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // "AutoPlayTrack" picks a track to start. A launch marked "fromNotification" suppresses
        // the generic autoplay.
        Intent intent = getIntent();
        boolean trackInPlaylist = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            trackInPlaylist = intent.getBooleanExtra("fromNotification", false);
        }
        // Generic autoplay is requested only on a fresh launch that did not come from a
        // notification. Recreation never restarts playback.
        autoPlayPending = savedInstanceState == null && !trackInPlaylist;
        // If the manager is not already loading, an expandable playlist is requested from the
        // saved JSON, and the result arrives as a broadcast. A fixed playlist is built from the
        // resource arrays right away. If a load is already running, only the flags are set up, the
        // spinner starts when an expand is in progress, and the result arrives through the
        // receiver registered in onStart.
        if (!Radio211419_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio211419_track_types, R.array.Radio211419_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 24 * 3600 * 1000 is 86,400,000 ms, one day. The value drops to 0 when track-info
                // state is being restored.
                long defMaxAge = showingTrackInfo || isSavedInstanceState ? 0 : 24 * 3600 * 1000;
                Intent pmIntent = new Intent("com.mivorio.dev516441.app746245.Radio211419.PlaylistManager.action.LOAD", null, this, Radio211419_PlaylistManager.class);
                pmIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211419_playlist.json");
                pmIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.MAX_AGE_MILLISECS", defMaxAge);
                startService(pmIntent);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio211419/radio_playlist_746245_516441_211419";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio211419_track_files, R.array.Radio211419_track_titles, R.array.Radio211419_track_descriptions, R.array.Radio211419_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio211419_track_types, R.array.Radio211419_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio211419_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }
        // The hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyThemeColors resolve colours from the toolbar theme. onToolbarSwatchReady
        // later reapplies them with a real colour.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: onCreateDialog builds each id once, and onPrepareDialog fills it every time
     * it is shown. Id 2 is the track-info dialog; OK or cancel clears showingTrackInfo, so it is
     * not rebuilt after recreation. Id 3 is the indeterminate progress dialog shown during a
     * lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog. The next
                // showDialog(3) then builds a new one and onPrepareDialog starts a fresh lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is forced into the action bar when visible. The refresh item exists only for
     * expandable playlists. A spinner requested before the menu existed is started here, now that
     * refreshMenuItem is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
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
            if (refreshSpinning) {
                startRefreshSpin();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // This is the superclass's three-argument variant, which receives the inflater along with
        // the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Items handled here return true. Everything else, including the shuffle entries, which leave
     * handled false, is passed to the superclass, and its answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                break;
            }

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            // Refresh saves the scroll and player position first, so the list can restore them
            // when refreshPlaylistAdapter runs on PLAYLIST_EXPANDED.
            case R.id.refresh:
                savePlaybackPrefs();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The share text prefers the service's now-playing text, skipping the no_track
            // placeholder, followed by the current item's URL. Without a loaded track it uses the
            // local playlist's current item. The final fallback is listening_to with the app name.
            case R.id.share:
                String statusText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String playlistTrackName = audioService.getNowPlayingText();
                    if (playlistTrackName != null && playlistTrackName.length() > 0 && !playlistTrackName.equals(getString(R.string.no_track))) {
                        statusText = getString(R.string.listening_to, playlistTrackName);
                    }

                    AudioItem playlistTrack = audioService.getCurrentItem();
                    if (playlistTrack != null && playlistTrack.hasUrl()) {
                        if (statusText.length() > 0) statusText += " ";
                        statusText += playlistTrack.url;
                    }
                } else if (playlist != null) {
                    int playlistIndex = playlist.getCurrentIndex();
                    if (playlistIndex != -1) {
                        statusText = buildStatusText(playlist.getCurrentItem());
                    }
                }
                if (statusText.length() == 0)
                    statusText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The list position and player state are persisted each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPrefs();
        retainingInstance = false;
    }

    /**
     * For dialog 2, each section (artist, album, year, stream status, description) has its
     * heading, divider and text shown only when its field is non-empty. The title falls back to
     * track_has_no_title. The saved scroll offset is applied through post, after the description
     * text has been laid out.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeadingLayout = trackInfoView.findViewById(R.id.artist_heading);
                    View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingLayout != null)
                            artistHeadingLayout.setVisibility(View.VISIBLE);
                        if (artistHeadingLine != null)
                            artistHeadingLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingLayout != null)
                            artistHeadingLayout.setVisibility(View.GONE);
                        if (artistHeadingLine != null)
                            artistHeadingLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View albumHeadingLayout = trackInfoView.findViewById(R.id.album_heading);
                    View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingLayout != null)
                            albumHeadingLayout.setVisibility(View.VISIBLE);
                        if (albumHeadingLine != null)
                            albumHeadingLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingLayout != null)
                            albumHeadingLayout.setVisibility(View.GONE);
                        if (albumHeadingLine != null)
                            albumHeadingLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View yearHeadingLayout = trackInfoView.findViewById(R.id.year_heading);
                    View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingLayout != null)
                            yearHeadingLayout.setVisibility(View.VISIBLE);
                        if (yearHeadingLine != null)
                            yearHeadingLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingLayout != null)
                            yearHeadingLayout.setVisibility(View.GONE);
                        if (yearHeadingLine != null)
                            yearHeadingLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View shoutcastHeadingLayout = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingLayout != null)
                            shoutcastHeadingLayout.setVisibility(View.VISIBLE);
                        if (shoutcastHeadingLine != null)
                            shoutcastHeadingLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingLayout != null)
                            shoutcastHeadingLayout.setVisibility(View.GONE);
                        if (shoutcastHeadingLine != null)
                            shoutcastHeadingLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View descriptionHeadingLayout = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingLayout != null)
                            descriptionHeadingLayout.setVisibility(View.VISIBLE);
                        if (descriptionHeadingLine != null)
                            descriptionHeadingLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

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
                        if (descriptionHeadingLayout != null)
                            descriptionHeadingLayout.setVisibility(View.GONE);
                        if (descriptionHeadingLine != null)
                            descriptionHeadingLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            // For dialog 3, the lookup for pendingTrackItem starts here. A live stream whose URL
            // last failed shows the title at once with no metadata. Other streams fetch status
            // metadata with TrackInfoLoader. Non-stream tracks read their tags from a bundled
            // asset or from the URL.
            case 3:
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    final boolean isStream = trackItem.source.isLiveStream();
                    if (isStream) {
                        if (!isNewTrackHtml(trackItem.url)) {
                            showTrackInfo(trackItem, TrackMetadata.empty());
                        } else {
                            pendingTrackItem = trackItem;
                            TrackInfoLoader.FetchCallback listener = new TrackInfoLoader.FetchCallback() {
                                @Override
                                public void onMetadata(TrackMetadata metadata) {
                                    showTrackInfo(trackItem, metadata);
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
                            loader.execute(new String[]{trackItem.url});
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                currentTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                                // The file's tags fill artist, album and year; a file without
                                // tags shows the title and description only.
                                trackInfoTitle = trackItem.title;
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = trackItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        if (trackItem.isAsset()) {
                            AssetInfoTask loader = new AssetInfoTask(listener);
                            currentTask = loader;
                            try {
                                String bStr = trackItem.url;
                                // Asset URLs are relative to the playlist folder, or to the
                                // built-in folder when no playlist exists. For example, url
                                // "a.mp3" opens "<folder>/a.mp3".
                                String folder = playlist != null ? playlist.folder : "Radio211419/radio_playlist_746245_516441_211419";
                                if (folder != null && !"".equals(folder)) {
                                    bStr = folder + "/" + bStr;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(bStr);
                                loader.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoLoader loader = new StreamInfoLoader(listener);
                            currentTask = loader;
                            loader.execute(new String[]{trackItem.url});
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is removed, posted so it happens
                    // after the current dialog callback.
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean rc = super.onPrepareOptionsMenu(menu);

        return rc;
    }

    /**
     * Request codes 1 to 3 come from checkRingtonePermission and map to the three RingtoneManager
     * types. The track index is taken from pendingRingtoneType. The pending fields are cleared on
     * every path, including denials and unrelated codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Ads are refreshed on return from the background only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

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

    /**
     * This marks that the activity is being kept for a configuration change. onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate under the same name, so renaming a key needs
     * both sides changed. The scroll offset is taken from the live view only while the info dialog
     * is showing. Otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View descriptionLayout = trackInfoView.findViewById(R.id.scrollview);
            if (descriptionLayout != null) {
                trackInfoScrollY = descriptionLayout.getScrollY();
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

    /**
     * Binding AudioService uses a START action with player type 3. The binding flag keeps repeated
     * onStart calls from binding twice. cacheBound takes the return value of bindService, which
     * reports whether the bind was accepted, not whether it has connected. Each receiver is
     * registered only if not already registered, and onStop releases all three.
     */
    @Override
    protected void onStart() {
        super.onStart();

        podcastPreferenceMode = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent;
            intent = new Intent("com.mivorio.dev516441.app746245.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED");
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
            IntentFilter filter;

            filter = new IntentFilter("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app746245.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.mivorio.dev516441.app746245.Radio211419.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app746245.Radio211419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app746245.Radio211419.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app746245.Radio211419.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app746245.Radio211419.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // This refreshes right away for the case where audioService still holds a reference from
        // an earlier connection. A new connection refreshes again in onServiceConnected.
        updateNowPlayingUi();
    }

    /**
     * This undoes onStart. It saves an expandable playlist unless a save is already running,
     * cancels the cache sync, unbinds both services and unregisters the receivers. Clearing
     * trackTitleView and seekBar forces them to be looked up again, and the title to be rewritten,
     * the next time the screen updates.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio211419_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding happens when bound or when a bind is pending. Both flags are reset so onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshSpin();
        if (blinkHandler != null)
            blinkHandler.stop();
    }

    /**
     * A primary colour of -1 means none was found, so the control bar keeps its background. The
     * text colour always goes through applyThemeColors, where -1 again means "resolve from theme".
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative indices, meaning no row, are ignored. Any valid row starts playing that track.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu is built only for a valid index. Each entry uses the row index as its item id and
     * the action as its group id, which onContextItemSelected decodes. The track-info entry, group
     * 6, is added only when the item exists. The ringtone entry additionally needs isGsmPhone().
     * The playback and cache entries are added by PlaylistAdapter.addTrackEntries.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        int titleRes;
        int groupId;

        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                groupId = 6;
                titleRes = R.string.audio_context_menu_track_info;
                menu.add(groupId, itemIndex, 0, titleRes);
            } else {
                titleRes = R.string.audio_context_menu_title;
                menu.setHeaderTitle(titleRes);
            }

            if (ringtoneAllowed && isGsmPhone()) {
                groupId = 1;
                titleRes = R.string.audio_context_menu_ringtone;
                menu.add(groupId, itemIndex, 0, titleRes);
            }

            if (notificationAllowed) {
                groupId = 2;
                titleRes = R.string.audio_context_menu_notification_sound;
                menu.add(groupId, itemIndex, 0, titleRes);
            }

            if (alarmAllowed) {
                groupId = 3;
                titleRes = R.string.audio_context_menu_alarm_sound;
                menu.add(groupId, itemIndex, 0, titleRes);
            }

            if (shareAllowed) {
                groupId = 4;
                titleRes = R.string.audio_context_menu_share;
                menu.add(groupId, itemIndex, 0, titleRes);
            }

            if (audioItem != null) {
                // current is true only when the service holds this playlist and the row is its
                // current index. playing also requires the service to be playing, so pause and
                // stop entries can be offered for that row alone.
                boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                PlaylistAdapter.addTrackEntries(menu, itemIndex, audioItem, current, current && audioService.isPlaying(),
                        audioCacheService != null ? audioCacheService.getCacheItem(audioItem.url) : null);
            }
        }
    }

    /**
     * This handles replies from the playlist manager. For a loaded or expanded playlist, the new
     * list replaces the screen's playlist, keeps the current shuffle mode with repeat reset to
     * OFF, is attached to the service, and is shown. A playlist that could not be loaded is
     * expanded from resources instead. Only an expanding error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app746245.Radio211419.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean oldPlaylistIsPlaying = false;
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    // This is computed before playlist is replaced. It is true when the service
                    // has no playlist or holds the one the screen showed so far, and only then is
                    // the service switched to the new list. It can only be true with a non-null
                    // audioService, which guards the direct service calls below.
                    oldPlaylistIsPlaying = oldPlaylist == null || oldPlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio211419_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    // A playlist that has just been loaded is written back to
                    // Radio211419_playlist.json. Expanded playlists skip this because the expand
                    // request already asked the manager to save.
                    savePlaylist();

                    if (oldPlaylistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null)
                            blinkHandler.start();
                    }
                }
            } else if ("com.mivorio.dev516441.app746245.Radio211419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app746245.Radio211419.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean oldPlaylistIsPlaying = false;
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    oldPlaylistIsPlaying = oldPlaylist == null || oldPlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio211419_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);
                    refreshPlaylistAdapter();

                    if (oldPlaylistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpin();
            } else if ("com.mivorio.dev516441.app746245.Radio211419.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev516441.app746245.Radio211419.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    // Loading and saving errors are received but change nothing on screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev516441.app746245.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Broadcasts are ignored unless the service is playing this screen's playlist, so another
     * screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
            if (!isCurrentPlaylist)
                return;

            if ("com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of a PlaybackState constant. Enum.valueOf
                // throws for anything else, including null.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateString);
                switch (playerState) {
                    // Preparing shows the new title, switches to the pause button, stops blinking
                    // and resets the time. Playing goes through updateNowPlayingUi, which also
                    // restarts the one-second progress updates. Paused starts the blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateNowPlayingUi();

                        updatePlayButtons(true);
                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);

                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // On stop, a real title is blanked, but a no_track placeholder is kept.
                        // Every state change then redraws the rows so each one shows the new
                        // player state.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app746245.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev516441.app746245.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track placeholder. A real text arriving while the
                // player is stopped and a real title is already showing is blanked, so the cleared
                // title set on stop stays empty.
                String newStatusText = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.NOW_PLAYING_TEXT");
                if (newStatusText == null || newStatusText.length() == 0) {
                    newStatusText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        newStatusText = "";
                    }
                }
                setTrackTitle(newStatusText);
            } else if ("com.mivorio.dev516441.app746245.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev516441.app746245.broadcast.ERROR".equals(action)) {
                // An error message from the player replaces the title. A broadcast without a
                // message leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * This runs off the UI thread and reconciles the cache service's record for each playlist item
     * with the current cache settings and the files on disk. With a connected player, it also
     * marks the now-playing row as playing, streaming or paused, and stops rows that are no longer
     * playing. It returns whether any record changed, so onPostExecute redraws only when needed.
     * Loops end early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio211419 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean rc = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean enqueue = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, nowPlaying is AudioItem.empty(),
                    // and the isCurrentPlaylist checks below keep any row from being treated as
                    // now playing.
                    AudioItem nowPlaying = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < itemCount && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.url;
                            boolean isNowPlaying = item.isSameTrack(nowPlaying);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A saved record stays saved only while caching is on and its file
                                // exists; otherwise it is unsaved. A downloaded but unsaved record
                                // is saved when caching is on and the file exists, and otherwise
                                // reset to NONE. For example, with caching off, a DOWNLOADED row
                                // becomes NONE.
                                if (cacheItem.saved) {
                                    if (!(keepFiles && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setSaved(uri, false);
                                        rc = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepFiles && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setSaved(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    rc = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a queued row starts downloading if it is
                                // downloadable and not a live stream. Rows left PLAYING or
                                // STREAMING that are not the current track become STOPPED.
                                if (enqueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isNowPlaying)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    rc = true;
                                }
                            }
                            if (isCurrentPlaylist && isNowPlaying) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState state;
                                // The current row is set to STREAMING or PLAYING according to the
                                // service, or to PAUSED. In any other player state the row is left
                                // as it is and the loop moves on.
                                if (activity.audioService.isPlaying()) {
                                    cacheService = activity.audioCacheService;
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = activity.audioCacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(uri, state);
                                rc = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the saved and downloaded reconciliation runs. Rows
                    // that already match the settings are skipped, so they do not count as
                    // changed.
                    int itemCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < itemCount && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (keepFiles && activity.isCachedFileAvailable(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (keepFiles && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setSaved(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                rc = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(rc);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled, something changed, and the
         * RecyclerView still exists.
         */
        @Override
        protected final void onPostExecute(Object value) {
            Boolean rc = (Boolean) value;
            if (!isCancelled() && rc && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
