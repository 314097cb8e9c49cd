package com.mivorio.dev763603.app856348;

/**
 * One audio cache record: the download state of a URL, whether its file is kept, the file's path
 * and the stored playback position.
 */
public class CacheItem {
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * One shared instance with public fields, so a change to it shows in every caller of empty().
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean saved;
    public String fileName = "";
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
