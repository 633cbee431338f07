package com.cyvodor.olamide;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. Screens bind to it (LocalBinder) to read its
 * state and hand it their playlist, and start it with the START, PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS actions. Every change is reported through LocalBroadcastManager: STATE_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR. While a track plays the
 * service runs in the foreground with a notification.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlayerState {
        Stopped, Preparing, Playing, Paused
    }

    static final String ACTION_START = "com.cyvodor.olamide.audio.action.START";
    static final String ACTION_PLAY = "com.cyvodor.olamide.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.cyvodor.olamide.audio.action.PAUSE";
    static final String ACTION_STOP = "com.cyvodor.olamide.audio.action.STOP";
    static final String ACTION_NEXT = "com.cyvodor.olamide.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.cyvodor.olamide.audio.action.PREVIOUS";

    static final String EXTRA_TRACK_INDEX = "com.cyvodor.olamide.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.cyvodor.olamide.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.cyvodor.olamide.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.cyvodor.olamide.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = "com.cyvodor.olamide.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.cyvodor.olamide.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.cyvodor.olamide.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.cyvodor.olamide.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.cyvodor.olamide.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.cyvodor.olamide.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.cyvodor.olamide.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.cyvodor.olamide.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.cyvodor.olamide.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.cyvodor.olamide.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.cyvodor.olamide.broadcast.ERROR";

    /**
     * A track that fails to prepare or play is tried again this many times, RETRY_DELAY_MS apart,
     * before ERROR is sent. Callers reset retryCount to 0 when they start a track.
     */
    static final int MAX_RETRIES = 2;
    static final long RETRY_DELAY_MS = 1000L;

    private static final int NOTIFICATION_ID = 375795;
    private static final String NOTIFICATION_CHANNEL_ID = "com.cyvodor.olamide.audio";

    /**
     * The created instance, so the playlist manager can hand over a playlist it loaded. Read and
     * written on the main thread only.
     */
    private static AudioService runningService;

    public int retryCount;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    private boolean prepared;
    private boolean startWhenPrepared;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    private int playerType;
    /**
     * With autoPlay set, a playlist that arrives after a PLAY intent asked for it to be loaded
     * starts playing at pendingTrackIndex.
     */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private BroadcastReceiver playlistManagerReceiver;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            if (state != PlayerState.Stopped && currentItem != null) {
                prepare(currentItem);
            }
        }
    };

    /**
     * Hands a playlist the manager loaded to the running service when it plays the same playlist or
     * waits for this one. May be called from any thread.
     */
    static void playlistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /**
     * Same as playlistLoaded for a playlist the manager expanded with more tracks.
     */
    static void playlistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    private static void handOver(final Playlist newPlaylist) {
        if (newPlaylist == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (runningService != null) {
                    runningService.adoptPlaylist(newPlaylist);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        runningService = this;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(retryRunnable);
        unregisterPlaylistManagerReceiver();
        releasePlayer();
        stopForeground(true);
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playIndex(playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playIndex(playlist.previous());
            }
        }
        // START only keeps the service running.
        return START_NOT_STICKY;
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

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The track being played keeps playing; the playlist decides what follows it.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * True once the current track is prepared, until it is stopped or another track is prepared.
     */
    public boolean isPrepared() {
        return prepared;
    }

    /**
     * True while a remote track is the current one.
     */
    public boolean isStreaming() {
        return state != PlayerState.Stopped && currentItem != null && currentItem.isRemote();
    }

    /**
     * Duration in milliseconds, or -1 when no track is prepared or the player does not know it.
     */
    public int getDuration() {
        if (!prepared) {
            return -1;
        }
        int duration = player.getDuration();
        return duration > 0 ? duration : -1;
    }

    /**
     * Position in milliseconds, or -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Seeks the prepared track and reports the new position with POSITION_CHANGED.
     */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title, its URI when it has no title, or "" when there is no track.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.uri != null ? currentItem.uri : "";
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        prepared = true;
        retryCount = 0;
        if (startWhenPrepared) {
            mediaPlayer.start();
            setState(PlayerState.Playing);
        } else {
            setState(PlayerState.Paused);
        }
    }

    /**
     * The playlist picks the next track by its repeat and shuffle modes; with none left playback
     * stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        int index = playlist != null ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1;
        if (index == -1) {
            stop();
            return;
        }
        startWhenPrepared = true;
        prepare(playlist.getItem(index));
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == player) {
            failed();
        }
        // Handled, so no completion follows.
        return true;
    }

    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The track belongs to a playlist this service does not hold: it is loaded first and
            // played when the manager hands it over (adoptPlaylist).
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent == null) {
                broadcastError(getString(R.string.error_no_playlist));
                return;
            }
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            autoPlay = true;
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                broadcastNowPlayingText(title);
            }
            registerPlaylistManagerReceiver(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                dropPendingPlaylist();
                broadcastError(getString(R.string.error_no_playlist));
            }
            return;
        }
        dropPendingPlaylist();
        play(index);
    }

    /**
     * Plays the track at index. The paused current track resumes and a playing one goes on; an
     * index that is not in the playlist resumes or restarts the current track, or starts the first
     * one.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            if (state != PlayerState.Stopped) {
                resume();
                return;
            }
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : firstIndex();
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        if (state != PlayerState.Stopped && AudioItem.isSame(item, currentItem)) {
            resume();
            return;
        }
        startWhenPrepared = true;
        prepare(item);
    }

    private int firstIndex() {
        if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE && playlist.shuffleOrder != null
                && playlist.shuffleOrder.size() == playlist.size()) {
            return playlist.shuffleOrder.get(0);
        }
        return 0;
    }

    /**
     * Plays the track a NEXT or PREVIOUS moved to; -1 (no such track) leaves playback as it is.
     */
    private void playIndex(int index) {
        if (index != -1) {
            startWhenPrepared = true;
            prepare(playlist.getItem(index));
        }
    }

    private void resume() {
        startWhenPrepared = true;
        if (state == PlayerState.Paused) {
            if (prepared) {
                player.start();
                setState(PlayerState.Playing);
            } else {
                setState(PlayerState.Preparing);
            }
        }
    }

    private void pause() {
        startWhenPrepared = false;
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        } else if (state == PlayerState.Preparing) {
            // The track goes on preparing and then waits paused.
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        handler.removeCallbacks(retryRunnable);
        releasePlayer();
        startWhenPrepared = false;
        setState(PlayerState.Stopped);
        stopSelf();
    }

    /**
     * Makes item the current track and prepares it asynchronously; onPrepared starts it when
     * startWhenPrepared is set, else it waits paused. Asset tracks are read from the playlist's
     * asset folder.
     */
    private void prepare(AudioItem item) {
        handler.removeCallbacks(retryRunnable);
        releasePlayer();
        boolean changed = !AudioItem.isSame(item, currentItem);
        currentItem = item;
        if (changed) {
            Intent intent = newBroadcast(BROADCAST_TRACK_CHANGED);
            intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
            broadcastManager.sendBroadcast(intent);
            broadcastNowPlayingText(getNowPlayingText());
        }
        if (item == null) {
            stop();
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        if (startWhenPrepared) {
            setState(PlayerState.Preparing);
        }
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else if (item.isRemote()) {
                player.setDataSource(item.uri);
            } else {
                player.setDataSource(this, Uri.parse(item.uri));
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failed();
        }
    }

    /**
     * Tries the current track again after RETRY_DELAY_MS while retries are left; then stops and
     * sends ERROR.
     */
    private void failed() {
        releasePlayer();
        if (retryCount < MAX_RETRIES && currentItem != null) {
            retryCount++;
            if (state == PlayerState.Playing) {
                setState(PlayerState.Preparing);
            }
            handler.postDelayed(retryRunnable, RETRY_DELAY_MS);
            return;
        }
        String text = getNowPlayingText();
        stop();
        broadcastError(getString(R.string.error_unable_to_play, text));
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Called on the main thread with a playlist the manager loaded or expanded. A playlist the
     * service waits for is taken and, with autoPlay, started at the pending track; one that is the
     * same as the service's replaces it, keeping the playing track current and the modes.
     */
    void adoptPlaylist(Playlist newPlaylist) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.id)) {
            int index = pendingTrackIndex;
            dropPendingPlaylist();
            setPlaylist(newPlaylist);
            if (autoPlay) {
                autoPlay = false;
                retryCount = 0;
                play(index);
            }
            return;
        }
        if (playlist == null || playlist == newPlaylist || !playlist.isSameAs(newPlaylist)) {
            return;
        }
        if (currentItem != null && newPlaylist.items != null) {
            for (int i = 0; i < newPlaylist.items.size(); i++) {
                if (AudioItem.isSame(currentItem, newPlaylist.items.get(i))) {
                    newPlaylist.setCurrentIndex(i);
                    break;
                }
            }
        }
        newPlaylist.repeatMode = playlist.repeatMode;
        newPlaylist.shuffleMode = playlist.shuffleMode;
        if (newPlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE
                && (newPlaylist.shuffleOrder == null || newPlaylist.shuffleOrder.size() != newPlaylist.size())) {
            newPlaylist.shuffle();
        }
        setPlaylist(newPlaylist);
    }

    /**
     * Listens for the manager failing to load the playlist a PLAY intent waits for.
     */
    private void registerPlaylistManagerReceiver(String prefix) {
        unregisterPlaylistManagerReceiver();
        if (prefix == null) {
            return;
        }
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (pendingPlaylistId != null) {
                    dropPendingPlaylist();
                    broadcastError(getString(R.string.error_no_playlist));
                }
            }
        };
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }

    private void unregisterPlaylistManagerReceiver() {
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    private void dropPendingPlaylist() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        unregisterPlaylistManagerReceiver();
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
        updateNotification();
    }

    /**
     * Foreground with a notification while preparing or playing; paused, the notification stays
     * but the service leaves the foreground; stopped, it goes.
     */
    private void updateNotification() {
        if (state == PlayerState.Stopped) {
            stopForeground(true);
        } else if (state == PlayerState.Paused) {
            stopForeground(false);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(NOTIFICATION_ID, buildNotification());
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent contentIntent = null;
        if (launchIntent != null) {
            launchIntent.putExtra("fromNotification", true);
            contentIntent = PendingIntent.getActivity(this, 0, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        }
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(state == PlayerState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(getString(R.string.app_name))
                .setContentIntent(contentIntent)
                .setOngoing(state != PlayerState.Paused)
                .build();
    }

    private void broadcastNowPlayingText(String text) {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
