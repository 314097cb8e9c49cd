/*
 * Records one finished download in a named cache file on the IntentService worker thread, in the
 * foreground like AudioCacheSaver. The registered map is used when there is one. Otherwise the
 * file is loaded, or a new map is started when the file does not exist yet. After the record
 * changes, the whole map is written back and a single local broadcast carries the key and the
 * outcome.
 */
package com.mivorio.dev763603.app856348;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache file that is no longer the current one: KEY is set saved
 * and DOWNLOADED at PATH in the map of AUDIO_CACHE_FILENAME, which is then stored. Answers SAVED
 * (with the request's AUTOPLAY extras) or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.KEY");
        // The reply starts as ERROR and is replaced only after save succeeds, so any IOException,
        // including one from an unreadable file, answers ERROR.
        Intent reply = new Intent("com.mivorio.dev763603.app856348.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // A map loaded here is not registered with AudioCacheService; it lives only for this
            // request.
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the record goes into a new map and save then
                    // creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            String path = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.PATH");
            map.setPath(key, path);
            map.setSaved(key, true);
            // Path and saved are set before the state, so a status listener on a registered map
            // already sees the complete record when it is told DOWNLOADED.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
            reply = new Intent("com.mivorio.dev763603.app856348.AudioCacheUpdater.broadcast.SAVED");
            reply.putExtra("com.mivorio.dev763603.app856348.extra.PATH", path);
            reply.putExtra("com.mivorio.dev763603.app856348.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.mivorio.dev763603.app856348.extra.AUTOPLAY", false));
            // The cast selects the Parcelable overload of putExtra; the value is null when the
            // request had none.
            reply.putExtra("com.mivorio.dev763603.app856348.extra.AUTOPLAY_INTENT",
                    (android.os.Parcelable) intent.getParcelableExtra("com.mivorio.dev763603.app856348.extra.AUTOPLAY_INTENT"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Category and KEY are added to whichever reply was chosen; an ERROR reply has no PATH or
        // AUTOPLAY extras.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev763603.app856348.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
