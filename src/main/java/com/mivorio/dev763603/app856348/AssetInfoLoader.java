/*
 * Reads an asset's metadata tags in doInBackground and hands the resulting TrackInfo, or null, to
 * the listener in onPostExecute. The descriptor is opened into a MediaMetadataRetriever, and the
 * tags are turned into a TrackInfo by RemoteInfoLoader.read, so assets and remote tracks share one
 * reader.
 */
package com.mivorio.dev763603.app856348;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset with Android's MediaMetadataRetriever.
 */
public class AssetInfoLoader extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetInfoLoader(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read; the offset and length select the asset's bytes
            // inside the file the descriptor refers to.
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
            return RemoteInfoLoader.read(retriever);
        } catch (RuntimeException e) {
            // A source the retriever cannot read gives null, which the listener receives
            // unchanged.
            return null;
        } finally {
            try {
                // The retriever and the descriptor are released on every outcome, so this task
                // owns the descriptor once it is passed in.
                retriever.release();
                assets[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
