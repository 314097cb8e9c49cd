/*
 * Handles load requests one at a time on the IntentService worker thread, off the main thread.
 * Each request ends in exactly one local broadcast, which carries the file name and the caller's
 * MERGE_AND_DELETE flag back so the receiver can decide what to do with the map now registered.
 */
package com.mivorio.dev763603.app856348;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME, registers its map under that name (AudioCacheService.putCache)
 * and answers LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.FILENAME");
        String result;
        try {
            // putCache runs only after the whole file has parsed, so a failed load registers
            // nothing.
            AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.mivorio.dev763603.app856348.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev763603.app856348.extra.FILENAME", filename);
        // The flag is not used here; it is echoed unchanged and is false when the request had
        // none.
        reply.putExtra("com.mivorio.dev763603.app856348.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev763603.app856348.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
