/*
 * Shows a Playlist in a RecyclerView and plays it by sending action intents to a bound
 * AudioService, while a bound AudioCacheService handles downloads. onStart binds both services and
 * registers local broadcast receivers; onStop undoes each step, so these exist only between those
 * two calls. The playlist is either built from bundled resource arrays or delivered by the
 * Radio211413_PlaylistManager service through load and expand broadcasts. Row context menus open
 * track info dialogs filled by background loaders and set a track as ringtone, notification or
 * alarm sound once permissions are granted, holding the request in pendingRequestType and
 * pendingRequestTrack.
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

/**
 * The three interfaces make this activity the click listener for the transport buttons, the row
 * click listener and the row context menu builder; refreshList passes this activity to the
 * PlaylistAdapter constructor three times.
 */
public class Radio211413 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextListener {
    private static boolean defaultEnabled = true;
    /**
     * -1 means the string id has not been looked up yet; onCreate fills it once from
     * AppInfo.getAppNameId, and both share paths use it for fallback text when a track yields
     * nothing to share.
     */
    int appNameId = -1;
	private int toolbarColor;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable
     * queries it.
     */
    private static MivorioActivity.ActivityHelper navHelper = new MivorioActivity.ActivityHelper();

    /**
     * Replaced in each onStart by the mode PodcastPreferences.getPlaybackMode returns; STREAM
     * holds only until the first onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Taken from the binder's serviceReference in playerConnection.onServiceConnected and set to
     * null in onDestroy, so every use has to allow null, both before the first connection and
     * after destruction.
     */
    private AudioService audioService;
    /**
     * The row whose info is being fetched behind progress dialog 3. It is saved as the
     * "GettingTrackInfo" parcelable so a recreated activity still knows it, and is cleared when
     * info arrives, when the asset cannot be opened, or when the dialog is canceled.
     */
    AudioItem pendingTrackItem;
    /**
     * The loader now running for dialog 3, kept so that canceling the progress dialog or
     * destroying the activity can cancel it. Cleared when results come back through showTrackInfo
     * or the tag callback, or when opening the asset fails.
     */
    LoaderTask infoTask;
    /**
     * Created once by showToast and reused, so a second mode change replaces the text of the
     * showing toast instead of queuing another one.
     */
    private Toast toast = null;
    private int textColor = 0xDFFFFFFF; // set by applyToolbarTheme
    private View trackInfoView;
    /**
     * Starts equal to textColor and is recomputed in applyToolbarTheme from the toolbar theme's
     * secondary color whenever that theme attribute resolves.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBinding turns true as soon
     * as bindService is called; onStart binds only when both are false, so a connection still
     * pending is not requested twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each of these four flags gates both the context menu entry and the handler of one group (1
     * ringtone, 2 notification, 3 alarm, 4 share), so a false flag hides the entry and makes
     * onContextItemSelected skip the action.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is pinned as an action with
     * its icon or removed from the menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every tick of progressBlinker to alternate the time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Set only when onCreateOptionsMenu keeps the refresh entry; null before the menu exists or
     * when refresh is not offered, which is why startRefreshSpinner falls back to refreshSpinning.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request that arrived before refreshItem existed; onCreateOptionsMenu
     * replays it. Saved under "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh entry is offered; it follows playlistExpandable when the playlist is
     * loaded. Saved under "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is open; both of its close paths reset it, and onPrepareDialog fills the
     * dialog views only while it holds.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's ScrollView, read in onSaveInstanceState and reapplied
     * after the description is set, so a rotation keeps the reader's place.
     */
    int trackInfoScrollY;
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private final Handler uiHandler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * URL of the last metadata fetch that failed with error code -1 or -3. differsFromLastHtml
     * compares against it so the same URL is not fetched again, and it is saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Rotation of the default display, read once in onCreate; -1 when no display was available.
     */
    private int displayRotation = -1;
    private boolean playlistExpandable; // true when the playlist can be expanded
    /**
     * Track index from the "AutoPlayTrack" extra, read only when savedInstanceState is null so a
     * recreated activity does not restart it; -1 means none. playerConnection and refreshList each
     * consume it, whichever first runs with both a playlist and a service.
     */
    private int pendingAutoPlayIndex = -1;
    /**
     * True only on a fresh start not opened from a notification; asks for track 0 when no explicit
     * index was given, and is cleared once either consumer has checked it.
     */
    private boolean autoPlayPending;
    private TextView currentTimeView;           // Playback time display
    private SeekBar seekBar;                    // Time seek bar
    private ImageButton playButton;
    private ImageButton pauseButton;
	private ImageButton stopButton;
    private boolean retainedInstance;
	/**
	 * Looked up in onCreate and used without null checks in several handlers, so the layout must
	 * contain R.id.recycler.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    /**
     * Text shown by info dialog 2. Both the tag path in onPrepareDialog and the live path in
     * showTrackInfo overwrite all six before showDialog(2), and each is saved in
     * onSaveInstanceState so the dialog survives recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The last text passed to setTrackTitle, kept even when the view is missing so
     * onSaveInstanceState can store it and onCreate can show it again.
     */
    private String statusText;
    /**
     * Cached title view. playTrack and onStop set it to null, which is the signal updatePlaybackUi
     * uses to write the now-playing text again.
     */
    private TextView trackTitleView;
    /**
     * Canceled in onStop when present; its loop stops at the next item once canceled.
     */
    private CacheSyncTask cacheTask;
    /**
     * Bound cache service; context menu cases 11, 12 and 19 fall back to starting
     * AudioCacheService with an intent when it is null, while case 13 needs it bound.
     */
    private AudioCacheService audioCacheService;
    /**
     * Holds the result of bindService in onStart, so a failed bind leaves it false and onStop does
     * not unbind.
     */
    private boolean cacheBound;
    private AudioCacheHandle audioCacheHandle;

	/**
	 * Negative positions are ignored; any other position plays that row through playTrack.
	 */
	@Override
    public void onItemClick(int position) {
        if (position >= 0) {
		    playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
        }
	}

	/**
	 * Each entry added here uses the track index as its item id and the action as its group id,
	 * which is how onContextItemSelected recovers both. The sound and share entries are added even
	 * when getItem returns null, under the generic header.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, final int startIndex) {
        if (playlist != null && playlist.isValidIndex(startIndex)) {
            final AudioItem item = playlist.getItem(startIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, startIndex, 0, R.string.audio_context_menu_track_info); // first in group 6
            } else menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also needs a phone radio, checked by hasPhone; notification and
            // alarm sounds do not.
            if (ringtoneAllowed && hasPhone()) menu.add(1, startIndex, 0, R.string.audio_context_menu_ringtone); // first in group 1
    	    if (notificationAllowed) menu.add(2, startIndex, 0, R.string.audio_context_menu_notification_sound);  // first in group 2
            if (alarmAllowed) menu.add(3, startIndex, 0, R.string.audio_context_menu_alarm_sound); // first in group 3
            if (shareAllowed) menu.add(4, startIndex, 0, R.string.audio_context_menu_share); // first in group 4
        }

	    // The remaining entries come from PlaylistAdapter.addTrackEntries, given whether this row
	    // is the service's current track, whether that track is playing, and the row's cache item.
	    if (playlist != null && playlist.getItem(startIndex) != null) {
	        // current needs the service to hold this same playlist with the row as its current
	        // index; the playing flag is true only for that row, and the cache item is null when
	        // the cache service is not bound.
	        boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(startIndex);
	        PlaylistAdapter.addTrackEntries(menu, startIndex, playlist.getItem(startIndex), current, current && audioService.isPlaying(),
	                audioCacheService != null ? audioCacheService.getCacheItem(playlist.getItem(startIndex).url) : null);
	    }
	}

    /**
     * Builds the share text. For example, title "Song", artist "Ann" and year "1999" give "Song
     * (Ann, 1999)", followed by a space and the uri if the item has a public one. Without a title,
     * only the uri is used. Non-empty text goes through listening_to; empty text stays empty.
     */
    private String describeItem(AudioItem item) {
        String what = "";
        if (item != null) {
            String displayName = item.title;
            if (displayName != null && displayName.length() > 0) {
                final String info1 = item.artist;
                final String info2 = item.album;
                final String info3 = item.year;
                final boolean gotInfo1 = info1 != null && info1.length() > 0;
                final boolean gotInfo2 = info2 != null && info2.length() > 0;
                final boolean gotInfo3 = info3 != null && info3.length() > 0;
                if (gotInfo1 || gotInfo2 || gotInfo3) {
                    displayName += " (";
                    if (gotInfo1) {
                        displayName += info1;
                        if (gotInfo2) displayName += ", " + info2;
                        if (gotInfo3) displayName += ", " + info3;
                    } else if (gotInfo2) {
                        displayName += info2;
                        if (gotInfo3) displayName += ", " + info3;
                    } else if (gotInfo3) {
                        displayName += info3;
                    }
                    displayName += ")";
                }
                // After a titled item only a public url, as hasUrl decides, is appended.
                if (item.hasUrl()) {
                    displayName += " " + item.url;
                }
                what = displayName;
            } else {
                // A title-less item falls back to its url whenever that is non-empty, without the
                // hasUrl check; with neither, the method returns the empty string.
                String fileName = item.url;
                if (fileName != null && fileName.length() > 0) {
                    what = item.url;
                }
            }
        }
        return what.length() > 0 ? getString(R.string.listening_to, what) : "";
    }

	/**
	 * Request 50 is the return from the write-settings screen opened by requestSettingsPermission.
	 * If the permission is now granted and a request is pending, it resumes through
	 * setSoundWithPermission, which clears the pending fields; otherwise they are cleared here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: // write settings request
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                        setSoundWithPermission(pendingRequestType, pendingRequestTrack);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingRequestTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * Play, pause and stop always go to the service as intents, while prev and next either control
     * the service or only move the list's cursor, depending on whether the service holds this
     * playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    // Play hands this playlist to the service first, so the play action starts
                    // this list's current track even if the service held another playlist. With no
                    // playlist the track index sent is 0.
                    if (audioService != null) {
                        // force first track to play
                        audioService.setPlaylist(playlist);
                        // playerType and the PLAYER_TYPE extra both carry 3, the value every
                        // request in this class sends.
                        audioService.playerType = 3;

                        Intent stateIntent = new Intent(audioService.getPlayAction(), null, Radio211413.this, audioService.getClass());
                        stateIntent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        stateIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
                        startService(stateIntent);
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent stateIntent = new Intent(audioService.getPauseAction(), null, Radio211413.this, audioService.getClass());
                        startService(stateIntent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent stateIntent = new Intent(audioService.getStopAction(), null, Radio211413.this, audioService.getClass());
                        startService(stateIntent);
                    }
                    break;
                }
                case R.id.prev: {
                    // With the service holding this playlist, the previous action goes to it;
                    // otherwise only the local cursor moves and the list redraws, and nothing
                    // starts playing.
                    if (isPlayingCurrentPlaylist()) {
                        Intent stateIntent = new Intent(audioService.getPreviousAction(), null, Radio211413.this, audioService.getClass());
                        startService(stateIntent);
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
                    break;
                }
                case R.id.next: {
                    // Same split as prev, with the playlist advanced in MANUAL mode when the
                    // service is not holding it.
                    if (isPlayingCurrentPlaylist()) {
                        Intent stateIntent = new Intent(audioService.getNextAction(), null, Radio211413.this, audioService.getClass());
                        startService(stateIntent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
                    // Each press persists the new mode and shows a toast.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        applyPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        applyPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                    // a null mode counts as OFF, so the first press then selects ONE_TRACK.
                    Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode) {
                        case OFF:
                            applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                }
            }
        }
    }

	/**
	 * The item id carries the track index set when the menu was built, and -1 goes straight to
	 * super; the group id selects the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int index = item.getItemId();
		if (index != -1) {
			final int group = item.getGroupId();
			switch (group) {
				case 1: // ringtone
					// The group number doubles as the sound type handed to setSoundWithPermission
					// and requestSettingsPermission, and later as the permission request code.
					if (ringtoneAllowed) {
							if (canWriteSettings()) {
								setSoundWithPermission(1, index);
							} else {
								requestSettingsPermission(1, index);
							}
							return true;
					}
					break;
				case 2: // notification
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, index);
						} else {
							requestSettingsPermission(2, index);
						}
						return true;
					}
					break;
				case 3: // alarm
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, index);
						} else {
							requestSettingsPermission(3, index);
						}
						return true;
					}
					break;
				// Share text comes from describeItem; an item that yields nothing is shared as
				// listening to the app name. A missing playlist or item shows a toast and still
				// counts as handled.
				case 4: { // share
					if (shareAllowed) {
						Intent shareIntent = null;
						String message;
						if (playlist != null) {
							AudioItem shareItem = playlist.getItem(index);
							if (shareItem != null) {
								String sharingWhat = describeItem(shareItem);
								if (sharingWhat.length() == 0) {
									sharingWhat = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, sharingWhat);
							} else {
								message = getString(R.string.error_could_not_get_selected_item);
								Toast.makeText(Radio211413.this, message, Toast.LENGTH_LONG).show();
							}
						} else {
							message = getString(R.string.error_no_playlist);
							Toast.makeText(Radio211413.this, message, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
							return true;
						}
					}
					break;
				}
				// Only records the item and opens progress dialog 3; onPrepareDialog then starts
				// the loader that fits the item.
				case 6: // track info
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            item1.source.isLiveStream();
							pendingTrackItem = item1;
	                        showDialog(3);
	                    }
                    }
			        return true;
                // The two PendingIntents get separate codes from IdGenerator.next(). With flags
                // 0, an existing matching PendingIntent is returned with its old extras, so a
                // shared code could start the wrong track.
                case 11: { // download the track, then play it through the pending intent
                    // Only downloadable, non-live items are queued. The play intent carries the
                    // index, playlist id, manager prefix, an optional title and a PendingIntent
                    // that loads the saved playlist JSON; wrapped as playPending, it is handed to
                    // the bound cache service or placed in a DOWNLOAD intent with AUTOPLAY true.
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null && item1.isDownloadable() && !item1.source.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            final String title = item1.title;
                            Intent playIntent = new Intent("com.mivorio.dev516441.app746245.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_MANAGER_PREFIX", Radio211413_PlaylistManager.getActionPrefix());
                            // The title extra is added only when the title is non-empty.
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev516441.app746245.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio211413_PlaylistManager.createLoadIntent(this, "Radio211413_playlist.json");
                            playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // When playPending is null no download starts and a toast reports it.
                            if (playPending != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item1.url, false, true, playPending);
                                } else {
                                    Intent download = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", item1.url);
                                    download.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", true);
                                    download.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY_INTENT", playPending);
                                    startService(download);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                }
                // Background download: same eligibility as case 11, but AUTOPLAY is false and no
                // PendingIntent is attached.
                case 12: { // download in background
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.url);
                            } else {
                                Intent download = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", selectedItem.url);
                                download.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                    return true;
                }
                // Removal needs the bound cache service; without it, or without the item, the case
                // breaks and still returns true below.
                case 13: { // remove from cache
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.url);
                            return true;
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the row through playTrack.
                case 14:
                case 15: // play the selected track
                    playTrack(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    return true;
				// Pause applies only to the row that is the service's current track of this same
				// playlist; autoplay is switched off first and the pause action sent. For any
				// other row the case breaks and still returns true.
				case 16: {
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent stateIntent = new Intent(audioService.getPauseAction(), null, Radio211413.this, audioService.getClass());
                        startService(stateIntent);
                        return true;
                    }
                    break;
                }
				// Stop under the same condition as pause, sending the stop action instead.
				case 17: {
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent stateIntent = new Intent(audioService.getStopAction(), null, Radio211413.this, audioService.getClass());
                        startService(stateIntent);
                        return true;
                    }
                    break;
                }
				// Reset: for the service's current track the service resets it and the cached
				// progress is set to 0; for another row only the cached progress is reset, which
				// needs the cache service. The list redraws when either happened.
				case 18: {
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetTrack();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.urlAt(index), 0);
                            }
                            handled = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.urlAt(index), 0);
                            handled = true;
                        }
                        if (handled) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
				   break;
                }
                // Deletes the cached file directly through the bound cache service, or else by a
                // DELETE intent to AudioCacheService.
                case 19: { // delete the cached file
                    if (playlist != null) {
						AudioItem deleteItem = playlist.getItem(index);
						if (deleteItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(deleteItem.url);
                                return true;
                            } else {
                                Intent delete = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", deleteItem.url);
                                startService(delete);
                                return true;
                            }
                        }
                    }
				    break;
                }
                // Unknown groups are passed to super.
                default:
                    return super.onContextItemSelected(item);
			}
			// A case that breaks out of the switch still returns true here, so only the default
			// case and an index of -1 reach super.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Radio211413_activity_title); }

	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	/**
	 * Asks the shared navHelper with the key "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return navHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

    /**
     * Inflates the controls stub, wires the buttons and list, restores saved state, reads launch
     * extras, then gets the playlist: from the manager service when expandable, or built at once
     * from resource arrays.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)  {
		super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio211413_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // setInflatedId(View.NO_ID) lets the inflated root keep its own id from radio_controls
            // instead of taking one from the stub; if inflation returns null the stub is hidden.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View controls = viewStub.inflate();
            if (controls == null) viewStub.setVisibility(View.GONE);
        }

        // Looked up after inflation; a button missing from the layout stays null and gets no
        // listener.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
        boolean gotTrackInfo = false;
        if (appNameId == -1) appNameId = AppInfo.getAppNameId(this);
        // Restores the info dialog fields, pending item, last failed URL, status text and refresh
        // flags under the same keys onSaveInstanceState writes; gotTrackInfo marks an info fetch
        // that was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gotTrackInfo = pendingTrackItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean intentFromNotification = false;
        final Intent newIntent = getIntent();
        if (newIntent != null) {
            // Read only on a fresh start, so a rotation does not replay the auto-play track.
            if (savedInstanceState == null) pendingAutoPlayIndex = newIntent.getIntExtra("AutoPlayTrack", -1);
            intentFromNotification = newIntent.getBooleanExtra("fromNotification", false);
        }
        // Example: opened from a notification gives false, so no track starts; a plain fresh
        // launch gives true, and track 0 plays once service and playlist are both ready and the
        // service is stopped or paused on another list, unless AutoPlayTrack overrides it.
        autoPlayPending = savedInstanceState == null && !intentFromNotification;

        // When no load is in flight, expandable playlists are loaded asynchronously from the saved
        // JSON by the manager service, while others are built here and shown at once.
        if (!Radio211413_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio211413_track_types, R.array.Radio211413_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long autoExpandMaxAge = 0L;
                // 24L * 60 * 60 * 1000 = 86,400,000 ms. The max age stays 0 while an info dialog
                // is open or being fetched.
                if (!showingTrackInfo && !gotTrackInfo) autoExpandMaxAge = 24L * 60 * 60 * 1000; // auto-expand if older than 24 hours
                // load the saved playlist in the playlist manager service
                final Intent loadIntent = new Intent("com.mivorio.dev516441.app746245.Radio211413.PlaylistManager.action.LOAD", null, this, Radio211413_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211413_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.MAX_AGE_MILLISECS", autoExpandMaxAge);
                startService(loadIntent);
            } else {
                // build the playlist from the bundled track arrays
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio211413/radio_playlist_746245_516441_211413";
                final Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Radio211413_track_files, R.array.Radio211413_track_titles, R.array.Radio211413_track_descriptions, R.array.Radio211413_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // A load is already running: only a fresh start recomputes the refresh flags, since a
            // recreated activity restored them above, and the spinner restarts when the manager is
            // still expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio211413_track_types, R.array.Radio211413_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio211413_PlaylistManager.isExpanding(this)) startRefreshSpinner();
        }

        // Volume keys then adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
        final WindowManager manager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
        // -1 asks applyToolbarTheme to take the text color from the toolbar theme.
        applyToolbarTheme(-1);
	}

    /**
     * Id 2 is the track info dialog and id 3 the indeterminate progress shown while info loads;
     * both are managed dialogs, so onPrepareDialog runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        android.support.v7.app.AlertDialog.Builder builder;
        switch (id) {
            case 2: { // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and ScrollView.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
                android.support.v7.app.AlertDialog alert = builder
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both closing paths clear showingTrackInfo, so the flag saved in
                                // onSaveInstanceState reflects a closed dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return alert;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running loader is canceled; removeDialog then discards the
                        // managed dialog so the next showDialog(3) builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Keeps or pins the share item, and keeps the refresh item only when a refresh is needed,
     * replaying a spinner request that came before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) startRefreshSpinner();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
		// Calls an overload of the base class with the inflater and false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
        // Cancels a running loader and drops the pending item and the service reference before the
        // base teardown.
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
		boolean handled = false;
		switch (item.getItemId()) {
            // Prefers the service's now-playing text unless it equals the no_track string, then
            // appends a space and the current item's public url. Example: text "Song" and url "u"
            // give listening_to("Song") + " u". Without a service track the list's current item
            // goes through describeItem, and empty text falls back to the app name.
            case R.id.share: {
                String sharingWhat = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        sharingWhat = getString(R.string.listening_to, trackName);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasUrl()) {
                        if (sharingWhat.length() > 0) sharingWhat += " ";
                        sharingWhat += item1.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem item1 = playlist.getCurrentItem();
                    sharingWhat = describeItem(item1);
                }
                if (sharingWhat.length() == 0) sharingWhat = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharingWhat);

                startActivity(shareIntent);

                handled = true;
                break;
            }
            // Saves the list position before asking the manager service to rebuild the playlist.
            case R.id.refresh: {
				savePreferences();
				startPlaylistExpand();
                eventName();
                getActivityTitleForAnalytics();
				handled = true;
				break;
            }
            // The repeat entries act only with a playlist; without one, handled stays false and
            // super receives the item.
            case R.id.repeat_mode_all: // repeat all context menu
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single: // repeat single context menu
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off: // repeat off context menu
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // The shuffle entries never set handled, so after applying the mode the item is also
            // passed to super.
            case R.id.shuffle_mode_on: // shuffle track order context menu
                applyPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off: // sequential order context menu
                applyPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Counts as handled even with no service bound.
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio211413.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
			case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
            }
        }
		return handled ? true : super.onOptionsItemSelected(item);
	}

    /**
     * Reads the mode from the local playlist first, then from the service, and falls back to
     * SEQUENTIAL when neither exists.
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
	 * Persists the list position and current track on every pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
        savePreferences();
        retainedInstance = false;
    }

	/**
	 * Fills dialog 2 from the track fields and, for dialog 3, starts the loader that matches the
	 * pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: { // track info
                // Each section below shows its heading, rule and text only when its field is
                // non-empty and hides all three with GONE otherwise; a missing title shows
                // track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        final String displayTitle = trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title);
                        titleTextView.setText(displayTitle);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    boolean gotArtist = trackArtist != null && trackArtist.length() > 0;
                    if (gotArtist) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    boolean gotAlbum = trackAlbum != null && trackAlbum.length() > 0;
                    if (gotAlbum) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    boolean gotYear = trackYear != null && trackYear.length() > 0;
                    if (gotYear) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean hasShoutcast = trackShoutcast != null && trackShoutcast.length() > 0;
                    if (hasShoutcast) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    boolean hasDescription = trackDescription != null && trackDescription.length() > 0;
                    if (hasDescription) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the new text is laid out; the
                            // saved offset is only reapplied when a description is shown.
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Live streams fetch metadata with TrackInfoLoader unless the URL last failed, in
                // which case the dialog shows title and description at once. Other items read tags
                // with AssetInfoTask for bundled assets or StreamInfoLoader otherwise.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        final String audioUrl = item.url;
                        if (differsFromLastHtml(audioUrl)) {
                            pendingTrackItem = item;
                            final TrackInfoLoader.FetchCallback callback = new TrackInfoLoader.FetchCallback() {
                                public void onMetadata(final TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                public void onError(final String url, final int errorCode) {
                                    // Only error codes -1 and -3 mark the URL so later requests
                                    // skip it; other codes leave lastBadHtml unchanged.
                                    if (errorCode == -1 || errorCode == -3) lastBadHtml = url;
                                }
                            };
                            final TrackInfoLoader loader = new TrackInfoLoader(callback);
                            infoTask = loader;
                            loader.execute(item.url);
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        final TrackInfoCallback callback = new TrackInfoCallback() {
                            public void onTrackInfo(final TrackInfo info) {
                                // Clears the task and pending item before showing dialog 2, so a
                                // later cancel finds nothing left to stop.
                                infoTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                                // The file's tags fill artist, album and year; a file without tags
                                // shows the title and description only.
                                trackTitle = item.title;
                                // info may be null, giving empty artist, album and year.
                                trackArtist = info != null ? info.artist : "";
                                trackAlbum = info != null ? info.album : "";
                                trackYear = info != null ? info.year : "";
                                trackShoutcast = "";
                                trackDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        if (item.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;

                            try {
                                String filename = item.url;
                                // Example: folder
                                // "Radio211413/radio_playlist_746245_516441_211413" and url
                                // "a.mp3" give that folder plus "/a.mp3"; a null or empty folder
                                // uses the url alone, and a missing playlist uses the same default
                                // folder.
                                String dataFolder = playlist != null ? playlist.folder : "Radio211413/radio_playlist_746245_516441_211413";
                                String assetPath;
                                if (dataFolder != null && !"".equals(dataFolder)) {
                                    assetPath = dataFolder + "/" + filename;
                                } else {
                                    assetPath = filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetTask.execute(afd);
                            } catch (IOException e1) {
                                // When the asset cannot be opened, the task and item are cleared,
                                // and the dialog removal and file-not-found toast are posted so
                                // they run after onPrepareDialog returns.
                                e1.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            final String fileName = item.url;
                                            final String message = getString(R.string.error_file_not_found, fileName);
                                            Toast.makeText(Radio211413.this, message, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            final StreamInfoLoader streamTask = new StreamInfoLoader(callback);
                            infoTask = streamTask;
                            streamTask.execute(item.url);
                        }
                    }
                } else {
                    // With no pending item there is nothing to load; the dialog is removed after
                    // this pass and a toast explains why.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Radio211413.this, R.string.no_track_to_get_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
            default: {
            }
        }
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Compares playlists only: true whenever the bound service holds this same playlist, whether
     * it is playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below Android M writing settings needs no runtime grant, so the answer is always true
        // there.
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * -1 in either field means no sound request is waiting; a type and track are stored while the
     * write-settings screen or the storage permission dialog is open.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;

    /**
     * Request codes 1, 2 and 3 are the sound types from setSoundWithPermission; a grant applies
     * the waiting track as ringtone, notification or alarm sound. The pending fields are cleared
     * afterwards in every case, other codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: { // ringtone
                // An empty grantResults array, as after an interrupted request, counts as a
                // refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: { // notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: { // alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

	@Override
	protected void onRestart() {
		super.onRestart();
        // AdManager.refresh is called on restart only for expandable playlists.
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
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // The pending item is stored only when present, so onCreate reads null otherwise.
        if (pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open; otherwise
        // the key is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
        // Re-read on each start so a changed preference applies.
        playerType = PodcastPreferences.getPlaybackMode(this);
        // Binding is skipped while bound or while a bind is pending; the START intent carries
        // player type 3.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.mivorio.dev516441.app746245.audio.action.START", null, Radio211413.this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so only a successful bind is undone in
            // onStop.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls all three, so starts and stops stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter mediaStateIntentFilter = new IntentFilter("com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED");
            mediaStateIntentFilter.addAction("com.mivorio.dev516441.app746245.broadcast.NOW_PLAYING_TEXT_CHANGED");
            mediaStateIntentFilter.addAction("com.mivorio.dev516441.app746245.broadcast.POSITION_CHANGED");
            mediaStateIntentFilter.addAction("com.mivorio.dev516441.app746245.broadcast.TRACK_CHANGED");
            mediaStateIntentFilter.addAction("com.mivorio.dev516441.app746245.broadcast.ERROR");
            mediaStateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, mediaStateIntentFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter = new IntentFilter("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.mivorio.dev516441.app746245.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter playlistManagerIntentFilter = new IntentFilter("com.mivorio.dev516441.app746245.Radio211413.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev516441.app746245.Radio211413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev516441.app746245.Radio211413.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev516441.app746245.Radio211413.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev516441.app746245.Radio211413.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
        }
        // With no service connected yet this does nothing; onServiceConnected calls it again.
        updatePlaybackUi();

	}

	@Override
	protected void onStop() {
		super.onStop();
        // Hands the playlist to the manager for saving unless a save is already running.
        if (playlistExpandable && !Radio211413_PlaylistManager.isSaving(this)) savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds when a connection was made or is pending, then resets both flags so onStart binds again.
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
        // Cached views are dropped so the next start looks them up again, and the time view is
        // made visible in case the blinker had hidden it.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
        if (progressBlinker != null) progressBlinker.stop();
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

    @Override
    protected void onToolbarSwatchReady(int backColor, int titleColor) {
        // -1 in backColor means no swatch color, so the controls keep their background; a
        // titleColor of -1 likewise makes applyToolbarTheme use the theme's color.
        if (backColor != -1) {
            toolbarColor = backColor;
            final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(titleColor);
    }

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/* ################################## Private Stuff ################################## */

    private boolean differsFromLastHtml(String audioUrl) {
        // False for a null URL and for the URL that last failed. Example: lastBadHtml "u" and
        // audioUrl "u" give false, so dialog 3 shows empty metadata instead of fetching.
        return audioUrl != null && !audioUrl.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * cache path for it.
     */
    private boolean isCachedOnDisk(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Example: when no row is fully visible, findFirstCompletelyVisibleItemPosition returns -1 and
     * 0 is stored. refreshList scrolls back to listIndex; commit writes synchronously.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Stores the request, then asks for confirmation; OK opens the system write-settings screen
     * for this package with request code 50, handled in onActivityResult. The negative button, any
     * other button or dismissing the dialog clears the request.
     */
    private void requestSettingsPermission(final int type, final int position) {
        pendingRequestType = type;
        pendingRequestTrack = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request)
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev516441.app746245"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                            }
                        }
                    }
                }
                , new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                }
        );
    }

    /**
     * Sets the mode on both the local and the service playlist, stores its name under
     * PLAYLIST_MODE in the AudioActivity preferences, and shows a toast only for a non-empty
     * message; the options menu passes null to stay silent.
     */
    private void applyPlaylistMode(Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) playlist.shuffleMode = mode;
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516441.app746245.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Same pattern as applyPlaylistMode for repeat, with the service told through setRepeatMode
     * and the name stored under REPEAT_MODE.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516441.app746245.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        boolean messageSpecified = message != null && message.length() > 0;
        if (messageSpecified) showToast(message);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonClick, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(Radio211413.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClick)
                .setNegativeButton(android.R.string.cancel, buttonClick)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    private void showToast(String message) {
        boolean hasStuff = message != null && message.length() > 0;
        if (hasStuff) {
            // The toast is created once with empty text and reused afterwards.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyToolbarTheme(int titleColor) {
        // -1 means no color was supplied: the text color comes from the toolbar theme attribute,
        // and if that attribute does not resolve the previous textColor stays.
        if (titleColor == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            textColor = titleColor;
        }
        tintColor = textColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), textColor);
        }
        // Only play, pause, stop, the track title and the time text are recolored here.
        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(textColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(textColor);
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    // type: 1 ringtone, 2 notification, 3 alarm; it is also the permission request code
    private void setSoundWithPermission(int type, int index) {
        // The request is stored first because the rationale dialog's OK button reads
        // pendingRequestType as its request code. Without the storage permission the request goes
        // to the system, preceded by the rationale dialog when Android asks for one; with it, the
        // type maps to a RingtoneManager constant and the request is cleared.
        pendingRequestType = type;
        pendingRequestTrack = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request)
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio211413.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                }
                            }
                        }
                        , new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1: {
                    setSoundFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setSoundFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setSoundFromTrack(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Called from the loader callbacks. The task and pending item are cleared at once, so a later
     * cancel of the progress dialog finds no task. All view work is posted to uiHandler. A null
     * shoutcast and TrackMetadata.empty() both show only the title and description.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata shoutcast) {
        infoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null)
            uiHandler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    {
                        // Lines are joined with the platform line separator.
                        final String crlf = System.getProperty("line.separator");
                        String why;
                        // Compared by reference with the instance TrackMetadata.empty() returns.
                        if (shoutcast != null && shoutcast != TrackMetadata.empty()) {
                            // Example: item title "Radio" and song title "Song" give "Radio", two
                            // separators, then "Song"; an empty song title leaves just "Radio".
                            trackTitle = shoutcast.getSongTitle().length() > 0
                                    ? item.title + crlf + crlf + shoutcast.getSongTitle() : item.title;
                            // A non-zero status picks the online string; current and unique
                            // listeners, peak, maximum and bitrate follow on separate lines.
                            why = (shoutcast.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                    + crlf + getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners)
                                    + crlf + getString(R.string.metadata_peak_listeners, shoutcast.peakListeners)
                                    + crlf + getString(R.string.metadata_max_listeners, shoutcast.maxListeners)
                                    + crlf + getString(R.string.metadata_bitrate, shoutcast.bitrate);
                        } else {
                            trackTitle = item.title;
                            why = "";
                        }
                        trackShoutcast = why;
                        // Live metadata carries no artist, album or year, so those sections are
                        // hidden.
                        trackArtist = "";
                        trackAlbum = "";
                        trackYear = "";
                        trackDescription = item.description;
                    }
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastHtml(item.url);
                }
            });
    }

    /**
     * The playlist is published through the manager's static setter before the SAVE intent starts
     * the service.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.mivorio.dev516441.app746245.Radio211413.PlaylistManager.action.SAVE", null, this, Radio211413_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211413_playlist.json");
        Radio211413_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Does nothing unless the service is bound and holds this playlist. The title is rewritten
     * only when trackTitleView is null; a position of -1 shows "0:00", and while playing
     * progressUpdater is scheduled one second later.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                final int pos = audioService.getPosition();
                String displayTime = "0:00";
                if (pos != -1) {
                    displayTime = TimeFormatter.format(pos);
                }
                setTimeText(displayTime);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * statusText is updated even when the view cannot be found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Exactly one of play and pause is visible; pause only when asked for and the service holds
     * this playlist.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean showing = showPause && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On connect the service reference is taken and the UI refreshed, with the blinker started
     * when this playlist is paused; then the playlists are reconciled and any pending auto-play
     * runs once.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) progressBlinker.start();
            }

            // auto-play initial track if data provided in intent, or if initial track already loaded and not yet playing
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist with the same identity replaces the local one, so
                // list, adapter and service share one object; an empty or missing one receives
                // this playlist. A different non-empty playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // copy our playlist to the service if it's empty
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // canPlay: the service is stopped, or paused on some other playlist. Example:
                // pendingAutoPlayIndex 2 with a stopped service plays track 2; either way the
                // request is cleared so it runs only once.
                final boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist());
                if (pendingAutoPlayIndex >= 0) {
                    if (canPlay) playTrack(pendingAutoPlayIndex);
                    pendingAutoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache file names are set before the cache is loaded.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.loadCacheIfNeeded("Radio211413_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Disconnect clears the bound flag and the handle.
            cacheBound = false;
            audioCacheHandle = null;
        }
    };

    /**
     * Moves the local cursor first, then hands the playlist to the service and sends the play
     * action for the index. The item comes from the adapter, so nothing plays before refreshList
     * has set one. Clearing trackTitleView makes updatePlaybackUi rewrite the title; an unbound
     * service is bound with the same intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? ((PlaylistAdapter)adapter).getItem(index) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", index);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Checks in order external storage, the playlist, a valid index, a non-live item and, for
     * ringtones only, a phone radio; each failure shows its own toast. Passing all starts
     * SetRingtoneService with the item, folder and type.
     */
    private void setSoundFromTrack(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem setItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (setItem != null) {
                    if (setItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent setIntent = new Intent(this, SetRingtoneService.class);
                            setIntent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_ITEM", setItem);
                            setIntent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setIntent.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio211413.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; otherwise any phone type other than NONE does.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the three RingtoneManager types used by setSoundFromTrack have names; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Example: "Radio" lowercased gives "radio", so the result is "radio_event".
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Without the menu item yet, the request is kept in refreshSpinning and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Also clears any pending request, so a later menu build does not start the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Reschedules itself every second while playing, posting through the seek bar when present and
     * through the time view otherwise. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String displayPos = TimeFormatter.format(pos);
                        setTimeText(displayPos);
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
                        String displayPos = TimeFormatter.format(pos);
                        setTimeText(displayPos);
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

    private void setTimeText(String displayTime) {
        // The view is looked up lazily and cached.
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(displayTime);
    }

    /**
     * Creates the adapter on first use or gives the existing one the new playlist, scrolls to the
     * saved listIndex, then runs pending auto-play under the same rules as playerConnection.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Radio211413.this, Radio211413.this, Radio211413.this, playlist, R.layout.audio_list_row_radio211413));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (pendingAutoPlayIndex >= 0) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another playlist; the
                // request is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) playTrack(pendingAutoPlayIndex);
                pendingAutoPlayIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Publishes an expander-built playlist with the bundled folder, AUTOMATIC expand mode, current
     * shuffle, repeat OFF and this class name as id, then passes the four resource array ids and
     * asks the manager to save after expanding. The spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast.
     */
    private void startPlaylistExpand() {
        final Intent expandIntent = new Intent("com.mivorio.dev516441.app746245.Radio211413.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio211413_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio211413/radio_playlist_746245_516441_211413";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist expanded = expander.build();
        Radio211413_PlaylistManager.setCurrentPlaylist(expanded);
        expandIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILES_RES_ID", R.array.Radio211413_track_files);
        expandIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio211413_track_titles);
        expandIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio211413_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio211413_track_types);
        expandIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211413_playlist.json");
        expandIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpinner();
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
     * Every broadcast is ignored unless the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;

            String state;
            if ("com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED".equals(action)) {
                state = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Stopped resets the seek bar and time, shows play, stops blinking with the
                    // time visible, and clears the title unless it already reads no_track.
                    case Stopped: {
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused starts blinking the time view.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    }
                    // Preparing shows the pause button early and resets the position display.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }
                }
                // Every state change redraws the list so row states follow the service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app746245.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String displayPos = TimeFormatter.format(position);
                    setTimeText(displayPos);
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
                    String displayPos = TimeFormatter.format(position);
                    setTimeText(displayPos);
                }
            } else if ("com.mivorio.dev516441.app746245.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text arriving while the service is stopped
                // clears the title, unless it already reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // clear the now playing text while stopped
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev516441.app746245.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev516441.app746245.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Walks the playlist in the background, reconciling cache states with the settings, the disk
     * and the service, and reports whether any row changed. Stops at the next item once canceled.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio211413 activity;

        CacheSyncTask(Radio211413 activity) {
            this.activity = activity;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean needsRefresh = false;
            if (list != null && activity.audioCacheService != null) {
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When this is not the service's playlist, rows are compared with
                    // AudioItem.empty(); the selected flag is only used together with
                    // isCurrentPlaylist.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem selectedItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean selected = item.isSameTrack(selectedItem);
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // needsCache holds only when auto-cache is on and the cached file
                                // exists. A saved item failing it is unsaved; a downloaded but
                                // unsaved item is saved when it passes and reset to NONE when it
                                // fails.
                                if (cacheItem.saved) {
                                    boolean needsCache = autoCache && activity.isCachedOnDisk(cacheItem.fileName);
                                    if (!needsCache) {
                                        activity.audioCacheService.setSaved(url, false);
                                        needsRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean needsCache = autoCache && activity.isCachedOnDisk(cacheItem.fileName);
                                    if (needsCache) {
                                        activity.audioCacheService.setSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needsRefresh = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items that are downloadable and
                                // not live start downloading. A PLAYING or STREAMING mark on any
                                // other row becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !selected) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        needsRefresh = true;
                                    }
                                }
                            }
                            // The service's current row gets STREAMING, PLAYING or PAUSED from the
                            // service's state; a stopped service leaves it as it is.
                            if (isCurrentPlaylist && selected) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        needsRefresh = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        needsRefresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the saved-state rules above run.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    boolean needsCache = autoCache && activity.isCachedOnDisk(cacheItem.fileName);
                                    if (!needsCache) {
                                        activity.audioCacheService.setSaved(url, false);
                                        needsRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean needsCache = autoCache && activity.isCachedOnDisk(cacheItem.fileName);
                                    if (needsCache) {
                                        activity.audioCacheService.setSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(needsRefresh);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean needsRefresh = (Boolean)result;
            // Redraws only when a row changed and the task was not canceled.
            if (!isCancelled() && needsRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * A loaded or expanded playlist replaces the local one, a missing saved playlist triggers an
     * expand, and expand errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app746245.Radio211413.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: true when the service has no playlist or holds the old
                // one.
                boolean playingList = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read from the old playlist before the swap, while repeat
                // always resets to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist managerPlaylist = Radio211413_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before refreshList so the new playlist already carries the service's
                    // current track and state when the list redraws.
                    syncPlaylistToService(Radio211413.this, playlist);
                    refreshList();

                    // The loaded playlist is written back at once.
                    savePlaylist();

                    if (playingList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) progressBlinker.start();
                    }
                }
            } else if ("com.mivorio.dev516441.app746245.Radio211413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist exists, so it is built from resources through an expand.
                startPlaylistExpand();
            } else if ("com.mivorio.dev516441.app746245.Radio211413.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the load case but without saving, since the expand intent asked the
                // manager to save afterwards.
                boolean playingList = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlist1 = Radio211413_PlaylistManager.getCurrentPlaylist();
                if (playlist1 != null) {
                    playlist = playlist1;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistToService(Radio211413.this, playlist);
                    refreshList();
                    if (playingList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev516441.app746245.Radio211413.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev516441.app746245.Radio211413.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status is ignored and an unknown name makes valueOf throw; only
                // ERROR_EXPANDING changes anything, stopping the spinner.
                final String status = intent.getStringExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistState = PlaylistStatus.valueOf(status);
                    switch (playlistState) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                    }
                }
            }
        }
    }

	/**
	 * Hands playlist to the service. When the service holds an unequal playlist with the same
	 * identity, the service's current track is located in the new one and its playback state
	 * copied; a service holding a different playlist is left untouched by the early return.
	 */
	static void syncPlaylistToService(Radio211413 activity, Playlist playlist) {
		if (activity.audioService != null && playlist != null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.equals(activity.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) return;

                    // Example: service index 4 pointing at its current item keeps 4. Otherwise the
                    // current item is searched by item, then by url; found at 7 gives 7, and an
                    // index isValidIndex rejects leaves the new playlist's cursor unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    boolean isCurrentTrack = index != -1 && AudioItem.areSame(servicePlaylist.getItem(index), activity.audioService.getCurrentItem());
                    if (!isCurrentTrack) {
                        AudioItem selectedItem = activity.audioService.getCurrentItem();
                        if (selectedItem != null) {
                            // find the playing track in the new playlist, first by item, then by uri
                            index = playlist.indexOf(selectedItem);
                            if (index == -1) {
                                index = playlist.indexOf(selectedItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// Runs whenever the service has a playlist, including one equal to the activity's.
				playlist.playbackState = activity.audioService.getState();
			}
			activity.audioService.setPlaylist(playlist);
			activity.audioService.playerType = 3;
		}
	}

    /**
     * Each tick flips the time view's visibility; every caller that stops it sets the view back to
     * VISIBLE so it does not stay hidden.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
}
