package com.mivorio.dev763603.app856348;

/**
 * Marks a party of the audio cache; StatusListener hears of each state change of a record.
 */
public interface AudioCacheListener {
    /**
     * AudioCacheMap.setState calls this only when a record's state actually changes.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState newState);
    }
}
