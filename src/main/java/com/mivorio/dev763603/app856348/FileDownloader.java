/*
 * Runs file downloads one request at a time on the IntentService worker thread and reports each
 * stage as a local broadcast. onHandleIntent reads the request extras and calls downloadFile,
 * which resolves the target file, holds a Wi-Fi lock and passes a ProgressReporter to Downloader;
 * it then sends DOWNLOADED, CANCELLED or ERROR. Cancel intents are checked in onStartCommand on
 * the main thread. A match on the running URI sets the volatile cancel flags shared with the
 * worker; otherwise the URI goes into cancelledQueued so its queued request is skipped.
 */
package com.mivorio.dev763603.app856348;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FileDownloader extends IntentService {
    /**
     * Reporter for the current download, replaced for each request and reached from onStartCommand
     * and onDestroy to cancel it.
     */
    ProgressReporter progressReporter;
    /**
     * Set in onCreate; every broadcast in this class goes through it.
     */
    LocalBroadcastManager localBroadcaster;
    /**
     * Written on the main thread by cancel handling and onDestroy and read on the worker thread
     * after the download, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the request now on the worker thread, which onStartCommand compares to
     * decide whether a cancel targets it; a timestamp of 0 means none was given.
     */
    private volatile String currentUri;
    private volatile long timestamp;
    // URIs of queued requests that were cancelled before their turn.
    private final Set<String> cancelledQueued = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written file, or the existing file untouched when overwrite is false, or null
     * for null arguments or an IOException, which is also broadcast as ERROR. A filename that
     * cannot be guessed throws IllegalArgumentException instead of returning null.
     */
    private File downloadFile(
            String uri,
            String path,
            String acceptHeader,
            Collection<String> unacceptableMimeTypes,
            boolean overwrite,
            Intent intent) {
        if (uri == null || path == null) {
            // Invalid parameters
            return null;
        }

        File result = new File(path);
        if (result.isDirectory()) {
            // Name the file after the downloaded URI when only a directory is given
            String filename = URLUtil.guessFileName(uri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            result = new File(result, filename);
        }

        // An existing file counts as a success, so the caller broadcasts DOWNLOADED for it without
        // any transfer.
        if (!overwrite && result.exists()) {
            return result;
        }

        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock however
                // often it was acquired.
                wifiLock.setReferenceCounted(false);
                // A lock that cannot be acquired is only logged, and the download goes ahead
                // without it.
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            final String toPath = result.getAbsolutePath();
            broadcastDownloading(uri, toPath, intent);

            // A new reporter for each request, built with a copy of the request intent, so the
            // field that cancel handling reaches always points at this download.
            progressReporter = new ProgressReporter(uri, new Intent(intent));
            Downloader.download(uri, result, acceptHeader, unacceptableMimeTypes, progressReporter);

            return result;
        } catch (IOException exception) {
            exception.printStackTrace();
            broadcastError(uri, exception.getMessage(), intent);
            return null;
        } finally {
            // Runs whether the download succeeded, failed or threw, so the lock is held only
            // during the transfer.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * Each broadcast helper first copies the request's extras and then sets FROM_URI and any other
     * result keys, so those keys override same-named request extras.
     */
    private void broadcastCancelled(String uri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev763603.app856348.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent);
        }
        broadcastIntent.putExtra("com.mivorio.dev763603.app856348.extra.FROM_URI", uri);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloading(String uri, String path, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev763603.app856348.FileDownloader.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.mivorio.dev763603.app856348.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.mivorio.dev763603.app856348.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String uri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev763603.app856348.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent);
        }
        broadcastIntent.putExtra("com.mivorio.dev763603.app856348.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.mivorio.dev763603.app856348.extra.ERROR_MESSAGE", errorMessage);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service marks any running transfer cancelled, so its reporter stops sending
        // progress.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel took effect in onStartCommand. By its turn every request queued before it has
        // been handled, so its mark is dropped.
        if ("com.mivorio.dev763603.app856348.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelledQueued.remove(intent.getStringExtra("com.mivorio.dev763603.app856348.extra.FROM_URI"));
            return;
        }
        // The flag is shared across requests, so a cancel left over from the previous request is
        // cleared here.
        cancelled = false;
        currentUri = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev763603.app856348.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev763603.app856348.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev763603.app856348.extra.OVERWRITE", true);

        // Rejected before any file access; when FROM_URI is absent the error broadcast carries a
        // null URI.
        if (currentUri == null || toPath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // A queued request that was cancelled is skipped, so it leaves no file.
        if (cancelledQueued.remove(currentUri)) {
            broadcastCancelled(currentUri, intent);
            return;
        }

        File result = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // A cancel that arrived while downloadFile ran wins over its result, so receivers get
        // CANCELLED, not DOWNLOADED, even if a file was written.
        if (cancelled) {
            broadcastCancelled(currentUri, intent);
            return;
        }

        // A null result means downloadFile already broadcast the error or had invalid input, so
        // nothing more is sent.
        if (result != null) {
            final String uri = currentUri;
            final String path = result.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev763603.app856348.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra("com.mivorio.dev763603.app856348.extra.FROM_URI", uri);
            broadcastIntent.putExtra("com.mivorio.dev763603.app856348.extra.TO_PATH", path);
            localBroadcaster.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev763603.app856348.FileDownloader.action.CANCEL")) {
                final String uri = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.FROM_URI");
                final long stamp = intent.getLongExtra("com.mivorio.dev763603.app856348.extra.TIMESTAMP", 0);
                // False only when both stamps are set and the cancel is older than the running
                // request. Example: cancel stamp 100 against current 200 gives false, so an old
                // cancel does not stop a newer download of the same URI; 0 on either side always
                // matches.
                final boolean matchTimestamp = !(stamp != 0 && timestamp != 0 && stamp < timestamp);
                // A null URI cancels whatever is running. Since && binds tighter than ||, a
                // non-null URI must be non-empty, equal the current URI and pass the timestamp
                // check.
                if (uri == null || uri.length() > 0 && uri.equals(currentUri) && matchTimestamp) {
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                } else if (uri.length() > 0) {
                    cancelledQueued.add(uri);
                }
            }
        }
        // A cancel intent still goes through the normal queue, so the service stops only after
        // the requests queued before it; onHandleIntent then only drops its mark.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Listener handed to Downloader: it stores the total size, picks the buffer size and turns
     * each progress callback into a PROGRESS broadcast carrying the request extras.
     */
    private final class ProgressReporter implements Downloader.ProgressListener {
        private long totalBytes;
        private String fromUri;
        private Intent requestIntent;
        volatile boolean cancelled;

        ProgressReporter(String uri, Intent intent) {
            fromUri = uri;
            requestIntent = intent;
        }

        @Override
        public final void setTotalBytes(long newTotalBytes) {
            totalBytes = newTotalBytes;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, but never below 2 MiB. Example: 100,000,000 bytes gives
            // 5,000,000; 10,000,000 gives 500,000, so 2,097,152 is used, as it is when the total
            // is 0.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.mivorio.dev763603.app856348.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    progressIntent.putExtras(requestIntent.getExtras());
                }
                progressIntent.putExtra("com.mivorio.dev763603.app856348.extra.FROM_URI", fromUri);
                progressIntent.putExtra("com.mivorio.dev763603.app856348.extra.PROGRESS_BYTES", downloadedBytes);
                progressIntent.putExtra("com.mivorio.dev763603.app856348.extra.TOTAL_BYTES", totalBytes);
                FileDownloader.this.localBroadcaster.sendBroadcast(progressIntent);
            }
            return cancelled;
        }
    }
}
