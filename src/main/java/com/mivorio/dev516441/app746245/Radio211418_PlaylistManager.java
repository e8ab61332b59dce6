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
 *  This service loads, expands and saves playlists. It stores its status in shared preferences
 *  and reports results through local broadcasts.
 */
public class Radio211418_PlaylistManager extends IntentService {
    /**
     *  Constants
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev516441.app746245.Radio211418.PlaylistManager.";
    /**
     * Every action and broadcast name starts with ACTION_PREFIX, which getActionPrefix exposes so
     * receivers can match all of them.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys use a different prefix from ACTION_PREFIX, so callers must use these exact
     * constants.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app746245.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app746245.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app746245.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app746245.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app746245.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app746245.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app746245.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * This preferences file holds only the "STATUS" key, so the static status queries work without
     * a service instance.
     */
    private static final String PREFS_NAME = "com.mivorio.dev516441.app746245.Radio211418.PlaylistManager";

    /**
     *  Local broadcast manager
     */
    private LocalBroadcastManager broadcastManager;

    /**
     *  Current playlist (static so it can be used by other classes)
     */
    private static Playlist currentPlaylist;

    private static volatile boolean statusSetInThisProcess;

    /**
     *  Current expander and loader (if any)
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * These fields are volatile because the worker thread in onHandleIntent writes them while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     *  Status of the current playlist
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     *  True if cancel has been requested
     */
    private volatile boolean cancelRequested;

    /**
     *  Constructor
     */
    public Radio211418_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio211418_PlaylistManager");
    }

    /**
     *  Creates an intent with the LOAD action
     *
     *  @param context
     *  @param filename path to the playlist file
     *  @return the created Intent
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio211418_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A value of 0 turns off the age check in loadPlaylist. Without this extra, onHandleIntent
        // defaults to 86,400,000 ms, which is 24 h.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
        return intent;
    }

    /**
     *  Loads a playlist
     *
     *  @param filename path to playlist file
     *  @param maxAge maximum age of playlist file in milliseconds
     *  @return playlist, or null if not loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        // The loader is kept in a field so a CANCEL arriving on the main thread can mark it
        // cancelled mid-load.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A playlist is built only while the loader reports neither cancelled nor
                // finished. Otherwise null is returned and the status is left as the caller set
                // it.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {

                    // Check age
                    final long age = now - playlistLoader.timestamp;
                    // A maxAge of 0 or less skips the check. A negative age also counts as stale.
                    // Example: maxAge 86,400,000 with loadedTimeMillis 90,000,000 ms before now
                    // gives STALE and a null result.
                    if (maxAge > 0 && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the new playlist before onHandleIntent makes it
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (final FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch must stay first or it
                // becomes unreachable and will not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     *  Gets prefix for private actions used by this class (use for broadcast receiver registration)
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     *  Sets the current playlist
     *
     *  @param playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     *  Saves playlist to file
     *
     *  @param playlist track list
     *  @param filename path to playlist file
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reusing the loader field lets onDestroy see it. onDestroy leaves the loader alone
            // while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast event
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here skips the error path below, which handles both invalid input and
                // an IOException.
                return;
            }
            catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     *  Sets playlist status
     *
     *  @param status
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is set first because broadcastError reads it for EXTRA_STATUS.
        this.status = status;
        statusSetInThisProcess = true;
        // Save status
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit blocks until written. Every caller runs on the worker thread, so the main
                // thread is not held up.
                editor.commit();
            }
        }
    }

    /**
     *  Broadcasts error message
     *
     *  @param filename filename being loaded or null
     *  @param playlistId id of the playlist concerned or null
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Broadcast error
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends whatever status the caller set just before, so setStatus must come first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     *  Gets playlist status
     *
     *  @param context
     *  @return status
     */
    private static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A status stored by an earlier process is ignored: its work died with that process.
        if (statusSetInThisProcess && prefs != null && prefs.contains("STATUS")) {
            final String statusName = prefs.getString("STATUS", status.name());
            // Stored names must match PlaylistStatus constants. If a constant is renamed, valueOf
            // throws IllegalArgumentException for a name saved earlier.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     *  Returns true if a playlist is being expanded (static so it can be used by other classes)
     *
     *  @param context
     *  @return true if a playlist is being expanded
     */
    static boolean isExpanding(final ContextWrapper context) {
        // This reads the persisted status rather than the field, so it also reflects the last
        // state recorded by a service instance that has since stopped.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     *  Gets the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     *  Returns true if a playlist is being loaded (static so it can be used by other classes)
     *
     *  @param context
     *  @return true if a playlist is being loaded or expanded
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // Expanding counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     *  Returns true if a playlist is being saved (static so it can be used by other classes)
     *
     *  @param context
     *  @return true if a playlist is being saved or expanded
     */
    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // Expanding counts as saving as well.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     *  Called after creating the Service object
     */
    @Override public void onCreate() {
        super.onCreate();

        // Get local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     *  Called when the service is destroyed
     */
    @Override public void onDestroy() {
        // Setting the state directly marks the loader cancelled. A loader used for a save is
        // skipped so a write in progress continues.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This runs on the worker thread, one queued intent at a time. CANCEL is acted on in
     * onStartCommand because here it would only run after the current job.
     */
    @Override protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Load playlist
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 86,400,000 ms, which is 24 h, when the extra is absent.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation takes precedence over any loaded result. The expander field can
                    // still hold one from an earlier EXPAND in this service instance.
                    if (cancelRequested || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();

                        // Broadcast not loaded
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is what loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING or still LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {

                        // Broadcast loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is made current before broadcasting, so receivers calling
                        // getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {

                // Save playlist
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This saves whatever is current at this moment. A null playlist yields
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_EXPAND.equals(action)) {

                // Expand playlist
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The local copy keeps the template fixed even if currentPlaylist is reassigned
                // during expansion.
                final Playlist template = currentPlaylist;
                if (template != null) {
                    final String originalPlaylistId = template.id;

                    // Get expansion info resource IDs
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so the boolean extra alone decides,
                    // and savePlaylist then rejects the null name.
                    final boolean updatePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Expand
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                        return;
                    } else if (template != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander is kept in a field so CANCEL and onDestroy can reach
                            // it.
                            playlistExpander = new Playlist.PlaylistExpander(template.id, template.title);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.folder = template.folder;
                                playlistExpander.expandMode = template.expandMode;
                                playlistExpander.creator = template.creator;
                                playlistExpander.annotation = template.annotation;
                                playlistExpander.image = template.image;
                                playlistExpander.info = template.info;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Check cancellation
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expansion, before it replaces currentPlaylist.
                        AudioService.onPlaylistExpanded(playlist);

                        // Broadcast expanded
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Save updated playlist
                        if (updatePlaylist) {
                            // A failed save overwrites EXPANDED with ERROR_SAVING after the
                            // expanded broadcast has already gone out.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    // There is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation handled in onStartCommand
            }
        }
    }

    /**
     *  Called when the service is started
     *
     *  @param intent
     *  @param flags
     *  @param startId
     *  @return flags to control the service
     */
    @Override public int onStartCommand(final Intent intent, final int flags, final int startId) {

        // Check cancel
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so it can reach
            // a job already running.
            if (ACTION_CANCEL.equals(action)) {

                // Cancel expanding or loading
                cancelRequested = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // This stops the service even if other requests are still queued.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
