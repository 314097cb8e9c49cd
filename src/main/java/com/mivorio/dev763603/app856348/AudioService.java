/*
 * Plays one playlist at a time with a MediaPlayer rebuilt for every track. It is driven by start
 * commands (play, pause, stop, previous, next) and by bound callers. Each track is prepared
 * asynchronously: onPrepared seeks, starts and enters the foreground, and onCompletion advances
 * the playlist and plays again. Every state or track change is mirrored into the playlist and sent
 * as a local broadcast. A play request for a playlist not held is parked in pendingPlaylistId and
 * pendingIndex until the loaded playlist arrives through the static hand-over methods.
 */
package com.mivorio.dev763603.app856348;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The background player the screens bind to: plays the tracks of its playlist with Android's
 * MediaPlayer and reports what it does through local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev763603.app856348.";
    private static final String EXTRA = PREFIX + "extra.";

    /**
     * Set in onCreate and cleared in onDestroy only if it still points to that instance. volatile
     * lets the static hand-over methods read it from any thread.
     */
    private static volatile AudioService running;

    /** Where playback of the next prepared track starts, in ms. */
    public int resumePosition;

    /**
     * The main-thread handler lets hand-overs from any thread change the service's fields on the
     * thread where start commands also arrive.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True from onPrepared until the next releasePlayer; it guards every call that needs a
     * prepared player.
     */
    private boolean prepared;
    private boolean cacheEnabled;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Used only while no playlist is set; once one is, the playlist's own repeatMode is read.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * The id a play request is waiting for, or null; pendingIndex is the track to start when it
     * arrives.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;

    /** A freshly loaded playlist goes to the running player when it has the same id. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** A freshly expanded playlist goes to the running player when it has the same id. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called on any thread, but the work is posted to the main thread. With no running service, or
     * a null or empty playlist, nothing happens.
     */
    private static void handOver(final Playlist loaded) {
        final AudioService service = running;
        if (service == null || loaded == null || loaded.size() == 0) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Two cases. First, the awaited playlist arrives: it replaces the one held and the
                // requested track starts. Second, a playlist isSamePlaylist with the one held: the
                // current item keeps its place when indexOf finds it, and playback is not
                // restarted.
                if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.setPlaylist(loaded);
                    // Cleared before play, so a later copy with the same id falls to the second
                    // case.
                    service.pendingPlaylistId = null;
                    service.play(service.pendingIndex);
                } else if (loaded.isSamePlaylist(service.playlist)) {
                    int index = loaded.indexOf(service.currentItem);
                    if (index != -1) {
                        loaded.setCurrentIndex(index);
                    }
                    service.setPlaylist(loaded);
                }
            }
        });
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(new NotificationChannel("audio_player",
                getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // TRACK_INDEX defaults to the playlist's current track, or to 0 when there is no
            // playlist.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Both extras must be present and the held playlist must differ by id; otherwise the
            // index refers to the playlist already held.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another screen's track: its playlist is loaded first and handed over by onPlaylistLoaded.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load drops the request and nothing plays.
                    pendingPlaylistId = null;
                }
            } else if (state == PlaybackState.Paused && playlist != null && index == playlist.getCurrentIndex()) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // Pause in any other state is ignored, so a track that is still preparing is not
            // paused.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action) && playlist != null) {
            // previous and next move the playlist's current index first; play then starts whatever
            // index the playlist settled on.
            playlist.previous();
            play(playlist.getCurrentIndex());
        } else if (getNextAction().equals(action) && playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex());
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until another
        // start command arrives.
        return START_NOT_STICKY;
    }

    /** Prepares and then plays a track of the playlist; an invalid index stops the player. */
    private void play(int index) {
        // The old player is released first, so this service holds at most one MediaPlayer.
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            // When getItem gives null for the index, playback stops and the foreground
            // notification is removed.
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        setNowPlayingText(item.title);
        // TRACK_CHANGED is sent before preparing, so listeners update even if the track then
        // fails.
        sendBroadcast("TRACK_CHANGED", null, null);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Sources are tried in order: asset, then a downloaded copy, then the URL itself. A
            // remote file streams when no usable copy exists.
            String cachedPath = cachedPath(item);
            if (item.isAsset()) {
                String folder = playlist.assetFolder;
                // Asset names are relative to assetFolder when it is set; for example, folder tour
                // and url a.mp3 open tour/a.mp3.
                AssetFileDescriptor asset = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                // MediaPlayer no longer needs the descriptor once setDataSource returns, so it is
                // closed here.
                asset.close();
            } else if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else {
                player.setDataSource(item.url);
            }
            setState(PlaybackState.Preparing);
            // The result arrives later in onPrepared or onError; the state stays Preparing until
            // then.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A source that fails synchronously takes the same path as a player error.
            fail(item);
        }
    }

    /** The downloaded copy of a track, when caching is on and the audio cache holds one. */
    private String cachedPath(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // All four must hold: caching is on, the audio_cache.dat map is registered, the item is a
        // FILE at an http(s) URL, and its record is marked saved.
        if (!cacheEnabled || cache == null || !item.isCacheable() || !cache.isCached(item.url)) {
            return null;
        }
        String path = cache.getPath(item.url);
        // A record pointing at a deleted file falls back to the URL.
        return new File(path).exists() ? path : null;
    }

    private void fail(AudioItem item) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendBroadcast("ERROR", "ERROR_MESSAGE", getString(R.string.unable_to_play, item.title));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // resumePosition is in ms; zero or less starts from the beginning. It is not reset here,
        // so it applies to later tracks too.
        if (resumePosition > 0) {
            mediaPlayer.seekTo(resumePosition);
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
        Notification notification = new NotificationCompat.Builder(this, "audio_player")
                .setContentTitle(nowPlayingText)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .build();
        // The service enters the foreground only once audio actually plays; stop removes it again.
        startForeground(R.id.audio_player_notification, notification);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The playlist picks what follows; when that index has no item, play stops.
        playlist.next(Playlist.AdvanceReason.END_OF_TRACK);
        play(playlist.getCurrentIndex());
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(currentItem);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // true also removes the playback notification.
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when no player existed, so position and duration queries answer -1.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrors the state into the playlist, so code holding only the playlist can read it.
            playlist.playbackState = newState;
        }
        sendBroadcast("STATE_CHANGED", "STATE", newState.name());
    }

    private void setNowPlayingText(String text) {
        // A null title becomes an empty string, so listeners never receive null.
        nowPlayingText = text != null ? text : "";
        sendBroadcast("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", nowPlayingText);
    }

    private void sendBroadcast(String name, String extra, String value) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extra != null) {
            intent.putExtra(EXTRA + extra, value);
        }
        // Every broadcast built here carries PLAYER_TYPE 0; POSITION_CHANGED from seekTo is built
        // separately and has no PLAYER_TYPE.
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    public void seekTo(int position) {
        // A seek before preparation is ignored and sends nothing.
        if (prepared) {
            player.seekTo(position);
            Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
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

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        // True only while a LIVE item is actually playing; a paused stream gives false.
        return isPlaying() && currentItem != null && currentItem.type.isLive();
    }

    /** In ms; -1 when no track is prepared. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Once a playlist is set, its own mode wins.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Whether a downloaded copy in the audio cache is played in place of the remote file. */
    public void setCacheEnabled(boolean enabled) {
        // Read at the next play; a track already playing keeps its source.
        cacheEnabled = enabled;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // A newer instance may already have replaced running, so only this instance's own
        // reference is cleared.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }
}
