/*
 * Tests Playlist, its builder and loader, and AudioItem, with Host's server answering the feed and
 * slow-feed URLs. The cases build a screen's playlist with its feed expanded and save and reload
 * it with its timestamp. They also cancel a build from another thread, step through tracks under
 * each repeat mode, check that shuffle reaches every track once, and round-trip an item through a
 * Parcel. numbered builds plain file playlists of any size for the stepping and shuffle cases.
 */
package com.mivorio.dev763603.app856348;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The Host starts the server, which serves the feed that the Audio427050 arrays expand.
     */
    private final Host host = new Host();
    private final Context context = host.app;

    private Playlist screenPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio427050", "playlist");
        return builder.addTracks(context, R.array.Audio427050_track_files, R.array.Audio427050_track_titles,
                R.array.Audio427050_track_descriptions, R.array.Audio427050_track_types).build();
    }

    /**
     * Builds count file tracks named track0.wav and up, with the titles also used as descriptions.
     * The repeat mode is set on the builder before build.
     */
    private static Playlist numbered(int count, Playlist.RepeatMode repeat) {
        String[] files = new String[count], titles = new String[count], types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track" + i + ".wav";
            titles[i] = "Track " + i;
            types[i] = "file";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("numbered", "playlist").withEntries(files, titles, titles, types);
        builder.repeatMode = repeat;
        return builder.build();
    }

    @Test
    public void buildsAScreensPlaylistFromItsArraysExpandingTheFeed() {
        assertTrue(Playlist.isExpandable(context, R.array.Audio427050_track_types, R.array.Audio427050_track_files));
        Playlist playlist = screenPlaylist();
        assertEquals(4, playlist.size());
        // Index 0 is a packaged asset, 1 a live entry that is not cacheable, and 2 and 3 the
        // feed's two episodes.
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals("Audio427050_track.wav", playlist.getUrl(0));
        assertTrue(playlist.getItem(1).type.isLive());
        assertFalse(playlist.getItem(1).isCacheable());
        AudioItem episode = playlist.getItem(3);
        assertEquals("Episode 2", episode.title);
        assertEquals("Episode 2 notes", episode.description);
        assertEquals(Host.BASE + "/Audio427050/episode2.wav", episode.url);
        assertTrue(episode.isCacheable());
        assertEquals(3, playlist.indexOfUrl(episode.url));
        // A freshly built playlist has no current track.
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void savesAndLoadsAPlaylistWithItsSaveTime() throws Exception {
        Playlist playlist = screenPlaylist();
        playlist.setCurrentIndex(2);
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
        saver.save(context, "Audio427050_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Audio427050_playlist.json");
        Playlist loaded = loader.load(context);
        assertNotSame(playlist, loaded);
        assertTrue(loaded.isEqualTo(playlist));
        // The timestamp written with the file is read back unchanged.
        assertEquals(saver.timestamp, loader.timestamp);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(playlist.getItem(3).description, loaded.getItem(3).description);

        // A missing file surfaces as FileNotFoundException from the reading step.
        try {
            new Playlist.PlaylistLoader().load(context, "missing.json");
            throw new AssertionError("loaded a missing file");
        } catch (FileNotFoundException expected) {
        }
        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // A loader already marked cancelled still reads the file, but yields no playlist.
        cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        cancelled.load(context, "Audio427050_playlist.json");
        assertNull(cancelled.load(context));
    }

    @Test
    public void aBuildCancelledFromAnotherThreadReportsCancelled() throws Exception {
        // The one entry is Host's slow feed, which trickles 200 spaces at Host.slowChunkDelayMs
        // each, about 4 s at 20 ms. The build is therefore still running when cancel is called.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("slow", "playlist")
                .withEntries(new String[] {Host.BASE + "/slow-feed.xml"}, new String[] {"Slow"}, new String[] {""}, new String[] {"feed"});
        // Seeded with a non-null playlist, so the final assertion proves build returned null
        // rather than never returning.
        final Playlist[] built = {numbered(1, Playlist.RepeatMode.OFF)};
        Thread worker = new Thread(() -> built[0] = builder.build());
        worker.start();
        // Waits until the build reports running, or the worker has died. The extra 100 ms puts the
        // slow request under way before cancel.
        while (!builder.isRunning() && worker.isAlive()) {
            Thread.sleep(5);
        }
        Thread.sleep(100);
        builder.cancel();
        worker.join(5000);
        assertTrue(builder.isCancelled() && builder.isFinished() && !builder.isRunning());
        assertNull(built[0]);
    }

    @Test
    public void stepsThroughTheTracksByTheRepeatMode() {
        // OFF, three tracks: previous from 2 gives 1, a manual next gives 2, and end of track at
        // the last index gives -1. previous at 0 stays at 0.
        Playlist off = numbered(3, Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        off.previous();
        assertEquals(1, off.getCurrentIndex());
        off.next(Playlist.AdvanceReason.MANUAL);
        off.next(Playlist.AdvanceReason.END_OF_TRACK);
        assertEquals(-1, off.getCurrentIndex());
        off.setCurrentIndex(0);
        off.previous();
        assertEquals(0, off.getCurrentIndex());

        // ONE_TRACK repeats the track only at end of track; a manual next still moves from 1 to 2.
        Playlist one = numbered(3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        one.next(Playlist.AdvanceReason.END_OF_TRACK);
        assertEquals(1, one.getCurrentIndex());
        one.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, one.getCurrentIndex());

        // ALL_TRACKS wraps both ways: end of track at 2 gives 0, and previous at 0 gives 2.
        Playlist all = numbered(3, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        all.next(Playlist.AdvanceReason.END_OF_TRACK);
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shuffledPlaysEveryTrackOnceStartingFromTheCurrentOne() {
        Playlist playlist = numbered(8, Playlist.RepeatMode.OFF);
        // Same build, unshuffled: both playlists start in the same order.
        Playlist copy = numbered(8, Playlist.RepeatMode.OFF);
        assertTrue(playlist.hasSameOrder(copy));
        playlist.setCurrentIndex(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // The starting index 5 counts as played. Seven manual steps must reach the other seven
        // indices, and an eighth step ends at -1.
        Set<Integer> played = new HashSet<>(Arrays.asList(5));
        for (int i = 0; i < 7; i++) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(8, played.size());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void anAudioItemSurvivesAParcelAndComparesNullSafely() {
        // Index 2 is the feed's first episode. The artist is set so the round trip covers a field
        // the builder leaves unset.
        AudioItem item = screenPlaylist().getItem(2);
        item.artist = "Band";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertEquals(item.title, copy.title);
        assertEquals("Band", copy.artist);
        assertTrue(AudioItem.sameTrack(item, copy));
        // sameTrack treats two nulls as the same track, and one null as different.
        assertFalse(AudioItem.sameTrack(null, item));
        assertTrue(AudioItem.sameTrack(null, null));
        assertFalse(item.matches(null));
    }
}
