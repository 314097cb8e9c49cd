package com.mivorio.dev763603.app856348;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP, reporting its progress to a listener that can stop it.
 */
public final class Downloader {
    /**
     * getBufferSize() must be positive: with an empty buffer each read returns 0 and the copy loop
     * never ends.
     */
    interface ProgressListener {
        void setTotalBytes(long total);

        int getBufferSize();

        /** Returns true to stop the download. */
        boolean onProgress(long downloadedBytes);
    }

    /**
     * GETs uri into target. A failure, an error status or a content type in unacceptableMimeTypes
     * throws IOException and leaves no file; a stop asked for by the listener returns quietly, also
     * without a file.
     */
    static void download(String uri, File target, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        boolean complete = false;
        try {
            if (acceptHeader != null) {
                // Headers have to be set before getResponseCode(), which sends the request.
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + uri);
            }
            String contentType = connection.getContentType();
            // "Audio/MPEG; charset=x" becomes "audio/mpeg", so unacceptableMimeTypes must hold
            // lower-case types without parameters; no content type gives "".
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase() : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
            }
            // -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLengthLong());
            byte[] buffer = new byte[listener.getBufferSize()];
            long downloaded = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                // Progress is reported once per full buffer. With a 4096-byte buffer, 10000 bytes
                // report 4096, 8192, then 10000.
                int filled = 0;
                for (int n; (n = in.read(buffer, filled, buffer.length - filled)) != -1; ) {
                    filled += n;
                    if (filled == buffer.length) {
                        out.write(buffer, 0, filled);
                        downloaded += filled;
                        filled = 0;
                        if (listener.onProgress(downloaded)) {
                            return;
                        }
                    }
                }
                // The remainder may be 0 bytes; onProgress is still called once at the end.
                out.write(buffer, 0, filled);
                downloaded += filled;
                if (listener.onProgress(downloaded)) {
                    return;
                }
            }
            // Set only after both streams closed, so a stop from the listener or any exception
            // makes the finally delete the partial file.
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete) {
                target.delete();
            }
        }
    }
}
