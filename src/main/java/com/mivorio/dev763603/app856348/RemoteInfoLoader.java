/*
 * Looks up a remote track's title, artist, album and year on the AsyncTask worker thread and hands
 * the result to a TrackInfoListener on the main thread. doInBackground opens only the first URL
 * with a fresh MediaMetadataRetriever, read copies the four tags, and the retriever is released on
 * every path. A runtime failure while opening or reading yields null, so the listener gets either
 * tags or null.
 */
package com.mivorio.dev763603.app856348;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a URL with Android's MediaMetadataRetriever.
 */
public class RemoteInfoLoader extends TrackInfoLoader<String, TrackInfo> {
    /**
     * Called once per execution, from onPostExecute.
     */
    private final TrackInfoListener listener;

    public RemoteInfoLoader(TrackInfoListener listener) {
        this.listener = listener;
    }

    /** Title, artist, album and year; null when the track has none of them. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A single tag is enough to return the object; the other fields stay null.
        boolean none = info.title == null && info.artist == null && info.album == null && info.year == null;
        return none ? null : info;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map is passed, so the request goes out with no extra HTTP headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // release is declared to throw IOException here, so it needs its own catch inside
            // finally.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Forwards null unchanged when no tags could be read.
        listener.onTrackInfo(info);
    }
}
