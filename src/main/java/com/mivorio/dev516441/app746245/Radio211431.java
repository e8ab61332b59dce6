/*
 * Runs a radio playlist screen that builds its track list either directly from resource arrays or
 * through Radio211431_PlaylistManager, shows it in a RecyclerView, and drives playback by binding
 * to AudioService and AudioCacheService in onStart and unbinding in onStop. The playlist field is
 * the shared state: onServiceConnected and PlaylistManagerReceiver reconcile it with the list the
 * player service holds, and most controls act through the service only when
 * isServicePlayingPlaylist finds both hold the same list. Service state comes back through local
 * broadcasts that update the title, time, seek bar and play/pause buttons. Track info uses managed
 * dialogs 3, a progress dialog that starts a background fetch, and 2, which shows the result.
 * Setting a track as a ringtone, notification or alarm sound passes through write-settings and
 * storage permission steps that keep their target in pendingRequestCode and pendingItemIndex.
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
 * The activity is its own click listener for the transport buttons and both PlaylistAdapter
 * callbacks, which is why refreshPlaylistView passes this three times when it creates the adapter.
 */
public class Radio211431 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextListener
{

@Override
protected boolean isDetailActivity ()
{
	return false;
}

/**
 * Stays -1 until onCreate resolves it through AppInfo.getAppNameId; the share paths use it to
 * build the fallback text when no track text is available.
 */
int appNameId = -1;
/**
 * Set only by onToolbarSwatchReady, and only when the swatch it receives is not -1.
 */
private int toolbarColor;

/**
 * Obtained at the start of onCreate; all three receivers are registered through it in onStart and
 * unregistered in onStop, so it must exist before the first onStart.
 */
private LocalBroadcastManager localBroadcastManager;

@Override
protected String getActivityTitleForAnalytics ()
{
	return getString (R.string.Radio211431_activity_title);
}

@Override
protected String getActivityTypeForAnalytics ()
{
	return "Radio";
}

/**
 * Inflates the controls, wires the buttons and list, restores dialog and menu state from the
 * bundle, and then picks where the playlist comes from: a pending load in the manager service, a
 * new LOAD request, or a list built here from resources.
 */
@Override
public void onCreate (Bundle savedInstanceState)
{
	super.onCreate (savedInstanceState);

	localBroadcastManager = LocalBroadcastManager.getInstance (this);

	setToolbarTitle (R.string.Radio211431_activity_title);

// Inject the controls into the existing layout.
	ViewStub stub = (ViewStub) findViewById (R.id.music_controls);
	if (stub != null)
	{
		stub.setLayoutResource (R.layout.radio_controls);
		stub.setInflatedId (View.NO_ID);
		View inflated = stub.inflate ();
		if (inflated == null)
		{
			stub.setVisibility (View.GONE);
		}
	}

	// The buttons are looked up only while their fields are null; updatePlayPauseButtons follows
	// the same lazy pattern, so either method may find them first.
	if (playButton == null)
	{
		playButton = (ImageButton) findViewById (R.id.play);
	}
	if (playButton != null)
	{
		playButton.setOnClickListener (this);
	}
	if (pauseButton == null)
	{
		pauseButton = (ImageButton) findViewById (R.id.pause);
	}
	if (pauseButton != null)
	{
		pauseButton.setOnClickListener (this);
	}
	if (stopButton == null)
	{
		stopButton = (ImageButton) findViewById (R.id.stop);
	}
	if (stopButton != null)
	{
		stopButton.setOnClickListener (this);
	}

	// Several later methods, such as playTrack and the broadcast receiver, call
	// recyclerView.getAdapter() directly, so audio_main must provide a view with this id.
	recyclerView = (RecyclerView) findViewById (R.id.recycler);
	recyclerView.setHasFixedSize (true);
	layoutManager = new LinearLayoutManager (this);
	recyclerView.setLayoutManager (layoutManager);
	if (appNameId == -1)
	{
		appNameId = AppInfo.getAppNameId (this);
	}

	// Becomes true when the info dialog was open or a fetch was running before the restart, and
	// then forces the playlist load below to use a maximum age of zero.
	boolean isTrackInfoShowing = false;
	if (savedInstanceState != null)
	{
		// The chained assignment restores the field and seeds the local flag from the same saved
		// value.
		isTrackInfoShowing = showingTrackInfo = savedInstanceState.getBoolean ("ShowingTrackInfo");
		lastBadHtml = savedInstanceState.getString ("LastBad7Html");
		// A restored item means progress dialog 3 was up; when the framework shows it again,
		// onPrepareDialog starts a new fetch for this item.
		pendingTrackItem = savedInstanceState.getParcelable ("GettingTrackInfo");
		if (pendingTrackItem != null)
		{
			isTrackInfoShowing = true;
		}
		trackInfoTitle = savedInstanceState.getString ("TrackInfoTitle");
		trackInfoAlbum = savedInstanceState.getString ("TrackInfoAlbum");
		trackInfoArtist = savedInstanceState.getString ("TrackInfoArtist");
		trackInfoYear = savedInstanceState.getString ("TrackInfoYear");
		trackInfoShoutcast = savedInstanceState.getString ("TrackInfoShoutcast");
		trackInfoDescription = savedInstanceState.getString ("TrackInfoDescription");
		trackInfoScrollY = savedInstanceState.getInt ("TrackInfoScrollY", 0);
		// The saved title text is pushed straight into the title view so the screen shows it
		// before the player service reconnects.
		statusText = savedInstanceState.getString ("StatusText");
		if (statusText != null)
		{
			setTrackTitle (statusText);
		}

		progressPending = savedInstanceState.getBoolean ("StartProgressWhenActionReady");
		refreshNeeded = savedInstanceState.getBoolean ("NeedRefreshAction");
		playlistExpandable = savedInstanceState.getBoolean ("PlaylistIsExpandable");
	}

	boolean isFromNotification = false;
	Intent intent = getIntent ();
	if (intent != null)
	{
		// -1 means no track was requested. The value is consumed, and reset to -1, by whichever of
		// refreshPlaylistView or onServiceConnected first has both a playlist and a service.
		autoPlayTrack = intent.getIntExtra ("AutoPlayTrack", -1);
		isFromNotification = intent.getBooleanExtra ("fromNotification", false);
	}
	// Auto-play applies only to a fresh launch. For example, after a rotation savedInstanceState
	// is non-null, so the flag is false and playback is not restarted; a launch from the
	// notification is also excluded.
	autoPlayPending = (savedInstanceState == null && !isFromNotification);

	if (!Radio211431_PlaylistManager.isLoading (this))
	{
		playlistExpandable = Playlist.isExpandable (this, R.array.Radio211431_track_types, R.array.Radio211431_track_files);
		if (playlistExpandable)
		{
			refreshNeeded = true;

// A day is the maximum age unless track info is being restored.
			long maxAge = isTrackInfoShowing || showingTrackInfo ? 0 : 86400000L;
			// The manager answers later with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
			// PlaylistManagerReceiver is registered only in onStart, which runs after onCreate, so
			// the reply is handled there.
			Intent serviceIntent = new Intent ("com.mivorio.dev516441.app746245.Radio211431.PlaylistManager.action.LOAD", null, this, Radio211431_PlaylistManager.class);
			serviceIntent.putExtra ("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211431_playlist.json");
			serviceIntent.putExtra ("com.mivorio.dev516441.app746245.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
			startService (serviceIntent);
		}
		else
		{
			// Non-expandable lists are built synchronously from the four resource arrays. In a new
			// activity both playlist and audioService are still null here, so getPlaybackOrder
			// yields SEQUENTIAL.
			Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander (this);
			builder.folder = "Radio211431/radio_playlist_746245_516441_211431";
			Playlist.PlaylistExpander resourceBuilder =
				builder.fromResources (this, R.array.Radio211431_track_files, R.array.Radio211431_track_titles,
					R.array.Radio211431_track_descriptions, R.array.Radio211431_track_types);
			resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
			resourceBuilder.shuffleMode = getPlaybackOrder ();
			resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
			resourceBuilder.id = getClass ().getName ();
			playlist = resourceBuilder.build ();
			// audioService is still null in onCreate, so the auto-play part of refreshPlaylistView
			// does nothing yet and onServiceConnected makes that decision instead.
			refreshPlaylistView ();
		}
	}
	else
	{
		// A load is already running in the manager. The expandable flag is recomputed only on a
		// fresh start, since on a restore it came from the bundle.
		if (savedInstanceState == null)
		{
			playlistExpandable = Playlist.isExpandable (this, R.array.Radio211431_track_types, R.array.Radio211431_track_files);
			refreshNeeded = playlistExpandable;
		}
		if (Radio211431_PlaylistManager.isExpanding (this))
		{
			// The options menu may not exist yet; updateRefreshMenu then sets progressPending so
			// that onCreateOptionsMenu starts the spinner once the refresh item is created.
			updateRefreshMenu ();
		}
	}

	// Makes the hardware volume keys adjust the music stream while this screen is in front.
	setVolumeControlStream (AudioManager.STREAM_MUSIC);

	LinearLayout adLayout = (LinearLayout) findViewById (R.id.contentAdLayout);
	AdManager.loadBanner (this, adLayout);

	Display display = ((WindowManager) getSystemService (Context.WINDOW_SERVICE)).getDefaultDisplay ();
	if (display != null)
	{
		rotation = display.getRotation ();
	}

	// Passing -1 makes applyThemeColor take the text color from the toolbar theme.
	applyThemeColor (-1);
}

/**
 * Items that set done to true are consumed here; any that leave it false, including both shuffle
 * items after changing the mode, are also passed to the superclass.
 */
@Override
public boolean onOptionsItemSelected (MenuItem item)
{
	boolean done;
	int id = item.getItemId ();
	switch (id)
	{
	case R.id.refresh:
	{
		// The scroll position is saved before the list is rebuilt, so refreshPlaylistView can
		// scroll back to it after PLAYLIST_EXPANDED arrives; expandPlaylist also starts the
		// refresh spinner.
		saveListState ();
		expandPlaylist ();
		getEventPrefix ();
		getActivityTitleForAnalytics ();
		done = true;
		break;
	}
	case R.id.goto_current_track:
	{
		done = true;
		Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show ();
		break;
	}
	case R.id.shuffle_mode_off:
	{
		setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, null);
		done = false;
		break;
	}
	case R.id.shuffle_mode_on:
	{
		setShuffleMode (Playlist.ShuffleMode.SHUFFLE, null);
		done = false;
		break;
	}
	case R.id.repeat_mode_off:
	{
		// Without a playlist the repeat items are not consumed and fall through to the superclass.
		if (playlist != null)
		{
			setRepeatMode (Playlist.RepeatMode.OFF, null);
			done = true;
		}
		else
		{
			done = false;
		}
		break;
	}
	case R.id.repeat_mode_single:
	{
		if (playlist != null)
		{
			setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);
			done = true;
		}
		else
		{
			done = false;
		}
		break;
	}
	case R.id.repeat_mode_all:
	{
		if (playlist != null)
		{
			setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);
			done = true;
		}
		else
		{
			done = false;
		}
		break;
	}
	case R.id.stop:
	{
		// The stop is sent as a service start command using the service's own stop action and
		// class, rather than as a direct method call.
		if (audioService != null)
		{
			Intent serviceIntent = new Intent (audioService.getStopAction (), null, this, audioService.getClass ());
			startService (serviceIntent);
		}
		done = true;
		break;
	}
	case R.id.share:
	{
		// Text priority: the service's now-playing text, unless empty or equal to no_track,
		// followed by a space and the current item's URL when it has one; failing that, the
		// playlist's current item; failing that, the app name. For example, "Morning Show" with a
		// URL gives listening_to("Morning Show") + " " + URL.
		String shareText = "";
		if (audioService != null && audioService.hasTrack ())
		{
			String trackTitle = audioService.getNowPlayingText ();
			if (trackTitle != null && trackTitle.length () > 0 && !trackTitle.equals (getString (R.string.no_track)))
			{
				shareText = getString (R.string.listening_to, trackTitle);
			}
			AudioItem currentItem = audioService.getCurrentItem ();
			if (currentItem != null)
			{
				if (currentItem.hasUrl ())
				{
					if (shareText.length () > 0)
					{
						shareText += " ";
					}
					shareText += currentItem.url;
				}
			}
		}
		else
		{
			// With no service track, the list's own current row is described instead, but only
			// when it has a current index other than -1.
			if (playlist != null && playlist.getCurrentIndex () != -1)
			{
				shareText = buildNowPlayingText (playlist.getCurrentItem ());
			}
		}

		// An empty text at this point means nothing was playing or described, so the share names
		// the app instead.
		if (shareText.length () == 0)
		{
			shareText = getString (R.string.listening_to, AppInfo.getAppName (this, appNameId));
		}
		Intent intent = new Intent (Intent.ACTION_SEND);
		intent.setType ("text/plain");
		intent.putExtra (Intent.EXTRA_TEXT, shareText);
		startActivity (intent);
		done = true;
		break;
	}
	default:
		done = false;
	}
	if (done)
	{
		return (true);
	}
	return super.onOptionsItemSelected (item);
}

@Override
protected Dialog onCreateDialog (int id)
{
	// Dialog 2 shows the track info and dialog 3 the progress while it is fetched; onPrepareDialog
	// fills or starts them on every showDialog call.
	switch (id)
	{
	case 2:
	{
		// The inflated view is kept in trackInfoView so onPrepareDialog can fill its fields and
		// onSaveInstanceState can read its scroll offset.
		trackInfoView = LayoutInflater.from (this).
			inflate (R.layout.audio_track_info, null);

		Dialog dialog = new AlertDialog.Builder (this).
			setTitle (R.string.track_info_dialog_title).setView (trackInfoView).
			setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener ()
		{
			@Override
			public void onClick (DialogInterface dialogInterface, int i)
			{
				// Both dismissal routes clear the flag, so the dialog is not reopened after a
				// restart once the user has closed it.
				showingTrackInfo = false;
			}
		}).
			setOnCancelListener (new DialogInterface.OnCancelListener ()
		{
			@Override
			public void onCancel (DialogInterface dialogInterface)
			{
				showingTrackInfo = false;
			}
		}).
			create ();
		return (dialog);
	}
	case 3:
	{
		ProgressDialog dialog = new ProgressDialog (this);
		dialog.setMessage (getString (R.string.getting_track_info));
		dialog.setIndeterminate (true);
		dialog.setOnCancelListener (new DialogInterface.OnCancelListener ()
		{
			@Override
			public void onCancel (DialogInterface dialogInterface)
			{
				// Cancelling stops the running loader and clears the pending item; removeDialog
				// discards the cached dialog instance so the next showDialog(3) creates a new one.
				if (currentTask != null)
				{
					currentTask.cancel (true);
					currentTask = null;
					pendingTrackItem = null;
					removeDialog (3);
				}
			}
		});
		return (dialog);
	}
	default:
	{
	}
	}

	return (super.onCreateDialog (id));
}

@Override
public void onDelayedAdLoad ()
{
	// The banner is loaded again into the same container used in onCreate.
	super.onDelayedAdLoad ();
	LinearLayout adLayout = (LinearLayout) findViewById (R.id.contentAdLayout);
	AdManager.loadBanner (this, adLayout);
}

private int rotation = -1;

@Override
public String[] getParentClassNamesArray ()
{
	return getResources ().getStringArray (R.array.activity_000_classes);
}

@Override
protected boolean getHandleCustomWindowColor ()
{
	return false;
}

@Override
protected boolean isToolbarEnabled ()
{
	return true;
}

private static boolean enabled = true;
/**
 * Static, so one helper is shared by every instance of this activity.
 */
private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper ();

@Override
protected boolean isParentReachable ()
{
	return parentChecker.isReachable (this, "material");
}

private AudioCacheHandle audioCacheHandle;

@Override
protected void onPause ()
{
	// Saves the list scroll position and the playlist's state and index each time the screen
	// leaves the foreground.
	super.onPause ();
	saveListState ();
	configChanging = false;
}

@Override
protected void onResume ()
{
	super.onResume ();
}

@Override
protected void onRestoreInstanceState (Bundle savedInstanceState)
{
	super.onRestoreInstanceState (savedInstanceState);
}

private boolean configChanging;

/**
 * Runs during a configuration change, after onStop; the flag stays set until the next onPause
 * clears it.
 */
@Override
public Object onRetainCustomNonConfigurationInstance ()
{
	configChanging = true;
	return super.onRetainCustomNonConfigurationInstance ();
}

@Override
protected void onUserLeaveHint ()
{
}

/**
 * Tears down what onStart set up: it saves an expandable playlist unless a save is already
 * running, cancels the cache sync, unbinds both services, unregisters the three receivers, and
 * forgets cached views so they are looked up again in the next session.
 */
@Override
protected void onStop ()
{
	super.onStop ();

	if (playlistExpandable && !Radio211431_PlaylistManager.isSaving (this))
	{
		savePlaylist ();
	}

	if (cacheSyncTask != null)
	{
		cacheSyncTask.cancel (true);
		cacheSyncTask = null;
	}

	// bindService was already called when only serviceBindRequested is set, so the connection must
	// be unbound even if onServiceConnected never ran.
	if (serviceBound || serviceBindRequested)
	{
		unbindService (playerConnection);
		serviceBound = false;
		serviceBindRequested = false;
	}
	if (cacheBound)
	{
		unbindService (cacheConnection);
		cacheBound = false;
	}
	// Nulling each receiver lets onStart register a new one on the next start.
	if (audioServiceReceiver != null)
	{
		localBroadcastManager.unregisterReceiver (audioServiceReceiver);
		audioServiceReceiver = null;
	}

	if (setRingtoneReceiver != null)
	{
		localBroadcastManager.unregisterReceiver (setRingtoneReceiver);
		setRingtoneReceiver = null;
	}

	if (playlistManagerReceiver != null)
	{
		localBroadcastManager.unregisterReceiver (playlistManagerReceiver);
		playlistManagerReceiver = null;
	}

	// Cleared so that updatePlayerState rewrites the title from the service after the next start.
	trackTitleView = null;

	seekBar = null;
	stopBlinking ();
	stopRefreshSpinner ();
}

@Override
protected void onDestroy ()
{
	// A running track info loader is cancelled so its callback does not post work for a destroyed
	// activity.
	if (currentTask != null)
	{
		currentTask.cancel (true);
		currentTask = null;
	}
	pendingTrackItem = null;
	audioService = null;
	super.onDestroy ();
}

/**
 * Evaluates to "radio_event": "Radio" lowercased followed by "_event".
 */
private static String getEventPrefix ()
{
	return ("Radio".toLowerCase () + "_event");
}

@Override
public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
{
	// Request codes 1, 2 and 3 are REQUEST_SET_AS_RINGTONE, REQUEST_SET_AS_NOTIFICATION and
	// REQUEST_SET_AS_ALARM. For example, code 2 with a granted result sets pendingItemIndex as the
	// notification sound; an empty grant array, as when the request is interrupted, does nothing.
	switch (requestCode)
	{
	case 1:
	{
		if (grantResults.length > 0 && grantResults [0] == PackageManager.PERMISSION_GRANTED)
		{
			setTrackAs (pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
		}
		break;
	}
	case 2:
	{
		if (grantResults.length > 0 && grantResults [0] == PackageManager.PERMISSION_GRANTED)
		{
			setTrackAs (pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
		}
		break;
	}
	case 3:
	{
		if (grantResults.length > 0 && grantResults [0] == PackageManager.PERMISSION_GRANTED)
		{
			setTrackAs (pendingItemIndex, RingtoneManager.TYPE_ALARM);
		}
		break;
	}
	default:
	{
		super.onRequestPermissionsResult (requestCode, permissions, grantResults);
		break;
	}
	}

	// The pending target is cleared on every result, granted or not, so a later request starts
	// clean.
	pendingRequestCode = -1;
	pendingItemIndex = -1;
}

/**
 * Used on API 23 and later when the app may not yet write system settings. The target is stored
 * first because the answer comes back much later through onActivityResult with
 * REQUEST_WRITE_SETTINGS, which then re-enters requestSetAsWithPermission.
 */
private void requestWriteSettingsPermission (int requestCode, int trackIndex)
{
	pendingRequestCode = requestCode;
	pendingItemIndex = trackIndex;

	showPermissionDialog (getString (R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener ()
		{
			@Override
			public void onClick (DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
				{
					Intent intent = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// Opens the system write-settings screen for this package; the outcome is
					// checked again in onActivityResult rather than from the result code.
					intent.setData (Uri.parse ("package:com.mivorio.dev516441.app746245"));
					startActivityForResult (intent, REQUEST_WRITE_SETTINGS);
					break;
				}
				case DialogInterface.BUTTON_NEGATIVE:
				{
					// Declining or cancelling drops the pending target, so a later
					// onActivityResult for REQUEST_WRITE_SETTINGS finds nothing to resume.
					pendingRequestCode = -1;
					pendingItemIndex = -1;
					break;
				}
				default:
				{
					pendingRequestCode = -1;
					pendingItemIndex = -1;
					break;
				}
				}
			}
		},
		new DialogInterface.OnCancelListener ()
		{
			@Override
			public void onCancel (DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
}

/**
 * Second step of the set-as flow: checks storage write permission, explains it first when the
 * platform asks for a rationale, and otherwise runs setTrackAs immediately.
 */
private void requestSetAsWithPermission (int requestCode, int trackIndex)
{
	pendingRequestCode = requestCode;
	pendingItemIndex = trackIndex;

	if ((ContextCompat.checkSelfPermission (this,
		Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
	{
// Should we show an explanation?
		if (ActivityCompat.shouldShowRequestPermissionRationale (this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
// Show an explanation to the user; the permission is requested again
// once the user accepts it.
			showPermissionDialog (getString (R.string.file_save_permission_request),
				new DialogInterface.OnClickListener ()
				{
					@Override
					public void onClick (DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// Reads pendingRequestCode from the field because the listener runs
							// after this method has returned; the fields carry the target until
							// onRequestPermissionsResult.
							ActivityCompat.requestPermissions (Radio211431.this,
								new String []{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						{
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
						default:
						{
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
						}
					}
				},
				new DialogInterface.OnCancelListener ()
				{
					@Override
					public void onCancel (DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
		}
		else
		{
			// The request code doubles as the set-as type, so onRequestPermissionsResult can tell
			// which sound to set.
			ActivityCompat.requestPermissions (this,
				new String []{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
		}
	}
	else
	{
		// Permission is already held, so the type is applied at once and the pending fields are
		// cleared right after.
		switch (requestCode)
		{
		case REQUEST_SET_AS_RINGTONE:
		{
			setTrackAs (pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		}
		case REQUEST_SET_AS_NOTIFICATION:
		{
			setTrackAs (pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		}
		case REQUEST_SET_AS_ALARM:
		{
			setTrackAs (pendingItemIndex, RingtoneManager.TYPE_ALARM);
			break;
		}
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}
}

/**
 * One listener serves both buttons, so each caller tells them apart by the which argument; back
 * and outside touches go to the cancel listener.
 */
private void showPermissionDialog (String message, DialogInterface.OnClickListener listener,
	DialogInterface.OnCancelListener cancelListener)
{
	new AlertDialog.Builder (this).
		setMessage (message).setPositiveButton (android.R.string.ok, listener).
		setNegativeButton (android.R.string.cancel, listener).
		setOnCancelListener (cancelListener).
		create ().show ();
}

/**
 * Starts each visible session: reads the playback mode, binds the player and cache services and
 * registers the receivers. Binding is asynchronous, so the state update at the end does nothing
 * while audioService is still null, and onServiceConnected repeats it once bound.
 */
@Override
protected void onStart ()
{
	super.onStart ();

	playerType = PodcastPreferences.getPlaybackMode (this);
	if ((!serviceBound) && (!serviceBindRequested))
	{
		// Set before binding so a second onStart before the connection arrives does not bind
		// twice; onStop also uses it to unbind such a pending connection.
		serviceBindRequested = true;
		Intent serviceIntent = new Intent ("com.mivorio.dev516441.app746245.audio.action.START", null, this, AudioService.class);
		serviceIntent.putExtra ("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
		bindService (serviceIntent, playerConnection, BIND_AUTO_CREATE);
	}
	if (!cacheBound)
	{
		// cacheBound takes bindService's return value, so a failed bind is retried on the next
		// start.
		cacheBound = bindService (new Intent (this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}
	if (audioServiceReceiver == null)
	{
		// Every action in this filter is ignored by AudioServiceReceiver unless the service's
		// playlist matches this screen's list.
		IntentFilter audioServiceIntentFilter = new IntentFilter ("com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED");
		audioServiceIntentFilter.addAction ("com.mivorio.dev516441.app746245.broadcast.NOW_PLAYING_TEXT_CHANGED");
		audioServiceIntentFilter.addAction ("com.mivorio.dev516441.app746245.broadcast.POSITION_CHANGED");
		audioServiceIntentFilter.addAction ("com.mivorio.dev516441.app746245.broadcast.TRACK_CHANGED");
		audioServiceIntentFilter.addAction ("com.mivorio.dev516441.app746245.broadcast.ERROR");
		audioServiceIntentFilter.addCategory (Intent.CATEGORY_DEFAULT);
		audioServiceReceiver = new AudioServiceReceiver ();
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.registerReceiver (audioServiceReceiver, audioServiceIntentFilter);
		}
	}
	if (setRingtoneReceiver == null)
	{
		IntentFilter intentFilter = new IntentFilter ("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_SET");
		intentFilter.addAction ("com.mivorio.dev516441.app746245.SetRingtoneService.ERROR");
		intentFilter.addCategory (Intent.CATEGORY_DEFAULT);
		setRingtoneReceiver = new SetRingtoneReceiver ();
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.registerReceiver (setRingtoneReceiver, intentFilter);
		}
	}
	if (playlistManagerReceiver == null)
	{
		IntentFilter intentFilter = new IntentFilter ("com.mivorio.dev516441.app746245.Radio211431.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intentFilter.addAction ("com.mivorio.dev516441.app746245.Radio211431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intentFilter.addAction ("com.mivorio.dev516441.app746245.Radio211431.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intentFilter.addAction ("com.mivorio.dev516441.app746245.Radio211431.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intentFilter.addAction ("com.mivorio.dev516441.app746245.Radio211431.PlaylistManager.broadcast.ERROR");
		intentFilter.addCategory (Intent.CATEGORY_DEFAULT);
		playlistManagerReceiver = new PlaylistManagerReceiver ();
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.registerReceiver (playlistManagerReceiver, intentFilter);
		}
	}

	// Reflects the service's current state right away when it is already connected from an earlier
	// session.
	updatePlayerState ();
}

private CacheSyncTask cacheSyncTask;
private boolean playlistExpandable;
private boolean autoPlayPending;
/**
 * -1 means no track was requested by the launching intent.
 */
private int autoPlayTrack = -1;
/**
 * Kept apart from the permission request codes 1 to 3 so onActivityResult can recognise the return
 * from the settings screen.
 */
private static final int REQUEST_WRITE_SETTINGS = 50;

/**
 * Refreshes the controls only while the service holds this screen's playlist. Position -1 is shown
 * as "0:00", and while playing, the progress updater is scheduled for one second later to keep the
 * time moving.
 */
private void updatePlayerState ()
{
	if (audioService != null && isServicePlayingPlaylist ())
	{
		boolean updated = false;
		if (audioService.hasTrack ())
		{
			// The title is rewritten only when the view reference was cleared, as after onStop or
			// playTrack; otherwise the broadcasts keep it current.
			if (trackTitleView == null)
			{
				setTrackTitle (audioService.getNowPlayingText ());
			}
			int position = audioService.getPosition ();
			setTimeText (position != -1 ? TimeFormatter.format (position) : "0:00");
			if (audioService.isPlaying () && currentTimeView != null)
			{
				currentTimeView.postDelayed (progressUpdater, 1000);
			}
			updated = true;
		}
		// A service without a track shows "0:00".
		if (!updated)
		{
			setTimeText ("0:00");
		}
		updatePlayPauseButtons (audioService.isPlaying ());
	}
}

private View trackInfoView;
/**
 * Vertical scroll offset of the info dialog, saved in onSaveInstanceState and reapplied in
 * onPrepareDialog; it is reset to 0 whenever new info is loaded.
 */
int trackInfoScrollY;
/**
 * These strings are what dialog 2 displays; they are filled by the fetch callbacks and saved and
 * restored with the instance state so the dialog survives a restart.
 */
String trackInfoTitle;
String trackInfoAlbum;
String trackInfoArtist;
String trackInfoYear;
String trackInfoShoutcast;
String trackInfoDescription;

/**
 * Item whose info is being fetched; non-null while dialog 3 is in progress.
 */
AudioItem pendingTrackItem;
LoaderTask currentTask;
/**
 * URL of the last live stream whose status page could not be read; volatile, so a write on one
 * thread is seen by reads on another.
 */
volatile String lastBadHtml;
boolean showingTrackInfo;

/**
 * For dialog 2, each section (artist, album, year, stream status, description) shows its heading,
 * line and text only when its string is non-empty. For dialog 3, it picks the fetcher for
 * pendingTrackItem, and every path ends in dialog 2 or an error toast.
 */
@Override
protected void onPrepareDialog (int id, Dialog dialog)
{
	super.onPrepareDialog (id, dialog);

	if (id == 2)
	{
		if (showingTrackInfo && trackInfoView != null)
		{
			TextView titleTextView = (TextView) trackInfoView.findViewById (R.id.title_text);
			if (titleTextView != null)
			{
				// An empty or missing title shows the track_has_no_title string instead.
				titleTextView.setText (trackInfoTitle != null && trackInfoTitle.length () > 0 ? trackInfoTitle :
					getString (R.string.track_has_no_title));
			}
			View artistHeading = trackInfoView.findViewById (R.id.artist_heading);
			View artistLine = trackInfoView.findViewById (R.id.artist_line);
			TextView artistTextView = (TextView) trackInfoView.findViewById (R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length () > 0)
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility (View.VISIBLE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility (View.VISIBLE);
				}
				if (artistTextView != null)
				{
					artistTextView.setText (trackInfoArtist);
					artistTextView.setVisibility (View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility (View.GONE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility (View.GONE);
				}
				if (artistTextView != null)
				{
					artistTextView.setVisibility (View.GONE);
				}
			}
			View albumHeading = trackInfoView.findViewById (R.id.album_heading);
			View albumLine = trackInfoView.findViewById (R.id.album_line);
			TextView albumTextView = (TextView) trackInfoView.findViewById (R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length () > 0)
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility (View.VISIBLE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility (View.VISIBLE);
				}
				if (albumTextView != null)
				{
					albumTextView.setText (trackInfoAlbum);
					albumTextView.setVisibility (View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility (View.GONE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility (View.GONE);
				}
				if (albumTextView != null)
				{
					albumTextView.setVisibility (View.GONE);
				}
			}
			View yearHeading = trackInfoView.findViewById (R.id.year_heading);
			View yearLine = trackInfoView.findViewById (R.id.year_line);
			TextView yearTextView = (TextView) trackInfoView.findViewById (R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length () > 0)
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility (View.VISIBLE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility (View.VISIBLE);
				}
				if (yearTextView != null)
				{
					yearTextView.setText (trackInfoYear);
					yearTextView.setVisibility (View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility (View.GONE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility (View.GONE);
				}
				if (yearTextView != null)
				{
					yearTextView.setVisibility (View.GONE);
				}
			}
			View shoutcastHeading = trackInfoView.findViewById (R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById (R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView) trackInfoView.findViewById (R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length () > 0)
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility (View.VISIBLE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility (View.VISIBLE);
				}
				if (shoutcastTextView != null)
				{
					shoutcastTextView.setText (trackInfoShoutcast);
					shoutcastTextView.setVisibility (View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility (View.GONE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility (View.GONE);
				}
				if (shoutcastTextView != null)
				{
					shoutcastTextView.setVisibility (View.GONE);
				}
			}
			View descriptionHeading = trackInfoView.findViewById (R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById (R.id.description_line);
			TextView descriptionTextView = (TextView) trackInfoView.findViewById (R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length () > 0)
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility (View.VISIBLE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility (View.VISIBLE);
				}
				if (descriptionTextView != null)
				{
					descriptionTextView.setText (trackInfoDescription);
					descriptionTextView.setVisibility (View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById (R.id.scrollview);
					if (scrollView != null)
					{
						// Posting runs the scroll after the pending layout pass, when the
						// description's height is known.
						scrollView.post (new Runnable ()
						{
							@Override
							public void run ()
							{
								scrollView.scrollTo (0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility (View.GONE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility (View.GONE);
				}
				if (descriptionTextView != null)
				{
					descriptionTextView.setVisibility (View.GONE);
				}
			}
		}
	}
	else if (id == 3)
	{
		final AudioItem item = pendingTrackItem;
		if (item != null)
		{
			// Live streams are queried for stream metadata, unless the same URL already failed, in
			// which case only the item's own title and description are shown.
			if (item.source.isLiveStream ())
			{
				if (isNewBadHtml (item.url))
				{
					pendingTrackItem = item;
					TrackInfoLoader.FetchCallback listener = new TrackInfoLoader.FetchCallback ()
					{
						@Override
						public void onMetadata (TrackMetadata info)
						{
							showTrackInfo (item, info);
						}

						@Override
						public void onError (String url, int errorCode)
						{
							// Not a status page (-1) or no page (-3) marks the stream; a timeout
							// (-2) does not.
							if (errorCode == -1 || errorCode == -3)
							{
								lastBadHtml = url;
							}
						}
					};
					TrackInfoLoader streamInfoTask = new TrackInfoLoader (listener);
					currentTask = streamInfoTask;
					streamInfoTask.execute (item.url);
				}
				else
				{
					// For example, if the first request for stream U failed with -1, lastBadHtml
					// is U; asking again for U skips the network and shows the dialog with empty
					// metadata.
					showTrackInfo (item, TrackMetadata.empty ());
				}
			}
			else
			{
				// Non-stream items read tag info from the asset or URL; the callback posts to the
				// UI handler before touching dialogs and fields.
				pendingTrackItem = item;
				TrackInfoCallback callback = new TrackInfoCallback ()
				{
					@Override
					public void onTrackInfo (final TrackInfo info)
					{
						currentTask = null;
						pendingTrackItem = null;
						if (handler != null)
						{
							handler.post (new Runnable ()
							{
								@Override
								public void run ()
								{
									removeDialog (3);
									if (info != null)
									{
										trackInfoTitle = info.title;
										// A file without a title tag falls back to the playlist's
										// title for the item.
										if (trackInfoTitle == null || trackInfoTitle.length () == 0)
										{
											trackInfoTitle = item.title;
										}
										trackInfoAlbum = info.album;
										trackInfoArtist = info.artist;
										trackInfoYear = info.year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog (2);
									}
									else
									{
										Toast message = Toast.makeText (Radio211431.this,
											R.string.error_could_not_get_track_info, Toast.LENGTH_LONG);
										message.show ();
									}
								}
							});
						}
					}
				};
				// Bundled assets are opened as file descriptors under the playlist folder; other
				// items are read from their URL by StreamInfoLoader.
				if (item.isAsset ())
				{
					AssetInfoTask assetInfoTask = new AssetInfoTask (callback);
					currentTask = assetInfoTask;
					try
					{
						String fileName = item.url;
						String audioFolder = playlist != null ? playlist.folder : "Radio211431/radio_playlist_746245_516441_211431";
						// For example, audioFolder "audio" and uri "song.mp3" open
						// "audio/song.mp3". An empty folder uses the uri as is. An item restored
						// before the playlist has loaded uses the screen's own folder.
						if (audioFolder != null && !"".equals (audioFolder))
						{
							fileName = audioFolder + "/" + fileName;
						}
						AssetFileDescriptor assetFileDescriptor = getAssets ().openFd (fileName);
						assetInfoTask.execute (assetFileDescriptor);
					}
					catch (IOException e)
					{
						// An asset that cannot be opened clears the fetch state and replaces the
						// progress dialog with an error toast.
						e.printStackTrace ();
						currentTask = null;
						pendingTrackItem = null;
						if (handler != null)
						{
							handler.post (new Runnable ()
							{
								@Override
								public void run ()
								{
									removeDialog (3);
									Toast message = Toast.makeText (Radio211431.this,
										R.string.error_could_not_get_track_info, Toast.LENGTH_LONG);
									message.show ();
								}
							});
						}
					}
				}
				else
				{
					StreamInfoLoader urlInfoTask = new StreamInfoLoader (callback);
					currentTask = urlInfoTask;
					urlInfoTask.execute (item.url);
				}
			}
		}
		else
		{
			// Dialog 3 shown with no item, such as a restore without a saved item, is dismissed
			// with an error.
			if (handler != null)
			{
				handler.post (new Runnable ()
				{
					@Override
					public void run ()
					{
						removeDialog (3);
						Toast message = Toast.makeText (Radio211431.this,
							R.string.error_could_not_get_track_info, Toast.LENGTH_LONG);
						message.show ();
					}
				});
			}
		}
	}
}

/**
 * True when the URL differs from the last failed stream. A null URL returns false, so it is shown
 * with empty metadata and no fetch is attempted.
 */
private boolean isNewBadHtml (String uri)
{
	return (uri != null && !uri.equals (lastBadHtml));
}

/**
 * Clears the fetch state at once, then on the UI thread dismisses the progress dialog and fills
 * dialog 2. Artist, album and year are blanked since streams supply none; the stream status lines
 * go into trackInfoShoutcast.
 */
void showTrackInfo (final AudioItem item, final TrackMetadata info)
{
	currentTask = null;
	pendingTrackItem = null;

	if (handler != null)
	{
		handler.post (new Runnable ()
		{
			@Override
			public void run ()
			{
				removeDialog (3);
				String lineSeparator = System.getProperty ("line.separator");
				// The check against TrackMetadata.empty() compares references, not field values.
				if (info == null || info == TrackMetadata.empty ())
				{
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				else
				{
					// For example, station title "Jazz FM" with song "Blue" gives "Jazz FM", two
					// line separators, then "Blue".
					if (info.getSongTitle ().length () > 0)
					{
						trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle ();
					}
					else
					{
						trackInfoTitle = item.title;
					}
					// Five lines: online or offline (any non-zero status means online), current
					// and unique listeners, peak listeners, maximum listeners and bitrate.
					trackInfoShoutcast =
						getString (info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
							lineSeparator +
							getString (R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
							lineSeparator +
							getString (R.string.metadata_peak_listeners, info.peakListeners) +
							lineSeparator +
							getString (R.string.metadata_max_listeners, info.maxListeners) +
							lineSeparator +
							getString (R.string.metadata_bitrate, info.bitrate);
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog (2);
			}
		});
	}
}

/**
 * Precedence: the screen's playlist, then the service's shuffle mode, then SEQUENTIAL when neither
 * exists.
 */
private Playlist.ShuffleMode getPlaybackOrder ()
{
	Playlist.ShuffleMode result = null;
	if (result == null)
	{
		if (playlist != null)
		{
			result = playlist.shuffleMode;
		}
		else
		{
			if (audioService != null)
			{
				result = audioService.getShuffleMode ();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
	}
	return (result);
}

/**
 * Applies the mode to both the screen's list and the service's list, which may be different
 * objects, then stores its name under PLAYLIST_MODE. commit writes synchronously; a null or empty
 * prompt, as from the options menu, shows no toast.
 */
private void setShuffleMode (Playlist.ShuffleMode mode, String prompt)
{
	if (playlist != null)
	{
		playlist.shuffleMode = mode;
	}
	Playlist list = null;
	if (audioService != null)
	{
		list = audioService.getPlaylist ();
	}
	if (list != null)
	{
		list.shuffleMode = mode;
	}
	SharedPreferences sharedPreferences = getSharedPreferences ("com.mivorio.dev516441.app746245.AudioActivity", Context.MODE_PRIVATE);
	if (sharedPreferences != null)
	{
		SharedPreferences.Editor editor = sharedPreferences.edit ();
		if (editor != null)
		{
			editor.putString ("PLAYLIST_MODE", mode.name ());
			editor.commit ();
		}
	}

	if (prompt != null && prompt.length () > 0)
	{
		showToast (prompt);
	}
}

/**
 * The service is told through its own setter rather than by editing its playlist; the choice is
 * stored under REPEAT_MODE in the same preferences file as the shuffle mode.
 */
private void setRepeatMode (Playlist.RepeatMode repeatMode, String prompt)
{
	if (audioService != null)
	{
		audioService.setRepeatMode (repeatMode);
	}
	if (playlist != null)
	{
		playlist.repeatMode = repeatMode;
	}
	SharedPreferences sharedPreferences = getSharedPreferences ("com.mivorio.dev516441.app746245.AudioActivity", Context.MODE_PRIVATE);
	if (sharedPreferences != null)
	{
		SharedPreferences.Editor editor = sharedPreferences.edit ();
		if (editor != null)
		{
			editor.putString ("REPEAT_MODE", repeatMode.name ());
			editor.commit ();
		}
	}
	if (prompt != null && prompt.length () > 0)
	{
		showToast (prompt);
	}
}

/**
 * Before API 23 (M) the write-settings permission is granted at install, so this returns true;
 * from M on, Settings.System.canWrite decides.
 */
private boolean canWriteSettings ()
{
	boolean result = true;
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
	{
		result = Settings.System.canWrite (this);
	}
	return (result);
}

/**
 * Mirrors player broadcasts into the controls, but only while the service plays this screen's
 * playlist; each state change also refreshes the list so row indicators follow.
 */
public class AudioServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive (Context context, Intent intent) {
		String action = intent.getAction ();
		if (!isServicePlayingPlaylist ())
		{
			return;
		}
		if ("com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED".equals (action))
		{
			String status = intent.getStringExtra ("com.mivorio.dev516441.app746245.extra.STATE");
			// valueOf throws if the extra is missing or is not a PlaybackState name.
			AudioService.PlaybackState serviceState = AudioService.PlaybackState.valueOf (status);
			switch (serviceState)
			{
			case Playing:
			{
				updatePlayerState ();
				updatePlayPauseButtons (true);
				stopBlinking ();
				break;
			}
			case Paused:
			{
				updatePlayPauseButtons (false);
				startBlinking ();
				break;
			}
			case Preparing:
			{
				// Preparing a track resets the seek bar and time and shows the pause button before
				// playback actually starts.
				if (audioService != null)
				{
					setTrackTitle (audioService.getNowPlayingText ());
				}
				updatePlayPauseButtons (true);
				stopBlinking ();
				if (seekBar != null)
				{
					seekBar.setProgress (0);
				}
				setTimeText ("0:00");
				break;
			}
			// Clears the title after a stop. For example, statusText "Song A" becomes ""; a title
			// already showing no_track is left as it is.
			case Stopped:
			{
				resetProgress ();
				updatePlayPauseButtons (false);
				stopBlinking ();
				if (statusText != null && !statusText.equals (getString (R.string.no_track)))
				{
					setTrackTitle ("");
				}
				break;
			}
			default:
			{
				break;
			}
			}
			RecyclerView.Adapter adapter = recyclerView.getAdapter ();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged ();
			}
		}
		else if ("com.mivorio.dev516441.app746245.broadcast.POSITION_CHANGED".equals (action))
		{
			// A missing position extra counts as 0; the time text is updated even when the seek
			// bar has not been looked up.
			if (seekBar != null)
			{
				int seekPosition = intent.getIntExtra ("com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
				seekBar.setProgress (seekPosition);
				setTimeText (TimeFormatter.format (seekPosition));
			}
			else
			{
				int seekPosition = intent.getIntExtra ("com.mivorio.dev516441.app746245.extra.SEEK_POSITION", 0);
				setTimeText (TimeFormatter.format (seekPosition));
			}
		}
		else if ("com.mivorio.dev516441.app746245.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action))
		{
			String nowPlayingText = intent.getStringExtra ("com.mivorio.dev516441.app746245.extra.NOW_PLAYING_TEXT");
			// Empty text becomes no_track. While the player is stopped, new text is blanked
			// instead of shown, unless the current title already reads no_track.
			if (nowPlayingText == null || nowPlayingText.length () == 0)
			{
				nowPlayingText = getString (R.string.no_track);
			}
			else if (audioService != null && audioService.getState () == AudioService.PlaybackState.Stopped)
			{
				if (statusText != null && !statusText.equals (getString (R.string.no_track)))
				{
					nowPlayingText = "";
				}
			}
			setTrackTitle (nowPlayingText);
		}
		else if ("com.mivorio.dev516441.app746245.broadcast.ERROR".equals (action))
		{
			// Errors are shown in the title view; a broadcast without a message changes nothing.
			String errorMessage = intent.getStringExtra ("com.mivorio.dev516441.app746245.extra.ERROR_MESSAGE");
			if (errorMessage != null)
			{
				setTrackTitle (errorMessage);
			}
		}
	}
}
private AudioServiceReceiver audioServiceReceiver;

public class AudioCacheServiceReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive (Context context, Intent intent)
	{
	}
}

public class SetRingtoneReceiver extends BroadcastReceiver {
	@Override
	public void onReceive (Context context, Intent intent) {
	}
}
private SetRingtoneReceiver setRingtoneReceiver;

/**
 * Handles replies from the playlist manager: a loaded or expanded list replaces the screen's
 * playlist and is handed to the service when the service was on the same list; a failed load falls
 * back to expanding from resources; an expansion error stops the refresh spinner.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive (Context context, Intent intent) {
		String action = intent.getAction ();
		if ("com.mivorio.dev516441.app746245.Radio211431.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action))
		{
			// The match is computed before playlist is replaced, so it reflects the list the
			// screen had while the load ran; a service without a playlist counts as a match.
			boolean hasAudioService = audioService != null;
			boolean isServiceMatch = audioService != null &&
				(audioService.getPlaylist () == null || audioService.getPlaylist ().isSamePlaylist (playlist));
			boolean isServicePlayingPlaylist = hasAudioService && isServiceMatch;

			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			// Read while the old playlist is still in place, so the user's shuffle choice carries
			// over to the loaded list; repeat is always reset to OFF.
			Playlist.ShuffleMode shuffleMode = getPlaybackOrder ();

			Playlist loadedPlaylist = Radio211431_PlaylistManager.getCurrentPlaylist ();
			if (loadedPlaylist != null)
			{
				playlist = loadedPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				selectServiceTrack (playlist);
				refreshPlaylistView ();

				// Writes the loaded list back through the manager with the reapplied modes and
				// selected track.
				savePlaylist ();

				if (isServicePlayingPlaylist)
				{
					audioService.setPlaylist (playlist);
					audioService.playerType = 3;
				}
				updatePlayerState ();

				if (audioService != null && isServicePlayingPlaylist ())
				{
					if (audioService.getState () == AudioService.PlaybackState.Paused)
					{
						startBlinking ();
					}
				}
			}
		}
		else if ("com.mivorio.dev516441.app746245.Radio211431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action))
		{
			// No stored list could be used, so the list is rebuilt from the resource arrays, which
			// later produces PLAYLIST_EXPANDED.
			expandPlaylist ();
		}
		else if ("com.mivorio.dev516441.app746245.Radio211431.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action))
		{
			boolean hasAudioService = audioService != null;
			boolean isServiceMatch = audioService != null &&
				(audioService.getPlaylist () == null || audioService.getPlaylist ().isSamePlaylist (playlist));
			boolean isServicePlayingPlaylist = hasAudioService && isServiceMatch;

			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			Playlist.ShuffleMode shuffleMode = getPlaybackOrder ();

			Playlist loadedPlaylist = Radio211431_PlaylistManager.getCurrentPlaylist ();
			if (loadedPlaylist != null)
			{
				playlist = loadedPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				selectServiceTrack (playlist);
				refreshPlaylistView ();

				if (isServicePlayingPlaylist)
				{
					audioService.setPlaylist (playlist);
					audioService.playerType = 3;
				}
			}
			// The spinner started by expandPlaylist is stopped whether or not a list arrived.
			stopRefreshSpinner ();
		}
		else if (!"com.mivorio.dev516441.app746245.Radio211431.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action)
			&& "com.mivorio.dev516441.app746245.Radio211431.PlaylistManager.broadcast.ERROR".equals (action))
		{
			String status = intent.getStringExtra ("com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS");
			if (status != null)
			{
				// The status extra must be a PlaylistStatus name, since valueOf throws otherwise;
				// only ERROR_EXPANDING has an effect.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf (status);
				switch (playlistStatus)
				{
				case ERROR_LOADING:
				{
					break;
				}
				case ERROR_SAVING:
				{
					break;
				}
				case ERROR_EXPANDING:
				{
					stopRefreshSpinner ();
					break;
				}
				default:
				{
					break;
				}
				}
			}
		}
	}
}

private PlaylistManagerReceiver playlistManagerReceiver;

// Select the current track in the loaded playlist.
private void selectServiceTrack (Playlist loadedPlaylist)
{
	if (audioService != null && loadedPlaylist != null)
	{
		Playlist servicePlaylist = audioService.getPlaylist ();
		if (servicePlaylist != null)
		{
			Playlist.ensureInitialized ();
			if (!servicePlaylist.equals (playlist))
			{
				// A service playing some other list is left untouched and is not given this one.
				if (!servicePlaylist.isSamePlaylist (loadedPlaylist))
				{
					return;
				}
				int position = servicePlaylist.getCurrentIndex ();
				if (position == -1 || !(AudioItem.areSame (servicePlaylist.getItem (position),
					audioService.getCurrentItem ())))
				{
					AudioItem serviceItem = audioService.getCurrentItem ();
					if (serviceItem != null)
					{
						position = loadedPlaylist.indexOf (serviceItem);
						if (position == -1)
						{
							position = loadedPlaylist.indexOf (serviceItem.url);
						}
					}
					else
					{
						position = -1;
					}
				}
				if (loadedPlaylist.isValidIndex (position))
				{
					loadedPlaylist.setCurrentIndex (position);
				}
			}
			// The service's playback state is copied onto the list so the adapter can show it on
			// the current row.
			loadedPlaylist.playbackState = audioService.getState ();
		}
		// Reached also when the service had no playlist, in which case the loaded list simply
		// becomes the service's list.
		audioService.setPlaylist (loadedPlaylist);
		audioService.playerType = 3;
	}
}

/**
 * These view references are found lazily and nulled in onStop; seekBar is looked up only by
 * resetProgress.
 */
private SeekBar seekBar;
private TextView currentTimeView;
private TextView trackTitleView;

private ImageButton playButton;
private ImageButton pauseButton;
private ImageButton stopButton;

private static final int REQUEST_SET_AS_RINGTONE = 1;
private static final int REQUEST_SET_AS_NOTIFICATION = 2;
private static final int REQUEST_SET_AS_ALARM = 3;
/**
 * -1 in both fields means no set-as request is waiting; they are always set together and cleared
 * together.
 */
private int pendingRequestCode = -1;
private int pendingItemIndex = -1;
/**
 * Refreshed from PodcastPreferences on every onStart.
 */
private PlaybackMode playerType = PlaybackMode.STREAM;

/**
 * A single toast is reused so rapid toggles replace its text instead of queueing one toast per
 * tap.
 */
private Toast toast = null;
private int textColor = 0xdfffffff;
private int accentColor = 0xdfffffff;

/**
 * Play hands the screen's playlist to the service and starts the current index, or 0 without a
 * list. Previous and next go through the service only when it plays this list; otherwise they just
 * move the selection in the local list without starting playback.
 */
@Override
public void onClick (View view)
{
	if (view != null)
	{
		int id = view.getId ();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist (playlist);
				audioService.playerType = 3;
				Intent serviceIntent =
					new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());
				serviceIntent.putExtra ("com.mivorio.dev516441.app746245.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex () : 0);
				serviceIntent.putExtra ("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
				startService (serviceIntent);
				getEventPrefix ();
				getActivityTitleForAnalytics ();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent serviceIntent =
					new Intent (audioService.getPauseAction (), null, this, audioService.getClass ());
				startService (serviceIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent serviceIntent =
					new Intent (audioService.getStopAction (), null, this, audioService.getClass ());
				startService (serviceIntent);
			}
		}
		else if (id == R.id.prev)
		{
			if (isServicePlayingPlaylist ())
			{
				Intent serviceIntent =
					new Intent (audioService.getPreviousAction (), null, this, audioService.getClass ());
				startService (serviceIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous ();
					RecyclerView.Adapter adapter = recyclerView.getAdapter ();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged ();
					}
				}
				else
				{
					Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isServicePlayingPlaylist ())
			{
				Intent serviceIntent =
					new Intent (audioService.getNextAction (), null, this, audioService.getClass ());
				startService (serviceIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next (Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter ();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged ();
					}
				}
				else
				{
					Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{ // Toggle shuffle status and save it to preferences.
			Playlist.ShuffleMode order = getPlaybackOrder ();
			// Only SEQUENTIAL turns shuffle on; any other mode turns it off.
			if (order == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode (Playlist.ShuffleMode.SHUFFLE, getString (R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, getString (R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step;
			// without a playlist the cycle starts from OFF.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode)
			{
			case OFF:
			{
				setRepeatMode (Playlist.RepeatMode.ONE_TRACK, getString (R.string.repeating_current_song));
				break;
			}
			case ONE_TRACK:
			{
				setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, getString (R.string.repeating_all_songs));
				break;
			}
			case ALL_TRACKS:
			{
				setRepeatMode (Playlist.RepeatMode.OFF, getString (R.string.repeat_is_off));
				break;
			}
			default:
			{
				break;
			}
			}
		}
	}
}

/**
 * Empty prompts are ignored.
 */
private void showToast (String prompt)
{
	if (prompt != null && prompt.length () > 0)
	{
		if (toast == null)
		{
			toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null)
		{
			toast.setText (prompt);
			toast.show ();
		}
	}
}

/**
 * The play state is honoured only when the service holds this list, so a service playing another
 * list shows the play button here; exactly one of play and pause is visible.
 */
private void updatePlayPauseButtons (boolean playing)
{
	playing = playing ? isServicePlayingPlaylist () : false;
	if (playButton == null)
	{
		playButton = (ImageButton) findViewById (R.id.play);
	}
	if (playButton != null)
	{
		if (playing)
		{
			playButton.setVisibility (View.GONE);
		}
		else
		{
			playButton.setVisibility (View.VISIBLE);
		}
	}
	if (pauseButton == null)
	{
		pauseButton = (ImageButton) findViewById (R.id.pause);
	}
	if (pauseButton != null)
	{
		if (playing)
		{
			pauseButton.setVisibility (View.VISIBLE);
		}
		else
		{
			pauseButton.setVisibility (View.GONE);
		}
	}
}

/**
 * Compares list identity through isSamePlaylist; it says nothing about whether audio is actually
 * playing.
 */
private boolean isServicePlayingPlaylist ()
{
	return (audioService != null && playlist != null && playlist.isSamePlaylist (audioService.getPlaylist ()));
}

@Override
public boolean onPrepareOptionsMenu (Menu menu)
{
	return (super.onPrepareOptionsMenu (menu));
}

// Brings the cache states of the playlist's tracks in line with the files and the player.
final class CacheSyncTask extends AsyncTask
{
	/**
	 * Must be set before execute; both background and post-execute code read the activity's fields
	 * through it.
	 */
	Radio211431 activity;

	/**
	 * Walks the playlist, stopping early if cancelled, and reports whether any cache entry changed
	 * so onPostExecute knows to redraw.
	 */
	@Override
	protected Object doInBackground (Object ... params)
	{
		boolean changed = false;
		if (activity.playlist != null && activity.audioCacheService != null)
		{
			// Both settings are read once per run and apply to every row.
			boolean storageAvailable = CacheSettings.isCacheEnabled ();
			boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled ();

			if (activity.audioService != null)
			{
				boolean isServicePlayingThisPlaylist = activity.playlist.isSamePlaylist (activity.audioService.getPlaylist ());
				// When the service plays another list, the current track is AudioItem.empty(), so
				// isSameTrack fails for every row here.
				AudioItem playingTrack = isServicePlayingThisPlaylist ? activity.audioService.getCurrentItem () : AudioItem.empty ();

				int count = activity.playlist.size ();
				for (int position = 0; position < count && !isCancelled (); ++position)
				{
					AudioItem item = activity.playlist.getItem (position);
					if (item != null)
					{
						String fromUri = item.url;
						boolean isService = item.isSameTrack (playingTrack);
						if (activity.audioCacheService.isDownloaded (fromUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem (fromUri);
							// A saved entry loses its saved flag when caching is disabled or its
							// file is gone; a downloaded but unsaved entry becomes saved if its
							// file exists, or is reset to NONE if not.
							if (cacheItem.saved)
							{
								if (!(storageAvailable && activity.cachedFileExists (cacheItem.fileName)))
								{
									activity.audioCacheService.setSaved (fromUri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (storageAvailable && activity.cachedFileExists (cacheItem.fileName))
								{
									activity.audioCacheService.setSaved (fromUri, true);
								}
								else
								{
									activity.audioCacheService.setStatus (fromUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState status = cacheItem.state;
							// A queued row is downloaded only when auto-download is allowed and
							// the item is downloadable and not a live stream.
							if (downloadAllowed && status == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable () && !item.source.isLiveStream ())
								{
									activity.audioCacheService.download (item.url);
								}
							}
							else if (status == CacheItem.CacheState.PLAYING ||
								status == CacheItem.CacheState.STREAMING)
							{
								// Any row marked PLAYING or STREAMING that is not the service's
								// current track on this list is marked STOPPED, so only one row
								// shows as active.
								if (!(isServicePlayingThisPlaylist && isService))
								{
									activity.audioCacheService.setStatus (fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The service's current row gets STREAMING, PLAYING or PAUSED from the
						// live service state; a stopped service leaves it unchanged.
						if (isServicePlayingThisPlaylist && isService)
						{
							if (activity.audioService.isPlaying ())
							{
								if (activity.audioService.isStreaming ())
								{
									activity.audioCacheService.setStatus (fromUri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.audioCacheService.setStatus (fromUri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							}
							else if (activity.audioService.isPaused ())
							{
								activity.audioCacheService.setStatus (fromUri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				// Without a player service only the saved and downloaded flags are reconciled.
				int count = activity.playlist.size ();
				for (int position = 0; position < count && !isCancelled (); ++position)
				{
					AudioItem item = activity.playlist.getItem (position);
					if (item != null)
					{
						String fromUri = item.url;
						if (activity.audioCacheService.isDownloaded (fromUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem (fromUri);
							if (cacheItem.saved)
							{
								if (!(storageAvailable && activity.cachedFileExists (cacheItem.fileName)))
								{
									activity.audioCacheService.setSaved (fromUri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (storageAvailable && activity.cachedFileExists (cacheItem.fileName))
								{
									activity.audioCacheService.setSaved (fromUri, true);
								}
								else
								{
									activity.audioCacheService.setStatus (fromUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
		}
		Boolean result = new Boolean (changed);
		return (result);
	}

	@Override
	protected void onPostExecute (Object result)
	{
		Boolean resultValue = (Boolean) result;
		// The list is redrawn only when something changed and the task was not cancelled
		// meanwhile.
		if (!isCancelled () && resultValue && activity.recyclerView != null)
		{
			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter ();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged ();
			}
		}
	}

	@Override
	protected void onCancelled ()
	{
	}
}

/**
 * False when the cache service is unbound or the name is null or empty; otherwise checks the path
 * the cache service builds for the name.
 */
private boolean cachedFileExists (String fileName)
{
	return (audioCacheService != null && fileName != null && fileName.length () > 0 &&
		new File (audioCacheService.getCachedPath (fileName)).exists ());
}

private void savePlaylist ()
{
	Intent serviceIntent = new Intent ("com.mivorio.dev516441.app746245.Radio211431.PlaylistManager.action.SAVE", null, this, Radio211431_PlaylistManager.class);
	serviceIntent.putExtra ("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211431_playlist.json");
	// The list is published through the manager's static holder before the service is started,
	// since the SAVE request carries only the file name.
	Radio211431_PlaylistManager.setCurrentPlaylist (playlist);
	startService (serviceIntent);
}

/**
 * Seeds the manager with an empty list carrying the same folder, modes and id as a resource-built
 * one, passes the resource array ids, and asks it to save after expanding. The reply comes as
 * PLAYLIST_EXPANDED or an ERROR broadcast.
 */
private void expandPlaylist ()
{
	Intent serviceIntent = new Intent ("com.mivorio.dev516441.app746245.Radio211431.PlaylistManager.action.EXPAND", null, getApplicationContext (), Radio211431_PlaylistManager.class);
	Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander (this);
	builder.folder = "Radio211431/radio_playlist_746245_516441_211431";
	builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
	builder.shuffleMode = getPlaybackOrder ();
	builder.repeatMode = Playlist.RepeatMode.OFF;
	builder.id = getClass ().getName ();
	Radio211431_PlaylistManager.setCurrentPlaylist (builder.build ());
	serviceIntent.putExtra ("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILES_RES_ID", R.array.Radio211431_track_files);
	serviceIntent.putExtra ("com.mivorio.dev516441.app746245.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio211431_track_titles);
	serviceIntent.putExtra ("com.mivorio.dev516441.app746245.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio211431_track_descriptions);
	serviceIntent.putExtra ("com.mivorio.dev516441.app746245.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio211431_track_types);
	serviceIntent.putExtra ("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211431_playlist.json");
	serviceIntent.putExtra ("com.mivorio.dev516441.app746245.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	startService (serviceIntent);
	updateRefreshMenu ();
}

/**
 * Shows the refresh spinner by expanding the menu item's action view; without a menu item yet,
 * progressPending asks onCreateOptionsMenu to do it later.
 */
private void updateRefreshMenu ()
{
	boolean tryAgain = true;
	if (refreshMenuItem != null)
	{
		MenuItemCompat.expandActionView (refreshMenuItem);
		tryAgain = false;
	}
	progressPending = tryAgain;
}

private void stopRefreshSpinner ()
{
	if (refreshMenuItem != null)
	{
		MenuItemCompat.collapseActionView (refreshMenuItem);
	}
	progressPending = false;
}

/**
 * Stores the first fully visible row, or 0 when none is fully visible (as with an empty list),
 * along with the playback state and current index, in this activity's private preferences;
 * refreshPlaylistView reads listIndex back.
 */
private void saveListState ()
{
	if (layoutManager != null)
	{
		int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition ();
		if (listPosition == -1)
		{
			listPosition = 0;
		}
		SharedPreferences sharedPreferences = getPreferences (MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit ();
			if (editor != null)
			{
				editor.putInt ("listIndex", listPosition);
				if (playlist != null)
				{
					editor.putString ("playerState", playlist.playbackState.name ());
					editor.putInt ("currentTrack", playlist.getCurrentIndex ());
				}
				editor.commit ();
			}
		}
	}
}

private void setTrackTitle (String text)
{
	// statusText is kept even when the view is missing, so it can be saved in the bundle and
	// compared against no_track later.
	statusText = text;
	if (trackTitleView == null)
	{
		trackTitleView = (TextView) findViewById (R.id.track_title);
	}
	if (trackTitleView != null)
	{
		trackTitleView.setText (text);
	}
}

private void setTimeText (String text)
{
	if (currentTimeView == null)
	{
		currentTimeView = (TextView) findViewById (R.id.time_current);
	}
	if (currentTimeView != null)
	{
		currentTimeView.setText (text);
	}
}

/**
 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
 * item is not a live stream and, for ringtones, that the device has telephony; then sends the
 * item, folder and type to SetRingtoneService. Each failed check shows its own toast.
 */
private void setTrackAs (int trackIndex, int type)
{
	if ("mounted".equals (Environment.getExternalStorageState ()))
	{
		if (playlist != null)
		{
			AudioItem item = null;
			if (playlist.isValidIndex (trackIndex))
			{
				item = playlist.getItem (trackIndex);
			}
			if (item != null)
			{
				if (!item.source.isLiveStream ())
				{
					if (hasTelephony () || type != RingtoneManager.TYPE_RINGTONE)
					{
						Intent serviceIntent = new Intent (this, SetRingtoneService.class);
						serviceIntent.putExtra ("com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra ("com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra ("com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_TYPE", type);
						startService (serviceIntent);
					}
					else
					{
						Toast errorMessage = Toast.makeText (this,
							R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						errorMessage.show ();
					}
				}
				else
				{
					Toast errorMessage = Toast.makeText (this,
						getString (R.string.unable_to_set_live_stream, getTypeLabel (type)), Toast.LENGTH_LONG);
					errorMessage.show ();
				}
			}
			else
			{
				Toast message = Toast.makeText (this,
					R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
				message.show ();
			}
		}
		else
		{
			Toast message = Toast.makeText (this,
				R.string.error_no_playlist, Toast.LENGTH_LONG);
			message.show ();
		}
	}
	else
	{
		Toast errorMessage = Toast.makeText (this,
			getString (R.string.unable_to_set_no_external_storage, getTypeLabel (type)), Toast.LENGTH_LONG);
		errorMessage.show ();
	}
}

/**
 * -1 means take the text color from the toolbar theme; if that theme attribute does not resolve,
 * the previous textColor is kept. The resulting color tints the play, pause and stop icons and
 * colors the title and time text.
 */
private void applyThemeColor (int textColor)
{
	if (textColor == -1)
	{
		int themeId = ThemeUtils.resolveThemeAttr (Radio211431.this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			Context themed = ThemeUtils.getThemedContext (this, themeId);
			textColor = ThemeUtils.getTextColor (themed);
			this.textColor = textColor;
		}
	}
	else
	{
		this.textColor = textColor;
	}
	accentColor = this.textColor;
	// accentColor starts as the text color and is replaced by the theme's secondary color when the
	// toolbar theme resolves.
	int themeId = ThemeUtils.resolveThemeAttr (Radio211431.this, R.attr.toolbar_theme);
	if (themeId != 0)
	{
		Context toolbarTheme = ThemeUtils.getThemedContext (this, themeId);
		accentColor = ThemeUtils.getSecondaryColor (toolbarTheme, this.textColor);
	}
	ImageView playButtonView = (ImageView) findViewById (R.id.play);
	if (playButtonView != null)
	{
		playButtonView.setColorFilter (this.textColor, PorterDuff.Mode.SRC_IN);
	}
	ImageView pauseButtonView = (ImageView) findViewById (R.id.pause);
	if (pauseButtonView != null)
	{
		pauseButtonView.setColorFilter (this.textColor, PorterDuff.Mode.SRC_IN);
	}
	TextView trackTitleView = (TextView) findViewById (R.id.track_title);
	if (trackTitleView != null)
	{
		trackTitleView.setTextColor (this.textColor);
	}
	TextView timeCurrentView = (TextView) findViewById (R.id.time_current);
	if (timeCurrentView != null)
	{
		timeCurrentView.setTextColor (this.textColor);
	}
	ImageView stopButtonView = (ImageView) findViewById (R.id.stop);
	if (stopButtonView != null)
	{
		stopButtonView.setColorFilter (this.textColor, PorterDuff.Mode.SRC_IN);
	}
}

/**
 * Creates the adapter on first use, otherwise swaps in the current playlist, then restores the
 * saved scroll row. Once both playlist and service exist it settles auto-play: an explicit track
 * wins over the default first track.
 */
private void refreshPlaylistView ()
{
	if (recyclerView == null)
	{
		return;
	}
	else
	{ // update views
		if (recyclerView.getAdapter () == null)
		{
			recyclerView.setAdapter (new PlaylistAdapter
				(this, this, this, playlist, R.layout.audio_list_row_radio211431));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();
			if (adapter != null)
			{
				adapter.setPlaylist (playlist);
			}
		}

// Restore the saved scroll position.
		SharedPreferences sharedPreferences = getPreferences (MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			int listPosition = sharedPreferences.getInt ("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition (listPosition);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isServicePlayingThisPlaylist = playlist.isSamePlaylist (audioService.getPlaylist ());
				// Plays only when the service is stopped, or paused on another list. For example,
				// a service paused on this same list keeps its paused track instead of jumping to
				// the requested one.
				if (audioService.isStopped () || (audioService.isPaused () && !isServicePlayingThisPlaylist))
				{
					playTrack (autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean isServicePlayingThisPlaylist = playlist.isSamePlaylist (audioService.getPlaylist ());
				if (audioService.isStopped () || (audioService.isPaused () && !isServicePlayingThisPlaylist))
				{
					playTrack (0);
				}
			}
			else
			{
				// Neither auto-play request is pending, so there is nothing to clear.
				return;
			}
			autoPlayPending = false;
		}
	}
}

@Override
protected void onRestart ()
{
	super.onRestart ();
	if (playlistExpandable)
	{
		AdManager.refresh ();
	}
}

/**
 * Inflates the menu, pins the share item to the bar or removes it, and keeps the refresh item only
 * for expandable lists; a spinner requested before the menu existed starts now.
 */
@Override
public boolean onCreateOptionsMenu (Menu menu)
{
	MenuInflater inflater = getMenuInflater ();
	inflater.inflate (R.menu.radio_list_options_menu, menu);
	if (shareMenuShown)
	{
		MenuItem menuItem = menu.findItem (R.id.share);
		if (menuItem != null)
		{
			menuItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (menuItem != null)
			{
				menuItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon (R.drawable.ic_share_black_24dp);
			}
		}
	}
	else
	{
		menu.removeItem (R.id.share);
	}
	if (refreshNeeded)
	{
		refreshMenuItem = menu.findItem (R.id.refresh);
		if (progressPending)
		{
			updateRefreshMenu ();
		}
	}
	else
	{
		refreshMenuItem = null;
		menu.removeItem (R.id.refresh);
	}
	return (super.onCreateOptionsMenu (inflater, menu, false));
}

// Service connections

private AudioService audioService;
/**
 * Bound service instances; audioService stays set after unbinding in onStop and is cleared only in
 * onDestroy.
 */
private AudioCacheService audioCacheService;

private boolean cacheBound;

/**
 * serviceBound is true once connected; serviceBindRequested covers the gap between bindService and
 * the connection callback. Both are cleared together in onStop.
 */
private boolean serviceBound = false;
private boolean serviceBindRequested = false;

/**
 * Created with the activity on the main thread, so runnables posted from the fetch callbacks run
 * on the UI thread.
 */
private final Handler handler = new Handler ();

/**
 * On connect, the service and the screen agree on one list: if the service already holds a
 * non-empty copy of this list, the screen adopts the service's object; if it holds nothing or an
 * empty list, the screen's list is handed over. A non-empty different list is left alone. The
 * auto-play request is settled afterwards.
 */
private ServiceConnection playerConnection = new ServiceConnection () {
	@Override
	public void onServiceConnected (ComponentName className, IBinder service) {
		audioService = (AudioService) ((ServiceBinder) service).serviceReference.get ();
		serviceBound = true;
		updatePlayerState ();
		if (audioService != null && isServicePlayingPlaylist ())
		{
			if (audioService.getState () == AudioService.PlaybackState.Paused)
			{
				startBlinking ();
			}
		}
		if (playlist != null && audioService != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist ();
			if (servicePlaylist != null && servicePlaylist.size () != 0)
			{
				if (playlist.isSamePlaylist (servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay (false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();
					if (adapter != null)
					{
						adapter.setPlaylist (servicePlaylist);
					}
				}
			}
			else
			{
				audioService.setPlaylist (playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay (false);
			}
			// For example, a stopped service, or one paused on another list, may start the
			// requested track; a service playing or paused on this list is left as it is.
			boolean canPlay = audioService.isStopped () || (audioService.isPaused () && !playlist.isSamePlaylist (audioService.getPlaylist ()));
			if (autoPlayTrack >= 0)
			{
				if (canPlay)
				{
					playTrack (autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
				return;
			}
			else if (autoPlayPending)
			{
				if (canPlay)
				{
					playTrack (0);
				}
				autoPlayPending = false;
			}
		}
	}

	@Override
	public void onServiceDisconnected (ComponentName className) { serviceBound = false; }
};

private ServiceConnection cacheConnection = new ServiceConnection () {
	@Override
	public void onServiceConnected (ComponentName className, IBinder service) {
		audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get ();
		cacheBound = true;
		// The cache file name is set before the load call.
		audioCacheService.setCacheFile ("audio_cache.dat");
		audioCacheService.loadCacheIfNeeded ("Radio211431_cache.dat");
	}

	@Override
	public void onServiceDisconnected (ComponentName className)
	{
		cacheBound = false;
		audioCacheHandle = null;
	}
};

/**
 * Each tick flips the time text between visible and invisible; it runs while playback is paused
 * and stops when playback resumes or stops.
 */
private BlinkTimer blinkTimer = new BlinkTimer (new Runnable () {
	@Override
	public void run () {
		if (currentTimeView != null) {
			if (blinkVisible) {
				currentTimeView.setVisibility (View.VISIBLE);
			}
			else {
				currentTimeView.setVisibility (View.INVISIBLE);
			}
			blinkVisible = !blinkVisible;
		}
	}
});
private boolean blinkVisible = false;

private void startBlinking ()
{
	if (blinkTimer != null)
	{
		blinkTimer.start ();
	}
}

private void stopBlinking ()
{
	// Stops only when the time view is known, and leaves it visible so blinking never ends in the
	// hidden state.
	if (blinkTimer != null && currentTimeView != null)
	{
		blinkTimer.stop ();
		currentTimeView.setVisibility (View.VISIBLE);
	}
}

/**
 * Looks the seek bar up if needed, then returns it and the time text to the start.
 */
private void resetProgress ()
{
	if (seekBar == null)
	{
		seekBar = (SeekBar) findViewById (R.id.seekbar);
	}
	if (seekBar != null)
	{
		seekBar.setProgress (0);
	}
	setTimeText ("0:00");
}

/**
 * Reschedules itself every 1000 ms while the service is playing and stops once it is not; the
 * delay is posted on the seek bar when known, else on the time view. A position of -1 shows
 * "0:00", and ProgressBar clamps the -1 progress to its minimum.
 */
private Runnable progressUpdater = new Runnable () {
	@Override
	public void run () {
		if (audioService != null) {
			if (seekBar != null) {
				int songPosition = audioService.getPosition ();
				if (songPosition != -1) {
					seekBar.setProgress (songPosition);
					setTimeText (TimeFormatter.format (songPosition));
				}
				else {
					seekBar.setProgress (songPosition);
					setTimeText ("0:00");
				}
				if (audioService.isPlaying ()) {
					seekBar.postDelayed (progressUpdater, 1000);
				}
			}
			else {
				int songPosition = audioService.getPosition ();
				if (songPosition != -1) {
					setTimeText (TimeFormatter.format (songPosition));
				}
				else {
					setTimeText ("0:00");
				}
				if (audioService.isPlaying ()) {
					currentTimeView.postDelayed (progressUpdater, 1000);
				}
			}
		}
	}
};

/**
 * The row must exist in the adapter; the service gets this list with auto-play off and a PLAY
 * command for the index. The title view reference is dropped so updatePlayerState rewrites the
 * title, and a service not yet bound is bound with the same intent.
 */
private void playTrack (int index) {
	if (playlist != null) {
		playlist.setCurrentIndex (index);
	}
	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();
	AudioItem item = adapter != null ? adapter.getItem (index) : null;
	if (item != null) {
		if (audioService != null) {
			audioService.setPlaylist (playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay (false);
			Intent serviceIntent =
				new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());
			serviceIntent.putExtra ("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", index);
			startService (serviceIntent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService (serviceIntent, playerConnection, BIND_AUTO_CREATE);
			}
			else {
				updatePlayerState ();
			}
		}
	}
}

private String buildNowPlayingText (AudioItem item) {
	String followWhat = "";
	if (item != null) {
		String track = item.title;
		// For example, title "Song", album "Album" and artist "Artist" give "Song (Album,
		// Artist)", then a space and the uri if it is shareable. Without a title only the uri is
		// used. Either way a non-empty text goes into the listening_to string.
		if (track != null && track.length () > 0) {
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean hasAlbum = album != null && album.length () > 0;
			boolean hasArtist = artist != null && artist.length () > 0;
			boolean hasYear = year != null && year.length () > 0;
			if (hasAlbum || hasArtist || hasYear) {
				track += " (";
				if (hasAlbum) {
					track += album;
					if (hasArtist) {
						track += ", " + artist;
					}
					if (hasYear) {
						track += ", " + year;
					}
				}
				else if (hasArtist) {
					track += artist;
					if (hasYear) {
						track += ", " + year;
					}
				}
				else if (hasYear) {
					track += year;
				}
				track += ")";
			}
			if (item.hasUrl ()) {
				if (track.length () > 0) {
					track += " ";
				}
				track += item.url;
			}
			followWhat = track;
		}
		else {
			String source = item.url;
			if (source != null && source.length () > 0) {
				followWhat = item.url;
			}
		}
	}
	// An item with neither title nor URL, or a null item, gives an empty string, which callers
	// replace with the app name.
	String result = followWhat.length () > 0 ? getString (R.string.listening_to, followWhat) : "";
	return (result);
}

/**
 * Only the three RingtoneManager types are accepted; any other value throws.
 */
private String getTypeLabel (int type) {
	int result = R.string.ringtone;
	switch (type) {
	case RingtoneManager.TYPE_ALARM: {
		result = R.string.alarm_sound;
		break;
	}
	case RingtoneManager.TYPE_NOTIFICATION: {
		result = R.string.notification_sound;
		break;
	}
	case RingtoneManager.TYPE_RINGTONE: {
		result = R.string.ringtone;
		break;
	}
	default:
		throw new IllegalArgumentException ("Invalid type: " + type);
	}
	return (getString (result));
}

/**
 * Devices without a phone radio report PHONE_TYPE_NONE and return false; a missing
 * TelephonyManager counts as having telephony.
 */
private boolean hasTelephony ()
{
	TelephonyManager telephonyManager = (TelephonyManager) getSystemService (Context.TELEPHONY_SERVICE);
	boolean result = telephonyManager == null || telephonyManager.getPhoneType () != TelephonyManager.PHONE_TYPE_NONE;
	return (result);
}

/**
 * Shared with the adapter and, through setPlaylist, with the player service; replaced by the
 * service's copy or by lists from the manager.
 */
private Playlist playlist;

protected RecyclerView recyclerView;
protected LinearLayoutManager layoutManager;

/**
 * Non-null only while the refresh action is offered; refreshNeeded and progressPending are saved
 * in the bundle so the menu and spinner come back after a restart.
 */
private MenuItem refreshMenuItem;
private boolean progressPending;
private boolean refreshNeeded;

@Override
protected void setContentView () {
	setContentView (R.layout.audio_main);
}

private boolean shareAllowed = true;
private boolean shareMenuShown = true;

/**
 * Group ids encode the action (1 to 3 set-as, 4 share, 6 info) and each entry's item id carries
 * the row position, which onContextItemSelected reads back; the current and playing flags are
 * passed to addTrackEntries only for the service's current row on this list.
 */
@Override
public void onCreateTrackContextMenu (ContextMenu menu, int position)
{
	if (playlist != null && playlist.isValidIndex (position))
	{
		AudioItem item = playlist.getItem (position);
		if (item != null)
		{
			menu.setHeaderTitle (item.title);
			menu.add (6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle (R.string.audio_context_menu_title);
		}
		// The ringtone entry also requires telephony, matching the check in setTrackAs.
		if (ringtoneAllowed && hasTelephony ())
		{
			menu.add (REQUEST_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed)
		{
			menu.add (REQUEST_SET_AS_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed)
		{
			menu.add (REQUEST_SET_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed)
		{
			menu.add (4, position, 0, R.string.audio_context_menu_share);
		}
		if (item != null)
		{
			boolean current = audioService != null && playlist.isSamePlaylist (audioService.getPlaylist ()) && playlist.isCurrentIndex (position);
			PlaylistAdapter.addTrackEntries (menu, position, item, current, current && audioService.isPlaying (),
				audioCacheService != null ? audioCacheService.getCacheItem (item.url) : null);
		}
	}
}

@Override
public boolean onContextItemSelected (MenuItem menuItem)
{
	// Entries with item id -1 carry no row position and go to the superclass.
	int position = menuItem.getItemId ();
	if (position == -1)
	{
		return (super.onContextItemSelected (menuItem));
	}
	switch (menuItem.getGroupId ())
	{
	// Each set-as route first needs permission to write system settings and then storage
	// permission; whichever is missing is requested first, with the target kept in the pending
	// fields.
	case REQUEST_SET_AS_RINGTONE:
	{
		if (ringtoneAllowed)
		{
			if (canWriteSettings ())
			{
				requestSetAsWithPermission (REQUEST_SET_AS_RINGTONE, position);
			}
			else
			{
				requestWriteSettingsPermission (REQUEST_SET_AS_RINGTONE, position);
			}
		}
		break;
	}
	case REQUEST_SET_AS_NOTIFICATION:
	{
		if (notificationAllowed)
		{
			if (canWriteSettings ())
			{
				requestSetAsWithPermission (REQUEST_SET_AS_NOTIFICATION, position);
			}
			else
			{
				requestWriteSettingsPermission (REQUEST_SET_AS_NOTIFICATION, position);
			}
		}
		break;
	}
	case REQUEST_SET_AS_ALARM:
	{
		if (alarmAllowed)
		{
			if (canWriteSettings ())
			{
				requestSetAsWithPermission (REQUEST_SET_AS_ALARM, position);
			}
			else
			{
				requestWriteSettingsPermission (REQUEST_SET_AS_ALARM, position);
			}
		}
		break;
	}
	// Shares the row's description, or the app name when the row gives no text; the intent is
	// started only when an item was found.
	case 4:
	{
		if (shareAllowed)
		{
			Intent sendIntent = null;
			if (playlist != null)
			{
				AudioItem item = playlist.getItem (position);
				if (item != null)
				{
					String followWhat = buildNowPlayingText (item);
					if (followWhat.length () == 0)
					{
						followWhat = getString (R.string.listening_to, AppInfo.getAppName (this, appNameId));
					}
					sendIntent = new Intent (Intent.ACTION_SEND);
					sendIntent.setType ("text/plain");
					sendIntent.putExtra (Intent.EXTRA_TEXT, followWhat);
				}
				else
				{
					Toast message = Toast.makeText (this,
						R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					message.show ();
				}
			}
			else
			{
				Toast message = Toast.makeText (this,
					R.string.error_no_playlist, Toast.LENGTH_LONG);
				message.show ();
			}
			if (sendIntent != null)
			{
				startActivity (sendIntent);
				return (true);
			}
		}
		break;
	}
	// Stores the row as the pending item; showDialog(3) then makes onPrepareDialog start the
	// fetch.
	case 6:
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem (position);
			if (item != null)
			{
				item.source.isLiveStream ();
				pendingTrackItem = item;
				showDialog (3);
			}
		}
		break;
	}
	// Download then play: the PLAY intent carries the index, player type, playlist id, manager
	// prefix, optional title and a pending intent to reload the saved playlist, and is handed to
	// the cache service to fire after the download. Fresh request codes from IdGenerator keep each
	// PendingIntent distinct, because ones with equal intents and the same code would be reused.
	case 11:
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem (position);
			if (item != null && item.isDownloadable () && !item.source.isLiveStream ())
			{
				int requestCode = IdGenerator.next ();
				String title = item.title;
				Intent playIntent = new Intent ("com.mivorio.dev516441.app746245.audio.action.PLAY",
					null, this, AudioService.class);
				playIntent.putExtra ("com.mivorio.dev516441.app746245.extra.TRACK_INDEX", position);
				playIntent.putExtra ("com.mivorio.dev516441.app746245.extra.PLAYER_TYPE", 3);
				if (playlist != null)
				{
					playIntent.putExtra ("com.mivorio.dev516441.app746245.extra.PLAYLIST_ID", playlist.id);
				}
				playIntent.putExtra ("com.mivorio.dev516441.app746245.extra.PLAYLIST_MANAGER_PREFIX",
					Radio211431_PlaylistManager.getActionPrefix ());
				if (title != null && !title.isEmpty ())
				{
					playIntent.putExtra ("com.mivorio.dev516441.app746245.extra.TITLE", title);
				}
				Intent loadIntent = Radio211431_PlaylistManager.createLoadIntent (this, "Radio211431_playlist.json");
				playIntent.putExtra ("com.mivorio.dev516441.app746245.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService (this, IdGenerator.next (), loadIntent, 0));
				PendingIntent pendingPlayIntent = PendingIntent.getService (this, requestCode, playIntent, 0);
				if (pendingPlayIntent == null)
				{
					Toast.makeText (this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show ();
					return (true);
				}
				if (audioCacheService != null)
				{
					audioCacheService.startDownload (item.url, false, true, pendingPlayIntent);
				}
				else
				{
					Intent downloadIntent = new Intent ("com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD",
						null, getApplicationContext (), AudioCacheService.class);
					downloadIntent.putExtra ("com.mivorio.dev516441.app746245.extra.FROM_URI", item.url);
					downloadIntent.putExtra ("com.mivorio.dev516441.app746245.extra.AUTOPLAY", true);
					downloadIntent.putExtra ("com.mivorio.dev516441.app746245.extra.AUTOPLAY_INTENT", pendingPlayIntent);
					startService (downloadIntent);
				}
				getEventPrefix ();
				getActivityTitleForAnalytics ();
			}
		}
		break;
	}
	case 12:
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem (position);
			if (item != null && item.isDownloadable () && !item.source.isLiveStream ())
			{
				// Downloads directly through a bound cache service, or otherwise sends a DOWNLOAD
				// command with auto-play off.
				if (audioCacheService != null)
				{
					audioCacheService.download (item.url);
				}
				else
				{
					Intent downloadIntent = new Intent ("com.mivorio.dev516441.app746245.AudioCache.action.DOWNLOAD",
						null, getApplicationContext (), AudioCacheService.class);
					downloadIntent.putExtra ("com.mivorio.dev516441.app746245.extra.FROM_URI", item.url);
					downloadIntent.putExtra ("com.mivorio.dev516441.app746245.extra.AUTOPLAY", false);
					startService (downloadIntent);
				}
			}
		}
		break;
	}
	case 13:
	{
		if (playlist != null && audioCacheService != null)
		{
			AudioItem item = playlist.getItem (position);
			if (item != null)
			{
				audioCacheService.cancelDownload (item.url);
			}
		}
		break;
	}
	case 14:
	// Both groups simply play the row.
	case 15:
	{
		playTrack (position);
		getEventPrefix ();
		getActivityTitleForAnalytics ();
		break;
	}
	case 16:
	{
		// Pause and stop act only on the service's current row of this list; other rows are
		// ignored.
		if (audioService != null && playlist != null
			&& playlist.isSamePlaylist (audioService.getPlaylist ()) && playlist.isCurrentIndex (position))
		{
			audioService.playerType = 3;
			audioService.setAutoPlay (false);
			startService (new Intent (audioService.getPauseAction (), null, this, audioService.getClass ()));
		}
		break;
	}
	case 17:
	{
		if (audioService != null && playlist != null
			&& playlist.isSamePlaylist (audioService.getPlaylist ()) && playlist.isCurrentIndex (position))
		{
			audioService.playerType = 3;
			audioService.setAutoPlay (false);
			startService (new Intent (audioService.getStopAction (), null, this, audioService.getClass ()));
		}
		break;
	}
	case 18:
	{
		if (audioService != null && playlist != null)
		{
			boolean reset = false;
			// Resetting the service's current row also rewinds the player; any other row only has
			// its stored progress set to 0, which needs the cache service.
			if (playlist.isSamePlaylist (audioService.getPlaylist ()) && playlist.isCurrentIndex (position))
			{
				audioService.playerType = 3;
				audioService.setAutoPlay (false);
				audioService.resetTrack ();
				if (audioCacheService != null)
				{
					audioCacheService.setProgress2 (playlist.urlAt (position), 0);
				}
				reset = true;
			}
			else if (audioCacheService != null)
			{
				audioCacheService.setProgress2 (playlist.urlAt (position), 0);
				reset = true;
			}
			if (reset)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter ();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged ();
				}
			}
		}
		break;
	}
	case 19:
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem (position);
			if (item != null)
			{
				if (audioCacheService != null)
				{
					audioCacheService.deleteCache (item.url);
				}
				else
				{
					Intent deleteIntent = new Intent ("com.mivorio.dev516441.app746245.AudioCache.action.DELETE",
						null, getApplicationContext (), AudioCacheService.class);
					deleteIntent.putExtra ("com.mivorio.dev516441.app746245.extra.FROM_URI", item.url);
					startService (deleteIntent);
				}
			}
		}
		break;
	}
	default:
		return (super.onContextItemSelected (menuItem));
	}
	// Every handled group reports the item as consumed, even when its conditions left nothing to
	// do.
	return (true);
}

@Override
protected void onActivityResult (int requestCode, int resultCode, Intent data)
{
	// Return from the system write-settings screen: if writing is now allowed and a target is
	// pending, the flow continues with the storage permission step; otherwise the target is
	// dropped.
	if (requestCode == REQUEST_WRITE_SETTINGS)
	{
		if (canWriteSettings ())
		{
			if (pendingRequestCode != -1)
			{
				if (pendingItemIndex != -1)
				{
					requestSetAsWithPermission (pendingRequestCode, pendingItemIndex);
				}
			}
		}
		else
		{
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}
	super.onActivityResult (requestCode, resultCode, data);
}

@Override
public void onBackPressed ()
{
	super.onBackPressed ();
}

private boolean ringtoneAllowed = false;
private boolean notificationAllowed = false;
private boolean alarmAllowed = false;

@Override
public void onItemClick (int position)
{
	// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	if (position < 0)
	{
		return;
	}

	playTrack (position);
	getEventPrefix ();
	getActivityTitleForAnalytics ();
}

/**
 * Keys here must match the ones onCreate reads. The info dialog's scroll offset is read from its
 * live view only while it is showing; otherwise the field keeps its last value.
 */
@Override
public void onSaveInstanceState (Bundle outState)
{
	super.onSaveInstanceState (outState);
	if (pendingTrackItem != null)
	{
		outState.putParcelable ("GettingTrackInfo", pendingTrackItem);
	}
	outState.putString ("LastBad7Html", lastBadHtml);
	outState.putBoolean ("ShowingTrackInfo", showingTrackInfo);
	if (showingTrackInfo && trackInfoView != null)
	{
		View scrollView = trackInfoView.findViewById (R.id.scrollview);
		if (scrollView != null)
		{
			trackInfoScrollY = scrollView.getScrollY ();
			outState.putInt ("TrackInfoScrollY", trackInfoScrollY);
		}
	}
	outState.putString ("TrackInfoTitle", trackInfoTitle);
	outState.putString ("TrackInfoAlbum", trackInfoAlbum);
	outState.putString ("TrackInfoArtist", trackInfoArtist);
	outState.putString ("TrackInfoYear", trackInfoYear);
	outState.putString ("TrackInfoShoutcast", trackInfoShoutcast);
	outState.putString ("TrackInfoDescription", trackInfoDescription);
	outState.putBoolean ("StartProgressWhenActionReady", progressPending);
	outState.putBoolean ("NeedRefreshAction", refreshNeeded);
	outState.putBoolean ("PlaylistIsExpandable", playlistExpandable);
	outState.putString ("StatusText", statusText);
}

@Override
protected void onToolbarSwatchReady (int swatchColor, int titleColor)
{
	// -1 means no swatch color, leaving the controls background unchanged; the title color is
	// passed on, where -1 again means use the theme.
	if (swatchColor != -1)
	{
		toolbarColor = swatchColor;
		LinearLayout controls = (LinearLayout) findViewById (R.id.music_controls);
		if (controls != null)
		{
			controls.setBackgroundColor (toolbarColor);
		}
	}
	applyThemeColor (titleColor);
}

/**
 * Last text put in the title view; saved as StatusText and compared with the no_track string by
 * the broadcast handling.
 */
private String statusText;

}
