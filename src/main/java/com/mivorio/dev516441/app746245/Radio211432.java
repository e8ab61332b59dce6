/*
 * An Android activity that lists a radio playlist in a RecyclerView and drives playback through a
 * bound AudioService, with a bound AudioCacheService for downloads and cache state. onCreate
 * either builds the playlist from resource arrays at once or asks Radio211432_PlaylistManager to
 * load or expand it, and that service replies through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers the local receivers, and
 * onStop unbinds and unregisters them, so the service fields and the receivers are meant to be
 * used only between those two calls. The player connection and the playlist receiver reconcile the
 * activity's playlist with the one the service holds, then run any pending auto-play.
 * Long-pressing a track offers track info, sound assignment (gated by the write-settings and
 * storage permissions), sharing and cache actions; the track-info dialog's text and scroll offset
 * survive configuration changes through the saved instance state.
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

public class Radio211432 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnTrackContextListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Background color of the playback controls, set by onToolbarSwatchReady only when the swatch
     * gives a color other than -1.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved in onSaveInstanceState and reapplied in onCreate; the receivers compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String mStatusText;
    /**
     * Set from the binder in playerConnection and cleared in onDestroy; a disconnect only clears
     * serviceBound, so this reference stays set until then.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and set again when the connection arrives;
     * onStop unbinds only while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A cache reconciliation task that onStop cancels and drops if one is held.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track-info dialog (id 2), inflated in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads its scroll position.
     */
    private View mTrackInfoView;
    /**
     * Vertical scroll of the track-info text, reset to 0 whenever new info is shown, saved before
     * a configuration change and reapplied by a posted scrollTo after the dialog is prepared.
     */
    int mTrackInfoScrollY;
    /**
     * Texts shown by the track-info dialog; an empty or null value hides that section, and all of
     * them are saved and restored with the instance state.
     */
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    /**
     * Item whose info is being looked up; set before showDialog(3) and cleared when results
     * arrive. A non-null value in the saved state marks a lookup that was still running, so
     * onCreate treats track info as pending.
     */
    AudioItem trackInfoItem;
    /**
     * The running info lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    LoaderTask trackInfoTask;
    /**
     * URL of the last stream whose metadata request failed with error -1 or -3; isNewHtml skips
     * querying it again. Declared volatile so a write on one thread is seen by reads on another.
     */
    volatile String mLastBadHtml;
    /**
     * True when the playlist is loaded and saved through Radio211432_PlaylistManager rather than
     * built inline; it gates the playlist save in onStop and the ad refresh in onRestart.
     */
    private boolean mPlaylistIsExpandable;
    /**
     * True on a fresh launch that did not come from a notification; the first of
     * onServiceConnected or refreshPlaylistAdapter to find both the playlist and the service
     * starts track 0 and clears it.
     */
    private boolean mAutoPlayPending;
    /**
     * Set when the activity is asked to retain a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean mRetainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, held only while the options menu contains it; null means the progress
     * state must wait for onCreateOptionsMenu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh progress indicator was requested before the menu existed, so
     * onCreateOptionsMenu can start it once the item is available.
     */
    private boolean mStartProgressWhenActionReady;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * restored across configuration changes.
     */
    private boolean mNeedRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; onCreate uses it to force an
     * immediate playlist reload and onPrepareDialog fills the dialog only when it is set.
     */
    boolean mShowingTrackInfo;
    /**
     * The playlist shown in the list. It may be replaced by the service's own instance when both
     * describe the same playlist, so the two then share index and state.
     */
    private Playlist playlist;
    private AudioCacheHandle audioCacheHandle;
    /**
     * Views cached after their first lookup; onStop clears seekBar and trackTitleView so they are
     * looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate reads the id of the app's name.
     */
    int appNameId = -1;
    /**
     * Request code of a pending sound assignment: 1 for ringtone, 2 for notification sound, 3 for
     * alarm, -1 when none is pending. With mPendingTrackIndex it carries the request across the
     * write-settings screen and the storage permission prompt.
     */
    private int mPermissionRequestCode = -1;
    /**
     * Playlist index of the track waiting for a sound assignment, -1 when none is pending.
     */
    private int mPendingTrackIndex = -1;
    /**
     * Playback mode read from PodcastPreferences at each onStart.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    /**
     * Created on the first showToast call and reused, so a new message replaces the one still on
     * screen instead of queueing behind it.
     */
    private Toast mToast = null;
    /**
     * Foreground color of the controls, replaced by applyToolbarColor from the theme or the
     * toolbar swatch.
     */
    private int controlsColor = -536870913;
    /**
     * Secondary color derived from controlsColor by applyToolbarColor.
     */
    private int controlsAccentColor = -536870913;
    /**
     * serviceBound is true once the player connection has arrived; serviceBinding is true from the
     * bindService call on, so onStart does not bind twice and onStop unbinds even before the
     * connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them; with these initial values only sharing is offered.
     */
    private boolean mRingtoneAllowed = false;
    private boolean mNotificationAllowed = false;
    private boolean mAlarmAllowed = false;
    private boolean mShareAllowed = true;
    /**
     * Keeps the share action in the options menu; when false onCreateOptionsMenu removes it.
     */
    private boolean mShareMenuEnabled = true;
    /**
     * Visibility the next blink tick applies to the time view; it flips on every tick.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity, so posts run on that thread; loader callbacks use it to remove
     * and show dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, read only when there is no saved state;
     * -1 means none. It is consumed once and takes precedence over mAutoPlayPending.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService: on connect it shows the current state, reconciles playlists and
     * runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; get() gives the instance whose
            // methods the rest of the activity calls.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            isLiveRadio();
            updatePlaybackUi();
            // A paused session on this playlist resumes the blinking time display that onStop
            // stopped.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Nothing below runs until both the playlist and the service exist; if the playlist
            // arrives later, refreshPlaylistAdapter runs the same auto-play steps.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance so the list shows the service's current index and state.
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(usesAudioCache());
                        usesAudioCache();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(usesAudioCache());
                }
                usesAudioCache();
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as isStopped() or (isPaused() and not isSame), since && binds tighter than
                // ||. So a stopped service auto-plays, a service paused on another playlist is
                // taken over, and a service paused on this playlist keeps its paused track.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !isSame;
                // An explicit launch track wins over the generic pending start; both flags are
                // cleared so refreshPlaylistAdapter does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    mAutoPlayPending = false;
                    return;
                }
                // On a fresh launch without an explicit track, playback starts at index 0, again
                // only when the service is idle or paused elsewhere.
                if (mAutoPlayPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    mAutoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; the cache files are set as soon as the service arrives so
     * later cache queries use them.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCacheFile("audio_cache.dat");
            cacheService.loadCacheIfNeeded("Radio211432_cache.dat");
            usesAudioCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache handle is dropped because it belongs to the service that went away.
            audioCacheHandle = null;
            usesAudioCache();
        }
    };
    // Toggles the time display on each tick while playback is paused.
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // timeVisible starts false, so the first tick hides the time, the second shows it, and
            // so on; stopBlinking makes the view visible again at the end.
            if (timeCurrentView != null) {
                if (timeVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Updates the seek bar and time once a second while the service plays; it reposts itself only
     * when isPlaying() is true, so it stops by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the time then reads 0:00 while the
                    // seek bar still receives the -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is kept current.
                isLiveRadio();
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the text shared for one item. A title with album "A" and artist "B" becomes "Title
     * (A, B)"; the detail, when present, is added as a last part. A shareable item gets a space
     * and its URL appended. An item without a title uses its URL alone, and a null item, or one
     * with neither, gives an empty text that is not put into listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Stays empty when the item is null or has neither a title nor a URL, which makes the
        // method return an empty string.
        String unknownLabel = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String albumName = audioItem.album;
                String artistName = audioItem.artist;
                String detail = audioItem.year;
                boolean hasAlbum = (albumName != null) && (albumName.length() > 0);
                boolean hasArtist = (artistName != null) && (artistName.length() > 0);
                boolean hasDetail = (detail != null) && (detail.length() > 0);
                // Parts are joined in the order album, artist, detail: with no album, artist "B"
                // and detail "X" the title "T" becomes "T (B, X)"; with only a detail it becomes
                // "T (X)".
                if (hasAlbum || hasArtist || hasDetail) {
                    String info = title + " (";
                    if (hasAlbum) {
                        info += albumName;
                        if (hasArtist) {
                            info += ", " + artistName;
                        }
                        if (hasDetail) {
                            info = info + ", " + detail;
                        }
                    } else if (hasArtist) {
                        info += artistName;
                        if (hasDetail) {
                            info = info + ", " + detail;
                        }
                    } else if (hasDetail) {
                        info += detail;
                    }
                    title = info + ")";
                }
                // The URL follows after one space, for example "T (B) " followed by the URL.
                if (audioItem.hasUrl()) {
                    String contentUrl = audioItem.url;
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += contentUrl;
                }
                unknownLabel = title;
            } else {
                String contentUrl = audioItem.url;
                if (contentUrl != null && contentUrl.length() > 0) {
                    unknownLabel = audioItem.url;
                }
            }
        }
        // The final text is the listening_to string filled with the label; callers treat an empty
        // result as a sign to fall back to the app's name.
        return unknownLabel.length() > 0 ? getString(R.string.listening_to, unknownLabel) : "";
    }

    /**
     * Entry point for assigning a track as a sound once write-settings access is held. The request
     * code (1, 2 or 3) and the index are stored first so the permission prompt or rationale dialog
     * can resume the assignment later.
     */
    private void setSoundWithPermission(int permissionRequestCode, int index) {
        mPermissionRequestCode = permissionRequestCode;
        mPendingTrackIndex = index;
        // This branch runs when storage writing is not yet granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // showPermissionDialog passes this listener to both buttons, so it tells them
                // apart by which; declining or any other choice clears the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                mPermissionRequestCode = -1;
                                mPendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio211432.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        mPermissionRequestCode);
                                return;
                            default:
                                mPermissionRequestCode = -1;
                                mPendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        mPermissionRequestCode = -1;
                        mPendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the system prompt is shown directly with the assignment's
            // request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    permissionRequestCode);
            return;
        }
        // Permission is already held: request codes 1, 2 and 3 become sound types 1, 2 and 4, the
        // values getSoundTypeName and SetRingtoneService receive.
        switch (permissionRequestCode) {
            case 1:
                startRingtoneService(index, 1);
                break;
            case 2:
                startRingtoneService(index, 2);
                break;
            case 3:
                startRingtoneService(index, 4);
                break;
            default:
                break;
        }
        mPermissionRequestCode = -1;
        mPendingTrackIndex = -1;
    }

    /**
     * Completion path for a lookup. The lookup fields are cleared at once so a later save does not
     * record a finished lookup; the dialog work is posted to the handler because callbacks may
     * arrive off that thread.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog (3) is removed before the info dialog (2) is shown; the
                    // scroll resets so new info opens at its top.
                    removeDialog(3);
                    fillTrackInfo(audioItem, shoutcastInfo);
                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, which may be
     * different objects, then stores its name under PLAYLIST_MODE. Only a non-empty message is
     * toasted, so the options-menu path, which passes null, stays silent.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist musicPlaylist;
        if (audioService != null) {
            musicPlaylist = audioService.getPlaylist();
        } else {
            musicPlaylist = null;
        }
        if (musicPlaylist != null) {
            musicPlaylist.shuffleMode = shuffleMode;
        }
        // This named preferences file is separate from the activity's own preferences used for the
        // list position.
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev516441.app746245.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                preferencesEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service receives the mode through setRepeatMode before the local playlist and the stored
     * REPEAT_MODE value are updated; a null or empty message shows no toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev516441.app746245.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("REPEAT_MODE", repeatMode.name());
                preferencesEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the dialog fields from the item and, for streams, from server metadata. Artist, album
     * and year are cleared so only the title, stream and description sections show.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackMetadata shoutcastInfo) {
        String shoutcastText;
        // The comparison with TrackMetadata.empty() is by reference, so only that exact instance
        // counts as no metadata; a null one is treated the same way.
        if (shoutcastInfo != null && shoutcastInfo != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title is added below the item title after a blank line, for example
            // "Station", blank line, "Song".
            mTrackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle()
                    : audioItem.title;
            // Five lines: online or offline status (status 0 is offline), current and unique
            // listeners, peak, maximum and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcastInfo.currentListeners),
                            Integer.valueOf(shoutcastInfo.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(shoutcastInfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(shoutcastInfo.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(shoutcastInfo.bitrate))).toString();
        } else {
            mTrackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        mTrackInfoShoutcast = shoutcastText;
        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";
        mTrackInfoDescription = audioItem.description;
    }

    /**
     * The one listener serves both buttons, so each caller switches on which; cancelling the
     * dialog goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play or pause is visible when both views exist: pause only while playing and
     * the service's playlist is this one.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean isPodcast() {
        return false;
    }

    /**
     * False when the cache service is not bound or the path is null or empty; otherwise the path
     * is resolved through the cache service and checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedPath(path)).exists();
    }

    /**
     * True for a non-null URL that differs from the last failing one, so a remembered failure
     * blocks only that one stream.
     */
    private boolean isNewHtml(String content) {
        return content != null && !content.equals(mLastBadHtml);
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Used when the app may not yet change system settings. The pending request is stored first;
     * the positive button opens the system screen for this package with request code 50, and
     * onActivityResult resumes the assignment from the stored fields.
     */
    private void requestWriteSettingsPermission(int permissionRequestCode, int index) {
        mPermissionRequestCode = permissionRequestCode;
        mPendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        mPermissionRequestCode = -1;
                        mPendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app746245"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        mPermissionRequestCode = -1;
                        mPendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                mPermissionRequestCode = -1;
                mPendingTrackIndex = -1;
            }
        });
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's playlist equals the activity's playlist field, no index
                // search is needed and only the playback state is copied.
                if (!currentPlaylist.equals(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is used while it still points at the item
                    // the service plays; otherwise the item is searched in newPlaylist by item,
                    // then by URL, giving -1 when neither matches.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one beyond the new playlist leaves newPlaylist's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist inherits the service's state, so the list draws the right
                // playing or paused marker.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty labels are ignored.
     */
    private void showToast(String label) {
        if (label != null && label.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(label);
                mToast.show();
            }
        }
    }

    private static boolean isLiveRadio() {
        return true;
    }

    /**
     * A color of -1 means the text color of the theme's toolbar_theme; if that attribute resolves
     * to 0 the existing controlsColor is kept. The accent is the theme's secondary color, with
     * controlsColor as fallback. Play, pause and stop icons are tinted and both texts colored with
     * controlsColor.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarResId));
                controlsColor = color;
            }
        } else {
            controlsColor = color;
        }
        controlsAccentColor = controlsColor;
        int accentResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (accentResId != 0) {
            controlsAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, accentResId), controlsColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlsColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlsColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
     * and telephony for ringtones (type 1). Each failure shows a long toast and stops; on success
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void startRingtoneService(int index, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // A live stream has no file to copy, so it cannot become a sound.
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone; notification and alarm sounds pass
                    // this check without one.
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up on first use and cached; nothing happens when the layout has no time
     * view.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * The playlist's index is moved first so the service receives it already pointing at the
     * chosen track. Nothing is sent unless the adapter has an item at that index and the service
     * is connected; recyclerView is assumed set by onCreate.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Autoplay is turned off because the play intent names the exact track to start.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi fetch the new now-playing
            // text, since it sets the title only when that field is null.
            trackTitleView = null;
            // When the service is not yet bound it is bound with the same intent, and the
            // connection callback refreshes the UI; otherwise the UI refreshes now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * The text is stored even when no view exists so it can be saved and shown later.
     */
    private void setTrackTitle(String statusText) {
        mStatusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private static boolean usesAudioCache() {
        return false;
    }

    private static Playlist.RepeatMode getPlaylistRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps type 1 to ringtone, 2 to notification sound and 4 to alarm sound; any other value, 3
     * included, throws IllegalArgumentException, so callers convert request code 3 to type 4
     * first.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private static String getAnalyticsEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. The expander's
     * empty playlist is published through the static setCurrentPlaylist, then the EXPAND intent
     * passes the ids of the file, title, description and type arrays and asks for a save after
     * expanding. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app746245.Radio211432.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio211432_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Radio211432/radio_playlist_746245_516441_211432";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        Radio211432_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILES_RES_ID", R.array.Radio211432_track_files);
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio211432_track_titles);
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio211432_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio211432_track_types);
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211432_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the refresh progress indicator, or records that it should start once the menu
        // exists.
        updateRefreshAction();
    }

    /**
     * Creates the adapter on the first call and later swaps its playlist, so scroll state and
     * listeners stay in place.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio211432));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // "listIndex" is the first fully visible row stored by savePlaylistPosition; 0 when
        // nothing was stored.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Pending auto-play runs here only if the service is already connected; otherwise the
        // flags stay set for onServiceConnected.
        if (playlist != null && audioService != null) {
            // An explicit launch track comes first; the same idle-or-paused-elsewhere test as in
            // onServiceConnected decides whether it starts.
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!mAutoPlayPending) {
                    return;
                }
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrackAt(0);
                }
            }
            mAutoPlayPending = false;
        }
    }

    /**
     * The mode comes from the activity's playlist first, then from the service, then SEQUENTIAL; a
     * playlist whose own mode is null returns null.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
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
     * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's state
     * name and current index in the activity's preferences.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Playlists are compared with isSamePlaylist, not by reference, so a reloaded copy of the same
     * playlist still counts.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 there is no runtime check for changing system settings, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The time view is made visible because a blink tick may have left it hidden.
     */
    private void stopBlinking() {
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager is taken as having telephony; only an explicit PHONE_TYPE_NONE,
     * as on devices without voice calls, reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows progress; without the item, the flag records
     * the request for onCreateOptionsMenu.
     */
    private void updateRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        mStartProgressWhenActionReady = pending;
    }

    /**
     * Collapses the action view if the item exists and drops any request still waiting for the
     * menu.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        mStartProgressWhenActionReady = false;
    }

    /**
     * Looks up the seek bar if needed, sets it to 0 and shows 0:00.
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
     * Does nothing unless the service is playing this playlist. The title is set only while
     * trackTitleView is null, which playTrackAt forces; a playing service restarts the one-second
     * progress updates.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the activity's playlist through the static setCurrentPlaylist before asking the
     * manager to write it to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app746245.Radio211432.PlaylistManager.action.SAVE", null,
                this, Radio211432_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211432_playlist.json");
        Radio211432_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (mRingtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (mNotificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (mAlarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (mShareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            if (audioItem != null) {
                // The track counts as current only when the service holds this playlist and the
                // track is its current index; it counts as playing only when current and the
                // service is playing.
                boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                PlaylistAdapter.addTrackEntries(menu, index, audioItem, current, current && audioService.isPlaying(),
                        cacheService != null ? cacheService.getCacheItem(audioItem.url) : null);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio211432_activity_title);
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
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (mPermissionRequestCode != -1 && mPendingTrackIndex != -1) {
                    setSoundWithPermission(mPermissionRequestCode, mPendingTrackIndex);
                }
            } else {
                mPermissionRequestCode = -1;
                mPendingTrackIndex = -1;
            }
        }
        // super runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play hands the service this playlist and starts its current index, or 0
                    // without a playlist, even when the service held another playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
                        startService(playIntent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // While the service plays this playlist it moves the track itself; otherwise
                    // only the list's selection moves and the rows are redrawn.
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between the two shuffle modes and announces the new one.
                    if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from
                    // the playlist's mode, or from OFF when there is no playlist or its mode is
                    // null.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getPlaylistRepeatMode();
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
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem curItem) {
        int itemId = curItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(curItem);
        }
        int groupId = curItem.getGroupId();
        // Info: the item is stored and the progress dialog (3) is shown, whose onPrepareDialog
        // starts the lookup.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.source.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        // Once a case runs without returning, the switch falls out to the final return true, so
        // the item counts as handled even when nothing was done.
        switch (groupId) {
            // Sound entries first need permission to change system settings; without it the user
            // is sent to the settings screen and the request waits in the pending fields.
            case 1:
                if (mRingtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            case 2:
                if (mNotificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            case 3:
                if (mAlarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            case 4:
                // Share text comes from buildNowPlayingText; an item giving no text is shared as
                // the listening_to string with the app's name.
                if (mShareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Download and then play: a PendingIntent for AudioService's play action is handed to
            // the cache service so playback starts once the file is ready.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        // IdGenerator gives this PendingIntent and the load one different request
                        // codes; PendingIntents that match in action and component and differ only
                        // in extras would otherwise be merged.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev516441.app746245.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio211432_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev516441.app746245.extra.TITLE", title);
                        }
                        // A PendingIntent for loading the playlist file travels with the play
                        // intent, so the playlist can be reloaded when the play intent runs.
                        Intent loadIntent = Radio211432_PlaylistManager.createLoadIntent(this, "Radio211432_playlist.json");
                        playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the download is
                            // requested by intent with autoplay on, which starts the service if
                            // needed.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.url, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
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
            // Download only: the same two routes as above, with autoplay off.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.url);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one the case falls through to return
            // true having done nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;
            // Both play entries start the chosen track.
            case 14:
            case 15:
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only on the service's current track of this playlist.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 18:
                // Resets saved progress: the current track is also reset in the service; for any
                // other track only the cache service's stored progress returns to 0. The list is
                // redrawn when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetTrack();
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.urlAt(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.urlAt(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file, directly through a bound cache service or by a DELETE
            // intent otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", audioItem.url);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(curItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio211432_activity_title);
        // The control bar is inflated into the ViewStub; a stub that yields no view is hidden.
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
        // The list keeps a fixed size, and the layout manager is held for scroll saving and
        // restoring.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }
        boolean hasTrackInfo;
        // Saved state restores the dialog texts, the last failing stream, the title and the
        // refresh flags; a saved trackInfoItem means a lookup was still running.
        if (savedInstanceState != null) {
            hasTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mShowingTrackInfo = hasTrackInfo;
            mLastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                hasTrackInfo = true;
            }
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mStatusText = savedInstanceState.getString("StatusText");
            if (mStatusText != null) {
                setTrackTitle(mStatusText);
            }
            mStartProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hasTrackInfo = false;
        }
        // autoPlayTrack is read only on a fresh start so rotation does not restart playback, and a
        // launch from a notification does not auto-play.
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        mAutoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is not already loading, an expandable playlist is requested from the
        // manager with a maximum age of 86400000 ms, that is 24 hours; otherwise the playlist is
        // built at once from the resource arrays.
        if (!Radio211432_PlaylistManager.isLoading(this)) {
            mPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Radio211432_track_types,
                    R.array.Radio211432_track_files);
            if (mPlaylistIsExpandable) {
                mNeedRefreshAction = true;
                // Reload immediately after a configuration change that was showing track info.
                long maxAgeMillis = !mShowingTrackInfo && !hasTrackInfo ? 86400000L : 0L;
                Intent loadPlaylistIntent = new Intent("com.mivorio.dev516441.app746245.Radio211432.PlaylistManager.action.LOAD",
                        null, this, Radio211432_PlaylistManager.class);
                loadPlaylistIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME",
                        "Radio211432_playlist.json");
                loadPlaylistIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
                startService(loadPlaylistIntent);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Radio211432/radio_playlist_746245_516441_211432";
                Playlist.PlaylistExpander expander = playlistExpander.fromResources(this, R.array.Radio211432_track_files,
                        R.array.Radio211432_track_titles, R.array.Radio211432_track_descriptions,
                        R.array.Radio211432_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                mNeedRefreshAction = mPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Radio211432_track_types,
                        R.array.Radio211432_track_files);
            }
            if (Radio211432_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Colors the controls from the theme until a toolbar swatch arrives.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        mShowingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        mShowingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the progress dialog stops the lookup and removes the dialog, so
                    // it is created afresh next time; with no task running it is only dismissed.
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (mShareMenuEnabled) {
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
        // A refresh progress request made before the menu existed is replayed now that the item is
        // found.
        if (mNeedRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (mStartProgressWhenActionReady) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument super overload receives the inflater and the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean executed;
        switch (menuItem.getItemId()) {
            // Reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                executed = true;
                break;
            // Saves the list position first so refreshPlaylistAdapter can scroll back after the
            // expansion replaces the playlist.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                executed = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    executed = true;
                    break;
                }
                executed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    executed = true;
                    break;
                }
                executed = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    executed = true;
                    break;
                }
                executed = false;
                break;
            // Share text prefers what the service is playing: its now-playing text unless it
            // equals no_track, followed by the current item's URL. Without a service track it
            // falls back to the playlist's current item, and with nothing at all to the app's
            // name.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = nowPlaying.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : nowPlaying;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                executed = true;
                break;
            }
            // Shuffle items set the mode and then report not handled, so super also receives them.
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                executed = false;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                executed = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                executed = true;
                break;
            default:
                executed = false;
                break;
        }
        if (!executed) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        mRetainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (mShowingTrackInfo && mTrackInfoView != null) {
                TextView titleView = (TextView) mTrackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(mTrackInfoTitle != null && mTrackInfoTitle.length() > 0 ? mTrackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
                View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
                if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(mTrackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
                View albumLine = mTrackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) mTrackInfoView.findViewById(R.id.album_text);
                if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(mTrackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
                View yearLine = mTrackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) mTrackInfoView.findViewById(R.id.year_text);
                if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(mTrackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
                if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(mTrackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) mTrackInfoView.findViewById(R.id.description_text);
                if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(mTrackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll offset is restored in a post so it applies after the dialog's
                        // layout; this happens only when a description section is shown.
                        final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, mTrackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            // Preparing dialog 3 starts the lookup. Live streams query the stream's metadata;
            // assets read their own file; anything else goes through StreamInfoLoader. Every path
            // ends by removing dialog 3 and showing dialog 2.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.source.isLiveStream()) {
                    // Streams whose metadata page failed before are not queried again.
                    if (isNewHtml(audioItem.url)) {
                        trackInfoItem = audioItem;
                        TrackInfoLoader streamInfoLoader = new TrackInfoLoader(new TrackInfoLoader.FetchCallback() {
                            @Override
                            public void onMetadata(TrackMetadata shoutcastInfo) {
                                showTrackInfo(audioItem, shoutcastInfo);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Only the most recent failing URL is remembered, so a failure on
                                // another stream makes this one eligible again. A page that is not
                                // a status page (-1) or an HTTP error (-3) counts as failing.
                                if (errorCode == -1 || errorCode == -3) {
                                    mLastBadHtml = url;
                                }
                            }
                        });
                        trackInfoTask = streamInfoLoader;
                        streamInfoLoader.execute(audioItem.url);
                        return;
                    }
                    // A stream that failed before is shown with the empty metadata instance, so
                    // fillTrackInfo omits the stream section.
                    showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }
                trackInfoItem = audioItem;
                TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // No tag info gives showTrackInfo null metadata, so fillTrackInfo uses the
                        // item's own title and description.
                        if (info == null) {
                            showTrackInfo(audioItem, null);
                            return;
                        }
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    // An empty tag title falls back to the item's title; album,
                                    // artist and year come from the tags.
                                    mTrackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : audioItem.title;
                                    mTrackInfoAlbum = info.album;
                                    mTrackInfoArtist = info.artist;
                                    mTrackInfoYear = info.year;
                                    mTrackInfoShoutcast = "";
                                    mTrackInfoDescription = audioItem.description;
                                    mTrackInfoScrollY = 0;
                                    mShowingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Bundled files are read through an asset file descriptor at folder/url, for
                // example "F/a.mp3" for folder "F"; without a folder the URL alone is the path.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String url = audioItem.url;
                        String folder = playlist != null ? playlist.folder : "Radio211432/radio_playlist_746245_516441_211432";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetInfoTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    fillTrackInfo(audioItem, null);
                                    mTrackInfoScrollY = 0;
                                    mShowingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoLoader trackInfoLoader = new StreamInfoLoader(trackInfoListener);
                trackInfoTask = trackInfoLoader;
                trackInfoLoader.execute(audioItem.url);
                return;
            }
            // With no item, as when a lookup was already finished, the progress dialog is only
            // removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(mPendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(mPendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(mPendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, granted or not.
        mPermissionRequestCode = -1;
        mPendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads refresh only for the manager-loaded playlist.
        if (mPlaylistIsExpandable) {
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
        mRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", mLastBadHtml);
        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        // The live scroll offset is read from the dialog just before saving, so a rotation keeps
        // the reader's place.
        if (mShowingTrackInfo && mTrackInfoView != null) {
            View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                mTrackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", mTrackInfoTitle);
        outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        outState.putString("TrackInfoArtist", mTrackInfoArtist);
        outState.putString("TrackInfoYear", mTrackInfoYear);
        outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        outState.putString("TrackInfoDescription", mTrackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
        outState.putString("StatusText", mStatusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlaybackMode(this);
        // The START action with player type 3 is used for binding; serviceBinding guards against a
        // second bind before the connection arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev516441.app746245.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's result at once, so a failed bind is retried on the next
        // start.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // them and nulls the fields, so each start registers them once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app746245.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app746245.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app746245.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app746245.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtone = new IntentFilter("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_SET");
            ringtone.addAction("com.mivorio.dev516441.app746245.SetRingtoneService.ERROR");
            ringtone.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtone);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev516441.app746245.Radio211432.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev516441.app746245.Radio211432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev516441.app746245.Radio211432.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev516441.app746245.Radio211432.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev516441.app746245.Radio211432.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Shows the state at once when the service is already connected; otherwise the connection
        // callback does it.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is written only when the manager owns it and is not already saving.
        if (mPlaylistIsExpandable && !Radio211432_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in progress, since the connection is already
        // registered with the system at that point.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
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
        stopBlinking();
        // Cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives SetRingtoneService's success and error broadcasts registered in onStart.
     */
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
     * Handles the playlist manager's replies: load, missing file, save, expand and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Whether the service is using this playlist is decided before the field is replaced:
            // true when it has no playlist or one matching the old one.
            boolean serviceUsesPlaylist = false;
            if ("com.mivorio.dev516441.app746245.Radio211432.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    serviceUsesPlaylist = true;
                }
                // The modes are read before the assignment below because getPlaylistShuffleMode
                // reads the activity's playlist, so the old playlist's shuffle mode carries over
                // to the loaded one; repeat becomes OFF.
                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist loadedPlaylist = Radio211432_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the adapter refresh, so
                    // refreshPlaylistAdapter's auto-play check sees the service holding the new
                    // playlist.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // The loaded playlist is written back at once through the manager.
                    savePlaylist();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isPodcast();
                    isLiveRadio();
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    usesAudioCache();
                }
                return;
            }
            // A missing or too old playlist file is rebuilt from the resource arrays.
            if ("com.mivorio.dev516441.app746245.Radio211432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same steps as a load but without a save, since expandPlaylist asked the manager to
            // save after expanding; the refresh indicator is hidden even if no playlist arrived.
            if ("com.mivorio.dev516441.app746245.Radio211432.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    serviceUsesPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist expandedPlaylist = Radio211432_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    usesAudioCache();
                }
                hideRefreshAction();
                return;
            }
            if (!"com.mivorio.dev516441.app746245.Radio211432.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev516441.app746245.Radio211432.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is turned into PlaylistStatus with valueOf, so a name outside
                // the enum throws IllegalArgumentException. Only ERROR_EXPANDING changes the UI,
                // by hiding the refresh indicator.
                String status = intent.getStringExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            usesAudioCache();
        }
    }

    /**
     * Receives AudioService's state, position, now-playing, track and error broadcasts; each is
     * ignored unless the service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED".equals(action)) {
                // The state name is parsed with valueOf, so it must name a PlaybackState constant.
                String stateName = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing: shows the new track's title and the pause button, and resets
                    // progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped: resets progress and clears the title, unless it already reads
                    // no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing: updatePlaybackUi restarts the one-second progress updates and the
                    // blinking stops.
                    case Playing:
                        isPodcast();
                        isLiveRadio();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused: shows play and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the current track's marker follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Seek position updates come from the broadcast's extra, 0 when absent.
            if ("com.mivorio.dev516441.app746245.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                    return;
                }
                isLiveRadio();
                int position = intent.getIntExtra("com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(position));
                return;
            }
            if ("com.mivorio.dev516441.app746245.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                // An empty or missing text shows no_track. A new text that arrives while the
                // service is stopped and the title is not no_track blanks the title instead.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Only ERROR changes the title, to the error message when one is given; TRACK_CHANGED
            // does nothing here.
            if (!"com.mivorio.dev516441.app746245.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev516441.app746245.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache status of every playlist item with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * The activity whose playlist and services are read; it must be set before execute, and
         * those fields are read from the background thread.
         */
        Radio211432 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadsAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another playlist, currentItem is the empty item, so
                    // no playlist track counts as the one playing.
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean matches = audioItem.isSameTrack(currentItem);
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A saved entry whose file is gone, or whose cache is disabled,
                                // loses its saved mark; a downloaded but unsaved entry is marked
                                // saved if its file exists and reset to NONE otherwise.
                                if (cacheItem.saved) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setSaved(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued tracks that can be downloaded and
                                // are not live streams are handed to the cache service.
                                if (downloadsAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                                        activity.cacheService.download(audioItem.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrent || !matches)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while the
                            // service plays, PAUSED while paused, and keeps its state otherwise.
                            if (isCurrent && matches) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the saved flag and the DOWNLOADED state are checked
                    // against the disk.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setSaved(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setSaved(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The result is boxed for onPostExecute; false when the playlist or cache service is
            // missing.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
