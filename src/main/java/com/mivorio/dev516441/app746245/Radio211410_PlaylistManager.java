/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome by a local broadcast. Each step records a PlaylistStatus in the
 * instance field and in private SharedPreferences. The static isLoading, isSaving and isExpanding
 * queries read that status back, but only after this process has set one. The playlist is kept in
 * a static field shared with callers through getCurrentPlaylist. EXPAND and SAVE both work on that
 * playlist and end in an error status when there is none. CANCEL is acted on in onStartCommand on
 * the main thread, so it can reach a loader or expander that the worker is still running.
 */
package com.mivorio.dev516441.app746245;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// class starts
public class Radio211410_PlaylistManager
extends IntentService
{

	// fields
	private static Playlist currentPlaylist;
	/**
	 * Static, so it is false in each new process until setStatus runs.
	 */
	private static volatile boolean statusSetInThisProcess;
	/**
	 * Volatile because the worker thread assigns loader and expander while onStartCommand and
	 * onDestroy read them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * The last status set by this instance; the error and not-loaded broadcasts copy its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Set in onCreate, before any intent is handled; its broadcasts reach only receivers in this
	 * process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	// constructors
	public Radio211410_PlaylistManager()
	{
		super("Radio211410_PlaylistManager");
	}

	// static methods
	static Intent createLoadIntent(Context context, String filename)
	{
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age
		// loads. Action names start with the getActionPrefix string, while extra keys use a
		// separate prefix that lacks the Radio211410 part.
		Intent intent = new Intent("com.mivorio.dev516441.app746245.Radio211410.PlaylistManager.action.LOAD", null, context, Radio211410_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public static String getActionPrefix()
	{
		// Every action and broadcast name in this class begins with this string.
		return "com.mivorio.dev516441.app746245.Radio211410.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		// Replaces the playlist that SAVE and EXPAND work on; the handler also overwrites it after
		// each successful load or expand.
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;	
	}

	private static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev516441.app746245.Radio211410.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// A status stored by an earlier process is ignored: its work died with that process.
			if (statusSetInThisProcess && prefs.contains("STATUS"))
			{
				// valueOf throws if the stored text is not a PlaylistStatus name; setStatus stores
				// s.name(), which maps back.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	// methods from base classes
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While SAVING, the loader is not marked cancelled, so a save in progress is left to
		// finish; the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * Intents are handled one at a time, so a CANCEL sent during a long load reaches this code
	 * only through the flags that onStartCommand sets.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			String filename;
			if ("com.mivorio.dev516441.app746245.Radio211410.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME");
				Playlist playlist;
				// Defaults to 86400000 ms, one day, when the extra is missing; createLoadIntent
				// sets it to 0.
				long maxAge = intent.getLongExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null or empty name fails at once with ERROR_LOADING and no loader is created.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked first, so a playlist returned despite a CANCEL is
					// neither stored nor broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						Intent i = new Intent();
						i.setAction("com.mivorio.dev516441.app746245.Radio211410.PlaylistManager.broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						i.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", filename);
						i.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(i);
					}
					else
					{
						Intent i = new Intent();
						i.setAction("com.mivorio.dev516441.app746245.Radio211410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING if the loader failed without throwing.
						i.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(i);
					}
				}
			}
			else if ("com.mivorio.dev516441.app746245.Radio211410.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist src = Radio211410_PlaylistManager.getCurrentPlaylist();
				if (src != null)
				{
					// Kept so the error broadcasts after the expand can still name the source
					// playlist.
					String playlistId = src.id;
					int filesResID = 0;
					int titlesResID = 0;
					int descriptionsResID = 0;
					int trackTypesResID = 0;
					// Callers must supply all four array resource IDs, because the arrays are
					// passed together to expand.
					filesResID = intent.getIntExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResID = intent.getIntExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResID = intent.getIntExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResID = intent.getIntExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null one does not, and savePlaylist
					// then ends with ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist playlist = null;
					// This catches only a CANCEL that arrived before this point; one that arrives
					// during expand is seen through expander.isCancelled below.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						playlist = null;
						broadcastError(null, src.id);
						return;
					}
					else if (src != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// Stored in the field before expand runs, so onStartCommand and
							// onDestroy can cancel it midway.
							expander = new Playlist.PlaylistExpander(src.id, src.title);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] trackTypes = res.getStringArray(trackTypesResID);
								// Copies the source playlist's attributes onto the expander so the
								// built playlist keeps them.
								expander.folder = src.folder;
								expander.expandMode = src.expandMode;
								expander.creator = src.creator;
								expander.annotation = src.annotation;
								expander.image = src.image;
								expander.info = src.info;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						// AudioService is told before the broadcast and before any save.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							Intent i = new Intent();
							i.setAction("com.mivorio.dev516441.app746245.Radio211410.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(i);
						}
						if (saveAfterExpanding)
						{
							// savePlaylist sends its own SAVED or ERROR broadcast and leaves the
							// status at SAVED or ERROR_SAVING instead of EXPANDED.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// With no current playlist there is nothing to expand, so the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev516441.app746245.Radio211410.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME");
				// A null current playlist, or a null or empty name, ends in ERROR_SAVING inside
				// savePlaylist.
				Playlist playlist = Radio211410_PlaylistManager.getCurrentPlaylist();
				savePlaylist(playlist, filename);
			}
			else if ("com.mivorio.dev516441.app746245.Radio211410.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before the load, so the load's own duration does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long fileAge = now - loader.timestamp;
					// A timestamp in the future also counts as stale. Example: with maxAge
					// 86400000 and a file saved two days earlier, fileAge is 172800000, which is
					// over the limit, so STALE is set and null returned.
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge))
					{
						// it's stale
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else
					{
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the load here, before the handler checks for
						// cancellation and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}					
				}
			}
			catch(FileNotFoundException fnf)
			{
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		Intent i;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a CANCEL during the save marks this loader; onDestroy
			// skips it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				i = new Intent();
				i.setAction("com.mivorio.dev516441.app746245.Radio211410.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(i);
				// Returns so that the success path skips the error status below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Reached on invalid input or on an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus s)
	{
		status = s;
		statusSetInThisProcess = true;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516441.app746245.Radio211410.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("STATUS", s.name());
				// commit writes synchronously, so readStatus on any thread sees the new value once
				// this returns.
				edit.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction("com.mivorio.dev516441.app746245.Radio211410.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the cause from the status name; the filename and id are added only when
		// known.
		i.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			i.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			i.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(i);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev516441.app746245.Radio211410.PlaylistManager.action.CANCEL".equals(action))
			{
				// Sets the flags the worker reads. The CANCEL intent is still queued by super and
				// does nothing in onHandleIntent.
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping the service runs onDestroy, which cancels any loader or expander that
				// is still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
