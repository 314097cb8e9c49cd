/*
 * Drives the loaders and the ringtone service directly, with no screen. UrlInfoLoader parses a
 * stream server's stats or reports an error, and AssetInfoLoader and RemoteInfoLoader read tags
 * that are registered with Robolectric's metadata retriever shadow. SetRingtoneService answers
 * with a RINGTONE_SET or ERROR broadcast. Each test collects answers in a list and waits on its
 * size, so the order of arrival shows which call answered.
 */
package com.mivorio.dev763603.app856348;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Prefix shared by the service's extra keys and by the actions it broadcasts.
     */
    private static final String RINGTONE = "com.mivorio.dev763603.app856348.SetRingtoneService.";

    private final Host host = new Host();

    @Test
    public void readsAStreamServersStatsOrReportsItUnreachable() {
        // Holds both stats objects and "url code" strings, so the index of each entry shows which
        // request produced it.
        final List<Object> results = new ArrayList<>();
        UrlInfoLoader.FileLoadListener listener = new UrlInfoLoader.FileLoadListener() {
            @Override
            public void onLoaded(ShoutcastStats stats) {
                results.add(stats);
            }

            @Override
            public void onError(String url, int code) {
                results.add(url + " " + code);
            }
        };
        new UrlInfoLoader(listener).execute(Host.BASE + "/stream");
        host.waitFor(() -> results.size() == 1);
        ShoutcastStats stats = (ShoutcastStats) results.get(0);
        assertEquals(12, stats.currentListeners);
        assertEquals(1, stats.serverStatus);
        assertEquals(30, stats.peakListeners);
        assertEquals(100, stats.maxListeners);
        assertEquals(9, stats.uniqueListeners);
        assertEquals(128, stats.bitrate);
        assertEquals("Live Song", stats.getTitle());

        // The error comes back through onError, and the listener records it as the url, a space
        // and the code, here -1.
        new UrlInfoLoader(listener).execute("http://127.0.0.1:1/stream");
        host.waitFor(() -> results.size() == 2);
        assertEquals("http://127.0.0.1:1/stream -1", results.get(1));

        UrlInfoLoader cancelled = new UrlInfoLoader(listener);
        cancelled.execute(Host.BASE + "/stream");
        // Cancelled just after it starts. A cancelled AsyncTask skips onPostExecute, so neither
        // listener method may add a third result.
        cancelled.cancel(true);
        host.waitFor(() -> cancelled.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertEquals(2, results.size());
    }

    @Test
    public void readsTheTagsOfAnAssetAndOfAUrl() throws Exception {
        // The device tells assets apart by where they start in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The key is "asset@" plus the asset's start offset, the same form the transform produces,
        // so tags registered under it are found when the loader passes the asset's descriptor.
        String asset = "asset@" + host.app.getAssets().openFd("Audio427047_track.wav").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sonata");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1788");
        String url = Host.BASE + "/Audio427047/episode1.wav";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        final List<TrackInfo> results = new ArrayList<>();
        TrackInfoListener listener = results::add;

        new AssetInfoLoader(listener).execute(host.app.getAssets().openFd("Audio427047_track.wav"));
        host.waitFor(() -> results.size() == 1);
        assertEquals("Sonata", results.get(0).title);
        assertEquals("1788", results.get(0).year);

        new RemoteInfoLoader(listener).execute(url);
        host.waitFor(() -> results.size() == 2);
        assertEquals("The Band", results.get(1).artist);

        // No tags are registered for this url, and the loader answers with null rather than an
        // empty TrackInfo.
        new RemoteInfoLoader(listener).execute(Host.BASE + "/untagged.wav");
        host.waitFor(() -> results.size() == 3);
        assertNull(results.get(2));
    }

    @Test
    public void setsATrackAsTheDefaultRingtoneOrReportsAFailedCopy() throws Exception {
        // Gathers the broadcasts carrying either of the service's two result actions, in the order
        // they arrive.
        List<Intent> received = host.record(RINGTONE + "RINGTONE_SET", RINGTONE + "ERROR");
        AudioItem item = new AudioItem("Audio427047_track.wav", "Morning Sonata", "", AudioItem.TrackType.FILE);
        host.start(new Intent(host.app, SetRingtoneService.class).putExtra(RINGTONE + "AUDIO_ITEM", item)
                .putExtra(RINGTONE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        host.waitFor(() -> received.size() == 1);
        assertEquals(RINGTONE + "RINGTONE_SET", received.get(0).getAction());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        try (java.io.InputStream copy = host.app.getContentResolver().openInputStream(ringtone)) {
            // The stored ringtone must be a byte-for-byte copy of the asset.
            assertArrayEquals(Host.asset("Audio427047_track.wav"), copy.readAllBytes());
        }

        // An asset that does not exist must produce the ERROR broadcast instead of setting the
        // alarm sound.
        AudioItem missing = new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.FILE);
        host.start(new Intent(host.app, SetRingtoneService.class).putExtra(RINGTONE + "AUDIO_ITEM", missing)
                .putExtra(RINGTONE + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        host.waitFor(() -> received.size() == 2);
        assertEquals(RINGTONE + "ERROR", received.get(1).getAction());
    }
}
