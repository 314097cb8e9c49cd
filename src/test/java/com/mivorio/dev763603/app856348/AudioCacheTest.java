/*
 * Exercises AudioCacheService and FileDownloader under Robolectric through a Host helper. Each
 * test starts services with intents whose actions and extras carry the prefix P, records local
 * broadcasts by action, and polls with waitFor until a broadcast or state it expects appears. The
 * tests cover download with auto-play, failure cleanup, cancelling running and queued downloads,
 * deletion, saving and merging the cache index file, and FileDownloader used on its own. The
 * Host.BASE paths slow.wav, missing.wav and page.html each lead to a different outcome.
 */
package com.mivorio.dev763603.app856348;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String P = "com.mivorio.dev763603.app856348.";
    private static final String CACHE = P + "AudioCache.broadcast.";
    private static final String FD = P + "FileDownloader.broadcast.";
    /**
     * Its bytes must match the asset Audio427047_track.wav, whose size of 8044 bytes the progress
     * checks expect.
     */
    private static final String TRACK = Host.BASE + "/Audio427047/episode1.wav";

    private final Host host = new Host();

    /**
     * Callers add AUTOPLAY extras to this base request where a test needs them.
     */
    private Intent download(String url) {
        return new Intent(P + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url);
    }

    /**
     * Collects the STATUS extra of each STATUS_CHANGE broadcast in arrival order. It iterates
     * under the list's lock, so additions made under that same lock cannot interleave with the
     * copy.
     */
    private static List<String> states(List<Intent> received) {
        List<String> states = new ArrayList<>();
        synchronized (received) {
            for (Intent intent : received) {
                if ((CACHE + "STATUS_CHANGE").equals(intent.getAction())) {
                    states.add(intent.getStringExtra(P + "extra.STATUS"));
                }
            }
        }
        return states;
    }

    @Test
    public void downloadsATrackIntoTheCacheAndAutoPlaysIt() throws Exception {
        final List<Intent> received = host.record(CACHE + "STATUS_CHANGE", CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE");
        final List<Notification> progress = new ArrayList<>();
        // The auto-play intent goes to a service the host records; AudioCache START does nothing.
        Intent play = new Intent(P + "AudioCache.action.START", null, host.app, AudioCacheService.class);
        Intent request = download(TRACK).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(host.app, 1, play, PendingIntent.FLAG_IMMUTABLE));
        final AudioCacheService service = host.start(request);
        final NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        // The category is added so that progress broadcasts sent with CATEGORY_DEFAULT match this
        // filter.
        IntentFilter filter = new IntentFilter(FD + "PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the service's own receiver, so it sees the notification it just posted.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Takes a snapshot of the download notification at each progress broadcast, so the
                // first one can be checked later.
                progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, filter);
        host.waitFor(() -> Host.has(received, CACHE + "DOWNLOADED"));
        // The first progress notification already has the full track size, 8044 bytes, as its
        // maximum.
        assertEquals(8044, progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Exactly these three states, in this order, with nothing in between.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(received));
        File file = new File(service.getCachePath(TRACK));
        assertArrayEquals(Host.asset("Audio427047_track.wav"), Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(TRACK));
        assertTrue(Host.has(host.started, P + "AudioCache.action.START"));

        // A second request for a track that is already cached must be answered with
        // ALREADY_IN_CACHE.
        host.start(download(TRACK));
        host.waitFor(() -> Host.has(received, CACHE + "ALREADY_IN_CACHE"));
    }

    @Test
    public void aFailingDownloadEndsInErrorWithNoFileLeft() {
        final List<Intent> received = host.record(CACHE + "STATUS_CHANGE", CACHE + "ERROR");
        // Both a missing file and an HTML page must fail. The list is cleared for each URL so each
        // check sees only its own broadcasts.
        for (String url : new String[] {Host.BASE + "/missing.wav", Host.BASE + "/page.html"}) {
            received.clear();
            AudioCacheService service = host.start(download(url));
            host.waitFor(() -> Host.has(received, CACHE + "ERROR"));
            // Earlier states may differ by URL; only the last one, ERROR, is fixed.
            assertEquals("ERROR", states(received).get(states(received).size() - 1));
            assertFalse(new File(service.getCachePath(url)).exists());
            assertFalse(service.isCached(url));
        }
    }

    @Test
    public void cancelsARunningDownload() {
        final List<Intent> received = host.record(CACHE + "STATUS_CHANGE", FD + "CANCELLED");
        String url = Host.BASE + "/slow.wav";
        final AudioCacheService service = host.start(download(url));
        // Cancelling only after DOWNLOADING makes sure the running request is the one cancelled,
        // not a queued one.
        host.waitFor(() -> states(received).contains("DOWNLOADING"));
        service.cancelDownload(url);
        final File file = new File(service.getCachePath(url));
        // Cancelling is finished only when the broadcast has arrived, the downloader service has
        // stopped and the partial file is gone.
        host.waitFor(() -> Host.has(received, FD + "CANCELLED") && host.service(FileDownloader.class) == null && !file.exists());
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).state);
    }

    @Test
    public void cancellingOneDownloadKeepsTheQueueAndAnEarlyReturnStaysInTheBackground() {
        final List<Intent> cancels = host.record(FD + "CANCELLED");
        final List<Intent> received = host.record(CACHE + "ALREADY_IN_CACHE");
        final String slow = Host.BASE + "/slow.wav";
        final String queued = Host.BASE + "/Audio427047/episode2.wav";
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        final AudioCacheService service = host.start(download(slow));
        host.waitFor(() -> service.getCacheItem(slow).state == CacheItem.CacheState.DOWNLOADING);
        // TRACK is queued behind the slow download, and cancelling the slow one must not drop it.
        host.start(download(TRACK));
        service.cancelDownload(slow);
        host.waitFor(() -> service.isCached(TRACK) && host.service(FileDownloader.class) == null);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(slow).state);

        // This request returns early for a cached track; it must leave no download notification
        // behind.
        host.start(download(TRACK));
        host.waitFor(() -> Host.has(received, CACHE + "ALREADY_IN_CACHE"));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        host.start(download(slow));
        host.waitFor(() -> service.getCacheItem(slow).state == CacheItem.CacheState.DOWNLOADING);
        // This time the queued request is cancelled while slow.wav is still running.
        host.start(download(queued));
        service.cancelDownload(queued);
        host.waitFor(() -> service.isCached(slow) && host.service(FileDownloader.class) == null);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(queued).state);
        assertFalse(new File(service.getCachePath(queued)).exists());
        // One cancel comes from each phase; the second must name the queued URL, not the running
        // one.
        assertEquals(2, cancels.size());
        assertEquals(queued, cancels.get(1).getStringExtra(P + "extra.FROM_URI"));
        // The count reached zero after the real download that followed the early return.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void deletesACachedFileOrReportsWhyItCannot() throws Exception {
        final List<Intent> received = host.record(CACHE + "DOWNLOADED", CACHE + "DELETED", CACHE + "ERROR");
        final AudioCacheService service = host.start(download(TRACK));
        host.waitFor(() -> Host.has(received, CACHE + "DOWNLOADED"));
        File file = new File(service.getCachePath(TRACK));
        host.start(new Intent(P + "AudioCache.action.DELETE", null, host.app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", TRACK));
        host.waitFor(() -> Host.has(received, CACHE + "DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached(TRACK));

        // A path that can't be deleted: a folder with a file in it.
        service.setSaved(TRACK, true);
        // A saved track's path is turned into a non-empty folder so the delete cannot succeed.
        // deleteCache still returns true, and the failure arrives as an ERROR broadcast naming the
        // path.
        assertTrue(file.mkdirs() && new File(file, "inside").createNewFile());
        assertTrue(service.deleteCache(TRACK));
        host.waitFor(() -> Host.has(received, CACHE + "ERROR"));
        Intent error = received.get(received.size() - 1);
        assertEquals(host.app.getString(R.string.unable_to_delete_file, file.getPath()), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void keepsItsIndexInTheCurrentFileAndMergesAnOldOneOnce() throws Exception {
        final List<Intent> received = host.record(CACHE + "LOADED", CACHE + "DOWNLOADED", CACHE + "SAVED");
        // Writes an index in the old file holding one STOPPED entry, which the merge below must
        // import.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setState("http://old/track.wav", CacheItem.CacheState.STOPPED);
        old.save(host.app, "Audio427047_cache.dat");

        final AudioCacheService service = host.start(new Intent(P + "AudioCache.action.START", null, host.app, AudioCacheService.class));
        service.setCurrentFile("audio_cache.dat");
        service.mergeCache("Audio427047_cache.dat");
        host.waitFor(() -> service.hasItem("http://old/track.wav"));
        // A successful merge deletes the old index file.
        assertFalse(host.app.getFileStreamPath("Audio427047_cache.dat").exists());
        // Merging a file that is gone must start no further service, so the count of started
        // intents stays the same.
        int starts = host.started.size();
        service.mergeCache("Audio427047_cache.dat");
        host.runServices();
        assertEquals(starts, host.started.size());

        host.start(download(TRACK));
        // SAVED shows that the index was written after the download.
        host.waitFor(() -> Host.has(received, CACHE + "SAVED"));
        assertTrue(Host.has(received, CACHE + "DOWNLOADED"));

        // A new service instance reads the index back from the file.
        Host restarted = new Host();
        // A new Host and service read the same current file back and must see both the merged
        // entry and the downloaded track at the same path.
        final AudioCacheService next = restarted.start(new Intent(P + "AudioCache.action.START", null, host.app, AudioCacheService.class));
        next.setCurrentFile("audio_cache.dat");
        restarted.waitFor(() -> next.isCached(TRACK));
        assertTrue(next.hasItem("http://old/track.wav"));
        assertEquals(service.getCachePath(TRACK), next.getCachePath(TRACK));
    }

    @Test
    public void fileDownloaderFetchesAUrlToAPathAndCancelsTheRunningRequest() throws Exception {
        final List<Intent> received = host.record(FD + "PROGRESS", FD + "DOWNLOADED", FD + "CANCELLED", FD + "ERROR");
        File target = new File(host.app.getFilesDir(), "episode.wav");
        host.start(new Intent(host.app, FileDownloader.class).putExtra(P + "extra.FROM_URI", TRACK)
                .putExtra(P + "extra.TO_PATH", target.getPath()));
        host.waitFor(() -> Host.has(received, FD + "DOWNLOADED"));
        // The first PROGRESS broadcast reports 8044 bytes, the full size of this track.
        assertEquals(8044, received.get(0).getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertArrayEquals(Host.asset("Audio427047_track.wav"), Files.readAllBytes(target.toPath()));

        File slow = new File(host.app.getFilesDir(), "slow.wav");
        String url = Host.BASE + "/slow.wav";
        host.start(new Intent(host.app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.TO_PATH", slow.getPath()));
        // Waiting until the target file exists means the cancel reaches a download that is already
        // running.
        host.waitFor(slow::exists);
        host.start(new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url));
        host.waitFor(() -> Host.has(received, FD + "CANCELLED") && !slow.exists());
        assertEquals(url, received.get(received.size() - 1).getStringExtra(P + "extra.FROM_URI"));

        // A request with no extras at all is answered with an error.
        host.start(new Intent(host.app, FileDownloader.class));
        host.waitFor(() -> Host.has(received, FD + "ERROR"));
        // With no FROM_URI or TO_PATH, the reply is the error_invalid_parameters text.
        assertEquals(host.app.getString(R.string.error_invalid_parameters), received.get(received.size() - 1).getStringExtra(P + "extra.ERROR_MESSAGE"));
    }
}
