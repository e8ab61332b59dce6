/*
 * Runs a radio station list screen: a playlist in a RecyclerView with play, pause and stop
 * controls, whose actions go to AudioService as intents while the service's broadcasts drive the
 * views. The playlist comes from resource arrays or from Radio211421_PlaylistManager, whose LOAD
 * and EXPAND replies arrive as local broadcasts that replace it and push it to the service.
 * onStart binds AudioService and AudioCacheService and registers three receivers, and onStop
 * undoes this and saves an expandable playlist. Context menu actions lead to sound setting through
 * two permission steps, to sharing, to cache downloads, and to a metadata fetch behind progress
 * dialog 3 that ends in info dialog 2.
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

public class Radio211421 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextListener
{
    private static final boolean enabledByDefault = true;

    /**
     * Static, so one helper serves every instance of this activity; only isParentReachable reads
     * it.
     */
    private static MivorioActivity.ActivityHelper parentHelper = new MivorioActivity.ActivityHelper();

    /**
     * Set by onToolbarSwatchReady only when it receives a background other than -1, and painted
     * onto the music_controls layout there.
     */
    private int controlsBackgroundColor;

    /**
     * Last text handed to setStatusText, kept even when the title view is missing so
     * onSaveInstanceState can store it as StatusText and onCreate can put it back. The receivers
     * compare it with the no_track string before blanking it.
     */
    private String statusText;

    /**
     * Taken from the binder in onServiceConnected and set to null only in onDestroy, so the
     * reference outlives a disconnect or an unbind in onStop; every use checks it for null first.
     */
    private AudioService audioService;

    /**
     * Registered in onStart, then unregistered and nulled in onStop; the null check in onStart
     * keeps it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Holds the return value of bindService from onStart, is set again on connect, and goes false
     * on disconnect or in onStop, which unbinds only while it is true.
     */
    private boolean cacheServiceBound;

    /**
     * While this is null, the download, delete and download-then-play menu actions fall back to
     * starting AudioCacheService with an intent instead of calling it.
     */
    private AudioCacheService audioCacheService;

    /**
     * Follows the same register-in-onStart, unregister-in-onStop cycle as the other two receivers.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Receives the PlaylistManager broadcasts; between onStop and the next onStart it is
     * unregistered, so load and expand results sent in that gap do not reach this activity.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created in onCreate; all three receivers are registered through it, so they only see
     * broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Found in onCreateOptionsMenu only when needRefreshAction is true, otherwise null; while it
     * is null, startRefreshProgress just sets startProgressWhenActionReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a refresh spinner request made before the menu exists; onCreateOptionsMenu replays
     * it, and it survives recreation through the bundle.
     */
    private boolean startProgressWhenActionReady;

    /**
     * Decides whether the refresh item stays in the options menu; it is set true whenever the
     * playlist turns out to be expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while info dialog 2 is meant to be visible. Its OK button and its cancel clear it,
     * onPrepareDialog fills the dialog only while it is set, and it is saved in the bundle.
     */
    boolean showingTrackInfo;

    /**
     * Replaced wholesale by the manager's playlist on PLAYLIST_LOADED or PLAYLIST_EXPANDED, and by
     * the service's own instance when onServiceConnected finds the same playlist there, so
     * activity and service can end up sharing one object.
     */
    private Playlist playlist; // the current playlist

    private AudioCacheHandle audioCacheHandle;

    /**
     * Set to STREAM by the constructor and read again from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode;

    /**
     * seekBar and the view fields below are found by findViewById on first use; onStop nulls
     * seekBar and titleText so their next use looks them up again.
     */
    private SeekBar seekBar;

    private TextView timeText;

    /**
     * Besides caching the view, a null here tells updatePlaybackUi to reload the now-playing text;
     * playTrack nulls it for exactly that reason.
     */
    private TextView titleText;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * One toast is created on first use and then reused, each message replacing its text.
     */
    private Toast toast;

    /**
     * Starts at a fixed value from the constructor; applyControlColor replaces it with the given
     * color or the toolbar theme's text color and tints the controls with it.
     */
    private int controlColor;

	/**
	 * Derived in applyControlColor from the toolbar theme's secondary color against controlColor;
	 * it stays equal to controlColor when the theme attribute does not resolve.
	 */
	private int controlContrastColor;

    /**
     * True only between onServiceConnected and a disconnect or onStop.
     */
    private boolean audioServiceBound;

    /**
     * Set just before each bindService call for AudioService, so onStop also unbinds a bind that
     * has not connected yet.
     */
    private boolean bindingAudioService;

    /**
     * The constructor leaves the ringtone, notification and alarm flags false, so
     * onCreateTrackContextMenu adds none of those entries and onContextItemSelected ignores their
     * groups; sharing starts enabled.
     */
    private boolean ringtoneEnabled;

    private boolean notificationSoundEnabled;

    private boolean alarmSoundEnabled;

    private boolean shareEnabled;

    private boolean shareActionEnabled;

    /**
     * Visibility to apply to the time text on the next blink tick; each tick applies it and then
     * flips it.
     */
    private boolean blinkVisible;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated fresh in onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the info dialog's ScrollView: captured in onSaveInstanceState, restored
     * from the bundle, reset to 0 for each newly fetched track, and applied by a posted scrollTo
     * in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * The title, album, artist, year, shoutcast and description strings are what dialog 2
     * displays; each is filled either by fillTrackInfo or by the tag callback in onPrepareDialog,
     * and all are saved in the bundle so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Track whose information is being fetched; non-null means a fetch is pending. It is saved as
     * GettingTrackInfo, and in onCreate its presence sets the playlist load age to 0.
     */
    AudioItem trackInfoItem;

    /**
     * The running metadata loader; cancelled when progress dialog 3 is cancelled and in onDestroy,
     * and cleared when results arrive.
     */
    LoaderTask trackInfoTask;

    /**
     * Uri of the last live stream whose status lookup failed with code -1 or -3; onPrepareDialog
     * skips fetching for it. volatile so a write from the fetch callback is visible to the thread
     * that later reads it.
     */
    volatile String lastBad7HtmlUri;

    /**
     * Set from Playlist.isExpandable over the track type and file arrays; when true the playlist
     * goes through the manager, is saved in onStop unless a save is already running, and onRestart
     * refreshes ads.
     */
    private boolean playlistIsExpandable;

    /**
     * True only on a fresh launch with no saved bundle that was not opened from a notification;
     * the first of updateList or onServiceConnected to find both a service reference and a
     * playlist consumes it and may start track 0.
     */
    private boolean autoPlayFirstTrack;

    /**
     * Set when the activity hands over a non-configuration instance and cleared by the next
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Display rotation read once in onCreate; -1 until then.
     */
    private int displayRotation;

    /**
     * Index from the launching intent's AutoPlayTrack extra, -1 for none; it takes priority over
     * autoPlayFirstTrack and is reset to -1 once handled.
     */
    private int autoPlayTrack;

    /**
     * Created in onCreate with a fixed size; playTrack, onClick and the receivers read its adapter
     * without checking the view itself, so they depend on onCreate having run.
     */
    protected RecyclerView recyclerView;

    /**
     * Kept in a field so saveListState can read the first fully visible row and updateList can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Resource id of the app name, resolved once in onCreate while it is still -1; share text
     * falls back to listening_to with that name.
     */
    int appNameId = -1;

    /**
     * Action waiting for a permission (1 ringtone, 2 notification, 3 alarm) or -1 for none. It
     * doubles as the storage permission request code, which onRequestPermissionsResult switches
     * on.
     */
    private int pendingAction;

    /**
     * Playlist index the pending action applies to, -1 for none; it is always set and cleared
     * together with pendingAction.
     */
    private int pendingItemIndex;

    /**
     * Drives the paused-state blink of the time text through the Runnable built in the
     * constructor.
     */
    private BlinkTimer blinkHelper;

    /**
     * Created in the constructor with no Looper argument, so it posts to the thread that
     * constructed the activity; loader results are moved onto it before any dialog is touched.
     */
    private Handler handler;

    /**
     * Refreshes seek bar and time once, then reposts itself one second later while the service is
     * still playing.
     */
    private Runnable progressUpdater;

    /**
     * For example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)",
     * followed by a space and the uri when the item has a shareable uri. A non-empty result is
     * wrapped in the listening_to string.
     */
    private String buildShareText(AudioItem item) {
        String title = "";
        // A null item leaves title empty, so the method returns an empty string and the callers
        // substitute the app name.
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parentheses appear only when at least one of artist, album and year is present;
                // the parts are joined in that order with commas, so title "Song" with artist "A"
                // and album "B" gives "Song (A, B)".
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // With a title, the uri is appended only when hasUrl() is true, while the untitled
                // branch below accepts any non-empty url.
                if (item.hasUrl()) {
                    String shoutcast = item.url;
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + shoutcast;
                }
            }
            else {
                title = "";
                String mediaUri = item.url;
                if (mediaUri != null && mediaUri.length() > 0) {
                    title = item.url;
                }
            }
        }
        // An empty return signals both callers to build their own fallback text.
        return (title.length() > 0) ? this.getString(R.string.listening_to, title) : "";
    }

    /**
     * Last step before setting a sound: checks the storage permission and either acts at once or
     * parks the request. The pending fields are stored first because the rationale dialog and
     * onRequestPermissionsResult both read them later.
     */
    private void setSoundWithPermission(int action, int itemIndex) {
        this.pendingAction = action;
        this.pendingItemIndex = itemIndex;
        // Any result other than PERMISSION_GRANTED means the storage permission is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation is due, a dialog asks first; its OK button makes
            // the real request with pendingAction as request code, while Cancel or back clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Radio211421.this.pendingAction = -1;
                                Radio211421.this.pendingItemIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio211421.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio211421.this.pendingAction);
                                break;
                            }
                            default: {
                                Radio211421.this.pendingAction = -1;
                                Radio211421.this.pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio211421.this.pendingAction = -1;
                        Radio211421.this.pendingItemIndex = -1;
                    }
                });
                return;
            }
            // The request code is the action number, so onRequestPermissionsResult knows which
            // sound type to set; the pending fields stay set until that callback clears them.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, action);
            return;
        }
        // Permission already held: action 3 maps to sound type 4 (alarm), while 1 and 2 pass
        // through unchanged; any other value does nothing.
        switch (action) {
            case 1: {
                this.setSound(itemIndex, 1);
                break;
            }
            case 2: {
                this.setSound(itemIndex, 2);
                break;
            }
            case 3: {
                this.setSound(itemIndex, 4);
                break;
            }
            default:
                break;
        }
        // Cleared here because no callback will follow for this request.
        this.pendingAction = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Called with a live stream's metadata result. Task and item are cleared at once so a later
     * onSaveInstanceState no longer records a pending fetch; the dialog work is then posted to the
     * handler, which removes progress dialog 3, fills the fields, resets the scroll and shows
     * dialog 2.
     */
    void showTrackInfo(final AudioItem track, final TrackMetadata response) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio211421.this.removeDialog(3);
                    Radio211421.this.fillTrackInfo(track, response);
                    Radio211421.this.trackInfoScrollY = 0;
                    Radio211421.this.showingTrackInfo = true;
                    Radio211421.this.showDialog(2);
                    Radio211421.this.isNotLastBadUri(track.url);
                }
            });
        }
    }

    private void fillTrackInfo(final AudioItem track, final TrackMetadata response) {
        String trackInfoShoutcast;
        // Metadata counts only when non-null and not the TrackMetadata.empty() value; otherwise
        // the title is the track title alone and the shoutcast text is empty, which hides that
        // section of dialog 2.
        if (response != null && response != TrackMetadata.empty()) {
            final String systemLineSeparator = System.getProperty("line.separator");
            if (response.getSongTitle().length() > 0) {
                // A non-empty song title goes under the track title after two line separators,
                // e.g. "Station", a blank line, then "Song".
                this.trackInfoTitle = track.title + systemLineSeparator + systemLineSeparator + response.getSongTitle();
            }
            else {
                this.trackInfoTitle = track.title;
            }
            // Five lines: online or offline (any nonzero status counts as online), current and
            // unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast = this.getString(response.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + systemLineSeparator
                    + this.getString(R.string.metadata_current_listeners, response.currentListeners, response.uniqueListeners) + systemLineSeparator
                    + this.getString(R.string.metadata_peak_listeners, response.peakListeners) + systemLineSeparator
                    + this.getString(R.string.metadata_max_listeners, response.maxListeners) + systemLineSeparator
                    + this.getString(R.string.metadata_bitrate, response.bitrate);
        }
        else {
            this.trackInfoTitle = track.title;
            trackInfoShoutcast = "";
        }
        this.trackInfoShoutcast = trackInfoShoutcast;
        // Stream metadata carries no artist, album or year, so these are emptied to keep values
        // from an earlier file track out of the dialog.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = track.description;
    }

    /**
     * Applies the mode to the service and to the local playlist separately, since they may hold
     * different playlist objects, then stores the enum name under REPEAT_MODE in the named
     * preferences file that setShuffleMode also writes. commit() writes synchronously. A null or
     * empty message, as the options menu passes, skips the toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev516441.app746245.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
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
     * Same pattern as setRepeatMode, but reaches the service through its playlist object and
     * stores the name under PLAYLIST_MODE. Local and service playlists are both written because
     * they may be different instances; when they are the same object the second write repeats the
     * first.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev516441.app746245.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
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
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing with back goes to the cancel listener instead.
     */
    private void showPermissionDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(s);
        dialog.setPositiveButton(android.R.string.ok, onClickListener);
        dialog.setNegativeButton(android.R.string.cancel, onClickListener);
        dialog.setOnCancelListener(onCancelListener);
        dialog.create().show();
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // Pause shows only while playing this activity's playlist. Exactly one of play and pause
        // is visible.
        final boolean showPause = playing && this.isServicePlaylistCurrent();
        // Looked up lazily; a missing view is simply skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    // True when a cached file exists for the given cache entry path.
    boolean isCachedFile(final String s) {
        // A null or empty name returns false without touching the file system; otherwise the name
        // is mapped through the cache service to a path and that path is checked for existence.
        return this.audioCacheService != null && s != null && s.length() > 0 && new File(this.audioCacheService.getCachedPath(s)).exists();
    }

    /**
     * False for a null uri and for the uri remembered in lastBad7HtmlUri, so dialog 3 shows empty
     * metadata for a stream whose lookup already failed.
     */
    private boolean isNotLastBadUri(final String s) {
        return s != null && !s.equals(this.lastBad7HtmlUri);
    }

    /**
     * Used when the app may not yet write system settings. The pending fields stay set while the
     * system settings screen is open; onActivityResult with request code 50 resumes through
     * setSoundWithPermission if the permission was granted there.
     */
    private void requestWriteSettings(final int action, final int itemIndex) {
        this.pendingAction = action;
        this.pendingItemIndex = itemIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Radio211421.this.pendingAction = -1;
                        Radio211421.this.pendingItemIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system page where the user lets this package modify settings.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app746245"));
                        Radio211421.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Radio211421.this.pendingAction = -1;
                        Radio211421.this.pendingItemIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio211421.this.pendingAction = -1;
                Radio211421.this.pendingItemIndex = -1;
            }
        });
    }

    // Points the service at the given playlist, keeping the current track selected when it matches.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Does nothing without a service or a new playlist; a service that has no playlist yet
        // receives the new one directly.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service already holds an equal playlist, its selection is left as is;
                // when it holds an unrelated playlist, the method returns and the service keeps
                // that one.
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the item the service is
                    // playing; otherwise that item is searched for in the new playlist, by item
                    // and then by url. E.g. if the playing item moved from index 4 to 6 after an
                    // expand, index 6 is selected.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own selection.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the list shows the right status for the
                // adopted playlist.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(final String s) {
        if (s != null) {
            if (s.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(s);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * Passing -1 means use the toolbar theme's text color; if the theme attribute does not
     * resolve, controlColor keeps its previous value.
     */
    private void applyControlColor(final int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            this.controlColor = color;
        }
        // The contrast color defaults to the control color and is only refined when the toolbar
        // theme resolves.
        this.controlContrastColor = this.controlColor;
        final int toolbarTheme2 = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme2 != 0) {
            this.controlContrastColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme2), this.controlColor);
        }
        // SRC_IN keeps each icon's shape and replaces its pixels with the control color.
        final ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlColor);
        }
        final TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.controlColor);
        }
        final ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and telephony for type 1; the first failure shows a long toast. Only then does
     * SetRingtoneService get the item, the playlist folder and the type (1, 2 or 4).
     * getSoundTypeName throws for other types and is called only on the two toasts that name the
     * type.
     */
    private void setSound(final int n, final int n2) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(n)) {
                    audioItem = this.playlist.getItem(n);
                }
                else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(n2)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && n2 == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_TYPE", n2);
                    this.startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(n2)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(final String text) {
        if (this.timeText == null) {
            this.timeText = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeText != null) {
            this.timeText.setText(text);
        }
    }

    /**
     * Marks the index current in the local playlist even when nothing ends up playing; playback
     * starts only when the adapter has an item there and a service reference exists. The service
     * receives this playlist with autoplay off and a play intent carrying the index.
     */
    private void playTrack(final int changeCurrentTrack) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(changeCurrentTrack);
        }
        // recyclerView must already exist, as onCreate makes sure.
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? adapter.getItem(changeCurrentTrack) : null;
        if (audioItem != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", changeCurrentTrack);
                this.startService(intent);
                // Nulling titleText makes updatePlaybackUi reload the now-playing text on its next
                // run.
                this.titleText = null;
                // If the reference exists but the bind is gone, the play intent is reused to bind
                // again and onServiceConnected refreshes the views; otherwise they are refreshed
                // now.
                if (!this.audioServiceBound) {
                    this.bindingAudioService = true;
                    this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    this.updatePlaybackUi();
                }
            }
        }
    }

    private void setStatusText(final String text) {
        this.statusText = text;
        if (this.titleText == null) {
            this.titleText = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleText != null) {
            this.titleText.setText(text);
        }
    }

    /**
     * Maps sound type codes to display names: 1 ringtone, 2 notification sound, 4 alarm sound; any
     * other code throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int n) {
        int n2;
        switch (n) {
            case 1: {
                n2 = R.string.ringtone;
                break;
            }
            case 2: {
                n2 = R.string.notification_sound;
                break;
            }
            case 4: {
                n2 = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
        }
        return this.getString(n2);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. The expander carries
     * folder, modes and id to the manager through its static current-playlist slot, which is
     * filled before the intent starts. Repeat is always OFF while shuffle keeps the current mode.
     * The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev516441.app746245.Radio211421.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio211421_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Radio211421/radio_playlist_746245_516441_211421";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = this.getClass().getName();
        Radio211421_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILES_RES_ID", R.array.Radio211421_track_files);
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio211421_track_titles);
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio211421_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio211421_track_types);
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211421_playlist.json");
        // The expanded list is saved to the same JSON file name that LOAD and SAVE use.
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * Shows the current playlist, restores the scroll position saved by saveListState (0 when none
     * was saved), and may start autoplay once.
     */
    private void updateList() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap its playlist, so the RecyclerView
        // keeps the same adapter.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio211421));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a service the autoplay flags stay set for onServiceConnected. Autoplay happens
        // only when the service is stopped, or paused on a different playlist; e.g. AutoPlayTrack
        // 2 with a stopped service plays index 2, then both flags are cleared.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrent)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.autoPlayFirstTrack) {
                    return;
                }
                final boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrent)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayFirstTrack = false;
        }
    }

    /**
     * Priority: the local playlist's mode, then the service's, then SEQUENTIAL when neither
     * exists; a present playlist's mode is returned even if it is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode c = null;
        if (c == null) {
            if (this.playlist != null) {
                c = this.playlist.shuffleMode;
                return c;
            }
            if (this.audioService != null) {
                c = this.audioService.getShuffleMode();
                return c;
            }
            c = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return c;
    }

    /**
     * Stores in the activity's own preferences the first fully visible row (-1, as when no row is
     * fully visible, is stored as 0), plus, with a playlist, its playback state name and current
     * index. Nothing is saved before the layout manager exists.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * AudioServiceReceiver ignores every broadcast while this is false and updatePlaybackUi does
     * nothing; true only when a service and a local playlist exist and isSamePlaylist matches
     * them.
     */
    private boolean isServicePlaylistCurrent() {
        boolean current;
        if (this.audioService != null && this.playlist != null) {
            current = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        }
        else {
            current = false;
        }
        return current;
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so the check runs only on
     * M and later.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Forces the time text visible because the blink may have stopped on its hidden phase; does
     * nothing before the time view has been found.
     */
    private void stopBlinking() {
        if (this.blinkHelper != null && this.timeText != null) {
            this.blinkHelper.stop();
            this.timeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is treated as having
     * it.
     */
    private boolean hasTelephony() {
        boolean b = true;
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            b = false;
        }
        return b;
    }

    /**
     * Without the menu item yet, the request is remembered for onCreateOptionsMenu to replay.
     */
    private void startRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenActionReady = false;
        }
        else {
            this.startProgressWhenActionReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenActionReady = false;
    }

    /**
     * The time text is reset to 0:00 even when no seek bar exists.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    /**
     * Acts only while the service holds this playlist. A position of -1 shows 0:00; while playing,
     * progressUpdater is scheduled one second later on the time view and then keeps rescheduling
     * itself.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isServicePlaylistCurrent()) {
            if (this.audioService.hasTrack()) {
                if (this.titleText == null) {
                    this.setStatusText(this.audioService.getNowPlayingText());
                }
                final int c = this.audioService.getPosition();
                String a;
                if (c != -1) {
                    a = TimeFormatter.format(c);
                }
                else {
                    a = "0:00";
                }
                this.setTimeText(a);
                if (this.audioService.isPlaying() && this.timeText != null) {
                    this.timeText.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Passes the playlist through the manager's static slot before starting SAVE, so the slot is
     * filled when the intent is handled.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev516441.app746245.Radio211421.PlaylistManager.action.SAVE", null, this, Radio211421_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211421_playlist.json");
        Radio211421_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    /**
     * Both connections are built in the constructor because their callbacks reach into this
     * instance.
     */
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;

    /**
     * Sets defaults that lifecycle methods later replace: the fixed starting control color, no
     * pending action (-1), no autoplay track (-1), and a Handler tied to the constructing thread.
     * It also builds the two service connections, the blink callback and the progress updater.
     */
    public Radio211421() {
        super();
        this.playbackMode = PlaybackMode.STREAM;
        this.toast = null;
        this.controlColor = -536870913;
        this.controlContrastColor = -536870913;
        this.pendingAction = -1;
        this.pendingItemIndex = -1;
        this.audioServiceBound = false;
        this.bindingAudioService = false;
        this.ringtoneEnabled = false;
        this.notificationSoundEnabled = false;
        this.alarmSoundEnabled = false;
        this.shareEnabled = true;
        this.shareActionEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // Takes the service from the binder's reference and refreshes the views; a paused
                // service on this playlist restarts the blink.
                Radio211421.this.audioService = (AudioService)((ServiceBinder) binder).serviceReference.get();
                Radio211421.this.audioServiceBound = true;
                Radio211421.this.updatePlaybackUi();
                if (Radio211421.this.audioService != null && Radio211421.this.isServicePlaylistCurrent() && Radio211421.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Radio211421.this.startBlinking();
                }
                // Playlist handshake: if the service holds a non-empty playlist that
                // isSamePlaylist matches, the activity adopts the service's instance so both share
                // index and state; if the service has none or an empty one, it receives ours. A
                // different playlist in the service is left untouched.
                if (Radio211421.this.playlist != null && Radio211421.this.audioService != null) {
                    final Playlist servicePlaylist = Radio211421.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Radio211421.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Radio211421.this.playlist = servicePlaylist;
                            Radio211421.this.audioService.playerType = 3;
                            Radio211421.this.audioService.setAutoPlay(false);
                            final PlaylistAdapter adapter = (PlaylistAdapter)Radio211421.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        Radio211421.this.audioService.setPlaylist(Radio211421.this.playlist);
                        Radio211421.this.audioService.playerType = 3;
                        Radio211421.this.audioService.setAutoPlay(false);
                    }
                    // Computed after the handshake; autoplay follows the same rule as updateList,
                    // and a set flag is consumed here even when nothing plays.
                    final boolean canPlay = Radio211421.this.audioService.isStopped() || (Radio211421.this.audioService.isPaused() && !Radio211421.this.isServicePlaylistCurrent());
                    if (Radio211421.this.autoPlayTrack >= 0) {
                        if (canPlay) {
                            Radio211421.this.playTrack(Radio211421.this.autoPlayTrack);
                        }
                        Radio211421.this.autoPlayTrack = -1;
                        Radio211421.this.autoPlayFirstTrack = false;
                        return;
                    }
                    if (Radio211421.this.autoPlayFirstTrack) {
                        if (canPlay) {
                            Radio211421.this.playTrack(0);
                        }
                        Radio211421.this.autoPlayFirstTrack = false;
                    }
                }
            }

            // Only the flag changes; audioService keeps its reference until onDestroy.
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Radio211421.this.audioServiceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // Configures the cache service with its two file names as soon as it connects.
                Radio211421.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Radio211421.this.cacheServiceBound = true;
                Radio211421.this.audioCacheService.setCacheFile("audio_cache.dat");
                Radio211421.this.audioCacheService.loadCacheIfNeeded("Radio211421_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Radio211421.this.cacheServiceBound = false;
                // Losing the cache service also drops its handle.
                Radio211421.this.audioCacheHandle = null;
            }
        };
        // Each tick applies blinkVisible to the time text and flips it, so the text alternates
        // between shown and hidden.
        this.blinkHelper = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio211421.this.timeText != null) {
                    Radio211421.this.timeText.setVisibility(Radio211421.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    Radio211421.this.blinkVisible = !Radio211421.this.blinkVisible;
                }
            }
        });
        // Uses the seek bar when it has been looked up, otherwise only the time text. It reposts
        // on whichever view it used while the service is playing, and stops rescheduling once
        // playback ends.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Radio211421.this.audioService != null) {
                    String a;
                    if (Radio211421.this.seekBar != null) {
                        final int c = Radio211421.this.audioService.getPosition();
                        if (c != -1) {
                            Radio211421.this.seekBar.setProgress(c);
                            Radio211421.this.setTimeText(TimeFormatter.format(c));
                        }
                        else {
                            // A position of -1 is still passed to the seek bar here, while the
                            // time reads 0:00.
                            Radio211421.this.seekBar.setProgress(c);
                            Radio211421.this.setTimeText("0:00");
                        }
                        if (Radio211421.this.audioService.isPlaying()) {
                            Radio211421.this.seekBar.postDelayed(Radio211421.this.progressUpdater, 1000L);
                        }
                    }
                    else {
                        final int c = Radio211421.this.audioService.getPosition();
                        if (c != -1) {
                            a = TimeFormatter.format(c);
                        }
                        else {
                            a = "0:00";
                        }
                        Radio211421.this.setTimeText(a);
                        if (Radio211421.this.audioService.isPlaying()) {
                            Radio211421.this.timeText.postDelayed(Radio211421.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * "Radio".toLowerCase() gives "radio", so this always returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(final int n) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (n < 0) {
            return;
        }
        this.playTrack(n);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), and each
     * entry's item id is the track index, which onContextItemSelected reads back. Nothing is added
     * for an invalid index.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, final int n) {
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem audioItem = this.playlist.getItem(n);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone needs telephony, so that entry is left out on devices without it.
            if (this.ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }

            // current is true only when the service holds this playlist and this row is its
            // current index; the cache item is passed only while the cache service reference is
            // set.
            if (this.playlist.getItem(n) != null) {
                boolean current = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(n);
                PlaylistAdapter.addTrackEntries(contextMenu, n, this.playlist.getItem(n), current, current && this.audioService.isPlaying(),
                        this.audioCacheService != null ? this.audioCacheService.getCacheItem(this.playlist.getItem(n).url) : null);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio211421_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Radio211421.parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int n, final int n2, final Intent intent) {
        // 50 is the request code requestWriteSettings uses. Granted: the parked action resumes if
        // both pending values are set. Denied: the request is dropped. super still runs for every
        // code.
        if (n == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingAction != -1 && this.pendingItemIndex != -1) {
                    this.setSoundWithPermission(this.pendingAction, this.pendingItemIndex);
                }
            }
            else {
                this.pendingAction = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(n, n2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        // Play, pause and stop do nothing without a service reference.
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play first hands the service this playlist, then sends the current index (0
                    // without a playlist) and player type 3.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int playlistIndex = 0;
                    if (this.playlist != null) {
                        playlistIndex = this.playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", playlistIndex);
                    intent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this playlist it moves to the previous track itself;
                // otherwise only the local selection moves and the list redraws.
                // isServicePlaylistCurrent being true means audioService is non-null here.
                if (this.isServicePlaylistCurrent()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Same split as prev; the local move uses the MANUAL advance mode.
                if (this.isServicePlaylistCurrent()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; no playlist or a null mode
                // counts as OFF.
                final Playlist.RepeatMode repeatMode = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Routes context actions by group id, with the track index as item id; an item id of -1 goes
     * to super. A group from 1 to 19 that breaks out of the switch still reaches the return true
     * below, so those groups count as handled even when nothing happened; unknown groups go to
     * super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            final int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1: {
                        // Sound actions first need the write-settings permission; with it,
                        // setSoundWithPermission checks storage next, otherwise
                        // requestWriteSettings parks the action.
                        if (this.ringtoneEnabled) {
                            if (this.canWriteSettings()) {
                                this.setSoundWithPermission(1, itemId);
                                return true;
                            }
                            this.requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    }
                    case 2: {
                        if (this.notificationSoundEnabled) {
                            if (this.canWriteSettings()) {
                                this.setSoundWithPermission(2, itemId);
                                return true;
                            }
                            this.requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    }
                    case 3: {
                        if (this.alarmSoundEnabled) {
                            if (this.canWriteSettings()) {
                                this.setSoundWithPermission(3, itemId);
                                return true;
                            }
                            this.requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    }
                    case 4: {
                        if (this.shareEnabled) {
                            Intent chooserIntent = null;
                            if (this.playlist != null) {
                                final AudioItem track = this.playlist.getItem(itemId);
                                if (track != null) {
                                    // An empty share text (no title and no url) falls back to
                                    // listening_to with the app name.
                                    String listeningTo = buildShareText(track);
                                    if (listeningTo.length() == 0) {
                                        listeningTo = this.getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                    }
                                    chooserIntent = new Intent("android.intent.action.SEND");
                                    chooserIntent.setType("text/plain");
                                    chooserIntent.putExtra("android.intent.extra.TEXT", listeningTo);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (chooserIntent != null) {
                                this.startActivity(chooserIntent);
                                return true;
                            }
                        }
                        break;
                    }
                    // Download then play, only for downloadable tracks that are not live streams.
                    case 11: {
                        if (this.playlist != null) {
                            final AudioItem track = this.playlist.getItem(itemId);
                            if (track != null && track.isDownloadable() && !track.source.isLiveStream()) {
                                // Both PendingIntents take request codes from IdGenerator.next();
                                // PendingIntents with the same request code and an equal intent,
                                // extras not compared, resolve to one, so distinct codes keep each
                                // track's extras apart.
                                final int requestCode = IdGenerator.next();
                                final Playlist pl = this.playlist;
                                final String trackTitle = track.title;
                                final Intent playIntent = new Intent("com.mivorio.dev516441.app746245.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
                                if (pl != null) {
                                    playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_ID", pl.id);
                                }
                                // The play intent carries the playlist id, the manager's action
                                // prefix, the title when present and a PendingIntent that loads
                                // the saved playlist file.
                                playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_MANAGER_PREFIX", Radio211421_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev516441.app746245.extra.TITLE", trackTitle);
                                }
                                final Intent loadIntent = Radio211421_PlaylistManager.createLoadIntent(this, "Radio211421_playlist.json");
                                playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (service != null) {
                                    // With the cache service bound the download starts directly;
                                    // otherwise a DOWNLOAD intent carries the same uri and the
                                    // autoplay PendingIntent.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.startDownload(track.url, false, true, service);
                                    }
                                    else {
                                        final Intent downloadIntent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", track.url);
                                        downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY_INTENT", service);
                                        this.startService(downloadIntent);
                                    }
                                    getAnalyticsEventName();
                                    this.getActivityTitleForAnalytics();
                                    return true;
                                }
                                // Reached only if getService returned null.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;
                    }
                    // Download only, with the same eligibility as group 11 but no autoplay.
                    case 12: {
                        if (this.playlist != null) {
                            final AudioItem track = this.playlist.getItem(itemId);
                            if (track != null && track.isDownloadable() && !track.source.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(track.url);
                                    return true;
                                }
                                final Intent downloadIntent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", track.url);
                                downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                                return true;
                            }
                        }
                        break;
                    }
                    // Cancel needs the cache service reference; there is no intent fallback.
                    case 13: {
                        if (this.playlist != null && this.audioCacheService != null) {
                            final AudioItem track = this.playlist.getItem(itemId);
                            if (track != null) {
                                this.audioCacheService.cancelDownload(track.url);
                                return true;
                            }
                        }
                        break;
                    }
                    // Groups 14 and 15 both just play the track.
                    case 14:
                    case 15: {
                        this.playTrack(itemId);
                        getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                    // Pause, like stop in group 17, acts only on the current row while the service
                    // holds this playlist.
                    case 16: {
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(pauseIntent);
                            return true;
                        }
                        break;
                    }
                    case 17: {
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(stopIntent);
                            return true;
                        }
                        break;
                    }
                    // Resets playback progress: for the current row the player's track is reset
                    // and, with the cache service, the cached progress is set to 0; for any other
                    // row only the cached progress is reset, which needs the cache service. The
                    // list redraws whenever something changed.
                    case 18: {
                        if (this.audioService != null && this.playlist != null) {
                            boolean changed = false;
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                this.audioService.resetTrack();
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress2(this.playlist.urlAt(itemId), 0);
                                }
                                changed = true;
                            }
                            else if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress2(this.playlist.urlAt(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    }
                    // Deletes the cached copy, by direct call or by a DELETE intent when the cache
                    // service is not bound.
                    case 19: {
                        if (this.playlist != null) {
                            final AudioItem track = this.playlist.getItem(itemId);
                            if (track != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteCache(track.url);
                                    return true;
                                }
                                final Intent deleteIntent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", track.url);
                                this.startService(deleteIntent);
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        return super.onContextItemSelected(menuItem);
                    }
                }
            }
            else if (this.playlist != null) {
                final AudioItem track = this.playlist.getItem(itemId);
                if (track != null) {
                    track.source.isLiveStream();
                    this.trackInfoItem = track;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio211421_activity_title);
        // The controls layout is inflated into the stub before the buttons are looked up, since
        // they live inside it.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // The inflated controls keep the id from their own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if still null and gets this activity as click listener;
        // onClick dispatches by view id.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        (this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler)).setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // appNameId is only resolved while it is still -1.
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameId(this);
        }
        boolean b = false;
        // Restores the dialog fields, status text and refresh flags; a saved GettingTrackInfo
        // marks a fetch that had not finished.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBad7HtmlUri = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            b = (null != this.trackInfoItem);
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }
            this.startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        boolean autoPlay;
        // Autoplay only on a fresh launch not opened from a notification; recreation and
        // notification launches leave playback alone.
        if (bundle == null && !fromNotification) {
            autoPlay = true;
        }
        else {
            autoPlay = false;
        }
        this.autoPlayFirstTrack = autoPlay;
        // If the manager is not already loading, an expandable playlist is requested from it, and
        // any other playlist is built directly from the resource arrays and shown at once.
        if (!Radio211421_PlaylistManager.isLoading(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio211421_track_types, R.array.Radio211421_track_files);

            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                // The max age is 86400000 ms (24 × 60 × 60 × 1000, one day), or 0 while a track
                // info dialog is shown or being fetched.
                long maxPlaylistAgeMillisecs = 0L;
                if (!this.showingTrackInfo && !b) {
                    maxPlaylistAgeMillisecs = 86400000L;
                }
                final Intent intent2 = new Intent("com.mivorio.dev516441.app746245.Radio211421.PlaylistManager.action.LOAD", null, this, Radio211421_PlaylistManager.class);
                intent2.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211421_playlist.json");
                intent2.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillisecs);
                this.startService(intent2);
            }
            else {
                // Non-expandable: the expander reads files, titles, descriptions and types from
                // resources and builds the playlist right here.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Radio211421/radio_playlist_746245_516441_211421";

				Playlist.PlaylistExpander loadedExpander = playlistExpander.fromResources(this, R.array.Radio211421_track_files, R.array.Radio211421_track_titles, R.array.Radio211421_track_descriptions,
						R.array.Radio211421_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = this.getShuffleMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.id = this.getClass().getName();
                this.playlist = loadedExpander.build();
                this.updateList();
            }
        }
        else {
            // The manager is busy: expandability is recomputed only on a fresh start, since a
            // restored bundle already holds it, and the spinner shows while expanding.
            if (bundle == null) {
                this.needRefreshAction = (this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio211421_track_types, R.array.Radio211421_track_files));
            }
            if (Radio211421_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        // The volume keys control media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Rotation is read from the default display once here.
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 selects the toolbar theme's text color.
        this.applyControlColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int n) {
        // Dialog 2 shows track information in an inflated view; dialog 3 is the indeterminate
        // progress shown while it is fetched. Both are managed dialogs, so onPrepareDialog runs
        // before each showing.
        switch (n) {
            default: {
                return super.onCreateDialog(n);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        Radio211421.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio211421.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a loader runs stops it and removes the dialog, so the next
                // showDialog(3) builds and prepares a new one; with no task set, cancel leaves
                // trackInfoItem as it is.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Radio211421.this.trackInfoTask != null) {
                            Radio211421.this.trackInfoTask.cancel(true);
                            Radio211421.this.trackInfoTask = null;
                            Radio211421.this.trackInfoItem = null;
                            Radio211421.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is pinned to the toolbar with its icon when sharing is enabled, and
        // removed otherwise.
        if (this.shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when needRefreshAction is set; a spinner request made
        // earlier is replayed now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                this.startRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops any metadata fetch and drops the service reference so neither is used after the
        // activity ends.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // b records whether this method handled the item; false lets super try it.
        boolean b = false;
        switch (menuItem.getItemId()) {
            default: {
                b = false;
                break;
            }
            // Repeat items need a playlist; without one they go on to super.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                }
                break;
            }
            // Shuffle changes are applied but b stays false, so super also receives these items.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                b = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                b = false;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                b = true;
                break;
            }
            // The scroll position is saved before expanding so updateList, run on
            // PLAYLIST_EXPANDED, returns the list to it.
            case R.id.refresh: {
                this.saveListState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                b = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                b = true;
                break;
            }
            // The text comes from the service's now-playing text unless it is empty or the
            // no_track string, plus the current item's url; the service is asked first whenever it
            // has a track, even one from another playlist. Without one, the local current item is
            // used, and an empty result falls back to the app name.
            case R.id.share: {
                String string = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        string = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (string.length() > 0) {
                            string += " ";
                        }
                        string += currentItem.url;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    string = buildShareText(this.playlist.getCurrentItem());
                }

                if (string.length() == 0) {
                    string = this.getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", string);
                this.startActivity(intent);
                b = true;
                break;
            }
        }

        if (!b) {
            if ( super.onOptionsItemSelected(menuItem) ) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // List position and playback state are saved on every pause, so updateList can restore the
        // scroll later.
        this.saveListState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set. Artist, album, year, shoutcast
        // and description each have a heading, a divider line and a text view that are shown or
        // hidden together, depending on whether the text is non-empty.
        if (n == 2) {
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            final TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                String text;
                // An empty title shows the track_has_no_title string.
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    text = this.trackInfoTitle;
                }
                else {
                    text = this.getString(R.string.track_has_no_title);
                }
                titleView.setText(text);
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // scrollTo is posted so it runs after the dialog is laid out; only the
                    // description section restores the scroll.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio211421.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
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
        else if (n == 3) {
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // A stream whose lookup failed before skips the fetch and goes straight to
                    // dialog 2 with empty metadata.
                    if (this.isNotLastBadUri(item.url)) {
                        this.trackInfoItem = item;
                        final TrackInfoLoader shoutcastTask = new TrackInfoLoader(new TrackInfoLoader.FetchCallback() {
                            @Override
                            public void onMetadata(final TrackMetadata metadata) {
                                Radio211421.this.showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(final String url, final int errorCode) {
                                // Not a status page, or no page: the stream is not asked again.
                                if (errorCode == -1 || errorCode == -3) {
                                    Radio211421.this.lastBad7HtmlUri = url;
                                }
                            }
                        });
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{ item.url });
                        return;
                    }
                    this.showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                this.trackInfoItem = item;
                final TrackInfoCallback tagListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // No tags (null) leave artist, album and year empty.
                        final String title = info != null ? info.title : "";
                        final String album = info != null ? info.album : "";
                        final String artist = info != null ? info.artist : "";
                        final String year = info != null ? info.year : "";
                        // Clearing these first means onSaveInstanceState no longer records a
                        // pending fetch.
                        Radio211421.this.trackInfoTask = null;
                        Radio211421.this.trackInfoItem = null;
                        if (Radio211421.this.handler != null) {
                            Radio211421.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio211421.this.removeDialog(3);
                                    // The tag title wins when non-empty, else the playlist title.
                                    Radio211421.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    Radio211421.this.trackInfoAlbum = album;
                                    Radio211421.this.trackInfoArtist = artist;
                                    Radio211421.this.trackInfoYear = year;
                                    Radio211421.this.trackInfoShoutcast = "";
                                    Radio211421.this.trackInfoDescription = item.description;
                                    Radio211421.this.trackInfoScrollY = 0;
                                    Radio211421.this.showingTrackInfo = true;
                                    Radio211421.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are opened at folder/url, or at url alone for an empty folder; without a
                // playlist the fixed asset folder is used.
                if (item.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    this.trackInfoTask = assetTask;
                    try {
                        final String fileName = item.url;
                        final String folder = (this.playlist != null) ? this.playlist.folder : "Radio211421/radio_playlist_746245_516441_211421";
                        String path;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + fileName;
                        }
                        else {
                            path = fileName;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{ this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio211421.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are read from their url.
                final StreamInfoLoader uriTask = new StreamInfoLoader(tagListener);
                this.trackInfoTask = uriTask;
                uriTask.execute(new String[]{ item.url });
                return;
            }
            // No item to fetch: the progress dialog is removed.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio211421.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes are the action numbers from setSoundWithPermission, and action 3 maps to
        // sound type 4. A denied or empty result sets nothing, and the pending request is cleared
        // in every case, including codes handed to super.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSound(this.pendingItemIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSound(this.pendingItemIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSound(this.pendingItemIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingAction = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed only for expandable playlists.
        if (this.playlistIsExpandable) {
        	AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping state; the next onPause clears it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // GettingTrackInfo is written only while a fetch is pending, so onCreate can tell.
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBad7HtmlUri);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is read from the live view only while dialog 2 is shown; otherwise no
        // TrackInfoScrollY is written and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Playback mode is read again on every start.
        this.playbackMode = PodcastPreferences.getPlaybackMode(this);
        // bindingAudioService keeps a second bind from starting while one is pending; onStop
        // resets both flags.
        if (!this.audioServiceBound && !this.bindingAudioService) {
            this.bindingAudioService = true;
            // START intent with player type 3; BIND_AUTO_CREATE creates the service if it is not
            // running.
            final Intent intent = new Intent("com.mivorio.dev516441.app746245.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            // Stores whether the bind was accepted, so a refused bind is tried again on the next
            // onStart.
            this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered at most once per start/stop cycle; the null checks guard
        // against a second registration.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app746245.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app746245.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app746245.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app746245.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev516441.app746245.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev516441.app746245.Radio211421.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev516441.app746245.Radio211421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev516441.app746245.Radio211421.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev516441.app746245.Radio211421.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev516441.app746245.Radio211421.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        // Refreshes at once in case audioService is still set from an earlier connection;
        // otherwise onServiceConnected does it.
        this.updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving.
        if (this.playlistIsExpandable && !Radio211421_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds even while the bind is still pending, which is why bindingAudioService is part
        // of the test.
        if (this.audioServiceBound || this.bindingAudioService) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.bindingAudioService = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping these views makes their next use look them up again.
        this.titleText = null;
        this.seekBar = null;
        this.stopRefreshProgress();
        this.stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int n) {
        // A background of -1 leaves the controls' background alone; the second value goes to
        // applyControlColor, where -1 again means the theme's text color.
        if (backgroundColor != -1) {
            this.controlsBackgroundColor = backgroundColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        this.applyControlColor(n);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts about another playlist are ignored entirely.
            if (!Radio211421.this.isServicePlaylistCurrent()) {
                return;
            }
            if ("com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, a NullPointerException for
                // null.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Preparing already shows pause and resets the position to 0:00.
                    case Preparing: {
                        if (Radio211421.this.audioService != null) {
                            Radio211421.this.setStatusText(Radio211421.this.audioService.getNowPlayingText());
                        }
                        Radio211421.this.updatePlayPauseButtons(true);
                        Radio211421.this.stopBlinking();
                        if (Radio211421.this.seekBar != null) {
                            Radio211421.this.seekBar.setProgress(0);
                        }
                        Radio211421.this.setTimeText("0:00");
                        break;
                    }
                    // Stopped resets the position and blanks the status unless it already reads
                    // no_track.
                    case Stopped: {
                        Radio211421.this.resetSeekBar();
                        Radio211421.this.updatePlayPauseButtons(false);
                        Radio211421.this.stopBlinking();
                        if (Radio211421.this.statusText != null && !Radio211421.this.statusText.equals(Radio211421.this.getString(R.string.no_track))) {
                            Radio211421.this.setStatusText("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio211421.this.updatePlaybackUi();
                        Radio211421.this.updatePlayPauseButtons(true);
                        Radio211421.this.stopBlinking();
                        break;
                    }
                    // Paused shows play and starts the time blink.
                    case Paused: {
                        Radio211421.this.updatePlayPauseButtons(false);
                        Radio211421.this.startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the list so the rows show the new state.
                final RecyclerView.Adapter adapter = Radio211421.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            String a = null;
            // Positions default to 0 when the extra is missing; the seek bar is moved only if it
            // has been looked up.
            if ("com.mivorio.dev516441.app746245.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio211421.this.seekBar != null) {
                    final int intExtra2 = intent.getIntExtra("com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
                    Radio211421.this.seekBar.setProgress(intExtra2);
                    Radio211421.this.setTimeText(TimeFormatter.format(intExtra2));
                    return;
                }
                final int intExtra3 = intent.getIntExtra("com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
                Radio211421.this.setTimeText(TimeFormatter.format(intExtra3));
            }
            else if ("com.mivorio.dev516441.app746245.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track; a non-empty text arriving while the service is
                // stopped is blanked, unless the status already reads no_track.
                a = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.NOW_PLAYING_TEXT");
                if (a == null || a.length() == 0) {
                    a = Radio211421.this.getString(R.string.no_track);
                }
                else if (Radio211421.this.audioService != null && Radio211421.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio211421.this.statusText != null && !Radio211421.this.statusText.equals(Radio211421.this.getString(R.string.no_track))) {
                    a = "";
                }
                Radio211421.this.setStatusText(a);
            }
            else if (!"com.mivorio.dev516441.app746245.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev516441.app746245.broadcast.ERROR".equals(action)) {
                final String stringExtra2 = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.ERROR_MESSAGE");
                if (stringExtra2 != null) {
                    Radio211421.this.setStatusText(stringExtra2);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // b is computed before the playlist is replaced: it is true when the service has no
            // playlist or one matching the old local playlist, meaning the service should follow
            // the change.
            if ("com.mivorio.dev516441.app746245.Radio211421.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                final boolean b = Radio211421.this.audioService != null && (Radio211421.this.audioService.getPlaylist() == null || Radio211421.this.audioService.getPlaylist().isSamePlaylist(Radio211421.this.playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before replacement so the new playlist keeps the current shuffle mode;
                // repeat is always reset to OFF.
                final Playlist.ShuffleMode shuffleMode = Radio211421.this.getShuffleMode();
                final Playlist loaded = Radio211421_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio211421.this.playlist = loaded;
                    Radio211421.this.playlist.repeatMode = repeatMode;
                    Radio211421.this.playlist.shuffleMode = shuffleMode;
                    Radio211421.this.syncServicePlaylist(Radio211421.this.playlist);
                    Radio211421.this.updateList();
                    // A loaded playlist is saved again right away.
                    Radio211421.this.savePlaylist();
                    if (b) {
                        Radio211421.this.audioService.setPlaylist(Radio211421.this.playlist);
                        Radio211421.this.audioService.playerType = 3;
                    }
                    Radio211421.this.updatePlaybackUi();
                    if (Radio211421.this.audioService != null && Radio211421.this.isServicePlaylistCurrent() && Radio211421.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio211421.this.startBlinking();
                    }
                }
            }
            else {
            	// No saved playlist: fall back to expanding from the resource arrays.
            	if ("com.mivorio.dev516441.app746245.Radio211421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    Radio211421.this.expandPlaylist();
                    return;
                }
                if ("com.mivorio.dev516441.app746245.Radio211421.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // Same adoption as PLAYLIST_LOADED without the save, and the spinner stops
                    // even if no playlist arrived.
                    final boolean b3 = Radio211421.this.audioService != null && (Radio211421.this.audioService.getPlaylist() == null || Radio211421.this.audioService.getPlaylist().isSamePlaylist(Radio211421.this.playlist));
                    final Playlist.RepeatMode repeatMode2 = Playlist.RepeatMode.OFF;
                    final Playlist.ShuffleMode shuffleMode2 = Radio211421.this.getShuffleMode();
                    final Playlist expanded = Radio211421_PlaylistManager.getCurrentPlaylist();
                    if (expanded != null) {
                        Radio211421.this.playlist = expanded;
                        Radio211421.this.playlist.repeatMode = repeatMode2;
                        Radio211421.this.playlist.shuffleMode = shuffleMode2;
                        Radio211421.this.syncServicePlaylist(Radio211421.this.playlist);
                        Radio211421.this.updateList();
                        if (b3) {
                            Radio211421.this.audioService.setPlaylist(Radio211421.this.playlist);
                            Radio211421.this.audioService.playerType = 3;
                        }
                    }
                    Radio211421.this.stopRefreshProgress();
                }
                else if (!"com.mivorio.dev516441.app746245.Radio211421.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev516441.app746245.Radio211421.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // Only ERROR_EXPANDING has an effect, stopping the spinner; a missing status
                    // is ignored.
                    final String stringExtra = intent.getStringExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS");
                    if (stringExtra != null) {
                        switch (PlaylistStatus.valueOf(stringExtra)) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                Radio211421.this.stopRefreshProgress();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev516441.app746245.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Reconciles the audio cache state of every playlist item with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads the owner's playlist and services from
         * the background thread.
         */
        Radio211421 owner;

        @Override
        protected final Object doInBackground(final Object... array) {
            final Playlist playlist = this.owner.playlist;
            boolean changed = false;
            if (playlist != null && this.owner.audioCacheService != null) {
                // When isCacheEnabled() is false, every saved or downloaded entry is treated as
                // having no file.
                final boolean storageAvailable = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.owner.audioService != null) {
                    // With a service, entries are also matched against playback; without one (the
                    // else branch) only files are checked.
                    final boolean isCurrentPlaylist = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    final AudioItem currentItem = isCurrentPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem track = this.owner.playlist.getItem(i);
                        if (track != null) {
                            final String uri = track.url;
                            final boolean isCurrentTrack = track.isSameTrack(currentItem);
                            if (this.owner.audioCacheService.isDownloaded(uri)) {
                                final CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                                // A saved entry whose file is gone, or with caching off, is marked
                                // unsaved; a DOWNLOADED but unsaved entry becomes saved when its
                                // file exists, else NONE.
                                if (cacheItem.saved) {
                                    if (!(storageAvailable && this.owner.isCachedFile(cacheItem.fileName))) {
                                        this.owner.audioCacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.owner.isCachedFile(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setSaved(uri, true);
                                    }
                                    else {
                                        this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, QUEUED tracks that are downloadable and
                                // not live are started; a PLAYING or STREAMING status on any track
                                // other than the service's current one becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.source.isLiveStream()) {
                                        this.owner.audioCacheService.download(track.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other player state leaves it
                            // untouched.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheState newState;
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.owner.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No service: only the file checks run, with the same outcomes as above.
                    final int size = this.owner.playlist.size();
                    changed = false;
                    for (int j = 0; j < size && !this.isCancelled(); ++j) {
                        final AudioItem track = this.owner.playlist.getItem(j);
                        if (track != null) {
                            final String uri = track.url;
                            if (this.owner.audioCacheService.isDownloaded(uri)) {
                                final CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (storageAvailable && this.owner.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setSaved(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.owner.isCachedFile(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setSaved(uri, true);
                                    }
                                    else {
                                        this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // changed reports whether any status was written, so onPostExecute redraws only then.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            // Redraws only for a run that was not cancelled, changed something, and still has a
            // list to show it in.
            final Boolean b = (Boolean)o;
            if (!this.isCancelled() && b && this.owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
