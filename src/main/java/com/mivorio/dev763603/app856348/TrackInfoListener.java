package com.mivorio.dev763603.app856348;

/**
 * RemoteInfoLoader calls this on the main thread when its lookup ends.
 */
public interface TrackInfoListener {
    /** The track's tags, or null when none could be read. */
    void onTrackInfo(TrackInfo info);
}
