/*
 * Runs the same expand, save, load and cancel cases against each of the three screen-specific
 * playlist managers. The managers differ only in service class, action and broadcast prefix, the
 * static setter and getter for the handed-over playlist, and resource arrays, which the Manager
 * rows capture. Each case starts the manager through Host with an action intent and records every
 * broadcast from that manager. It then waits until a given number have arrived. answer reduces the
 * broadcast at that position to "SUFFIX STATUS" text for comparison.
 */
package com.mivorio.dev763603.app856348;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The same cases through each screen's playlist manager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras share one prefix across all three managers, while actions and broadcasts carry the
     * screen name.
     */
    private static final String EXTRA = "com.mivorio.dev763603.app856348.PlaylistManager.extra.";

    private final Host host = new Host();

    private static final class Manager {
        final String screen;
        final Class<? extends Service> type;
        final Consumer<Playlist> handOver;
        final Supplier<Playlist> current;
        /**
         * Always in the order files, titles, descriptions, types; expand and addTracks read them
         * by position.
         */
        final int[] arrays;

        Manager(String screen, Class<? extends Service> type, Consumer<Playlist> handOver, Supplier<Playlist> current, int... arrays) {
            this.screen = screen;
            this.type = type;
            this.handOver = handOver;
            this.current = current;
            this.arrays = arrays;
        }

        String prefix() {
            return "com.mivorio.dev763603.app856348." + screen + ".PlaylistManager.";
        }

        String file() {
            return screen + "_playlist.json";
        }
    }

    /**
     * The first manager hands over through setLoadedPlaylist, the other two through
     * setCurrentPlaylist.
     */
    private static final Manager[] MANAGERS = {
        new Manager("Audio427047", Audio427047_PlaylistManager.class, Audio427047_PlaylistManager::setLoadedPlaylist,
                Audio427047_PlaylistManager::getLoadedPlaylist, R.array.Audio427047_track_files, R.array.Audio427047_track_titles,
                R.array.Audio427047_track_descriptions, R.array.Audio427047_track_types),
        new Manager("Audio427050", Audio427050_PlaylistManager.class, Audio427050_PlaylistManager::setCurrentPlaylist,
                Audio427050_PlaylistManager::getCurrentPlaylist, R.array.Audio427050_track_files, R.array.Audio427050_track_titles,
                R.array.Audio427050_track_descriptions, R.array.Audio427050_track_types),
        new Manager("Audio427052", Audio427052_PlaylistManager.class, Audio427052_PlaylistManager::setCurrentPlaylist,
                Audio427052_PlaylistManager::getCurrentPlaylist, R.array.Audio427052_track_files, R.array.Audio427052_track_titles,
                R.array.Audio427052_track_descriptions, R.array.Audio427052_track_types),
    };

    private List<Intent> record(Manager manager) {
        // For example, the first manager's loaded broadcast is
        // "com.mivorio.dev763603.app856348.Audio427047.PlaylistManager.broadcast.PLAYLIST_LOADED".
        String broadcast = manager.prefix() + "broadcast.";
        return host.record(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED", broadcast + "PLAYLIST_EXPANDED",
                broadcast + "PLAYLIST_SAVED", broadcast + "ERROR");
    }

    private Intent action(Manager manager, String name, String filename) {
        // The intent names its service class, so Host can find or create the manager. The filename
        // may be null or empty for the cases that test that.
        return new Intent(manager.prefix() + "action." + name, null, host.app, manager.type).putExtra(EXTRA + "FILENAME", filename);
    }

    /** Sends the intent and returns the manager's answer, as "BROADCAST STATUS". */
    private String answer(Manager manager, List<Intent> received, Intent intent, int count) {
        // A null intent only waits for a broadcast still due from an earlier start.
        if (intent != null) {
            host.start(intent);
        }
        host.waitFor(() -> received.size() >= count);
        // count is the 1-based position among all broadcasts recorded for this manager in this
        // test, not among the answers to this request. For example, a broadcast ending
        // "broadcast.ERROR" with STATUS "ERROR_SAVING" yields "ERROR ERROR_SAVING".
        Intent last = received.get(count - 1);
        String status = last.getStringExtra(EXTRA + "STATUS");
        return last.getAction().substring(manager.prefix().length() + "broadcast.".length()) + (status != null ? " " + status : "");
    }

    private Intent expand(Manager manager) {
        // An empty playlist is handed over before the expand intent is built. SAVE_AFTER_EXPANDING
        // makes a PLAYLIST_SAVED broadcast follow PLAYLIST_EXPANDED.
        manager.handOver.accept(new Playlist.PlaylistBuilder(manager.screen, "playlist").build());
        return action(manager, "EXPAND", manager.file()).putExtra(EXTRA + "FILES_RES_ID", manager.arrays[0])
                .putExtra(EXTRA + "TITLES_RES_ID", manager.arrays[1]).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", manager.arrays[2])
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", manager.arrays[3]).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandsAFeedSavesItAndLoadsItBack() {
        // The player is started first, so the test can check that the expanded playlist is the
        // very object the player holds.
        AudioService player = host.start(new Intent("com.mivorio.dev763603.app856348.audio.action.START", null, host.app, AudioService.class));
        for (Manager manager : MANAGERS) {
            List<Intent> received = record(manager);
            Intent expand = expand(manager);
            player.setPlaylist(manager.current.get());
            assertEquals("PLAYLIST_EXPANDED", answer(manager, received, expand, 1));
            // Four tracks after expansion: the screen's own entries with the feed replaced by its
            // two episodes.
            assertEquals(4, manager.current.get().size());
            assertSame(manager.current.get(), player.getPlaylist());
            // The second broadcast comes from the same expand, with no new intent.
            assertEquals("PLAYLIST_SAVED", answer(manager, received, null, 2));
            assertTrue(host.app.getFileStreamPath(manager.file()).exists());

            // Clearing the handed-over playlist means the result of LOAD must come from the saved
            // file.
            manager.handOver.accept(null);
            Intent load = action(manager, "LOAD", manager.file()).putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L);
            assertEquals("PLAYLIST_LOADED", answer(manager, received, load, 3));
            assertEquals(manager.screen, received.get(2).getStringExtra(EXTRA + "PLAYLIST_ID"));
            // Index 3 is the feed's second episode, served under this screen's path.
            assertEquals(Host.BASE + "/" + manager.screen + "/episode2.wav", manager.current.get().getUrl(3));

            // A cancel that comes before the expand is handled is its only answer.
            host.start(action(manager, "CANCEL", null));
            host.start(expand(manager));
            // Broadcast 5 is the SAVE with an empty filename. Waiting for it first means the
            // cancelled expand has answered too, at position 4.
            assertEquals("ERROR ERROR_SAVING", answer(manager, received, action(manager, "SAVE", ""), 5));
            assertEquals("ERROR CANCELLED_EXPANDING", answer(manager, received, null, 4));
        }
    }

    @Test
    public void reportsAStaleOrMissingFileAsNotLoaded() throws Exception {
        for (Manager manager : MANAGERS) {
            List<Intent> received = record(manager);
            new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder(manager.screen, "playlist").build()).save(host.app, manager.file());
            // The pause makes the saved file older than the 1 ms maximum age used next.
            Thread.sleep(5);
            Intent stale = action(manager, "LOAD", manager.file()).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
            assertEquals("PLAYLIST_NOT_LOADED STALE", answer(manager, received, stale, 1));
            assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", answer(manager, received, action(manager, "LOAD", "missing.json"), 2));
        }
    }

    @Test
    public void savesTheHandedOverPlaylistAndRefusesAnEmptyFilename() throws Exception {
        for (Manager manager : MANAGERS) {
            List<Intent> received = record(manager);
            manager.handOver.accept(new Playlist.PlaylistBuilder(manager.screen, "playlist").addTracks(host.app,
                    manager.arrays[0], manager.arrays[1], manager.arrays[2], manager.arrays[3]).build());
            assertEquals("PLAYLIST_SAVED", answer(manager, received, action(manager, "SAVE", manager.file()), 1));
            // As used here, load(context, name) reads the file, and load(context) then yields the
            // playlist.
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(host.app, manager.file());
            assertEquals(4, loader.load(host.app).size());

            // An empty filename is answered with ERROR, with a status that tells saving from
            // loading.
            assertEquals("ERROR ERROR_SAVING", answer(manager, received, action(manager, "SAVE", ""), 2));
            assertEquals("ERROR ERROR_LOADING", answer(manager, received, action(manager, "LOAD", ""), 3));
        }
    }
}
