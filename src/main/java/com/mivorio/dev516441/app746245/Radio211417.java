/*
 * Shows a radio playlist in a RecyclerView and drives playback by sending start-service intents to
 * a bound AudioService, while service broadcasts update the title, time, seek bar and play/pause
 * buttons. The playlist either comes from Radio211417_PlaylistManager or is built directly from
 * resource arrays. The manager path loads a saved file, expands from resources when no file loads,
 * and saves on stop, with results returned as local broadcasts to PlaylistManagerReceiver. The
 * fields playlist, audioService, serviceBound/serviceStarting and autoPlayTrack/autoPlayPending
 * are shared by the lifecycle callbacks, the service connection and the receivers, and decide who
 * starts the first track. Long-pressing a row opens track-info dialogs fed by background loaders,
 * ringtone setting behind a permission flow, sharing, and cache download actions.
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
import android.content.res.AssetManager;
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

public class Radio211417 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextListener {
	/**
	 * Sent as the max-age extra of the LOAD request. onCreate picks 0 when a track-info dialog is
	 * open or being restored, and otherwise 86400000 ms, which is 24 hours.
	 */
	private static final long MAX_AGE_POLICY_REFRESH_ONLY = 0L;
	private static final long MAX_AGE_POLICY_DAILY = 86400000L;

	/**
	 * One file name is used by LOAD, SAVE and EXPAND, and by the pending load intent built for
	 * download-then-play, so all of them refer to the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Radio211417_playlist.json";
	/**
	 * Folder given to every playlist expander. It is also the fallback asset folder when opening
	 * an asset for track info while no playlist exists.
	 */
	private static final String PLAYLIST_STORAGE_NAME = "Radio211417/radio_playlist_746245_516441_211417";
	/**
	 * Named preference file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from the
	 * activity-private preferences that savePreferences and refreshAdapter use for the scroll
	 * position.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev516441.app746245.AudioActivity";

	/**
	 * Ids for the legacy showDialog API. STATUS is the progress dialog, and preparing it starts
	 * the metadata fetch; DIALOG shows the collected info fields.
	 */
	private static final int TRACK7_INFO_DIALOG = 2;
	private static final int TRACK7_INFO_STATUS = 3;

	// Context menu groups
	private static final int MENU_DEFINE_RINGTONE = 1;
	private static final int MENU_DEFINE_NOTIFY_TONE = 2;
	private static final int MENU_DEFINE_ALARM_TONE = 3;
	private static final int MENU_DEFINE_SHARE = 4;
	/**
	 * Group ids added to the track context menu. The menu item id carries the track index, and
	 * onContextItemSelected dispatches on the group. The numeric groups 11 to 19 handled there
	 * have no constants in this class.
	 */
	private static final int MENU_DEFINE_TRACK_INFO = 6;

	/* on-click handler */
    @Override
    public void onClick(final View v) {
        if (v != null) {
			final int viewId = v.getId();

			// Play hands the activity's playlist to the service, marks player type 3 and sends the
			// service's own play action with the current index, or 0 when there is no playlist. If
			// the service is not bound yet the tap does nothing.
			if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
					audioService.playerType = 3;

                    // The intent targets audioService.getClass() with the action string the
                    // service reports, so the service chooses its own action names.
                    final Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX",
                            ((playlist != null) ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
                    startService(intent);

					eventName();
					getActivityTitleForAnalytics();

                    return;
                }
			} else if (viewId == R.id.pause) {
                // It doesn't really matter which service is current here.
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
					return;
                }
			} else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
					return;
                }
			} else if (viewId == R.id.prev) {
				// Previous goes to the service only when it holds this same playlist. Otherwise
				// only the local index moves and the list redraws to show the new selection,
				// without starting playback.
				if (isPlayingCurrentPlaylist()) {
					final Intent intent = new Intent(
                            audioService.getPreviousAction(), null, this,
                            audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			} else if (viewId == R.id.next) {
				// Next mirrors previous. When the service is not playing this playlist, the local
				// cursor advances with AdvanceMode.MANUAL and nothing is played.
				if (isPlayingCurrentPlaylist()) {
					final Intent intent = new Intent(
                            audioService.getNextAction(), null, this,
                            audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// toggle between SEQUENTIAL and SHUFFLE
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// cycle from OFF, to ONE_TRACK, to ALL_TRACKS
				switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : currentRepeatMode()) {
				// The current mode comes from the playlist if it has one, otherwise from
				// currentRepeatMode(), which always returns OFF. With no playlist, every tap
				// therefore selects ONE_TRACK. Example: ALL_TRACKS moves to OFF and shows the
				// repeat_is_off toast.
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
    }

    @Override
    public final void onItemClick(final int index) {
        // Negative positions, such as a row no longer in the adapter, are ignored. Valid taps
        // always restart the chosen track through playTrack.
        if (index < 0) return;  // Just to be safe.

        playTrack(index);

        eventName();
        getActivityTitleForAnalytics();
    }

    @Override  // Called from RecyclerView.Adapter
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int index) {
        // Header and entries are added only for an index the playlist accepts. The ringtone entry
        // also needs a phone-capable device. With the initial field values here, only the share
        // entry is added among the four allow-flag entries.
        if (playlist != null && playlist.isValidIndex(index)) {  // only display if a valid position
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_DEFINE_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhoneCapable())
                menu.add(MENU_DEFINE_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(MENU_DEFINE_NOTIFY_TONE, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(MENU_DEFINE_ALARM_TONE, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(MENU_DEFINE_SHARE, index, 0, R.string.audio_context_menu_share);
        }

    	// This block checks only that getItem returns a track. It lets PlaylistAdapter append its
    	// own entries, marking the row current when the service holds this playlist at this index,
    	// and passing the cache entry for the URL when the cache service is bound.
    	if (playlist != null && playlist.getItem(index) != null) {
    		boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
    		PlaylistAdapter.addTrackEntries(menu, index, playlist.getItem(index), current, current && audioService.isPlaying(),
    				audioCacheService != null ? audioCacheService.getCacheItem(playlist.getItem(index).url) : null);
    	}
    }
	/* end on-click handler */

	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns the localized activity title, which is also the toolbar title set in onCreate.
     */
    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio211417_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }
    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * One static checker is shared by every instance of this activity and used only by
     * isParentReachable.
     */
    private static ActivityHelper sParentChecker = new ActivityHelper();

	/**
	 * Parent activity class names are read from a string-array resource on each call.
	 */
	@Override public String[] getParentClassNamesArray() {
		final String[] parentNames = getResources().getStringArray(
            R.array.activity_000_classes);

		return parentNames;
	}

	/**
	 * Delegates the reachability test to the shared checker, passing "material" as the default
	 * flavor.
	 */
	@Override protected boolean isParentReachable() {
		final String defaultFlavor = "material";

		return sParentChecker.isReachable(this, defaultFlavor);
	}

	@Override
	protected void setContentView() {
		// onCreate looks up the music_controls stub, the recycler and the ad area in this layout,
		// so they must stay in audio_main.
		setContentView(R.layout.audio_main);
	}

	private static boolean enabled = true;

	/**
	 * Yields "radio_event": "Radio" lowercased plus the "_event" suffix.
	 */
	private static String eventName() {
		return "Radio".toLowerCase() + "_event";
	}

    /**
     * Toolbar background color, set by onToolbarSwatchReady only when it receives a color other
     * than -1.
     */
    private int toolbarColor;

    // Blinks the elapsed time while playback is paused.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the elapsed-time view. blinkVisible starts false, so the first tick
            // hides the view and the second shows it again. stopBlinking forces VISIBLE without
            // resetting blinkVisible.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility((blinkVisible) ?
                  View.VISIBLE :  View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

   	/**
   	 * Created when the activity object is constructed on the main thread. Runnables posted here
   	 * run on that thread even when a loader callback arrives elsewhere.
   	 */
   	private final Handler handler = new Handler();

    /**
     * Refreshes the seek bar and time from the service position. -1 means the service has no
     * position, so the text shows 0:00. The runnable reposts itself every 1000 ms only while the
     * service reports playing, so it stops on its own after pause or stop.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// 1000 ms delay.
						seekBar.postDelayed(this, 1000L);
					}
				} else {
					// This branch runs when no seek bar was found. The time text is still updated,
					// and rescheduling goes through the time view instead.
					final int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// 1000 ms delay.
						timeCurrentView.postDelayed(this, 1000L);
					}
				}
            }
        }
    };

    /**
     * Saves the first fully visible row (0 when none is fully visible), the playback state name
     * and the current track into activity-private preferences. Nothing is saved before the layout
     * manager exists. refreshAdapter reads listIndex back to restore scrolling.
     */
    private void savePreferences() {
        if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

            // commit() writes synchronously. This runs from onPause and before a refresh, so the
            // position is stored before the activity may stop.
            final SharedPreferences pref = getPreferences(MODE_PRIVATE);

            if (pref != null) {
                final SharedPreferences.Editor ed = pref.edit();
                if (ed != null) {
					ed.putInt("listIndex", listIndex);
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
	 * The playlist is handed over through the manager's static slot before the SAVE intent is
	 * sent. The order matters because the manager reads that slot when it processes the request.
	 */
	private void savePlaylistToService() {
		final Intent savePlaylist = new Intent("com.mivorio.dev516441.app746245.Radio211417.PlaylistManager.action.SAVE",
			null, this, Radio211417_PlaylistManager.class);
		savePlaylist.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		Radio211417_PlaylistManager.setCurrentPlaylist(playlist);

		startService(savePlaylist);
	}

	// Asks the playlist manager to expand the playlist from the bundled resources.
	private void loadPlaylistFromService() {
		// Builds an unexpanded playlist shell and publishes it through setCurrentPlaylist. The
		// EXPAND intent then carries the four resource array ids and asks for a save afterwards.
		// The result comes back as PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING.
		final Intent expandPlaylist = new Intent("com.mivorio.dev516441.app746245.Radio211417.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio211417_PlaylistManager.class);

		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = PLAYLIST_STORAGE_NAME;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		// The class name is the playlist id, the same id onCreate gives the playlist it builds
		// directly from resources.
		expander.id = getClass().getName();
		Radio211417_PlaylistManager.setCurrentPlaylist(expander.build());

		expandPlaylist.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio211417_track_files);
		expandPlaylist.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio211417_track_titles);
		expandPlaylist.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio211417_track_descriptions);
		expandPlaylist.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio211417_track_types);
		expandPlaylist.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandPlaylist.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylist);

		// Shows the refresh spinner now if the menu exists; otherwise refreshInProgress defers it
		// to onCreateOptionsMenu.
		showRefreshProgress();
	}

	/**
	 * Despite the name, this does not check playback state. It is true whenever the service is
	 * bound and its playlist is the same as this activity's playlist, including when paused or
	 * stopped.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null
			&& (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	private ServiceConnection wmPlaybackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			// The binder carries a reference to the service. get() can yield null, which is why
			// the code below still checks audioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// The UI is synchronized before the playlists are merged, so title and time reflect
			// whatever the service was already playing.
			syncPlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist() &&
				audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// AudioService might have been around longer than the Activity.
			// Continue playing the same playlist from the service.
			if (playlist != null && audioService != null) {
				// A non-empty service playlist that matches this one is adopted as the activity's
				// instance, so index and state agree with the service. A different playlist is
				// left alone. An empty or missing one is replaced with this playlist, with
				// autoplay turned off.
				final Playlist currentPlaylist = audioService.getPlaylist();

				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					// The audio service may be playing a different playlist.
					if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final PlaylistAdapter theAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (theAdapter != null) {
							theAdapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Starting a track is allowed only when the service is stopped, or paused on
				// another playlist. Example: paused on this playlist gives false, so rotating the
				// screen never restarts the paused track. An explicit autoPlayTrack wins over the
				// fresh-launch autoPlayPending, which plays track 0.
				final boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist());
				if (autoPlayTrack >= 0) {
					if (canPlay) playTrack(autoPlayTrack);

					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}

				if (autoPlayPending) {
					if (canPlay) playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its reference until onDestroy nulls it.
			serviceBound = false;
		}
	};

	private ServiceConnection wmCacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			// The cache file name is set before loadCacheIfNeeded is called, and loadCacheIfNeeded
			// is given a name specific to this activity.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCacheFile("audio_cache.dat");
			audioCacheService.loadCacheIfNeeded("Radio211417_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			// Only the handle and the flag are cleared. audioCacheService itself is kept.
			audioCacheHandle = null;
		}
	};

	/**
	 * The last text put in the title view. It is saved in the instance state and compared with the
	 * no_track string to decide when a stopped player blanks the title.
	 */
	private String statusText;

    /**
     * The view is looked up lazily, because onStop nulls trackTitleView and playTrack clears it to
     * force a refresh.
     */
    private void setTitleText(final String txt) {
		statusText = txt;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(txt);
    }

	private void setTimeText(final String txt) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);

		if (timeCurrentView != null)
			timeCurrentView.setText(txt);
	}

	/**
	 * Resets the seek bar to 0 and the time to 0:00, looking up the seek bar again if onStop
	 * released it.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setTimeText("0:00");
	}

	private void startBlinking() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	/**
	 * Blinking is stopped only when the time view is known, because the view must be made visible
	 * again afterwards.
	 */
	private void stopBlinking() {
		if (blinkHelper != null && timeCurrentView != null) {
			blinkHelper.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Does nothing unless the service holds this playlist. With a track loaded, it fills title and
	 * time and schedules progressUpdater one second later while playing. Without a track, the time
	 * shows 0:00. The play/pause buttons are updated in both cases.
	 */
	private void syncPlaybackUi() {
		if (audioService != null) {
			if (isPlayingCurrentPlaylist()) {
				if (audioService.hasTrack()) {
					// The title is fetched only when no title view is cached. playTrack clears
					// trackTitleView to force a fresh title here.
					if (trackTitleView == null) {
						setTitleText(audioService.getNowPlayingText());
					}

					final int position = audioService.getPosition();
					setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

					if (audioService.isPlaying() && timeCurrentView != null) {
					   timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				} else {
					setTimeText("0:00");
				}
				updateControls(audioService.isPlaying());
			}
		}
	}

	/**
	 * Play and pause are mutually exclusive. Pause shows only while the service is playing this
	 * playlist, and in every other case play shows.
	 */
	private void updateControls(final boolean isPlaying) {
		final boolean isPlayingCurrentPlaylist = (isPlaying && isPlayingCurrentPlaylist());

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null) {
			if (isPlayingCurrentPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null) {
			if (isPlayingCurrentPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}

	}

	/**
	 * The local index is set even when the service is missing. Playback starts only when the
	 * adapter yields an item at that index. The same play intent is also used to bind when no
	 * binding exists yet, and serviceStarting blocks a second bind from onStart.
	 */
	private void playTrack(final int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				// Even if current track is the same as index, start (restart) anyway.
				final Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
				intent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", index);
				startService(intent);

				trackTitleView = null;  // forces current track title retrieval in syncPlaybackUi

				if (!serviceBound) {
					serviceStarting = true;
					bindService(intent, wmPlaybackConnection, Context.BIND_AUTO_CREATE);
				} else {
					syncPlaybackUi();
				}
			}
		}
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Applies the mode to the service and the playlist and persists it. The toast appears only for
     * non-empty text, so menu choices, which pass null, change the mode silently.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText) {
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		final SharedPreferences pref = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (pref != null) {
			final SharedPreferences.Editor ed = pref.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Shuffle is stored on the service's playlist object directly, as well as on the local
	 * playlist, then persisted as PLAYLIST_MODE.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastText) {
		if (playlist != null)
			playlist.shuffleMode = mode;

		final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		final SharedPreferences pref = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (pref != null) {
			final SharedPreferences.Editor ed = pref.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

    /**
     * A running loader is cancelled so its callback cannot show a dialog on a destroyed activity.
     * pendingItem and audioService are dropped before the superclass tears down.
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
    public void onCreate(final Bundle savedInstanceState) {

		// Everything below uses findViewById, so the layout must be in place once the superclass
		// has created the activity.
		super.onCreate(savedInstanceState);

        // Set the manager now so its receivers can be registered later, in onStart().
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio211417_activity_title);

		// The controls stub is inflated into radio_controls. If inflation produces no view, the
		// stub is hidden so the list is not offset by an empty slot.
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);

			// This inflated view must have id's (R.id.play, R.id.pause, R.id.stop)
			// for playlist elements.
			stub.setInflatedId(ViewStub.NO_ID);

			final View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Make the audio control buttons respond to taps.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The recycler is required here; the line after this lookup dereferences it directly. Rows
		// have a fixed size, and a vertical linear layout manager is kept in a field for saving
		// the scroll position.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// appNameId starts as 0xFFFFFFFF, which as an int is -1. This check is therefore true on
		// the first create and loads the app accent color.
		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		boolean restoredShowingTrackInfo = false;

        // Restored state brings back the dialog fields and refresh flags. restoredShowingTrackInfo
        // becomes true when the dialog was open or a fetch was pending, and this later selects the
        // zero max-age load policy.
        if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			restoredShowingTrackInfo = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				restoredShowingTrackInfo = true;

			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

			// The spinner request is restored so onCreateOptionsMenu can expand it once the menu
			// item exists.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		boolean restartingFromNotification = false;

		final Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack defaults to -1, meaning none, and fromNotification defaults to false.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			restartingFromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Only a fresh launch that did not come from the notification autoplays track 0. Example:
		// after rotation savedInstanceState is non-null, so autoPlayPending is false and nothing
		// restarts.
		autoPlayPending = (savedInstanceState == null && !restartingFromNotification);

		// When the manager is already busy, no new LOAD is sent. Its result arrives later through
		// the receiver registered in onStart. Expandability is recomputed only on a fresh create,
		// since the restored value is used otherwise.
		if (Radio211417_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio211417_track_types, R.array.Radio211417_track_files);
				needRefresh = playlistExpandable;
			}

			// Load/save results are handled by playlistManagerReceiver, set up in onStart().
			if (Radio211417_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio211417_track_types, R.array.Radio211417_track_files);

			if (playlistExpandable) {
				needRefresh = true;

				// The policy depends on both flags. Example: no dialog showing and none restored
				// gives the 24-hour value; otherwise it stays 0.
				long maxAgePolicy = MAX_AGE_POLICY_REFRESH_ONLY;
				if (!showingTrackInfo && !restoredShowingTrackInfo) {
					maxAgePolicy = MAX_AGE_POLICY_DAILY;
				}

				// Load playlist file; the result arrives through playlistManagerReceiver.
				final Intent launchIntent = new Intent("com.mivorio.dev516441.app746245.Radio211417.PlaylistManager.action.LOAD", null,
					this, Radio211417_PlaylistManager.class);
				launchIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
				launchIntent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgePolicy);
				startService(launchIntent);
			} else {
				// A playlist that cannot be expanded is built synchronously from the resource
				// arrays, with no manager round trip. The service is usually not bound yet, so
				// autoplay then waits for onServiceConnected.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.folder = PLAYLIST_STORAGE_NAME;
				final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
					R.array.Radio211417_track_files,
					R.array.Radio211417_track_titles,
					R.array.Radio211417_track_descriptions,
					R.array.Radio211417_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = currentShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();

				refreshAdapter();
			}
		}

		// Volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up "content" ads that reside at the bottom of the activity (in a
        // dedicated area reserved, in the layout XML, for that purpose).
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The current display rotation is stored in displayRotation.
		final Display display = ((WindowManager) getSystemService(
			Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 tells applyToolbarTheme to resolve the text color from the toolbar theme attribute.
		applyToolbarTheme(-1);
	}

	private boolean blinkVisible = false;

	/**
	 * These values double as requestPermissions request codes, so onRequestPermissionsResult can
	 * switch on them directly. 50 is the request code for the system write-settings screen.
	 */
	public static final int RINGTONE_PERMISSION_TYPE = 1;
	public static final int NOTIFICATION_PERMISSION_TYPE = 2;
	public static final int ALARM_PERMISSION_TYPE = 3;
	public static final int RINGTONE_CHANGE_REQUEST = 50;

	/**
	 * The tone type and track waiting for a permission answer, both -1 when nothing is pending.
	 * Every outcome path resets them together.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * A missing TelephonyManager counts as phone-capable. Only PHONE_TYPE_NONE rules out the
	 * ringtone entry and the ringtone type.
	 */
	private boolean isPhoneCapable() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	/**
	 * Before API 23 writing system settings needs no runtime grant, so this is always true there.
	 */
	private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent resultData) {
		// The resultCode of the settings screen is not used. The code checks canWriteSettings()
		// again and either continues the pending tone request or drops it.
		if (requestCode == RINGTONE_CHANGE_REQUEST) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					ensureWritePermission(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, resultData);
    }

	/**
	 * Storage permission is the second step after write-settings. It records the pending request,
	 * asks for WRITE_EXTERNAL_STORAGE if needed (with a rationale dialog first when the system
	 * suggests one), and sets the tone right away when the permission is already granted.
	 */
	private void ensureWritePermission(final int permissionType, final int item) {
		// Save required permission type and item for later retrieval if user
		// denies and then requests the permission from the Settings app.

		pendingPermissionType = permissionType;
		pendingPermissionTrack = item;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface dialog, final int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio211417.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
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
						public final void onCancel(final DialogInterface dialog) {
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
						}
					});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					permissionType);
			}
		} else {
			// With permission granted, the tone is set immediately. An unknown type does nothing.
			// The pending pair is then cleared.
			switch (permissionType) {
			case RINGTONE_PERMISSION_TYPE:
				setMediaAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_PERMISSION_TYPE:
				setMediaAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_PERMISSION_TYPE:
				setMediaAsRingtone(item, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Shows a confirmation before opening the system write-settings screen. The answer returns in
	 * onActivityResult under RINGTONE_CHANGE_REQUEST, which replays the pending request.
	 */
	private void requestWriteSettings(final int permissionType, final int item) {
		// Save required permission type and item for later retrieval after granting
		// the permission from the Settings app.

		pendingPermissionType = permissionType;
		pendingPermissionTrack = item;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(final DialogInterface dialog, final int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							final Intent ringtoneChangeIntent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The data URI names the package whose write-settings toggle the
							// screen should show.
							ringtoneChangeIntent.setData(Uri.parse("package:com.mivorio.dev516441.app746245"));
							startActivityForResult(ringtoneChangeIntent, RINGTONE_CHANGE_REQUEST);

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
				public final void onCancel(final DialogInterface dialog) {
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
			});
	}

	/**
	 * External storage must be mounted. The index must be valid, and the track must not be a live
	 * stream. Then the item, folder and type go to SetRingtoneService. Each failure shows its own
	 * toast, and a missing playlist stops right away.
	 */
	private void setMediaAsRingtone(final int item, final int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem ringtone = null;

			if (playlist != null) {
				if (playlist.isValidIndex(item)) {
					ringtone = playlist.getItem(item);
				}
			} else {
				final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
				return;
			}

			if (ringtone != null) {
				if (!ringtone.source.isLiveStream()) {
					// The ringtone type needs phone hardware, while notification and alarm sounds
					// can be set on any device.
					if (isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						final Intent ringtoneService = new Intent(this, SetRingtoneService.class);
						ringtoneService.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_ITEM", ringtone);
						ringtoneService.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneService.putExtra("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneService);
					} else {
						final Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						toast.show();
					}
				} else {
					final Toast toast = Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
						Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				final Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			final Toast toast = Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its localized name for toasts. Any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(final int ringtoneType) {
		int typeDescription;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_NOTIFICATION:
			typeDescription = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			typeDescription = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			typeDescription = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(typeDescription);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {
			case RINGTONE_PERMISSION_TYPE:
				// An empty grantResults means the request was cancelled, so no tone is set.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_PERMISSION_TYPE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_PERMISSION_TYPE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending pair is cleared after every result, including request codes this class does
		// not own.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * One listener handles both buttons and tells them apart by the which argument. A separate
	 * listener covers back-press or outside-touch cancel.
	 */
	private void showConfirmDialog(final String msg, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener);
		final AlertDialog alert = builder.create();
		alert.show();
	}

    /**
     * Saving the list position here means the next refreshAdapter scrolls back to it, even after
     * the process is killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // save playlist position
        savePreferences();
		retainedInstance = false;
    }

	@Override
	protected void onUserLeaveHint() {
    }

	/**
	 * The running metadata loader. It is replaced per request, and cancelled by onDestroy or by
	 * cancelling the progress dialog.
	 */
	LoaderTask currentTask;

    /**
     * Shows track info
     * @param item item waiting for track info
     * @param trackInfo stream metadata, or the empty metadata if none is available
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo) {
		// The task and pending item are cleared before posting, so a state save in between does
		// not store an item whose fetch already finished.
		currentTask = null;
		this.pendingItem = null;

        // All dialog work is posted to handler. It was created with the activity on the main
        // thread, so removeDialog and showDialog run there whichever thread delivers the loader
        // callback.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK7_INFO_STATUS);

                    String status = "";
                    // No metadata, or the same object as TrackMetadata.empty(), leaves only the
                    // station title and an empty status, which hides that section.
                    if (trackInfo == null || trackInfo == TrackMetadata.empty()) {
                        infoTitle = item.title;
                    } else {
                        final String lineSep = System.getProperty("line.separator");

						// A song title is appended after two line separators. Example: "Station",
						// a blank line, then "Song". An empty song title leaves just the station
						// title.
						if (trackInfo.getSongTitle().length() > 0) {
                            infoTitle = item.title + lineSep + lineSep + trackInfo.getSongTitle();
                        } else {
                            infoTitle = item.title;
                        }

                        // status is treated as a flag: any non-zero value shows the online status
                        // string. Each later line is appended after the platform line separator.
                        status = getString(trackInfo.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        status = status + lineSep +
                                getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners,
                                        trackInfo.uniqueListeners);
                        status = status + lineSep +
                                getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners);
                        status = status + lineSep +
                                getString(R.string.metadata_max_listeners,
                                        trackInfo.maxListeners);
                        status = status + lineSep +
                                getString(R.string.metadata_bitrate,
                                        trackInfo.bitrate);
                    }

                    // The status block goes into infoShoutcast. That field feeds the dialog
                    // section with the matching heading and is persisted across restarts.
                    infoShoutcast = status;

                    // Stream metadata carries no artist, album or year, so those sections are
                    // blanked and hidden. The description comes from the playlist item.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK7_INFO_DIALOG);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

	/**
	 * These fields hold the dialog contents and fetch state. onSaveInstanceState stores them and
	 * onCreate reads them back under the same keys.
	 */
	boolean showingTrackInfo;
	/**
	 * Written by the loader's error callback and read by isNewBadHtml. volatile makes a write on
	 * another thread visible to the reader.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	AudioItem pendingItem;
	int trackInfoScrollY;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoShoutcast;
	String infoDescription;

	/**
	 * The legacy dialog manager creates each dialog once per id. Contents are filled on every show
	 * by onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		case TRACK7_INFO_DIALOG: {
				final LayoutInflater li = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = li.inflate(R.layout.audio_track_info, null);

				final AlertDialog.Builder builder =
					new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface dialog, final int which) {
							// Closing the dialog either way clears showingTrackInfo, so it is
							// neither restored nor used to pick the zero max-age policy.
							Radio211417.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(final DialogInterface dialog) {
							Radio211417.this.showingTrackInfo = false;
						}
					});
				return builder.create();
			}
		case TRACK7_INFO_STATUS: {
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the spinner cancels the loader and drops the pending item. The dialog
				// is removed only when a task was still running.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;

							removeDialog(TRACK7_INFO_STATUS);
						}
					}
				});
				return dialog;
			}
		default:
			break;
		}
        return super.onCreateDialog(id);
    }

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case TRACK7_INFO_DIALOG: {
			// Fields are applied only while showingTrackInfo is set, so a stale dialog keeps its
			// previous contents.
			if (showingTrackInfo && trackInfoView != null) {
				TextView td;
				{
					td = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (td != null) {
						// An empty or missing title shows the track_has_no_title text instead of a
						// blank line.
						if (infoTitle != null && infoTitle.length() > 0)
							td.setText(infoTitle);
						else
							td.setText(getString(R.string.track_has_no_title));
					}
				}
				{
					// Each optional section's heading, rule and text are shown or hidden together,
					// based on whether the field is non-empty. The same pattern repeats for album,
					// year, status and description.
					final View th = trackInfoView.findViewById(R.id.artist_heading);
					final View ln = trackInfoView.findViewById(R.id.artist_line);
					td = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (infoArtist != null && infoArtist.length() > 0) {
						if (th != null)
							th.setVisibility(View.VISIBLE);
						if (ln != null)
							ln.setVisibility(View.VISIBLE);
						if (td != null) {
							td.setText(infoArtist);
							td.setVisibility(View.VISIBLE);
						}
					} else {
						if (th != null)
							th.setVisibility(View.GONE);
						if (ln != null)
							ln.setVisibility(View.GONE);
						if (td != null)
							td.setVisibility(View.GONE);
					}
				}
				{
					final View th = trackInfoView.findViewById(R.id.album_heading);
					final View ln = trackInfoView.findViewById(R.id.album_line);
					td = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (infoAlbum != null && infoAlbum.length() > 0) {
						if (th != null)
							th.setVisibility(View.VISIBLE);
						if (ln != null)
							ln.setVisibility(View.VISIBLE);
						if (td != null) {
							td.setText(infoAlbum);
							td.setVisibility(View.VISIBLE);
						}
					} else {
						if (th != null)
							th.setVisibility(View.GONE);
						if (ln != null)
							ln.setVisibility(View.GONE);
						if (td != null)
							td.setVisibility(View.GONE);
					}
				}
				{
					final View th = trackInfoView.findViewById(R.id.year_heading);
					final View ln = trackInfoView.findViewById(R.id.year_line);
					td = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (infoYear != null && infoYear.length() > 0) {
						if (th != null)
							th.setVisibility(View.VISIBLE);
						if (ln != null)
							ln.setVisibility(View.VISIBLE);
						if (td != null) {
							td.setText(infoYear);
							td.setVisibility(View.VISIBLE);
						}
					} else {
						if (th != null)
							th.setVisibility(View.GONE);
						if (ln != null)
							ln.setVisibility(View.GONE);
						if (td != null)
							td.setVisibility(View.GONE);
					}
				}
				{
					final View th = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View ln = trackInfoView.findViewById(R.id.shoutcast_line);
					td = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (infoShoutcast != null && infoShoutcast.length() > 0) {
						if (th != null)
							th.setVisibility(View.VISIBLE);
						if (ln != null)
							ln.setVisibility(View.VISIBLE);
						if (td != null) {
							td.setText(infoShoutcast);
							td.setVisibility(View.VISIBLE);
						}
					} else {
						if (th != null)
							th.setVisibility(View.GONE);
						if (ln != null)
							ln.setVisibility(View.GONE);
						if (td != null)
							td.setVisibility(View.GONE);
					}
				}
				{
					final View th = trackInfoView.findViewById(R.id.description_heading);
					final View ln = trackInfoView.findViewById(R.id.description_line);
					td = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (infoDescription != null && infoDescription.length() > 0) {
						if (th != null)
							th.setVisibility(View.VISIBLE);
						if (ln != null)
							ln.setVisibility(View.VISIBLE);
						if (td != null) {
							td.setText(infoDescription);
							td.setVisibility(View.VISIBLE);

							// Restoring the scroll position is posted so it runs after layout,
							// when the text has a measured height. Scrolling before that would be
							// clipped to zero.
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
						if (th != null)
							th.setVisibility(View.GONE);
						if (ln != null)
							ln.setVisibility(View.GONE);
						if (td != null)
							td.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
		case TRACK7_INFO_STATUS: {
			// Preparing the progress dialog starts the fetch for pendingItem. A null item posts an
			// error toast and removes the spinner instead.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.source.isLiveStream()) {
					// A live stream whose URL equals lastBadHtml is not fetched again and shows
					// empty metadata at once. Example: a station that failed with code -1 earlier
					// skips the network.
					if (isNewBadHtml(item.url)) {
						pendingItem = item;
						final TrackInfoLoader.FetchCallback callback = new TrackInfoLoader.FetchCallback() {
							@Override
							public void onError(final String url, final int errorCode) {
								// Only codes -3 and -1 keep the location in lastBadHtml.
								if (errorCode == -3 || errorCode == -1) {
									lastBadHtml = url;
								}
							}

							@Override
							public void onMetadata(final TrackMetadata trackInfo) {
								// The loader passes its metadata through showTrackInfo, which
								// posts the dialog switch to the main-thread handler.
								showTrackInfo(item, trackInfo);
							}
						};

						final TrackInfoLoader task = new TrackInfoLoader(callback);
						currentTask = task;

						// Retrieve the stream metadata (e.g. Shoutcast info) in the background.
						task.execute(item.url);
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					pendingItem = item;

					final TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfo tags) {
							// This callback removes the spinner and shows the info dialog
							// directly, without posting to the handler.
							currentTask = null;
							pendingItem = null;
							removeDialog(TRACK7_INFO_STATUS);
							// The file's tags fill artist, album and year; a file without tags
							// shows the title and description only.
							infoTitle = item.title;
							infoArtist = (tags != null) ? tags.artist : "";
							infoAlbum = (tags != null) ? tags.album : "";
							infoYear = (tags != null) ? tags.year : "";
							infoShoutcast = "";
							infoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(TRACK7_INFO_DIALOG);
						}
					};

					// Bundled tracks are read from the app's assets through a file descriptor.
					// Other tracks are read from their URL by StreamInfoLoader.
					if (item.isAsset()) {
						final AssetInfoTask task = new AssetInfoTask(callback);
						currentTask = task;

						try {
							final String trackLoc = item.url;
							final String trackFolderPath = playlist != null ? playlist.folder : PLAYLIST_STORAGE_NAME;

							// The asset path is folder plus "/" plus the item URL, or just the URL
							// when the folder is null or empty. Example: folder "A" and url
							// "b.mp3" give "A/b.mp3".
							final String location = (trackFolderPath == null || "".equals(trackFolderPath))
								? trackLoc : trackFolderPath + "/" + trackLoc;

							final AssetManager am = getAssets();
							// openFd throws IOException when the asset cannot be opened this way.
							// The catch clears the task and shows asset_missing_alert.
							final AssetFileDescriptor afdsc = am.openFd(location);

							task.execute(afdsc);
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override public void run() {
										removeDialog(TRACK7_INFO_STATUS);
										Toast.makeText(Radio211417.this, R.string.asset_missing_alert, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						final StreamInfoLoader task = new StreamInfoLoader(callback);
						currentTask = task;

						// Retrieve the track metadata in the background.
						task.execute(item.url);
					}
				}
			} else {
				final Runnable nullItem = new Runnable() {
					@Override public void run() {
						removeDialog(TRACK7_INFO_STATUS);
						Toast.makeText(Radio211417.this, R.string.track_metadata_error, Toast.LENGTH_LONG).show();
					}
				};

				if (handler != null) {
					handler.post(nullItem);
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * One Toast is reused and its text replaced, so quick repeated messages replace each other
	 * instead of queuing.
	 */
	private void showToast(final String txt) {
		if (txt != null && txt.length() > 0) {
			if (trackInfoToast == null)
				trackInfoToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (trackInfoToast != null) {
				trackInfoToast.setText(txt);
				trackInfoToast.show();
			}
		}
	}

	private Toast trackInfoToast = null;

	/**
	 * A null URL is never new. Any other URL is new unless it equals the last one that failed with
	 * code -1 or -3.
	 */
	private boolean isNewBadHtml(final String html) {
        return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * True only with a bound cache service and a non-empty name whose cache path exists on disk.
	 */
	private boolean cachedFileExists(final String path) {
		return audioCacheService != null && path != null && path.length() > 0
			&& new File(audioCacheService.getCachedPath(path)).exists();
	}

	// Builds the text shared for a track: title, optional details and location.
	private String buildNowPlayingText(final AudioItem item) {
		// Details in parentheses join the non-empty artist, album and year with ", ". Example:
		// title T, artist A, year Y gives "T (A, Y)"; album B and year Y give "T (B, Y)"; year
		// alone gives "T (Y)". A URL is appended after a space. Without a title, only the URL is
		// used.
		String txt = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum)
							details = details + ", " + album;
						if (hasYear)
							details = details + ", " + year;
					} else if (!hasAlbum) {
						if (hasYear)
							details = details + year;
					} else {
						details = details + album;
						if (hasYear)
							details = details + ", " + year;
					}
					title = details + ")";
				}

				if (item.hasUrl()) {
					txt = (title.length() > 0 ? title + " " : title) + item.url;
				} else {
					txt = title;
				}
			} else {
				final String location = item.url;
				if (location != null && location.length() > 0) {
					txt = item.url;
				}
			}
		}
		// A non-empty txt is wrapped in listening_to; an empty one stays empty.
		return txt.length() > 0 ? getString(R.string.listening_to, txt) : "";
	}

	/**
	 * If the service holds a different playlist object, and that playlist is not the same
	 * playlist, it returns without touching the service. For the same playlist, the target's
	 * cursor is moved to the service's current track. Then the playback state is copied, and the
	 * target is installed in the service.
	 */
	private void syncServicePlaylist(final Playlist targetPlaylist) {
		if (audioService != null && targetPlaylist != null) {
			final Playlist currentPlaylist = audioService.getPlaylist();

			if (currentPlaylist != null) {
				Playlist.ensureInitialized();

				if (!currentPlaylist.equals(playlist)) {
					if (!currentPlaylist.isSamePlaylist(targetPlaylist)) {
						return;
					}

					// Keep the target playlist positioned at the track the service is playing.
					int currentTrackIndex = currentPlaylist.getCurrentIndex();
					// The service index is trusted only if it points at the item the service is
					// actually playing. Otherwise the target is searched by item, then by URL, and
					// the cursor is left alone when nothing matches.
					if (currentTrackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentTrackIndex),
							audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrackIndex = targetPlaylist.indexOf(currentItem);
							if (currentTrackIndex == -1)
								currentTrackIndex = targetPlaylist.indexOf(currentItem.url);
						} else {
							currentTrackIndex = -1;
						}
					}

					if (targetPlaylist.isValidIndex(currentTrackIndex))
						targetPlaylist.setCurrentIndex(currentTrackIndex);
				}

				targetPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(targetPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Creates the adapter once and then only swaps its playlist. The saved listIndex is restored,
	 * and the same start rule as onServiceConnected is applied when the service is already bound
	 * at this point.
	 */
	private void refreshAdapter() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			// The activity serves as context and as both listener interfaces of the adapter.
			recyclerView.setAdapter(new PlaylistAdapter(
				this, this, this,
				playlist, R.layout.audio_list_row_radio211417));
		} else {
			final PlaylistAdapter theAdapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (theAdapter != null) {
				theAdapter.setPlaylist(playlist);
			}
		}

		final SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null) {
			final int listIndex = pref.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Whenever AudioService or this activity restarts, get
		// back on track when either or both has been busy working
		// with the playlist - current track definition, paused/stopped
		// state, etc.

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				final boolean currentPlaylist = playlist.isSamePlaylist(servicePlaylist);

				// Same start rule as in onServiceConnected: stopped, or paused on another
				// playlist. autoPlayTrack is consumed even when the rule blocks playback.
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				// With no explicit track and no fresh-launch request, it returns early and leaves
				// autoPlayPending as it is.
				if (!autoPlayPending) {
					return;
				}

				final Playlist servicePlaylist = audioService.getPlaylist();
				final boolean currentPlaylist = playlist.isSamePlaylist(servicePlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private boolean playlistExpandable;
	private boolean autoPlayPending;

	private boolean retainedInstance;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Binding and receiver registration happen here and are undone in onStop, so broadcasts reach
     * the activity only while it is started.
     */
    @Override
    protected void onStart() {
        super.onStart();

		playerType = PodcastPreferences.getPlaybackMode(this);

        // Since most of the controls are handled by service broadcasts, make sure
		// we bind the service if it wasn't already so that it can tell us about
		// playback.
		if (!serviceBound && !serviceStarting) {
			// serviceStarting stops onStart and playTrack from binding twice before
			// onServiceConnected. It is cleared in onStop, which also releases a pending bind.
			serviceStarting = true;  // prevent redundant startup
			final Intent playIntent = new Intent(
				"com.mivorio.dev516441.app746245.audio.action.START",
				null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
			// BIND_AUTO_CREATE creates the service if it is not running. onServiceConnected then
			// merges playlists and handles autoplay.
			bindService(playIntent, wmPlaybackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound takes bindService's return value, so a failed bind is tried again on the
			// next onStart.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), wmCacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null. onStop unregisters
		// it and nulls the field, so every start registers a fresh one exactly once.
		if (audioServiceReceiver == null) {
            final IntentFilter ifilt = new IntentFilter("com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED");
            ifilt.addAction("com.mivorio.dev516441.app746245.broadcast.NOW_PLAYING_TEXT_CHANGED");
            ifilt.addAction("com.mivorio.dev516441.app746245.broadcast.POSITION_CHANGED");
            ifilt.addAction("com.mivorio.dev516441.app746245.broadcast.TRACK_CHANGED");
            ifilt.addAction("com.mivorio.dev516441.app746245.broadcast.ERROR");
            ifilt.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, ifilt);
            }
		}

		if (setRingtoneReceiver == null) {
			final IntentFilter ifilt = new IntentFilter("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_SET");
			ifilt.addAction("com.mivorio.dev516441.app746245.SetRingtoneService.ERROR");
			ifilt.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ifilt);
			}
		}

        if (playlistManagerReceiver == null) {
			final IntentFilter ifilt = new IntentFilter("com.mivorio.dev516441.app746245.Radio211417.PlaylistManager.broadcast.PLAYLIST_LOADED");
			ifilt.addAction("com.mivorio.dev516441.app746245.Radio211417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			ifilt.addAction("com.mivorio.dev516441.app746245.Radio211417.PlaylistManager.broadcast.PLAYLIST_SAVED");
			ifilt.addAction("com.mivorio.dev516441.app746245.Radio211417.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			ifilt.addAction("com.mivorio.dev516441.app746245.Radio211417.PlaylistManager.broadcast.ERROR");
			ifilt.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, ifilt);
			}
		}

		// Updates the controls right away for a service that was already bound.
		syncPlaybackUi(); // refresh the current state
    }

	@Override
    protected void onRestart() {
        super.onRestart();

		// The banner is refreshed only for expandable playlists.
		if (playlistExpandable) {
			AdManager.refresh();
		}
	}

	@Override
    protected void onResume() {
        super.onResume();
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause sets the
		// flag back to false.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys match the ones onCreate reads. The dialog's scroll offset is read from the live view at
	 * save time, so it survives rotation.
	 */
	@Override
    public void onSaveInstanceState(final Bundle out) {
        super.onSaveInstanceState(out);

		if (pendingItem != null) {
			out.putParcelable("GettingTrackInfo", pendingItem);
		}

		out.putString("LastBad7Html", lastBadHtml);
		out.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				out.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		out.putString("TrackInfoTitle", infoTitle);

		out.putString("TrackInfoAlbum", infoAlbum);
		out.putString("TrackInfoArtist", infoArtist);
		out.putString("TrackInfoYear", infoYear);
		out.putString("TrackInfoShoutcast", infoShoutcast);
		out.putString("TrackInfoDescription", infoDescription);

		out.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		out.putBoolean("NeedRefreshAction", needRefresh);
		out.putBoolean("PlaylistIsExpandable", playlistExpandable);
        out.putString("StatusText", statusText);
    }

	@Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * serviceBound is set by onServiceConnected. serviceStarting covers the gap between
     * bindService and that callback, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    @Override
    protected void onStop() {
        super.onStop();

		// The playlist is saved on every stop unless the manager is already saving, so shuffle,
		// repeat and cursor changes persist.
		if (playlistExpandable) {
			if (!Radio211417_PlaylistManager.isSaving(this)) {
				savePlaylistToService();
			}
		}

		if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

		// Unbinding while a bind is still pending also releases it. Both flags are cleared so the
		// next onStart binds again.
		if (serviceBound || serviceStarting) {
			unbindService(wmPlaybackConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBound) {
			unbindService(wmCacheConnection);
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

        // Cached views are released, so the next syncPlaybackUi looks them up again and fetches
        // the title afresh.
        trackTitleView = null;
        seekBar = null;

		hideRefreshProgress();
		stopBlinking();
    }

	// theme-related properties
	int appNameId = 0xFFFFFFFF;

	/**
	 * Tint colors for the controls. They keep this initial value when the toolbar theme attribute
	 * cannot be resolved.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int themeAccentColor = 0xDFFFFFFF;

    /**
     * Gate the context-menu tone and share entries. The tone flags start false and share starts
     * true.
     */
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareEnabled = true;
    private SeekBar seekBar;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Replaced in onStart with the playback mode from PodcastPreferences.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private AudioCacheHandle audioCacheHandle;
    private AudioService audioService;
    /**
     * -1 means no specific track was requested by the launching intent.
     */
    private int autoPlayTrack = -1;

    /**
     * Always OFF, so playlists loaded or expanded through the receiver start with repeat off,
     * whatever REPEAT_MODE was saved.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Precedence is the local playlist's mode, then the service's mode, then SEQUENTIAL when
     * neither exists.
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
     * -1 resolves the text color from the toolbar theme, while any other value is used as given.
     * The accent color is derived from the theme color, and play, pause, stop, title and time are
     * tinted with it.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            final int toolbarStyleRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarStyleRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyleRes));
                themeColor = color;
            }
        } else {
            themeColor = color;
		}

        themeAccentColor = themeColor;
        final int toolbarStyleRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarStyleRes != 0) {
            themeAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarStyleRes), themeColor);
        }

        final ImageView p = (ImageView) findViewById(R.id.play);
        if (p != null) {
            p.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pa = (ImageView) findViewById(R.id.pause);
        if (pa != null) {
            pa.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null)
            t.setTextColor(themeColor);

        final TextView tc = (TextView) findViewById(R.id.time_current);
        if (tc != null)
            tc.setTextColor(themeColor);

		final ImageView st = (ImageView) findViewById(R.id.stop);
		if (st != null) {
			st.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
    }

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev516441.app746245.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

    /**
     * Handles manager results. A load or expand replaces the playlist with the manager's copy,
     * reapplies the modes, syncs it into the service and refreshes the list. A failed load falls
     * back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

			if ("com.mivorio.dev516441.app746245.Radio211417.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean autoStartService = false;

                // The audio service may be playing a different playlist.
                if (audioService != null) {
                    final Playlist currentPlaylist = audioService.getPlaylist();

                    // The check uses the playlist from before the replacement. The service gets
                    // the new playlist directly only when it had none or held the same one.
                    if (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist)) {
                        autoStartService = true;
                    }
                }

                final Playlist.RepeatMode repMode = currentRepeatMode();

                final Playlist.ShuffleMode shMode = currentShuffleMode();

                final Playlist newPlaylist = Radio211417_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {

                    playlist = newPlaylist;

                    playlist.repeatMode = repMode;
                    playlist.shuffleMode = shMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // The bundled tracks may have changed since the last load.  Persist the new content.
                    savePlaylistToService();

                    if (autoStartService) {
                        audioService.setPlaylist(playlist);
						audioService.playerType = 3;
                    }

					// After a load, the controls are resynchronized, and blinking resumes if the
					// service is paused on this playlist.
					syncPlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}

			} else if ("com.mivorio.dev516441.app746245.Radio211417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist; build it from the bundled resources.
				loadPlaylistFromService();

			} else if ("com.mivorio.dev516441.app746245.Radio211417.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, except no SAVE is sent, because the EXPAND request
                // already asked for a save. The spinner is hidden even when no playlist came back.
                boolean autoStartService = false;

                // The audio service may be playing a different playlist.
                if (audioService != null) {
                    final Playlist currentPlaylist = audioService.getPlaylist();

                    if (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist)) {
                        autoStartService = true;
                    }
                }

                final Playlist.RepeatMode repMode = currentRepeatMode();

                final Playlist.ShuffleMode shMode = currentShuffleMode();

                final Playlist newPlaylist = Radio211417_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {

                    playlist = newPlaylist;

                    playlist.repeatMode = repMode;
                    playlist.shuffleMode = shMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (autoStartService) {
                        audioService.setPlaylist(playlist);
						audioService.playerType = 3;
                    }
				}
				hideRefreshProgress();

			} else if ("com.mivorio.dev516441.app746245.Radio211417.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev516441.app746245.Radio211417.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String msg = intent.getStringExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS");
				if (msg != null) {
					// The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
					// Only ERROR_EXPANDING changes the UI, by hiding the spinner.
					final PlaylistStatus statusValue = PlaylistStatus.valueOf(msg);
					switch (statusValue) {
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
			}
        }
    }

	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// Only react to broadcasts about the playlist shown here.
			final boolean currentPlaylist = isPlayingCurrentPlaylist();

			// Broadcasts about another playlist are ignored, so another screen's playback does not
			// change these controls.
			if (!currentPlaylist)
				return;

			if ("com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 0);
				// The STATE extra must name an AudioService.PlaybackState constant. valueOf throws
				// for a missing or unknown name.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				case Playing:
					syncPlaybackUi();

					updateControls(true);

					stopBlinking();

					break;
				// Paused keeps the position but swaps the buttons and blinks the elapsed time.
				case Paused:
					updateControls(false);

					startBlinking();

					break;
				// Preparing shows the new track text and the pause button immediately, and resets
				// progress before the first position arrives.
				case Preparing:
					if (audioService != null)
						setTitleText(audioService.getNowPlayingText());

					updateControls(true);
					stopBlinking();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setTimeText("0:00");

					break;
				// Stopped resets progress and blanks the title, unless it already shows the
				// no_track text.
				case Stopped:
					resetProgress();
					updateControls(false);

					stopBlinking();

					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTitleText("");
					}

					break;
				default:
					break;
				}

				// Every state change redraws the list, so the adapter can mark the current row's
				// playing state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev516441.app746245.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing SEEK_POSITION counts as 0, which shows 0:00.
					final int position = intent.getIntExtra("com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));

				} else {
					final int position = intent.getIntExtra("com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}

			} else if ("com.mivorio.dev516441.app746245.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String txt = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. Real text is blanked while the service is
				// stopped, unless the title already shows no_track. Example: a stopped service
				// sending a station name leaves the title empty.
				if (txt == null || txt.length() == 0) {
					txt = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						txt = "";
					}
				}

				setTitleText(txt);

			} else if ("com.mivorio.dev516441.app746245.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev516441.app746245.broadcast.ERROR".equals(action)) {
				// The service's error message replaces the title text. No message means no change.
				final String msg = intent.getStringExtra("com.mivorio.dev516441.app746245.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTitleText(msg);
				}
			}
        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

	// Brings the cache state of the playlist's tracks in line with the files and the player.
	final class CacheSyncTask extends AsyncTask {
		@Override
		protected final Object doInBackground(final Object[] params) {
			// Runs on a background thread and reads the activity's playlist and services. Its
			// Boolean result tells onPostExecute whether to redraw the list. A cancel stops the
			// loop between tracks.
			boolean changed = false;

			if (playlist != null && audioCacheService != null) {
				final boolean cachingEnabled = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (audioService != null) {
					final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When this is not the service's playlist, currentItem is AudioItem.empty().
					// isCurrentTrack then has no effect, because every status change that reads it
					// also needs isCurrentPlaylist.
					final AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					final int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem track = playlist.getItem(i);
						if (track == null)
							continue;

						final String location = track.url;
						final boolean isCurrentTrack = track.isSameTrack(currentItem);

						// Saved entries whose file is gone, or with caching off, are unsaved. An
						// unsaved DOWNLOADED entry becomes saved if its file exists, and is
						// otherwise reset to NONE.
						if (audioCacheService.isDownloaded(location)) {
							final CacheItem cacheItem = audioCacheService.getCacheItem(location);
							if (cacheItem.saved) {
								if (!(cachingEnabled && cachedFileExists(cacheItem.fileName))) {
									audioCacheService.setSaved(location, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cachingEnabled && cachedFileExists(cacheItem.fileName)) {
									audioCacheService.setSaved(location, true);
								} else {
									audioCacheService.setStatus(location, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							final CacheItem.CacheState status = cacheItem.state;
							// With auto-download on, queued downloadable non-live tracks are
							// downloaded. An entry still marked PLAYING or STREAMING that is not
							// the service's current track is set to STOPPED.
							if (autoDownload && status == CacheItem.CacheState.QUEUED) {
								if (track.isDownloadable() && !track.source.isLiveStream()) {
									audioCacheService.download(track.url);
								}
							} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
									&& (!isCurrentPlaylist || !isCurrentTrack)) {
								audioCacheService.setStatus(location, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The service's current track gets STREAMING or PLAYING while playing, or
						// PAUSED when paused. A stopped service leaves its status unchanged.
						if (isCurrentPlaylist && isCurrentTrack) {
							final CacheItem.CacheState newStatus;
							if (audioService.isPlaying()) {
								newStatus = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							} else {
								if (!audioService.isPaused())
									continue;
								newStatus = CacheItem.CacheState.PAUSED;
							}
							audioCacheService.setStatus(location, newStatus);
							changed = true;
						}
					}
				} else {
					// Without a bound audio service, only the saved flags are reconciled with the
					// files on disk, and play states are left alone.
					final int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem track = playlist.getItem(i);
						if (track == null)
							continue;

						final String location = track.url;
						if (audioCacheService.isDownloaded(location)) {
							final CacheItem cacheItem = audioCacheService.getCacheItem(location);
							if (cacheItem.saved) {
								if (cachingEnabled && cachedFileExists(cacheItem.fileName))
									continue;
								audioCacheService.setSaved(location, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (cachingEnabled && cachedFileExists(cacheItem.fileName)) {
									audioCacheService.setSaved(location, true);
								} else {
									audioCacheService.setStatus(location, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// The list is redrawn only when something changed and the task was not cancelled.
			final Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && recyclerView != null) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * refreshInProgress is a spinner request that waits for the menu. refreshMenuItem exists only
	 * when the refresh action is kept. needRefresh decides whether it is kept.
	 */
	private boolean refreshInProgress;
	private MenuItem refreshMenuItem;
	private boolean needRefresh;

	/**
	 * With a menu item, the spinner starts and the deferral flag is cleared. Without one, the
	 * request is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
        boolean deferred = true;

		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			deferred = false;
		}

		refreshInProgress = deferred;
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshInProgress = false;
	}

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is forced into the action bar with its icon when sharing is enabled, and removed
		// from the menu otherwise.
		if (shareEnabled) {
            // Make sure share is always on the action bar.
			final MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
            menu.removeItem(R.id.share);
        }

		// Refresh is offered only for expandable playlists. A spinner requested before the menu
		// existed is started here.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;

		switch (item.getItemId()) {
		// Repeat choices need a playlist, and without one they fall through to the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		// Shuffle changes are applied, but still reported as unhandled, so the superclass also
		// sees the selection.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.goto_current_track:
			final Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
			toast.show();
			break;
		// The scroll position is saved, then the playlist is rebuilt from resources;
		// PLAYLIST_EXPANDED brings the result.
		case R.id.refresh: {
			savePreferences();
			loadPlaylistFromService();

			eventName();
			getActivityTitleForAnalytics();
			break;
		}
		case R.id.share: {
			String txt = "";

			// With a track in the service, the share text is the now-playing text plus the current
			// URL. Without one, it is built from the local current item. An empty result falls
			// back to the app name.
			if (audioService != null && audioService.hasTrack()) {
				final String trackTitle = audioService.getNowPlayingText();

				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track))) {
					txt = getString(R.string.listening_to, trackTitle);
				}

				final AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasUrl()) {
					if (txt.length() > 0)
						txt += " ";
					txt += currentItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				txt = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (txt.length() == 0)
				txt = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

			// share the selected text
			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, txt);
			startActivity(shareIntent);
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				final Intent intent = new Intent(
					audioService.getStopAction(), null, this,
					audioService.getClass());
				startService(intent);
			}
			break;
		default:
			handled = false;
			break;
		}

        // Anything not handled here, including shuffle choices and unknown ids, goes to the
        // superclass, for example for up navigation.
        if (!handled) {
            // Make sure to handle navigation action bar for parent activities.
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Item ids carry the track index, and -1 marks entries that belong to the superclass.
        final int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        final int groupId = item.getGroupId();
        // Track info records the item and opens the spinner dialog, whose onPrepareDialog starts
        // the fetch.
        if (groupId == MENU_DEFINE_TRACK_INFO) {
            if (playlist != null) {
                final AudioItem trackItem = playlist.getItem(index);
                if (trackItem != null) {
                    trackItem.source.isLiveStream();
                    pendingItem = trackItem;
                    showDialog(TRACK7_INFO_STATUS);
                }
            }
            return true;
        }

        switch (groupId) {
        case MENU_DEFINE_RINGTONE:
            // Settings that are already writable go straight to the storage permission step;
            // otherwise the write-settings screen is shown first. A disallowed tone falls through
            // to the final return true.
            if (ringtoneAllowed) {
                if (canWriteSettings())
                    ensureWritePermission(RINGTONE_PERMISSION_TYPE, index);
                else
                    requestWriteSettings(RINGTONE_PERMISSION_TYPE, index);
                return true;
            }
            break;
        case MENU_DEFINE_NOTIFY_TONE:
            if (notificationAllowed) {
                if (canWriteSettings())
                    ensureWritePermission(NOTIFICATION_PERMISSION_TYPE, index);
                else
                    requestWriteSettings(NOTIFICATION_PERMISSION_TYPE, index);
                return true;
            }
            break;
        case MENU_DEFINE_ALARM_TONE:
            if (alarmAllowed) {
                if (canWriteSettings())
                    ensureWritePermission(ALARM_PERMISSION_TYPE, index);
                else
                    requestWriteSettings(ALARM_PERMISSION_TYPE, index);
                return true;
            }
            break;
        case MENU_DEFINE_SHARE:
            if (shareAllowed) {
                Intent shareIntent = null;
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        final String text = buildNowPlayingText(trackItem);
                        final String txt = (text.length() == 0)
                            ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : text;
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, txt);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
            }
            break;
        // Download-then-play sends the download first, with a PendingIntent that later plays the
        // track. The play and load PendingIntents get separate request codes from IdGenerator, so
        // they do not match each other.
        case 11:  // download, then play
            if (playlist != null) {
                final AudioItem trackItem = playlist.getItem(index);
                if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
                    final int requestCode = IdGenerator.next();
                    final Playlist currentPlaylist = playlist;
                    final String title = trackItem.title;

                    final Intent playIntent = new Intent("com.mivorio.dev516441.app746245.audio.action.PLAY",
                        null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                        // The playlist id, manager prefix and a pending load intent travel with
                        // the play request, so the player can find and reload the saved playlist.
                        playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio211417_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev516441.app746245.extra.TITLE", title);
                    }
                    final Intent loadIntent = Radio211417_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    playIntent.putExtra("com.mivorio.dev516441.app746245.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoplayIntent != null) {
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // starts the cache service with the autoplay intent attached.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(trackItem.url, false, true, autoplayIntent);
                        } else {
                            final Intent downloadIntent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", trackItem.url);
                            downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }

                        eventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }

                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
            }
            break;
        // Download only: same checks as download-then-play, with no autoplay intent.
        case 12:  // download only
            if (playlist != null) {
                final AudioItem trackItem = playlist.getItem(index);
                if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(trackItem.url);
                        return true;
                    }
                    final Intent downloadIntent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", trackItem.url);
                    downloadIntent.putExtra("com.mivorio.dev516441.app746245.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                }
            }
            break;
        // Cancel works only through a bound cache service; when it is not bound, the request is
        // dropped.
        case 13:  // cancel download
            if (playlist != null && audioCacheService != null) {
                final AudioItem trackItem = playlist.getItem(index);
                if (trackItem != null) {
                    audioCacheService.cancelDownload(trackItem.url);
                    return true;
                }
            }
            break;
        case 14:
        case 15:
            playTrack(index);

            eventName();
            getActivityTitleForAnalytics();
            return true;
        // Pause and stop apply only when the row is the current track of the playlist the service
        // holds.
        case 16:  // pause the current track
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                return true;
            }
            break;
        case 17:  // stop the current track
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                return true;
            }
            break;
        // For the playing track, the service's track is reset before cache progress is zeroed. For
        // other rows only the cache progress is zeroed, and the list redraws when anything
        // changed.
        case 18:  // remove from cache
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetTrack();
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.urlAt(index), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress2(playlist.urlAt(index), 0);
                    changed = true;
                }
                if (changed) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Deletion goes directly through the bound cache service, or through a DELETE intent when
        // it is not bound.
        case 19:  // delete download
            if (playlist != null) {
                final AudioItem trackItem = playlist.getItem(index);
                if (trackItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCache(trackItem.url);
                        return true;
                    }
                    final Intent deleteIntent = new Intent("com.mivorio.dev516441.app746245.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev516441.app746245.extra.FROM_URI", trackItem.url);
                    startService(deleteIntent);
                    return true;
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        // Cases that break out of the switch still report the item as handled, even when their
        // checks failed.
        return true;
    }

	private TextView trackTitleView;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Set from the display in onCreate, -1 until then.
	 */
	private int displayRotation = -1;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// The currently playing playlist.
    private Playlist playlist;

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * -1 means no toolbar color was found, so the control strip keeps its background. The text
	 * color is applied either way, and -1 there makes applyToolbarTheme resolve it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, final int textColor) {
		if (color != -1) {
			toolbarColor = color;

			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(textColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// The content banner is loaded again into the same ad area that onCreate used.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
}
