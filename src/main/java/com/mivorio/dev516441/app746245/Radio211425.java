/*
 * Runs a radio playlist screen: it shows the playlist in a RecyclerView with play, pause and stop
 * controls, and it drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. The playlist is either built at once from resource arrays or loaded, expanded
 * and saved by the Radio211425_PlaylistManager service, which answers with local broadcasts that
 * PlaylistManagerReceiver turns back into the playlist field. onStart binds both services and
 * registers the three receivers, and onStop undoes all of it, so UI updates only arrive between
 * those calls. Track info goes through progress dialog 3, whose onPrepareDialog starts a loader,
 * and then details dialog 2. Ringtone requests pass through a write-settings step and a
 * storage-permission step, with the pending request kept in two fields between them.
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

public class Radio211425 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnTrackContextListener {

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED both take the manager's current
     * playlist, give it to the adapter and keep the service in step with it. NOT_LOADED falls back
     * to a fresh expansion, so a list the manager could not load is rebuilt from the resource
     * arrays. The remaining actions only matter when they carry an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app746245.Radio211425.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // syncService is computed before the playlist field is replaced, so it tests the
                // old list. The service gets the new list only when it has no playlist or was
                // already on this one, which leaves playback started from another screen alone.
                boolean syncService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Each reload forces repeat to OFF, whatever setRepeatMode stored in preferences.
                // Shuffle is read from the old playlist, or from the service, before the swap, so
                // the user's shuffle choice survives a reload.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio211425_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // At this point the playlist field already refers to loaded, so
                    // syncPlaylistWithService copies the service's current track position onto it
                    // when the service holds an equal but separate list. It also hands the list to
                    // the service unless the service is on a different playlist.
                    syncPlaylistWithService(playlist);
                    refreshList();
                    // The freshly loaded list is written straight back through the manager under
                    // the same JSON file name that onCreate loads from.
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // After a reload the elapsed-time text goes back to blinking if the service is
                    // paused on this list, the same rule onServiceConnected applies when it binds.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev516441.app746245.Radio211425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The expansion result comes back later as PLAYLIST_EXPANDED, or as ERROR with
                // status ERROR_EXPANDING; both end the refresh spinner that expandPlaylist starts.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev516441.app746245.Radio211425.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean syncService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Unlike the loaded branch this does not call savePlaylist, because expandPlaylist
                // already asks the manager to save after expanding, and playback UI is left for
                // the service's own broadcasts to update.
                Playlist expanded = Radio211425_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not a playlist came back, so every expansion reply ends the
                // spinner.
                stopRefreshAnimation();
                return;
            }
            // Only the ERROR action gets past this test; PLAYLIST_SAVED and any other action fall
            // through and do nothing.
            if (!"com.mivorio.dev516441.app746245.Radio211425.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev516441.app746245.Radio211425.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS holds a PlaylistStatus constant name, and valueOf throws
                // IllegalArgumentException for any other text. Only ERROR_EXPANDING changes the
                // UI, by stopping the spinner; saving and loading errors leave the screen as it
                // is.
                String status = intent.getStringExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS");
                if (status != null) {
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

    /**
     * Mirrors the audio service's broadcasts onto the controls. Every action is dropped unless the
     * service's playlist is this activity's playlist, so playback started from another list never
     * changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED".equals(action)) {
                // STATE carries a PlaybackState constant name; a missing or unknown name makes
                // valueOf throw.
                String state = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting, so the title is taken from the service, progress
                    // and time go back to zero and the pause button shows while it loads.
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
                    // The title is cleared only when it does not read no_track, so a "no track"
                    // message stays visible after a stop.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(com.mivorio.dev516441.app746245.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi reads the current position and starts the once-a-second
                    // progressUpdater chain while the service is playing.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // The time text keeps blinking until a Preparing, Stopped or Playing state
                    // calls stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Each state change redraws every row so the list can mark which item is current
                // and how it plays. recyclerView is set in onCreate, which always runs before
                // onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // SEEK_POSITION uses the same units as the seek bar progress and TimeFormatter.format.
            // The seekBar field is cleared in onStop and only found again by resetProgress, so
            // until then only the time text moves.
            if ("com.mivorio.dev516441.app746245.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(position));
                return;
            }
            // A missing or empty text becomes no_track. While the service is stopped, new
            // non-empty text is blanked if the title shows anything other than no_track; when it
            // reads no_track or was never set, the new text is shown.
            if ("com.mivorio.dev516441.app746245.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(com.mivorio.dev516441.app746245.R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(com.mivorio.dev516441.app746245.R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only ERROR reaches the body; TRACK_CHANGED needs nothing here. The service's error
            // message replaces the track title, and a missing message leaves the title as it was.
            if (!"com.mivorio.dev516441.app746245.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev516441.app746245.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the cache state of every track in line with the cache files and the player.
    final class CacheSyncTask extends AsyncTask {
        Radio211425 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist tracks = activity.playlist;
            boolean changed = false;
            if (tracks != null && activity.audioCacheService != null) {
                // Both settings are read once, so a change made during a pass takes effect on the
                // next pass.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another list, current is AudioItem.empty(), and the
                    // STREAMING and PLAYING reset below treats every row as not current because
                    // playingThis is false.
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrent = item.isSameTrack(current);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    // Example: with caching on and the file present the saved flag
                                    // stays; with caching off, or the file deleted,
                                    // setSaved(false) runs and the pass reports a change.
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // A QUEUED entry starts downloading only with auto-download on and
                                // only for downloadable, non-live items. A PLAYING or STREAMING
                                // entry that is not the current track of this list goes to
                                // STOPPED, so at most the current row shows as active.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // This runs even for tracks with no cache entry yet. The current
                            // track's state follows the player: STREAMING while playing from the
                            // network, PLAYING while playing otherwise, PAUSED while paused; a
                            // stopped player skips the update through continue.
                            if (playingThis && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the saved and downloaded reconciliation
                    // runs: no row counts as current and nothing is auto-downloaded.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // The continue statements skip the changed flag when
                                        // nothing needs fixing, so changed reports real edits
                                        // only; entries that are neither saved nor DOWNLOADED are
                                        // also skipped.
                                        continue;
                                    }
                                    activity.audioCacheService.setSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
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
            // Boxed because the untyped AsyncTask passes results as Object to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the pass changed something and was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sets -1 sentinels: appNameResId -1 makes onCreate look the name up, pendingPermissionRequest
     * and pendingTrackIndex -1 mean no ringtone request is waiting, autoPlayTrack -1 means no
     * track to auto-play, and displayRotation stays -1 until onCreate reads the display. The
     * service connections, blink timer and progress runnable are built here so they exist before
     * onStart binds.
     */
    public Radio211425() {
        appNameResId = -1;
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
        playbackMode = PlaybackMode.STREAM;
        toast = null;
        // Both control colors start equal and are replaced by applyToolbarTheme from the toolbar
        // theme or the swatch text color.
        controlColor = -536870913;
        controlSecondaryColor = -536870913;
        audioServiceBound = false;
        bindingAudioService = false;
        ringtoneEnabled = false;
        notificationSoundEnabled = false;
        alarmSoundEnabled = false;
        shareTrackEnabled = true;
        shareActionEnabled = true;
        blinkVisible = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        // On connect, adopts the service's playlist object when it holds a non-empty copy of this
        // list, so both sides share current index and modes, and gives our list to the service
        // when it has none or an empty one. A different non-empty list in the service is left
        // alone. Then it may auto-play.
        audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // Later code checks audioService for null before each use, so a null result from
                // the reference is tolerated.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                audioServiceBound = true;
                updatePlaybackUi();
                if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Three cases: the service has this list (take its object), the service has
                    // another non-empty list (change nothing), or the service has an empty or null
                    // list (give it ours).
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
                    // && binds tighter than ||, so this reads stopped, or paused on another list.
                    // Example: a stopped service gives true; paused on another list gives true;
                    // paused on this list gives false, so auto-play never overrides the user's
                    // pause; any playing state gives false.
                    boolean canPlay = audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist();
                    // autoPlayTrack from the launch intent wins over autoPlayFirstTrack, and both
                    // are cleared after one attempt whether or not playback started, so a later
                    // rebind does not restart it. refreshList runs the same check only when the
                    // service is present, so whichever of binding and playlist readiness comes
                    // second does the auto-play.
                    if (autoPlayTrack >= 0) {
                        if (canPlay) playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirstTrack = false;
                        return;
                    }
                    if (autoPlayFirstTrack) {
                        if (canPlay) playTrack(0);
                        autoPlayFirstTrack = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is reset; the audioService reference is kept until onDestroy
                // clears it.
                audioServiceBound = false;
            }
        };
        // On connect, the cache service is given its cache file name and asked to load this
        // screen's own cache file. cacheServiceBound is also set from bindService's return value
        // in onStart.
        cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                cacheServiceBound = true;
                audioCacheService.setCacheFile("audio_cache.dat");
                audioCacheService.loadCacheIfNeeded("Radio211425_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheServiceBound = false;
                audioCacheHandle = null;
            }
        };
        // Each tick toggles the time text between visible and invisible. stopBlinking stops the
        // timer and forces the text visible, so it is never left hidden.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    TextView view;
                    int visibility;
                    // blinkVisible names the state to apply on this tick and then flips. Example:
                    // false sets INVISIBLE and becomes true, so the next tick sets VISIBLE.
                    if (blinkVisible) {
                        view = currentTimeView;
                        visibility = View.VISIBLE;
                    } else {
                        view = currentTimeView;
                        visibility = View.INVISIBLE;
                    }
                    view.setVisibility(visibility);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Updates the seek bar and time text and reposts itself after 1000 ms while the service is
        // playing, so the chain ends on its own once playback pauses or stops. A position of -1
        // means none, and the time then shows 0:00.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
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
                        // The repost goes through the seek bar when it is known and otherwise
                        // through the time view below.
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
    }

    /**
     * Builds the share text "title (artist, album, year) url" and formats it into listening_to.
     * Example: title "Song", artist "A", year "1999", no album gives "Song (A, 1999)", followed by
     * a space and the url when the item has one. It returns an empty string for a null item or one
     * with neither title nor url, and callers then fall back to the app name.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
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
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty here, so the url always follows a single space.
                text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                // Without a title the uri is shown on its own. Without either, the text stays
                // empty and is not formatted into listening_to.
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                }
            }
        }
        return text.length() > 0 ? getString(com.mivorio.dev516441.app746245.R.string.listening_to, text) : "";
    }

    /**
     * Request types 1, 2 and 3 map to ringtone types 1, 2 and 4, which getRingtoneTypeName names
     * as ringtone, notification sound and alarm sound. The pending fields hold the request while
     * the storage permission is asked for; onRequestPermissionsResult maps the same codes and uses
     * pendingTrackIndex.
     */
    private void setRingtoneWithPermission(int requestType, int trackIndex) {
        pendingPermissionRequest = requestType;
        pendingTrackIndex = trackIndex;
        // Without storage permission nothing is set now. The work either waits for the rationale
        // dialog's answer or resumes in onRequestPermissionsResult with requestType as the request
        // code.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(com.mivorio.dev516441.app746245.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Radio211425.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                            return;
                        }
                        // The negative button shares this listener, so any choice other than
                        // positive drops the pending request.
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        // Example: request 3, the alarm entry, calls setRingtone(trackIndex, 4).
        switch (requestType) {
            case 1:
                setRingtone(trackIndex, 1);
                break;
            case 2:
                setRingtone(trackIndex, 2);
                break;
            case 3:
                setRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        // Cleared after a direct run so a later onActivityResult with code 50 does not repeat the
        // request.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Called from loader callbacks. The work is posted to handler, created on the thread that
     * constructed the activity, so the dialogs change there. The task and item are cleared first
     * so onSaveInstanceState no longer stores a finished fetch, then progress dialog 3 is swapped
     * for details dialog 2 from scroll position 0.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata details) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, details);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on the local playlist and on the service's playlist, which may be the
     * same object after onServiceConnected, and stores its name under PLAYLIST_MODE. A toast
     * appears only for a non-empty message, so menu callers passing null stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        // Stored with commit, which writes synchronously before returning.
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev516441.app746245.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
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
     * The service gets the mode through setRepeatMode, while the local list is set directly. The
     * name is stored under REPEAT_MODE in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev516441.app746245.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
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
     * Fills the fields that onPrepareDialog shows in dialog 2. Artist, album and year are reset to
     * empty strings, so file tags must be written after this call. Description is always the
     * item's own description.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata details) {
        String shoutcastText;
        // TrackMetadata.empty() is compared by identity, so only that exact instance counts as "no
        // metadata".
        if (details != null && details != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: title "News" with a non-empty song title "Live" gives "News", two line
            // separators, then "Live"; an empty song title leaves just "News".
            trackInfoTitle = details.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + details.getSongTitle() : item.title;
            // A status of 0 reads as offline and any other value as online, followed by listener
            // counts, peak, maximum and bitrate, one per line.
            shoutcastText = new StringBuilder()
                    .append(getString(details.status != 0
                    ? com.mivorio.dev516441.app746245.R.string.metadata_status_online
                    : com.mivorio.dev516441.app746245.R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(com.mivorio.dev516441.app746245.R.string.metadata_current_listeners,
                    details.currentListeners, details.uniqueListeners)).append(lineSeparator)
                    .append(getString(com.mivorio.dev516441.app746245.R.string.metadata_peak_listeners,
                    details.peakListeners)).append(lineSeparator)
                    .append(getString(com.mivorio.dev516441.app746245.R.string.metadata_max_listeners,
                    details.maxListeners)).append(lineSeparator)
                    .append(getString(com.mivorio.dev516441.app746245.R.string.metadata_bitrate,
                    details.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons get the same listener, which tells them apart by which == BUTTON_POSITIVE.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        // The buttons are found on first use and cached; onStop clears trackTitleView and seekBar
        // but not these two.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev516441.app746245.R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev516441.app746245.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for a missing cache service or an empty or null name; otherwise true only when the
     * file at getCachedPath exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * True for any non-null uri except lastBadHtml, so a stream whose metadata fetch last failed
     * is not fetched again and onPrepareDialog shows its dialog without metadata.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Opens the system write-settings screen for this package with request code 50.
     * onActivityResult then checks canWriteSettings and continues with setRingtoneWithPermission,
     * which may still need the storage permission, so a first ringtone request can take two
     * screens.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingPermissionRequest = requestType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(com.mivorio.dev516441.app746245.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev516441.app746245"));
                    startActivityForResult(intent, 50);
                    return;
                }
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * When the service holds a separate but same list, the service's current track is carried
     * over. Its current index is used if it still points at the service's current item; otherwise
     * the item is searched for in newPlaylist, first as an object and then by url. Example: the
     * service is at index 4 but row 4 changed after a reload; indexOf finds the item at 2, so
     * setCurrentIndex(2). An index of -1 or one out of range is not applied.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // At both call sites the playlist field already refers to newPlaylist, so this
                // asks whether the service holds that very list.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A service on a different list is left untouched: this returns before
                        // setPlaylist.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied so savePreferences stores what the player is
                // really doing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen rather than
     * stacking a second toast.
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
     * A color of -1 means resolve the text color from the toolbar_theme attribute; when that
     * attribute is missing, controlColor keeps its previous value. The secondary color comes from
     * the same theme and defaults to controlColor. Play, pause and stop icons are tinted and the
     * title and time text recolored; onCreate calls this with -1 and onToolbarSwatchReady with the
     * swatch's text color.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, com.mivorio.dev516441.app746245.R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }
        controlSecondaryColor = controlColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, com.mivorio.dev516441.app746245.R.attr.toolbar_theme);
        if (themeResId != 0) {
            controlSecondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), controlColor);
        }
        ImageView play = (ImageView) findViewById(com.mivorio.dev516441.app746245.R.id.play);
        if (play != null) {
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(com.mivorio.dev516441.app746245.R.id.pause);
        if (pause != null) {
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(com.mivorio.dev516441.app746245.R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }
        TextView currentTime = (TextView) findViewById(com.mivorio.dev516441.app746245.R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(controlColor);
        }
        ImageView stop = (ImageView) findViewById(com.mivorio.dev516441.app746245.R.id.stop);
        if (stop != null) {
            stop.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream, and, for ringtone type 1, that the device has
     * telephony. Each failure shows a long toast. On success SetRingtoneService gets the item, the
     * playlist folder and the type; notification and alarm sounds skip the telephony check.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(com.mivorio.dev516441.app746245.R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, com.mivorio.dev516441.app746245.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, com.mivorio.dev516441.app746245.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                return;
            }
            Toast.makeText(this, com.mivorio.dev516441.app746245.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(com.mivorio.dev516441.app746245.R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is found on first use and cached in currentTimeView, which progressUpdater and the
     * blink timer also use.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.mivorio.dev516441.app746245.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the local current index even when the row cannot be played. Playback starts only when
     * the adapter has an item at index and the service is connected. startService keeps the
     * service running past an unbind, and when not bound the same intent is also used to bind.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi, which sets the title only
            // when that view is null, read the new track's title from the service.
            trackTitleView = null;
            if (!audioServiceBound) {
                bindingAudioService = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText keeps the text even when the view is not found, so onSaveInstanceState can save
     * it and the receivers can compare it against no_track.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.mivorio.dev516441.app746245.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * 1 is ringtone, 2 notification sound and 4 alarm sound; any other value throws
     * IllegalArgumentException. Every caller passes a type from the 1, 2, 3 to 1, 2, 4 mapping.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    nameResId = com.mivorio.dev516441.app746245.R.string.ringtone;
                    break;
                case 2:
                    nameResId = com.mivorio.dev516441.app746245.R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameResId = com.mivorio.dev516441.app746245.R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    /**
     * Always returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist from folder, modes and id without the resource arrays, which go along in
     * the intent instead, and makes it the manager's current playlist. The manager service is
     * asked to expand from the four arrays and save to the JSON file, and the refresh spinner runs
     * until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app746245.Radio211425.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio211425_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio211425/radio_playlist_746245_516441_211425";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // Set the same way as in onCreate's non-expandable path, so playlists from both paths
        // carry the same id.
        expander.id = getClass().getName();
        Radio211425_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILES_RES_ID",
                com.mivorio.dev516441.app746245.R.array.Radio211425_track_files);
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TITLES_RES_ID",
                com.mivorio.dev516441.app746245.R.array.Radio211425_track_titles);
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.mivorio.dev516441.app746245.R.array.Radio211425_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.mivorio.dev516441.app746245.R.array.Radio211425_track_types);
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211425_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. The scroll
     * position saved by savePreferences under listIndex, 0 by default, is restored, and the
     * auto-play rules of onServiceConnected are applied when the service is already connected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    com.mivorio.dev516441.app746245.R.layout.audio_list_row_radio211425));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Stopped, or paused on another list; a pause on this list is never overridden.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // When the service is not yet connected the outer test fails and both flags
                // survive for onServiceConnected.
                if (!autoPlayFirstTrack) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirstTrack = false;
        }
    }

    /**
     * Tries the local playlist, then the service, and falls back to SEQUENTIAL only when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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
     * Stores the first completely visible row, the playback state name and the current index in
     * this activity's private preferences. Runs from onPause and before a manual refresh, so
     * refreshList can scroll back to the same row.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is completely visible, for example with an empty list, so
            // 0 is stored.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so no check is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * "phone" is Context.TELEPHONY_SERVICE. A missing manager counts as having telephony; only
     * PHONE_TYPE_NONE counts as no phone, which hides the ringtone menu entry and blocks type 1 in
     * setRingtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the options menu does not exist yet, the request is remembered; onCreateOptionsMenu
     * starts the spinner once the refresh item exists, and the flag is saved across recreation.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    /**
     * Also drops any remembered request, so a menu created later does not start a spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.mivorio.dev516441.app746245.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Acts only while the service plays this list. The title is read from the service only when
     * trackTitleView is null, that is on first use or after playTrack or onStop cleared it; the
     * position sets the time text and starts progressUpdater while playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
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
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Makes the current list the manager's current playlist and asks the manager to save it to the
     * JSON file. The reply, PLAYLIST_SAVED or ERROR with ERROR_SAVING, leaves the UI unchanged.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app746245.Radio211425.PlaylistManager.action.SAVE", null,
                this, Radio211425_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211425_playlist.json");
        Radio211425_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Negative positions, such as -1 for a row no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id carries the action and its item id the row, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. Ringtone needs telephony as well as ringtoneEnabled. Entries from
     * PlaylistAdapter.addTrackEntries are dispatched by their own groups.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, com.mivorio.dev516441.app746245.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.mivorio.dev516441.app746245.R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, com.mivorio.dev516441.app746245.R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, Menu.NONE, com.mivorio.dev516441.app746245.R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, Menu.NONE, com.mivorio.dev516441.app746245.R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(4, position, Menu.NONE, com.mivorio.dev516441.app746245.R.string.audio_context_menu_share);
            }
        }

        if (playlist != null && playlist.getItem(position) != null) {
            // current is true only when the service is on this list and this row is its current
            // index; the adapter also gets whether it is playing and the row's cache entry when
            // the cache service is bound.
            boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            PlaylistAdapter.addTrackEntries(menu, position, playlist.getItem(position), current, current && audioService.isPlaying(),
                    audioCacheService != null ? audioCacheService.getCacheItem(playlist.getItem(position).url) : null);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev516441.app746245.R.string.Radio211425_activity_title);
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
        return getResources().getStringArray(com.mivorio.dev516441.app746245.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If the permission is now
     * granted and a request is waiting, the storage step follows; otherwise the waiting request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the current index, or 0 without a playlist, and player type 3. Previous and next
     * go to the service only while it plays this list; otherwise they move the local current index
     * without playing and redraw the list. Clicks with no connected service do nothing for play,
     * pause and stop.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == com.mivorio.dev516441.app746245.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == com.mivorio.dev516441.app746245.R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == com.mivorio.dev516441.app746245.R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == com.mivorio.dev516441.app746245.R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, com.mivorio.dev516441.app746245.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == com.mivorio.dev516441.app746245.R.id.next) {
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
                Toast.makeText(this, com.mivorio.dev516441.app746245.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == com.mivorio.dev516441.app746245.R.id.indicator_shuffle) {
                // Toggles between the two modes: any mode other than SEQUENTIAL switches to
                // SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(com.mivorio.dev516441.app746245.R.string.audio_shuffle_is_on));
                    return;
                }
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(com.mivorio.dev516441.app746245.R.string.audio_shuffle_is_off));
            } else if (id == com.mivorio.dev516441.app746245.R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // null mode counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(com.mivorio.dev516441.app746245.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(com.mivorio.dev516441.app746245.R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(com.mivorio.dev516441.app746245.R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The item id is the playlist row set in onCreateTrackContextMenu and the group id is the
     * action; an item id of -1 is not a row and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Shows progress dialog 3; onPrepareDialog then starts the loader for trackInfoItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    track.source.isLiveStream();
                    trackInfoItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // The write-settings step comes first, then setRingtoneWithPermission handles
                // storage; groups 2 and 3 follow the same path.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(1, itemId);
                }
                return true;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(2, itemId);
                }
                return true;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(3, itemId);
                }
                return true;
            case 4:
                if (shareTrackEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            // A track with neither title nor url is shared as listening_to with
                            // the app's name.
                            String text = getNowPlayingText(track);
                            String shareText = text.length() == 0
                                    ? getString(com.mivorio.dev516441.app746245.R.string.listening_to,
                                    AppInfo.getAppName(this, appNameResId)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, com.mivorio.dev516441.app746245.R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev516441.app746245.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Downloads the track and plays it when done. The play PendingIntent targets
            // AudioService with the row, player type 3, playlist id, the manager's action prefix
            // and the title, and carries a second PendingIntent that starts the manager's load of
            // the JSON file. Each PendingIntent gets its own IdGenerator request code, so the two
            // do not match as one.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.source.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev516441.app746245.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio211425_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev516441.app746245.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio211425_PlaylistManager.createLoadIntent(this, "Radio211425_playlist.json");
                        playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A failure to build the play PendingIntent aborts before any download is
                        // requested.
                        if (playPendingIntent == null) {
                            Toast.makeText(this,
                                    com.mivorio.dev516441.app746245.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the download starts directly; otherwise a
                        // DOWNLOAD intent with AUTOPLAY true starts the service with the same play
                        // intent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(track.url, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", track.url);
                            downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(downloadIntent);
                        }
                        // break, unlike the returns around it, falls through to the analytics
                        // calls after the switch.
                        break;
                    }
                }
                return true;
            // Download only: AUTOPLAY is false, and live streams or non-downloadable items are
            // ignored.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.url);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", track.url);
                        downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            // Cancelling needs a bound cache service; there is no intent path here.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.url);
                        return true;
                    }
                }
                return true;
            // Both entries just play the row.
            case 14:
            case 15:
                playTrack(itemId);
                break;
            // Pause applies only when the row is the service's current track on this list; group
            // 17 below does the same for stop.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            // Resets the row's stored progress to 0. For the service's current track of this list
            // the service also resets the track; otherwise this needs the cache service, and the
            // list redraws only when something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean removed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetTrack();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.urlAt(itemId), 0);
                        }
                        removed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.urlAt(itemId), 0);
                        removed = true;
                    }
                    if (removed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Deletes the row's cached file directly when the cache service is bound, else through
            // a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(track.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", track.url);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Order: broadcast manager, controls stub, button listeners, RecyclerView, saved state, launch
     * extras, then the playlist source. The playlist is chosen only after the RecyclerView exists
     * because refreshList needs it. Volume keys are tied to the music stream and the banner,
     * display rotation and toolbar colors come last.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.mivorio.dev516441.app746245.R.string.Radio211425_activity_title);
        ViewStub stub = (ViewStub) findViewById(com.mivorio.dev516441.app746245.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.mivorio.dev516441.app746245.R.layout.radio_controls);
            // The inflated root keeps the id set in its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev516441.app746245.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev516441.app746245.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(com.mivorio.dev516441.app746245.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // recyclerView is set before any code path that can call refreshList, playTrack or a
        // receiver.
        recyclerView = (RecyclerView) findViewById(com.mivorio.dev516441.app746245.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameId(this);
        }
        // True when a track info dialog was showing, or a fetch was under way with trackInfoItem
        // saved; it then sets the load's maximum age to 0.
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // AutoPlayTrack names a row to play once the service and list are ready; -1 means none.
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // The first track auto-plays only on a fresh launch that did not come from the
        // notification; recreation and notification launches keep whatever is playing.
        autoPlayFirstTrack = bundle == null && !fromNotification;
        // While the manager is not loading, an expandable playlist is loaded asynchronously from
        // its JSON file. Otherwise it is built synchronously from the resource arrays.
        if (!Radio211425_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, com.mivorio.dev516441.app746245.R.array.Radio211425_track_types,
                    com.mivorio.dev516441.app746245.R.array.Radio211425_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day, the age allowed normally; 0 is used while a track info
                // dialog is being restored.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev516441.app746245.Radio211425.PlaylistManager.action.LOAD",
                        null, this, Radio211425_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME",
                        "Radio211425_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio211425/radio_playlist_746245_516441_211425";
                Playlist.PlaylistExpander playlistExpander = expander.fromResources(this,
                        com.mivorio.dev516441.app746245.R.array.Radio211425_track_files,
                        com.mivorio.dev516441.app746245.R.array.Radio211425_track_titles,
                        com.mivorio.dev516441.app746245.R.array.Radio211425_track_descriptions,
                        com.mivorio.dev516441.app746245.R.array.Radio211425_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaylistMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.id = getClass().getName();
                playlist = playlistExpander.build();
                refreshList();
            }
        } else {
            // While the manager is already loading, no list is built here; it arrives by
            // broadcast. Expandability is computed only on a fresh start and restored from the
            // bundle otherwise.
            if (bundle == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        com.mivorio.dev516441.app746245.R.array.Radio211425_track_types,
                        com.mivorio.dev516441.app746245.R.array.Radio211425_track_files);
            }
            // A spinner is shown when the manager is in the middle of an expansion started before
            // recreation.
            if (Radio211425_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(com.mivorio.dev516441.app746245.R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows the track details and dialog 3 is the indeterminate progress shown while
     * loading. Closing dialog 2 by OK or cancel clears showingTrackInfo so onSaveInstanceState
     * does not reopen it; cancelling dialog 3 cancels the loader and drops the request.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev516441.app746245.R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(com.mivorio.dev516441.app746245.R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(com.mivorio.dev516441.app746245.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The refresh item is kept only for expandable playlists, and a spinner requested before the
     * menu existed starts now. The share item is forced into the toolbar when sharing is on and
     * removed when it is off.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.mivorio.dev516441.app746245.R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(com.mivorio.dev516441.app746245.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.mivorio.dev516441.app746245.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev516441.app746245.R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.mivorio.dev516441.app746245.R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev516441.app746245.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(com.mivorio.dev516441.app746245.R.id.contentAdLayout));
    }

    /**
     * The running loader is cancelled and the service reference dropped so callbacks after
     * destruction find nothing to use.
     */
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

    /**
     * Share builds its text from whatever the service is playing, even from another list, plus the
     * url; without a service track it uses the local current item, and with no text at all the app
     * name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case com.mivorio.dev516441.app746245.R.id.goto_current_track:
                Toast.makeText(this, com.mivorio.dev516441.app746245.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.mivorio.dev516441.app746245.R.id.refresh:
                savePreferences();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.mivorio.dev516441.app746245.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.mivorio.dev516441.app746245.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.mivorio.dev516441.app746245.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.mivorio.dev516441.app746245.R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(com.mivorio.dev516441.app746245.R.string.no_track))) {
                        text = getString(com.mivorio.dev516441.app746245.R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(com.mivorio.dev516441.app746245.R.string.listening_to,
                        AppInfo.getAppName(this, appNameResId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case com.mivorio.dev516441.app746245.R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case com.mivorio.dev516441.app746245.R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case com.mivorio.dev516441.app746245.R.id.stop:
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
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves scroll position and playback state on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    /**
     * For dialog 2, each section's heading, line and text are shown with the stored value or
     * hidden when it is empty, and the title falls back to track_has_no_title. For dialog 3, the
     * fetch starts: live streams through TrackInfoLoader, assets through AssetInfoTask, other
     * files through StreamInfoLoader.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fields are filled only while showingTrackInfo is set, so a dialog restored after the
            // user closed it keeps old content.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(com.mivorio.dev516441.app746245.R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(com.mivorio.dev516441.app746245.R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(com.mivorio.dev516441.app746245.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.mivorio.dev516441.app746245.R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(com.mivorio.dev516441.app746245.R.id.artist_text);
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
                View albumHeading = trackInfoView.findViewById(com.mivorio.dev516441.app746245.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.mivorio.dev516441.app746245.R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(com.mivorio.dev516441.app746245.R.id.album_text);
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
                View yearHeading = trackInfoView.findViewById(com.mivorio.dev516441.app746245.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.mivorio.dev516441.app746245.R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(com.mivorio.dev516441.app746245.R.id.year_text);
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
                View shoutcastHeading = trackInfoView.findViewById(com.mivorio.dev516441.app746245.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.mivorio.dev516441.app746245.R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(com.mivorio.dev516441.app746245.R.id.shoutcast_text);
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
                View descriptionHeading = trackInfoView.findViewById(com.mivorio.dev516441.app746245.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(com.mivorio.dev516441.app746245.R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(com.mivorio.dev516441.app746245.R.id.description_text);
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.mivorio.dev516441.app746245.R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // trackInfoScrollY is the offset saved by onSaveInstanceState, or 0
                            // for a new dialog.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
            }
        } else if (id == 3) {
            // No item means the fetch already finished or was cancelled, and the progress dialog
            // is removed at the end.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    if (isNewHtml(item.url)) {
                        trackInfoItem = item;
                        // On success showTrackInfo swaps in the details dialog with the stream's
                        // metadata.
                        TrackInfoLoader.FetchCallback streamListener = new TrackInfoLoader.FetchCallback() {
                            @Override
                            public void onMetadata(TrackMetadata details) {
                                showTrackInfo(item, details);
                            }

                            @Override
                            public void onError(String url, int result) {
                                // Only results -3 and -1 mark the uri as bad for isNewHtml.
                                if (result == -3 || result == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        TrackInfoLoader streamInfoLoader = new TrackInfoLoader(streamListener);
                        trackInfoTask = streamInfoLoader;
                        streamInfoLoader.execute(new String[]{item.url});
                        return;
                    }
                    // A stream whose fetch failed before shows the details dialog at once with no
                    // metadata.
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                // For files, the callback clears the request, fills title and description through
                // setTrackInfo, then overwrites artist, album and year from the tags.
                trackInfoItem = item;
                TrackInfoCallback fileListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                        setTrackInfo(item, null);
                        // The file's tags fill artist, album and year.
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoYear = info != null ? info.year : "";
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(fileListener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String uri = item.url;
                        // Example: folder "F" and uri "a.mp3" open "F/a.mp3"; an empty folder
                        // opens "a.mp3"; without a playlist the default folder of this screen is
                        // used.
                        String folder = playlist != null ? playlist.folder : "Radio211425/radio_playlist_746245_516441_211425";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoLoader urlInfoLoader = new StreamInfoLoader(fileListener);
                trackInfoTask = urlInfoLoader;
                urlInfoLoader.execute(new String[]{item.url});
                return;
            }
            // Removed through the handler rather than during this preparation call.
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

    /**
     * Request codes 1 to 3 come from setRingtoneWithPermission and map to ringtone types 1, 2 and
     * 4 with the stored pendingTrackIndex; a denial or empty result sets nothing. The pending
     * request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Refreshes ads on return to this screen only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info request, dialog fields and scroll offset, spinner and refresh-item
     * flags, expandability and the title, all of which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.mivorio.dev516441.app746245.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * The bound and binding flags keep a second onStart from binding the audio service twice.
     * Receivers are registered only when their field is null, matching onStop, which unregisters
     * and nulls them. updatePlaybackUi runs at the end but acts only once the service is already
     * connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlaybackMode(this);
        if (!audioServiceBound && !bindingAudioService) {
            bindingAudioService = true;
            Intent intent = new Intent("com.mivorio.dev516441.app746245.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheServiceBound takes bindService's return value, so a failed bind is tried again on
        // the next onStart.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app746245.Radio211425.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app746245.Radio211425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app746245.Radio211425.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app746245.Radio211425.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app746245.Radio211425.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels any cache pass,
     * unbinds both services and unregisters the receivers. trackTitleView and seekBar are dropped
     * so they are looked up again, and the spinner and blinking stop. The audioService reference
     * stays until onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Radio211425_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound || bindingAudioService) {
            // Unbinding also runs while a bind is still pending, so a connection started in
            // onStart is released.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingAudioService = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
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
        stopRefreshAnimation();
        stopBlinking();
    }

    /**
     * A swatch of -1 leaves the controls' background as it is; the text color goes to
     * applyToolbarTheme, where -1 means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(com.mivorio.dev516441.app746245.R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev516441.app746245.R.layout.audio_main);
    }

    private static boolean defaultEnabled = true;
    private static MivorioActivity.ActivityHelper parentHelper = new MivorioActivity.ActivityHelper();
    private int swatchColor;
    /**
     * The current title text, kept even when the view is missing; compared against no_track and
     * saved across recreation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the details dialog, restored by onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; non-null means a fetch is in progress, and it is
     * saved across recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running info loader, cancelled by the progress dialog's cancel and by onDestroy.
     */
    LoaderTask trackInfoTask;
    /**
     * The uri of the last stream whose metadata fetch failed with certain results; volatile so a
     * write from another thread is seen.
     */
    volatile String lastBadHtml;
    private boolean playlistIsExpandable;
    private boolean autoPlayFirstTrack;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when the spinner was requested before the refresh menu item existed.
     */
    private boolean startProgressWhenActionReady;
    /**
     * True when the options menu should keep the refresh item, set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while details dialog 2 should be shown; saved so the dialog comes back after
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list the screen shows; after onServiceConnected it may be the same object as the
     * service's playlist.
     */
    private Playlist playlist;
    private AudioCacheHandle audioCacheHandle;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    int appNameResId;
    /**
     * Request type waiting for a permission answer, or -1; paired with pendingTrackIndex.
     */
    private int pendingPermissionRequest;
    private int pendingTrackIndex;
    private PlaybackMode playbackMode;
    private Toast toast;
    private int controlColor;
    private int controlSecondaryColor;
    /**
     * audioServiceBound is set by the connection callback and bindingAudioService from the call to
     * bindService until onStop.
     */
    private boolean audioServiceBound;
    private boolean bindingAudioService;
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareTrackEnabled;
    private boolean shareActionEnabled;
    private boolean blinkVisible;
    private final Handler handler;
    private int displayRotation;
    /**
     * Row to auto-play once both the service and the playlist are ready, or -1.
     */
    private int autoPlayTrack;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    private BlinkTimer blinkTimer;
    private Runnable progressUpdater;
}
