/*
 * Runs playback as a started and bound service: screens send PLAY, PAUSE, STOP, NEXT and PREV
 * intents to onStartCommand and may bind through LocalBinder to read state directly. Each play
 * builds a fresh MediaPlayer and prepares it asynchronously; onPrepared starts it or holds it
 * paused, and onCompletion asks the playlist for the next track. Every state change goes through
 * setState, which mirrors the state into the playlist, broadcasts it, drives the position ticker
 * and shows or removes the foreground notification. A play request for a playlist that is not
 * loaded waits until its manager broadcasts that loading finished.
 */
package com.mivorio.dev665279.app896739;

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
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist a radio screen hands over, one track at a time with MediaPlayer: web URLs
 * from the network, assets from the playlist's asset folder. It follows the repeat and play modes
 * at the end of a track, reports its state, track, text, position and errors in local broadcasts,
 * and shows a notification that reopens the owning screen while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String PREFIX = "com.mivorio.dev665279.app896739.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String CHANNEL = "audio_player";

    /**
     * The playlist a PlaylistManager loaded last, for a play request that names it.
     */
    private static volatile Playlist loadedPlaylist;

    /**
     * This value is sent as the PLAYER_TYPE extra with every STATE_CHANGED broadcast; this class
     * never changes it.
     */
    public int playerType;
    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    private boolean startPaused;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler();

    /**
     * The ticker posts itself again every second. setState removes it on each change and posts it
     * again only for Playing, and onDestroy removes it.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            broadcastPosition();
            handler.postDelayed(this, 1000L);
        }
    };

    /**
     * loadedPlaylist is volatile, so a value written from another thread is seen by
     * onStartCommand.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A loaded copy of the playlist that was expanded is out of date.
     */
    static void onPlaylistExpanded(Playlist previous) {
        // A match clears the cached copy, so the next play request for that id loads the playlist
        // again.
        if (previous.isSameAs(loadedPlaylist)) {
            loadedPlaylist = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A switch is needed only when the request names a playlist other than the current
            // one. A loaded copy with that id is adopted at once; otherwise loading is requested
            // and this request is replayed later.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                if (loadedPlaylist == null || !playlistId.equals(loadedPlaylist.id)) {
                    requestPlaylist(intent);
                    return START_NOT_STICKY;
                }
                setPlaylist(loadedPlaylist);
            }
            if (playlist != null) {
                // Without a track index, the current one is meant. If that index is the paused
                // track, the prepared player resumes instead of restarting; this is also how a
                // track prepared under startPaused begins. A negative index, such as -1, starts
                // the first track.
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
                if (state == PlayerState.Paused && index == playlist.getCurrentIndex()) {
                    player.start();
                    setState(PlayerState.Playing);
                } else {
                    play(Math.max(index, 0));
                }
            }
        } else if (ACTION_PAUSE.equals(action) && state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
            broadcastPosition();
        } else if (ACTION_STOP.equals(action)) {
            // stop releases the player and clears the track, and stopSelf then ends the service.
            stop();
            stopSelf();
        } else if ((ACTION_NEXT.equals(action) || ACTION_PREV.equals(action)) && playlist != null) {
            if (ACTION_NEXT.equals(action)) {
                playlist.moveToNext(Playlist.MoveReason.MANUAL);
            } else {
                playlist.moveToPrevious();
            }
            // play ignores an index the playlist reports as invalid.
            play(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    /**
     * Asks the PlaylistManager of a play request to load the playlist it names, and repeats the
     * request once the playlist is loaded.
     */
    private void requestPlaylist(final Intent request) {
        // The action is the manager's broadcast prefix from the request plus
        // "broadcast.PLAYLIST_LOADED", so only that manager's answer triggers the replay.
        IntentFilter loaded = new IntentFilter(request.getStringExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX") + "broadcast.PLAYLIST_LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver unregisters on the first broadcast, so the request is replayed
                // once. onStartCommand checks the id again and asks for loading anew if it still
                // does not match.
                broadcastManager.unregisterReceiver(this);
                onStartCommand(request, 0, 0);
            }
        }, loaded);
        // The request's title shows as the now-playing text while the playlist loads.
        setNowPlayingText(request.getStringExtra(PREFIX + "extra.TITLE"));
        PendingIntent load = request.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
        try {
            load.send();
        } catch (PendingIntent.CanceledException e) {
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Releasing first broadcasts Stopped for the old track and resets the playlist's position
        // before the new index is set.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        broadcastManager.sendBroadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED").addCategory(Intent.CATEGORY_DEFAULT));
        setNowPlayingText(currentItem.title);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                AssetFileDescriptor file = getAssets().openFd(currentItem.getAssetPath(playlist.audioFolder));
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // Closing the descriptor after setDataSource returns does not affect the player.
                file.close();
            } else {
                player.setDataSource(currentItem.url);
            }
            // Preparing is set before prepareAsync so the notification and listeners show the
            // track while it buffers; onPrepared or onError follows.
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Setup failures take the same path as player errors: an error broadcast naming the
            // track, then stop.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (startPaused) {
            setState(PlayerState.Paused);
        } else {
            mediaPlayer.start();
            setState(PlayerState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // moveToNext decides by the playlist's repeat and play modes. False ends playback but
        // leaves the service running.
        if (playlist.moveToNext(Playlist.MoveReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        broadcastError(getString(R.string.error_playing_track, currentItem.title));
        stop();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    /**
     * Releases the player; the position goes back to the start.
     */
    public void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (playlist != null) {
            playlist.currentPosition = 0;
        }
        // Only a real change is broadcast, so repeated releases send a single Stopped.
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The state is mirrored into the playlist, so code holding the playlist sees the same
            // state.
            playlist.playerState = newState;
        }
        broadcastManager.sendBroadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "extra.STATE", newState.name()).putExtra(PREFIX + "extra.PLAYER_TYPE", playerType));
        handler.removeCallbacks(positionTicker);
        if (newState == PlayerState.Playing) {
            handler.post(positionTicker);
        }
        if (newState == PlayerState.Stopped) {
            // Stopped drops foreground status and removes the notification. Every other state
            // refreshes the notification, so its icon follows Paused.
            stopForeground(true);
        } else {
            showNotification();
        }
    }

    private void showNotification() {
        // The notification reopens the class named by ownerClassName with fromNotification set.
        // SINGLE_TOP reuses that activity when it is already on top, and FLAG_UPDATE_CURRENT with
        // request code 0 makes each refresh replace the previous intent's extras.
        Intent open = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startForeground(R.id.audio_player_notification, new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(state == PlayerState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist.title)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }

    private void setNowPlayingText(String text) {
        // Null becomes empty, so receivers and the notification title never get null.
        nowPlayingText = text != null ? text : "";
        broadcastManager.sendBroadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
    }

    private void broadcastPosition() {
        broadcastManager.sendBroadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "extra.SEEK_POSITION", Math.max(getCurrentPosition(), 0)));
    }

    private void broadcastError(String message) {
        broadcastManager.sendBroadcast(new Intent(PREFIX + "broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    @Override
    public void onDestroy() {
        // The player is released directly instead of through releasePlayer, so no state broadcast
        // or notification change happens while the service goes away.
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    /**
     * Whether a track that finishes preparing waits, paused, instead of playing.
     */
    public void setStartPaused(boolean startPaused) {
        this.startPaused = startPaused;
    }

    /**
     * The position in seconds, or -1 when no track is loaded.
     */
    public int getCurrentPosition() {
        // Only a Playing or Paused player is asked; for example, 65400 ms gives 65.
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused)
                ? player.getCurrentPosition() / 1000 : -1;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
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

    public boolean isStreaming() {
        // True for any http(s) track, live stream or file.
        return currentItem != null && currentItem.isWebUrl();
    }

    public Playlist.PlayMode getPlayMode() {
        // With no playlist set, SEQUENTIAL is reported.
        return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * These getters let screens build intents for this service without access to the private
     * action constants.
     */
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

    public String getPrevAction() {
        return ACTION_PREV;
    }
}
