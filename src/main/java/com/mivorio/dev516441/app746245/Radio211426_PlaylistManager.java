/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome through local broadcasts. Every job records a PlaylistStatus both in a
 * field and in private SharedPreferences. The static helpers read that stored status back, but
 * only after a status has been set in the current process. A load reads a file through
 * Playlist.PlaylistLoader, rejects it as stale when it is older than a maximum age, and stores it
 * as the static current playlist. An expand builds a new playlist from string-array resources plus
 * the current playlist's metadata, and can then save it. A CANCEL intent takes effect in
 * onStartCommand on the main thread, where it flags the loader and expander.
 */
package com.mivorio.dev516441.app746245;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio211426_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev516441.app746245.Radio211426.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app746245.PlaylistManager.";

    // ACTIONS
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    // EXTRAS
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	// BROADCASTS
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Kept as a string and parsed with Long.parseLong in onHandleIntent, where it is the default
     * when a load intent carries no max-age extra.
     */
    private static final String DEFAULT_MAX_AGE_MILLISECONDS = "86400000"; // 24 hours
    private static final String PREFS_NAME = "com.mivorio.dev516441.app746245.Radio211426.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";
    
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on each expand job and read by onDestroy and onStartCommand from the main thread so
     * that a running expansion can be cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance between jobs; it is read by expand and save
     * jobs and by other classes through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Static and never reset, so stored statuses count only once this process has written one (see
     * getStatus).
     */
    private static volatile boolean statusSetInThisProcess;

	/**
	 * Helper method to create an intent for initial loading
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio211426_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the initial load
		// accepts a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the loader is cancelled or failed, when the file is stale, or when an
	 * exception is caught; only a successful load sets FRESH and notifies AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				Context context = this;
				// The time is taken before loading, so a slow load does not add to the computed
				// age.
				long now = java.lang.System.currentTimeMillis();
				loader.load(context, filename);
				if(loader.isCancelled() || loader.isFailed()) {
					return playlist;
				} else {
					long created_at = loader.timestamp;
					long age = now - created_at;
					// For example, with maxAge 86400000 a file written 3600000 ms ago passes, but
					// one written 90000000 ms ago, or with a timestamp later than now (negative
					// age), is marked STALE; a maxAge of 0 or less skips the check.
					if(maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					playlist = loader.createPlaylist(context);
					setStatus(PlaylistStatus.FRESH);
	                // AudioService receives the playlist here, before onHandleIntent stores it as
	                // current and broadcasts it.
	                AudioService.onPlaylistLoaded(playlist);
				}
			} catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Every failure path, whether a null playlist, a null or empty filename, or an IOException,
	 * falls through to ERROR_SAVING and an error broadcast that still carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}

			try {
				Context context = this;
				loader.save(context, filename);
				setStatus(PlaylistStatus.SAVED);
	            final Intent successIntent = new Intent();
	            successIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		successIntent.putExtra(EXTRA_FILENAME, filename);
	    		broadcastManager.sendBroadcast(successIntent);
	    		// Returning here is what keeps a successful save from reaching the error path
	    		// below.
	    		return;
			} catch(final IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		// The field is what broadcasts send as EXTRA_STATUS; the preference copy is what the
		// static helpers read.
		status = newStatus;
		statusSetInThisProcess = true;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
    			editor.putString(PREF_KEY_STATUS, newStatus.name());
    			// commit writes synchronously, so a getStatus call made right after this returns
    			// already sees the new value.
    			editor.commit();
            }
        }
	}

	/**
	 * The current status name is included so receivers can tell which stage failed; filename and
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlist_id != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		if(getStatus(context) == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
	static boolean isLoading(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus stat = getStatus(context);
		// EXPANDING counts as loading here, and isSaving treats it the same way, because an expand
		// job may end with a save.
		if(stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;		
	}
    
	static boolean isSaving(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus stat = getStatus(context);
		if(stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;		
	}
    
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A status stored by an earlier process is ignored: its work died with that process.
        if(statusSetInThisProcess && prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			// Only setStatus writes this key, always with an enum name(), so valueOf gets a
			// constant name back.
			result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    public Radio211426_PlaylistManager() {
        super("Radio211426_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
		// A loader that is still pending or running is marked cancelled unless the status is
		// SAVING, so a save in progress is left to finish.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;			
		}
		if(expander !=null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Long.parseLong(DEFAULT_MAX_AGE_MILLISECONDS));
        		if(filename == null || "".equals(filename)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        			return;
        		}
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // A cancel may arrive while loadPlaylist runs; it then takes priority over any
                // result, and the playlist is neither stored nor broadcast.
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
        			return;
                }
                if(playlist == null) {
                	final Intent errorIntent = new Intent();
                	errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status sent is whatever the load left behind: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING if the loader reported a failure.
                    errorIntent.putExtra(EXTRA_STATUS, status.name());
            		errorIntent.putExtra(EXTRA_FILENAME, filename);
            		broadcastManager.sendBroadcast(errorIntent);
                } else {
                    if(playlist != null) {
                        final Intent loadIntent = new Intent();
                        loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast, so receivers that
                        // call getCurrentPlaylist see the new one.
                        setCurrentPlaylist(playlist);
                		loadIntent.putExtra(EXTRA_FILENAME, filename);
                		loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                		broadcastManager.sendBroadcast(loadIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion works on the playlist already made current by a load or an earlier
            	// expand; with none, the job ends with ERROR_EXPANDING and no id.
            	Playlist playlist = getCurrentPlaylist();
            	if(playlist != null) {
                	String playlist_id = playlist.id;
                	Playlist result = null;
                    // Resource ids default to 0 when the intent lacks them; the arrays are read
                    // below with getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this check, so saving can still be requested;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    if(!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);                    	
                    }	
                	if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                	} else if(playlist!=null) {
	                    final Resources res = getResources();
	                    if(res!=null) {
	                    	expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	                    	if(expander != null) {
		                    	final String[] files = res.getStringArray(filesResId);
		                    	final String[] titles = res.getStringArray(titlesResId);
		                    	final String[] descriptions = res.getStringArray(descriptionsResId);
		                    	final String[] types = res.getStringArray(trackTypesResId);
		                    	
		                        // "clone" metadata
	                			expander.folder = playlist.folder;
	                			expander.expandMode = playlist.expandMode;
	                			expander.creator = playlist.creator;
	                			expander.annotation = playlist.annotation;
	                			expander.image = playlist.image;
	                			expander.info = playlist.info;

	                			// The four arrays and the copied metadata go into a new playlist;
	                			// the original current playlist is not changed here.
	                			result = expander.expand(files, titles, descriptions, types).build();
	                		}
	                    }
                    }
	            	// A cancel that reaches the expander during expand is reported as
	            	// CANCELLED_EXPANDING, even if a result was built.
	            	if(expander != null && expander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlist_id);
	                    return;
	            	}
	            	if(result!=null) {
	                    setStatus(PlaylistStatus.EXPANDED);
	                    // This receives the expanded result, which becomes current below.
	                    AudioService.onPlaylistExpanded(result);
	                    if(result!=null) {
	                        final Intent expandedIntent = new Intent();
	                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        setCurrentPlaylist(result);
	                		expandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
	                		broadcastManager.sendBroadcast(expandedIntent);
	                    }
	                    // The save runs on this same worker thread after the EXPANDED broadcast,
	                    // so its status replaces EXPANDED.
	                    if(saveAfterExpanding) {
	                        savePlaylist(result,filename);
	                    }
	            	} else {
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, playlist_id);
	            	}
            	} else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Do nothing here - see onStartCommand
            }
        }
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
        		if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	        		
        		}
				if(expander !=null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which also cancels any loader or expander still
				// running.
				stopSelf();
            }
        }		
		// The CANCEL intent is still queued by the superclass; onHandleIntent ignores it when it
		// comes up.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
