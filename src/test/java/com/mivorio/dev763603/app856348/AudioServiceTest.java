/*
 * Drives AudioService under Robolectric's ShadowMediaPlayer, configured so every source lasts 1000
 * ms. Each test binds the service through its LocalBinder, gives it a playlist of "file" entries,
 * and sends control intents with a TRACK_INDEX extra. After each intent the main looper is idled
 * so the player's callbacks run before the test asserts. State, now-playing and error broadcasts
 * collect in received, and lastState reads the newest STATE extra from it.
 */
package com.mivorio.dev763603.app856348;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev763603.app856348.";

    private final Host host = new Host();
    private final List<Intent> received = host.record(P + "broadcast.STATE_CHANGED", P + "broadcast.NOW_PLAYING_TEXT_CHANGED",
            P + "broadcast.ERROR");
    private AudioService service;

    private AudioService bind(Playlist playlist) {
        // MediaInfo(1000, 0) gives every data source a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent bind = new Intent(P + "audio.action.START", null, host.app, AudioService.class);
        service = host.start(bind);
        // Swaps the started instance for the one the binder's serviceRef points at.
        service = ((LocalBinder<AudioService>) service.onBind(bind)).serviceRef.get();
        service.setPlaylist(playlist);
        return service;
    }

    /**
     * Each file string fills all three entry arrays given to withEntries, and every type is
     * "file"; the repeat mode is set before build.
     */
    private static Playlist playlist(Playlist.RepeatMode repeat, String... files) {
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "file");
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio427047", "playlist").withEntries(files, files, files, types);
        builder.repeatMode = repeat;
        return builder.build();
    }

    private void send(String action, int index) {
        host.start(new Intent(action, null, host.app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index));
        // Runs the work the intent posted, so the broadcasts are in received before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Walks backwards because only the newest state counts; returns null if no state broadcast has
     * come.
     */
    private String lastState() {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).hasExtra(P + "extra.STATE")) {
                return received.get(i).getStringExtra(P + "extra.STATE");
            }
        }
        return null;
    }

    @Test
    public void playsPausesResumesStepsAndStops() {
        bind(playlist(Playlist.RepeatMode.OFF, "Audio427047_track.wav", Host.BASE + "/Audio427047/episode1.wav"));
        send(service.getPlayAction(), 0);
        assertEquals("Playing", lastState());
        assertEquals("Audio427047_track.wav", service.getNowPlayingText());
        // The 1000 ms duration comes from the media info provider set in bind.
        assertTrue(service.isPrepared() && service.getDuration() == 1000);

        send(service.getPauseAction(), 0);
        assertEquals("Paused", lastState());
        send(service.getPlayAction(), 0);
        assertEquals("Playing", lastState());

        // Next moves to index 1, and Previous returns to index 0 while playback continues.
        send(service.getNextAction(), 0);
        assertEquals(Host.BASE + "/Audio427047/episode1.wav", service.getCurrentItem().url);
        send(service.getPreviousAction(), 0);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Playing", lastState());

        send(service.getStopAction(), 0);
        assertEquals("Stopped", lastState());
        assertTrue(service.isStopped() && !service.isPrepared());
    }

    @Test
    public void theEndOfATrackAdvancesByTheRepeatMode() {
        bind(playlist(Playlist.RepeatMode.ALL_TRACKS, Host.BASE + "/a/episode1.wav", Host.BASE + "/a/episode2.wav"));
        send(service.getPlayAction(), 1);
        // Idling 1100 ms passes the 1000 ms end of the last track, so ALL_TRACKS wraps to index 0
        // and keeps playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Playing", lastState());

        // With repeat OFF, the end of the last track stops playback instead of wrapping.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("Stopped", lastState());
    }

    @Test
    public void aTrackThatCannotBePlayedGivesAnError() {
        // The exception is registered before binding, so setting this URL as the data source
        // fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(Host.BASE + "/missing.wav"), new IOException("Not found"));
        bind(playlist(Playlist.RepeatMode.OFF, Host.BASE + "/missing.wav"));
        send(service.getPlayAction(), 0);
        // The newest broadcast must be the error, with the unable_to_play text naming the URL.
        Intent error = received.get(received.size() - 1);
        assertEquals(P + "broadcast.ERROR", error.getAction());
        assertEquals(host.app.getString(R.string.unable_to_play, Host.BASE + "/missing.wav"), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals("Stopped", lastState());
    }

    @Test
    public void anAutoPlayRequestLoadsTheOtherScreensPlaylistFirst() throws Exception {
        Playlist saved = playlist(Playlist.RepeatMode.OFF, "Audio427047_track.wav", Host.BASE + "/Audio427047/episode1.wav");
        // The saved playlist differs from the bound one, whose id is changed to Audio427050, so
        // the PLAY request below names a playlist the service does not hold.
        new Playlist.PlaylistLoader(saved).save(host.app, "Audio427047_playlist.json");
        bind(playlist(Playlist.RepeatMode.OFF, "Audio427050_track.wav")).getPlaylist().id = "Audio427050";
        Intent load = Audio427047_PlaylistManager.createLoadIntent(host.app, "Audio427047_playlist.json");
        // Carries the intent that loads the saved playlist; the service must load it before
        // starting track 1.
        host.start(new Intent(P + "audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYLIST_ID", "Audio427047")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 2, load, PendingIntent.FLAG_IMMUTABLE)));
        host.waitFor(() -> "Playing".equals(lastState()));
        assertEquals("Audio427047", service.getPlaylist().id);
        // Track 1 of the loaded playlist is its second entry.
        assertEquals(Host.BASE + "/Audio427047/episode1.wav", service.getCurrentItem().url);
    }
}
