package com.mivorio.dev516441.app746245;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screens bind to it and also start it,
 * so playback survives their onStop. Commands arrive as intents with the actions from
 * getPlayAction() and its siblings. State, position, now-playing text and errors go out as local
 * broadcasts. While a track is loaded the service runs in the foreground, and its notification
 * reopens the screen that owns the playlist.
 */
public class AudioService extends Service {
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    //region actions
    private static final String ACTION_PLAY = "com.mivorio.dev516441.app746245.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev516441.app746245.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev516441.app746245.audio.action.STOP";
    private static final String ACTION_NEXT = "com.mivorio.dev516441.app746245.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.mivorio.dev516441.app746245.audio.action.PREVIOUS";
    //endregion
    //region broadcasts
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev516441.app746245.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev516441.app746245.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev516441.app746245.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev516441.app746245.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev516441.app746245.broadcast.ERROR";
    //endregion
    //region extras
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev516441.app746245.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev516441.app746245.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app746245.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev516441.app746245.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.mivorio.dev516441.app746245.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev516441.app746245.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev516441.app746245.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev516441.app746245.extra.ERROR_MESSAGE";
    //endregion

    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
    private static final long POSITION_INTERVAL_MILLIS = 1000L;

    /**
     * The live instance, so the playlist managers' static hooks can reach it. Null while no
     * service runs.
     */
    private static volatile AudioService instance;

    /** Set by the screens before every hand-over or command, and sent back with each state. */
    public int playerType;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    /** The track loaded in the player. Null while stopped. */
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean autoPlay;
    private MediaPlayer player;
    /**
     * A PLAY for a playlist the service does not hold waits here until the playlist's manager
     * has loaded it from file (see onPlaylistLoaded).
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    /** Set by a PAUSE that arrives while the track is still preparing. */
    private boolean pauseWhenPrepared;
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;

    /** Reports the position once a second for as long as the player plays. */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
                broadcast(intent);
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (pauseWhenPrepared) {
                pauseWhenPrepared = false;
                setState(PlaybackState.Paused);
                return;
            }
            mp.start();
            setState(PlaybackState.Playing);
        }
    };

    /**
     * The playlist decides what follows, by its shuffle and repeat modes. When it does not move,
     * the end of the list is reached and playback stops.
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
                startCurrentItem();
            } else {
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail(getString(R.string.selected_track_not_available));
            return true;
        }
    };

    /**
     * Called by a playlist manager, on its worker thread, when it has loaded a fresh playlist from
     * file, before it broadcasts PLAYLIST_LOADED. See adoptPlaylist.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        postAdoption(playlist);
    }

    /**
     * Called by a playlist manager, on its worker thread, with the playlist it has just expanded,
     * before it broadcasts PLAYLIST_EXPANDED. See adoptPlaylist.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        postAdoption(playlist);
    }

    private static void postAdoption(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adoptPlaylist(playlist);
                }
            });
        }
    }

    /**
     * Takes over a playlist from a playlist manager when it is the one the service plays (same
     * id), keeping the playing track's place in it, or when a PLAY waits for it.
     */
    private void adoptPlaylist(Playlist loaded) {
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = loaded;
            play(pendingTrackIndex);
        } else if (loaded.isSamePlaylist(playlist)) {
            if (currentItem != null) {
                int index = loaded.indexOf(currentItem);
                if (loaded.isValidIndex(index)) {
                    loaded.setCurrentIndex(index);
                }
            }
            playlist = loaded;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The service keeps the given object, so it shares the current index with the screen. With
     * autoplay on, a playlist handed over while nothing plays starts at its current track.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoPlay && playlist != null && state == PlaybackState.Stopped) {
            play(playlist.getCurrentIndex());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The position in ms, or -1 while no track is prepared. */
    public int getPosition() {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when the loaded track is a live stream. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.source.isLiveStream();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** Stops the current track, so the next PLAY starts it again at 0. */
    public void resetTrack() {
        stop();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from API 26 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            final NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * The screens bind with the action "...audio.action.START", which never arrives here. PLAY
     * starts TRACK_INDEX of the playlist, or resumes it when it is the paused track.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            } else if (state == PlaybackState.Preparing) {
                pauseWhenPrepared = true;
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                startCurrentItem();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                startCurrentItem();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A PLAY fired when a download finishes names its playlist. If the service does not hold that
     * playlist (the screen may be gone), the playlist's manager is asked to load it from file, and
     * the track starts once onPlaylistLoaded hands it over.
     */
    private void handlePlay(Intent intent) {
        int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = trackIndex;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        play(trackIndex);
    }

    /**
     * Makes trackIndex current, or keeps the current track (the first one if none) for an invalid
     * index, then plays it. The paused track resumes where it was.
     */
    private void play(int trackIndex) {
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(trackIndex)) {
            playlist.setCurrentIndex(trackIndex);
        } else if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
            playlist.setCurrentIndex(0);
        }
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        if (state == PlaybackState.Paused && item.isSameTrack(currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            startItem(item);
        }
    }

    private void startCurrentItem() {
        AudioItem item = playlist.getCurrentItem();
        if (item != null) {
            startItem(item);
        } else {
            stop();
        }
    }

    /** Loads the track into a new player and prepares it; onPrepared starts it. */
    private void startItem(AudioItem item) {
        releasePlayer();
        pauseWhenPrepared = false;
        currentItem = item;
        nowPlayingText = TextUtils.isEmpty(item.title) ? item.url : item.title;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        try {
            if (item.isAsset()) {
                // Asset files sit in the playlist's folder; an empty folder means the assets root.
                String path = TextUtils.isEmpty(playlist.folder) ? item.url : playlist.folder + "/" + item.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(getDataSourceUrl(item));
            }
        } catch (IOException e) {
            fail(getString(R.string.selected_track_not_available));
            return;
        }
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(textIntent);
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    /**
     * Where a track that is not an asset is read from: the copy that the audio cache downloaded
     * for the track's URL when there is one, otherwise the URL.
     */
    private String getDataSourceUrl(AudioItem item) {
        if (item.isDownloadable()) {
            File cached = new File(AudioCacheMap.EMPTY.createPath(item.url));
            if (cached.exists()) {
                return cached.getPath();
            }
        }
        return item.url;
    }

    /** Releases the player; the service forgets the track and leaves the foreground. */
    private void stop() {
        releasePlayer();
        currentItem = null;
        nowPlayingText = "";
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /** Stops first, so the message is shown after the screens have reacted to Stopped. */
    private void fail(String message) {
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Broadcasts the new state. Position updates run only while playing, and the service stays
     * in the foreground as long as a track is loaded.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            handler.post(positionUpdater);
        }
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(R.id.audio_service_notification, buildNotification());
        }
    }

    /**
     * A tap reopens the screen named by the playlist's id. "fromNotification" keeps that screen
     * from auto-playing, so it shows whatever the service is doing.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        if (playlist != null) {
            builder.setContentText(playlist.title);
            if (playlist.id != null) {
                Intent intent = new Intent();
                intent.setClassName(this, playlist.id);
                intent.putExtra("fromNotification", true);
                builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
        return builder.build();
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        stopForeground(true);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
