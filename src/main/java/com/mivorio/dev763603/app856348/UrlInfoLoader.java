/*
 * Runs one status-page request per task. doInBackground builds the /7.html URL on the stream's
 * host and port, reads the whole page and parses it, storing the stream URL and an error code in
 * fields. onPostExecute then calls onLoaded with the stats, or onError with that URL and code.
 * Those fields carry state from the worker thread to the main-thread callback, so an instance
 * serves a single execute.
 */
package com.mivorio.dev763603.app856348;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the /7.html status page of a live stream's SHOUTcast server. onError gets the stream's
 * URL and -1 when the server can't be reached, -2 for an error status, -3 for a page that isn't
 * a status page.
 */
public class UrlInfoLoader extends TrackInfoLoader<String, ShoutcastStats> {
    interface FileLoadListener {
        void onLoaded(ShoutcastStats stats);

        void onError(String url, int code);
    }

    private final FileLoadListener listener;
    private String streamUrl;
    /**
     * Written on the worker thread and read only when the result is null; 0 on success.
     */
    private int errorCode;

    UrlInfoLoader(FileLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastStats doInBackground(String... urls) {
        streamUrl = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl);
            // Keeps the stream URL's protocol, host and port and drops its path and query. A
            // stream on port 8000 at /live is queried at /7.html on the same host and port 8000.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // SHOUTcast v1 answers its status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200, redirects included, is reported as -2 without reading a
            // body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -2;
                return null;
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Stops reading once the task is cancelled; a cancelled AsyncTask then calls
                // onCancelled instead of onPostExecute, so the listener hears nothing.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    page.write(buffer, 0, n);
                }
            }
            ShoutcastStats stats = ShoutcastStats.parse(new String(page.toByteArray(), StandardCharsets.UTF_8));
            // A page that downloads but does not parse as the status line gives -3.
            errorCode = stats == null ? -3 : 0;
            return stats;
        } catch (IOException e) {
            errorCode = -1;
            return null;
        } finally {
            // Runs on every path, including the early -2 return.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastStats stats) {
        if (stats != null) {
            listener.onLoaded(stats);
        } else {
            listener.onError(streamUrl, errorCode);
        }
    }
}
