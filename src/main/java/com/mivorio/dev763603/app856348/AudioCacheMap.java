/*
 * Keeps per-URL CacheItem records in memory and converts them to and from a JSON object in the
 * app's private files. A record is created lazily by obtain when a setter first touches its key,
 * so reading an unknown key never adds one. Access to items happens under the map's lock. setState
 * reports a real change to statusListener after that lock is released. load builds a map with no
 * callbacks, and save writes every record over the file.
 */
package com.mivorio.dev763603.app856348;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache records of one cache file, keyed by URL. Its methods are synchronized because
 * the cache services read and write a map from their own threads.
 */
public final class AudioCacheMap {
    interface DeleteCallback {
        void onDelete(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * May be null; told only of state changes that alter the stored value.
     */
    AudioCacheListener.StatusListener statusListener;
    /**
     * Set by the constructor; null for maps made by load.
     */
    DeleteCallback deleteCallback;

    /**
     * Keyed by track URL; apart from merge, obtain is the only place records are added.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /** Takes over the entries of other; where both hold a key, other's record wins. */
    synchronized void merge(AudioCacheMap other) {
        // other is locked while its entries are copied. putAll copies references, so afterwards
        // both maps share the same CacheItem objects and a change through either shows in both.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // A record that exists but is not marked saved counts as not cached, for example one still
        // DOWNLOADING.
        return item != null && item.saved;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        return items.get(key);
    }

    synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        // An unknown key reads as NONE without a record being created.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    private synchronized CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    void setState(String key, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        // changed is decided under the lock. Moving READY to DOWNLOADING reports once; setting
        // DOWNLOADING again on a DOWNLOADING record reports nothing.
        boolean changed;
        synchronized (this) {
            changed = item.state != state;
            item.state = state;
        }
        // The listener is read into a local and called outside the lock.
        AudioCacheListener.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    synchronized void setSaved(String key, boolean saved) {
        obtain(key).saved = saved;
    }

    synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    synchronized void setPath(String key, String path) {
        obtain(key).fileName = path;
    }

    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives an empty path rather than null.
        return item != null ? item.fileName : "";
    }

    /**
     * Not locked because it touches no record; it is rebuilt on each call from the application
     * context's files folder.
     */
    String getDirectory() {
        return new File(MivorioApplication.getAppContext().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /** A path in the cache folder that no file has yet, named after the URL's file. */
    String createPath(String key) {
        // For a URL ending in song.mp3 the first try is song.mp3, then 1_song.mp3, 2_song.mp3 and
        // so on until a name is free. The check only tests existence and creates no file.
        String name = URLUtil.guessFileName(key, null, null);
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getAbsolutePath();
    }

    /** Reads the records stored in the app's private file; FileNotFoundException if it is absent. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // A new map with no callbacks; the caller decides whether to register it.
        AudioCacheMap map = new AudioCacheMap(null);
        // getFileStreamPath resolves the name inside the app's private files folder. A missing
        // file throws FileNotFoundException, which passes out unwrapped.
        try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject record = json.getJSONObject(key);
                CacheItem item = map.obtain(key);
                // valueOf throws IllegalArgumentException for an unknown state name. That and any
                // JSON error are wrapped as IOException, so a damaged file is reported as ERROR,
                // not FILE_NOT_FOUND.
                item.state = CacheItem.CacheState.valueOf(record.getString("state"));
                item.saved = record.getBoolean("saved");
                item.fileName = record.getString("fileName");
                item.progress = record.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + filename, e);
        }
        return map;
    }

    /** Writes the records to the app's private file. */
    synchronized void save(Context context, String filename) throws IOException {
        // Every record is written under the map's lock, so the file holds one consistent snapshot.
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("saved", item.saved)
                        .put("fileName", item.fileName).put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Any earlier contents of the file are replaced.
        try (FileOutputStream out = new FileOutputStream(context.getFileStreamPath(filename))) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
