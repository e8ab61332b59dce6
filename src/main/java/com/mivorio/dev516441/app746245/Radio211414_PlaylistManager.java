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

/**
 * Load, expand and save requests run one at a time on the IntentService worker thread. Cancel is
 * caught in onStartCommand on the main thread, so it can act while a request is running. The
 * status is also written to shared preferences so the static helpers can report it.
 */
public class Radio211414_PlaylistManager extends IntentService {
	static final String ACTION_PREFIX="com.mivorio.dev516441.app746245.Radio211414.PlaylistManager.";
	// Extra keys use a prefix without the module name
	static final String EXTRA_PREFIX="com.mivorio.dev516441.app746245.PlaylistManager.";

	// These are action strings
	static final String ACTION_SAVE=ACTION_PREFIX+"action.SAVE";
	static final String ACTION_LOAD=ACTION_PREFIX+"action.LOAD";

	static final String ACTION_EXPAND=ACTION_PREFIX+"action.EXPAND";

	static final String ACTION_CANCEL=ACTION_PREFIX+"action.CANCEL";

	// These are broadcast action strings
	static final String BROADCAST_LOADED=ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_EXPANDED=ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_SAVED=ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_NOT_LOADED=ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR=ACTION_PREFIX+"broadcast.ERROR";

	// These are extra keys
	static final String EXTRA_FILENAME=EXTRA_PREFIX+"extra.FILENAME";

	static final String EXTRA_FILES_RES_ID=EXTRA_PREFIX+"extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID=EXTRA_PREFIX+"extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID=EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID=EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";

	static final String EXTRA_SAVE_AFTER_EXPANDING =EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS=EXTRA_PREFIX+"extra.STATUS";
	static final String EXTRA_PLAYLIST_ID=EXTRA_PREFIX+"extra.PLAYLIST_ID";

	// This stores static information so that multiple instances of PlaylistManager
	// can report on their state
	private static Playlist currentPlaylist=null;
	/**
	 * The status is read back from these preferences, not from an instance field, so it outlives
	 * any single service instance.
	 */
	private static final String PREFERENCES_NAME="com.mivorio.dev516441.app746245.Radio211414.PlaylistManager";
	private static final String PREFERENCE_STATUS="STATUS";
	private static volatile boolean statusSetInThisProcess;
	// The current status of this service
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	

	// Loader and expander for background loading and expanding
	private volatile Playlist.PlaylistLoader loader;	
	private volatile Playlist.PlaylistExpander expander;
	// Set to true if cancel requested
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio211414_PlaylistManager() {
        super("Radio211414_PlaylistManager");
    }
    /**
     * Gets the current status of playlist loading and expanding from the persistent storage.
     *
     * @param context the Service wrapper
     * @return the loading status
     */
    static PlaylistStatus getStoredStatus(final ContextWrapper context) {
    	// With no stored value the result is UNKNOWN. A stored string must be a PlaylistStatus
    	// constant name, or valueOf throws IllegalArgumentException.
    	PlaylistStatus result=PlaylistStatus.UNKNOWN;
    	SharedPreferences sp=context.getSharedPreferences(PREFERENCES_NAME,MODE_PRIVATE);
    	// A status stored by an earlier process is ignored: its work died with that process.
    	if (statusSetInThisProcess && sp!=null && sp.contains(PREFERENCE_STATUS)) result=PlaylistStatus.valueOf(sp.getString(PREFERENCE_STATUS,PlaylistStatus.UNKNOWN.name()));
    	return result;
    }
    
    /**
     * Returns true if the Playlist is loading
     *
     * @param context the context wrapper
     * @return true if the Playlist is loading
     */
    static boolean isLoading(final ContextWrapper context) {
    	PlaylistStatus status=getStoredStatus(context);
    	// EXPANDING counts as loading here and also as saving in isSaving.
    	return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
    }
    /**
     * Returns true if the Playlist is saving
     *
     * @param context the context wrapper
     * @return true if the Playlist is saving
     */
    static boolean isSaving(final ContextWrapper context) {
    	PlaylistStatus status=getStoredStatus(context);
    	return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
    }
    /**
     * Returns true if the Playlist is expanding
     *
     * @param context the context wrapper
     * @return true if the Playlist is expanding
     */
    static boolean isExpanding(final ContextWrapper context) {
    	PlaylistStatus status=getStoredStatus(context);
    	return status==PlaylistStatus.EXPANDING;
    }
    /**
     * Creates an intent that starts this service to load the Playlist in background,
     * without any limit on the age of the stored Playlist.
     * 
     * @see IntentService
     */
    static Intent createLoadIntent(final Context context,final String baseFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio211414_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, baseFileName);
        // Zero disables the age check in loadPlaylist. An intent without this extra gets the
        // one-day default in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Attempts to load the playlist from saved persistent storage.
     *
     * @param baseFileName the baseFileName used to persist the playlist on disk
     * @param maxAgeMillis the maximum age of the stored playlist, or 0 for no limit
     * @return the loaded playlist.
     */
    private Playlist loadPlaylist(final String baseFileName, final long maxAgeMillis) {
    	Playlist result=null;
    	// Loads the playlist
    	loader=new Playlist.PlaylistLoader();
		if (loader!=null) {
	    	// FileNotFoundException must be caught before IOException because it is a subclass. It
	    	// records NOT_FOUND rather than ERROR_LOADING.
	    	try {
    			// The time is taken before reading, so the time spent loading does not add to the
    			// playlist's age.
    			long now=System.currentTimeMillis();
	    		loader.load(this,baseFileName);
	    		// If the loader was cancelled or failed without throwing, no status is written
	    		// here and null is returned.
	    		if (!loader.isCancelled() && !loader.isFailed()) {
    				long age= now-loader.timestamp;
    				// A limit of 0 or less accepts any age. Example: a playlist saved 2 hours ago
    				// passes a 86400000 ms (one day) limit. A negative age, from a timestamp ahead
    				// of now, is stale unless there is no limit.
    				if (maxAgeMillis<=0 || (age >=0 && age<=maxAgeMillis)) {
    					result=loader.createPlaylist(this);
    					persistStatus(PlaylistStatus.FRESH);
    					AudioService.onPlaylistLoaded(result);
    				} else {
    					// A stale playlist is read but never handed to the audio service, and null
    					// is returned.
    					persistStatus(PlaylistStatus.STALE);
    				}
    			}
	    	} catch (FileNotFoundException e) {
	    		// Record that the playlist was not found
	    		persistStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException e) {
	    		// Record that the playlist could not be loaded
	    		e.printStackTrace();
	    		persistStatus(PlaylistStatus.ERROR_LOADING);
	    	}
    	}
    	return result;
    }
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	/**
 	 * Sets the current Playlist held in this service.
	 *
	 * @param playlist the audio playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist=playlist;
	}
	/**
	 * Gets the current Playlist held in this service.
	 *
	 * @return the audio playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Saves the given Playlist.
	 *
	 * @param playlist the audio playlist
	 * @param baseFileName the base name of the file on which to persist the playlist.
	 */
	private void savePlaylist(final Playlist playlist, final String baseFileName) {
		boolean ok=false;
		// A null playlist, or a null or empty file name, skips the write and ends in ERROR_SAVING
		// with an error broadcast.
		if (playlist!=null && baseFileName!=null && !"".equals(baseFileName)) {
			persistStatus(PlaylistStatus.SAVING);
			// The loader field is reused for saving, and onDestroy leaves it running while the
			// status is SAVING.
			loader=new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			// Save the current Playlist
			try {
				loader.save(this,baseFileName);
				ok=true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (ok) {
			persistStatus(PlaylistStatus.SAVED);
			// Send message
    		Intent broadcast=new Intent();
    		broadcast.setAction(BROADCAST_SAVED);
    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, baseFileName);
    		broadcastManager.sendBroadcast(broadcast);
		} else {
			// Send error message
			persistStatus(PlaylistStatus.ERROR_SAVING);
			// The broadcast carries ERROR_SAVING, because broadcastError reads the status field
			// just persisted.
			broadcastError( baseFileName, null);	
		}
	}
	/**
	 * Updates the field and the preferences together. commit writes synchronously, so the stored
	 * status is current before any broadcast that follows.
	 */
	private void persistStatus(final PlaylistStatus status) {
		this.status=status;
		statusSetInThisProcess=true;
    	SharedPreferences sp=getSharedPreferences(PREFERENCES_NAME,MODE_PRIVATE);
    	if (sp!=null) {
    		SharedPreferences.Editor spe=sp.edit();
    		if (spe!=null) {
    			spe.putString(PREFERENCE_STATUS, status.name());
    			spe.commit();
    		}
    	}
	}
	/**
	 * File name and playlist id are added only when non-null, so receivers must handle either
	 * being absent.
	 */
	private void broadcastError(final String baseFileName, final String playlistId) {
		Intent broadcast=new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (baseFileName!=null) broadcast.putExtra(EXTRA_FILENAME, baseFileName);
		if (playlistId !=null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);	
	}
    @Override
    public void onCreate() {
        super.onCreate();
        // Results are sent only through this in-process broadcast manager.
        broadcastManager=LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
    	// Any existent loader or expander activities must be halted
    	if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isPending() || loader.isRunning())) loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	if (expander!=null && (expander.isPending() || expander.isRunning())) expander.cancel();
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	persistStatus(PlaylistStatus.LOADING);
                final String baseFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to a maximum age of one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (baseFileName==null || "".equals(baseFileName)) {
                	// If the filename is null, loading will fail
                	persistStatus(PlaylistStatus.ERROR_LOADING);
                	// Send error message
                	broadcastError(baseFileName, null);
                } else {
                	// Loads the playlist
                	Playlist playlist= loadPlaylist(baseFileName, maxAgeMillis);
                	// If cancel was called while we were loading, report the cancellation
                	if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
                		persistStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(baseFileName, null);
                	} else if (playlist!=null) {
                		if (playlist!=null) {
                			// Loading was successful
                    		Intent broadcast=new Intent();
                    		broadcast.setAction(BROADCAST_LOADED);
                    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    		// Kept in a static field so later EXPAND and SAVE requests use this
                    		// playlist, even in a new service instance.
                    		currentPlaylist=playlist;
                			broadcast.putExtra(EXTRA_FILENAME, baseFileName);
                			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    		broadcastManager.sendBroadcast(broadcast);	    		
                		}        		
                		
                	} else {
                		Intent broadcast=new Intent();
                		broadcast.setAction(BROADCAST_NOT_LOADED);
                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                		// The status tells receivers why nothing was loaded, for example STALE,
                		// NOT_FOUND or ERROR_LOADING.
                		broadcast.putExtra(EXTRA_STATUS, status.name());
                		broadcast.putExtra(EXTRA_FILENAME, baseFileName);
                		broadcastManager.sendBroadcast(broadcast);
                	}
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	persistStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so the whole expansion uses one playlist even if
                // setCurrentPlaylist replaces it meanwhile.
                final Playlist playlist=currentPlaylist;
                if (null!=playlist) {
                    // The original id is kept for error broadcasts, because currentPlaylist is
                    // replaced by the expanded result.
                    final String unconsolidatedId=playlist.id;
                	// Resource ids of the arrays used to expand the playlist
                    final int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename=intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name disables saving. A null name does not, and the save then
                    // reports ERROR_SAVING.
                    final boolean saveAfter=!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	Playlist result=null;
                    if (cancelled) {
                    	// Stop tasks before they start
                    	persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlist.id);
                    	return;
                    } else if (playlist!=null) {
                    	Resources resources=getResources();
                    	if (resources!=null) {
                    		expander= new Playlist.PlaylistExpander(playlist.id,playlist.title);
                        	if (expander!=null) {
                        		final String[] files=resources.getStringArray(filesResId);
                           		final String[] titles =resources.getStringArray(titlesResId);
            					final String[] descriptions=resources.getStringArray(descriptionsResId);
            					final String[] trackTypes=resources.getStringArray(trackTypesResId);
                            	// Metadata not passed to the constructor is copied so the expanded
                            	// playlist keeps it.
                            	expander.folder=playlist.folder;
                            	expander.expandMode=playlist.expandMode;
                            	expander.creator=playlist.creator;
                            	expander.annotation=playlist.annotation;
                            	expander.image=playlist.image;
                            	expander.info=playlist.info;
                        		result=expander.expand(files, titles, descriptions,trackTypes).build();
                        	}
                    	}                        
                    }
                	// If cancel was called while we were expanding, report the cancellation
                	if (expander!=null && expander.isCancelled()) {
                		persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, unconsolidatedId);
                	} else if (result!=null) {
            			// Hand the expanded playlist to the audio service
            			persistStatus(PlaylistStatus.EXPANDED);
            			AudioService.onPlaylistExpanded(result);
                		if (result!=null) {
                			// Expanding was successful
                    		Intent broadcast=new Intent();
                    		broadcast.setAction(BROADCAST_EXPANDED);
                    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    		// Later SAVE requests write the expanded playlist, not the original.
                    		currentPlaylist=result;
                			broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    		broadcastManager.sendBroadcast(broadcast);	    		
                		}
                     	// Save the expanded playlist if requested
                		if (saveAfter) {
                    		// EXPANDED is persisted first, so the status then moves to SAVING and
                    		// then to SAVED or ERROR_SAVING.
                    		savePlaylist(result, filename);    		
                		}
                	}else {
                		// We were unable to expand playlist
                		persistStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, unconsolidatedId);
                	}
            		
                } else {
                	// We didn't have a current playlist
                	persistStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);                	
                }
            } else if (ACTION_SAVE.equals(action)) {
            	persistStatus(PlaylistStatus.SAVING);
                final String filename=intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist=currentPlaylist;
            	// savePlaylist persists SAVING again and turns a null playlist or file name into
            	// ERROR_SAVING.
            	savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// The cancel is not handled by this onHandleIntent but by onStartCommand
            }
        }        
    }
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			String action=intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread while onHandleIntent may be busy on the worker. The
				// volatile fields let the worker see the cancel.
				cancelled=true;
		    	if (loader!=null) loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	if (expander!=null) expander.cancel();
		    	// Stopping the service leads to onDestroy, which also halts any loader or expander
		    	// still active.
		    	stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
