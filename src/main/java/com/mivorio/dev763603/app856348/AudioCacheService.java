/*
 * Keeps one in-memory AudioCacheMap for the current cache file, starts audio downloads into it
 * through FileDownloader, and saves or loads cache maps through AudioCacheSaver and
 * AudioCacheLoader. Maps are handed between components through a static registry keyed by
 * filename, while the intents themselves carry only names and keys. Replies from the helper
 * services come back as local broadcasts to four inner receivers registered in onCreate. These
 * receivers update item states, the pending-key set and the active-download counter, then
 * re-broadcast the outcome under AudioCache actions. When the counter falls to zero, the cache is
 * saved if lastChangeTime is newer than lastSaveTime and the service leaves the foreground.
 */
package com.mivorio.dev763603.app856348;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
    implements AudioCacheListener
{
    /**
     * Name of the private SharedPreferences file: markNotFound writes flags into it and mergeCache
     * reads them back.
     */
    private static final String PREF_NAME = "AudioCacheService";
    /**
     * Flag keys are this prefix followed by the cache filename. Once such a flag is true,
     * mergeCache stops requesting a merge-load of that file.
     */
    private static final String  PREFIX_NOTFOUND = "notfound_";

    /**
     * Filename of the map held in cache; it stays empty until setCurrentFile picks one. Downloads
     * are tagged with it, so replies can be told apart by file. SAVE_CACHE and LOAD_CACHE fall
     * back to it when no name is given.
     */
    private String currentFilename = "";
    /**
     * Cleared when startLoader starts the same file. Saver replies start it when it is non-empty.
     */
    private String pendingLoad = "";
    /**
     * File an AudioCacheSaver run was started for. startSaver refuses a second save of the same
     * name while it is set, and saver replies are only accepted when they name it. It is null
     * until onCreate sets it to "".
     */
    private String savingFilename;
    /**
     * File an AudioCacheLoader run was started for. startLoader skips the same name while it is
     * set, and loader replies compare against it before acting.
     */
    private String loadingFilename;

    /**
     * Set when a save reply arrives, while lastChangeTime moves on each status change, load or
     * merge. With a change at 1000 and a save at 900, hasChangedSinceSave is true.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * Keys of downloads started here or reported as downloading. The set is created lazily and set
     * back to null when emptied, which isPending treats as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Replies clamp it back to zero, so extra terminal replies cannot leave it negative.
     */
    private int activeDownloads;

    /**
     * Created and registered in onCreate only while null, then unregistered and nulled in
     * onDestroy, so each receiver is registered at most once per service instance.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;


    /**
     * Obtained in onCreate; progress updates post through it under the foreground notification id.
     */
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update only changes the text and bar on the same
     * builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Attached to every map this service adopts. It turns a map's deletion result into a DELETED
     * broadcast or into an ERROR broadcast carrying a localized message.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String key, String path, boolean success) {
            if (success)
            {
                broadcastDeleted(key, path);
            }
            else
            {
                // The string resource is formatted with the file path that could not be removed.
                String message = getString(R.string.unable_to_delete_file, path);
                broadcastFileError(key, message);
            }
        }
    };

    /**
     * Created at construction, before onCreate runs. onCreate only replaces it when it is null or
     * the EMPTY sentinel.
     */
    private AudioCacheMap cache = new AudioCacheMap(deleteCallback);

    /**
     * Optional observer, called after the local STATUS_CHANGE broadcast whenever it is non-null.
     */
    private AudioCacheListener.StatusListener externalListener;


    /**
     * Installed on each adopted map. Stamping lastChangeTime first makes any state change count as
     * unsaved for the next saveIfChanged.
     */
    private AudioCacheListener.StatusListener statusListener = new AudioCacheListener.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState newState) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev763603.app856348.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The state goes out as its enum constant name, so receivers parse it back with
            // CacheState.valueOf or compare strings.
            intent.putExtra("com.mivorio.dev763603.app856348.extra.STATUS", newState.name());
            intent.putExtra("com.mivorio.dev763603.app856348.extra.FILE", key);
            // LocalBroadcastManager delivers only inside this process, so other apps never see
            // these broadcasts.
            localBroadcastManager.sendBroadcast(intent);

            // Forwarding happens after the broadcast, so the external listener runs after local
            // receivers have been dispatched.
            if (externalListener != null)
                externalListener.onStatusChanged(key, newState);
        }
    };


    /**
     * Assigned in onCreate. Every broadcast helper dereferences it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    public AudioCacheService() {
    }

    /**
     * Static registry of maps by cache filename, shared across instances. startSaver registers a
     * map here and then sends only its filename, so the map itself never travels in an intent.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * An empty or null filename is ignored, and a null map removes the entry. These guards also
     * keep nulls away from ConcurrentHashMap, which would throw on a null key or value.
     */
    public static void putCache(String filename, AudioCacheMap map)
    {
        if (filename == null || filename.length() == 0)
            return;

        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null)
            return;

        if (map != null)
            cacheMaps.put(filename, map);
        else
        {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty or null name, for an unregistered name, or before the first
     * putCache created the registry.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if (filename == null || filename.length() == 0)
            return null;

        return  cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    /**
     * Saves the current map under currentFilename only when something changed after the last
     * recorded save. An empty currentFilename makes startSaver return without saving.
     */
    private void saveIfChanged()
    {
        if (hasChangedSinceSave())
        {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Static so the loader receiver can call it with the service as context. apply() writes the
     * flag asynchronously, and an empty or null filename records nothing.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() <= 0)
            return;

        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (pref == null)
            return;
        SharedPreferences.Editor edit = pref.edit();
        if (edit == null)
            return;

        edit.putBoolean(PREFIX_NOTFOUND + filename, true);

        edit.apply();
    }

    /**
     * A null or empty filename or a null map does nothing. savingFilename is set before the saver
     * starts, so a second call for the same file is dropped until a SAVED, CANCELLED or ERROR
     * reply clears it. For example, two quick saves of "a" start a single saver run.
     */
    private void startSaver(String filename, AudioCacheMap cache)
    {
        if (filename == null || filename.length() == 0 || cache == null)
            return;
        if (filename.equals(savingFilename))
            return;

        Context context = this;
        Intent intent = new Intent(context, AudioCacheSaver.class);
        // The map must be registered before the saver starts, because the intent carries only the
        // filename.
        putCache(filename, cache);
        intent.putExtra("com.mivorio.dev763603.app856348.extra.FILENAME", filename);
        savingFilename = filename;
        // Started as a foreground service, which lets it start even while the app is in the
        // background on newer Android versions.
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * With no registered map for the name, a fresh empty map is created, registered and handed to
     * the loader, and the old map's entries are not copied over. With a registered map, the
     * callbacks are re-attached and the map is adopted. When load is true and the maps differ,
     * merge is called on it with the old map. currentFilename is updated in both branches.
     */
    private void switchCache(String filename, boolean load)
    {
        AudioCacheMap otherCache = getCache(filename);
        if (otherCache == null)
        {
            cache = new AudioCacheMap(deleteCallback);
            // The fresh map gets the status listener so its changes are broadcast and mark the
            // cache as changed.
            cache.statusListener = statusListener;
            putCache(filename, cache);
            startLoader(filename);
        }
        else
        {
            otherCache.deleteCallback = deleteCallback;
            otherCache.statusListener = statusListener;
            // Skipped when both references are the same object, so a map is never merged with
            // itself.
            if (load && (cache != null) && (otherCache != cache))
                otherCache.merge(cache);
            cache = otherCache;
        }

        currentFilename = filename;
    }

    /**
     * Strictly greater, so a change and a save stamped in the same millisecond count as saved.
     */
    private boolean hasChangedSinceSave()
    {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Created with the application context on the audio_cache channel, which onCreate creates on
     * Android O and later. The download start notification and each progress update share this
     * builder.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            Context context = getApplicationContext();
            // Ongoing and alert-once, so repeated progress rebuilds do not sound again and cannot
            // be swiped away while downloads run.
            notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always writes the current map, whatever the name. A SAVE_CACHE for another filename
     * therefore stores this map under that name.
     */
    private void saveCache(String filename)
    {
        startSaver(filename, cache);
    }

    /**
     * The set ignores duplicates, so the DOWNLOADING reply can add a key that download already
     * added.
     */
    private void addPending(String key)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    ////////////////////////////////////////////////////
    //  Public API for other classes within the app
    //

    public final void mergeCache(String filename)
    {
        // The filename must be non-null, since length() is called on it. This method asks the
        // loader for another cache file with MERGE_AND_DELETE set. The loader receiver then merges
        // that file's map into the current one and deletes the file.
        if (filename.length() > 0)
        {
            boolean notfound = false;
            if (filename.length() > 0)
            {
                // A previous FILE_NOT_FOUND reply or a completed merge leaves a true flag for this
                // name.
                SharedPreferences pref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

                if (pref != null)
                    notfound = pref.getBoolean(PREFIX_NOTFOUND + filename, false);
            }

            // The current file is never merged into itself, and flagged files are not requested
            // again.
            if (!notfound && (!filename.equals(currentFilename)))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.mivorio.dev763603.app856348.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev763603.app856348.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * An empty name is ignored, and a null one throws. Choosing the current name again does
     * nothing. The first choice, with currentFilename still empty, switches with load true so
     * entries gathered before any file was chosen are merged into that file's map. Later choices
     * save the old map under its own name, then switch without merging.
     */
    public final void setCurrentFile(String filename)
    {
        if (filename.length() > 0)
        {
            if (cache != null)
            {
                if (filename.equals(currentFilename))
                    return;

                if ((currentFilename == null) || (currentFilename.length() <= 0))
                {
                    switchCache(filename, true);
                }
                else
                {
                    // Registering the old map before saving lets a later switch back to this name
                    // find it through getCache instead of starting a reload. For example, going a
                    // → b → a reuses a's map.
                    putCache(currentFilename, cache);
                    saveCache(currentFilename);

                    switchCache(filename, false);
                }
            }
            else
            {
                // With cache null, as after onDestroy, switching adopts a registered map or
                // creates a new one.
                switchCache(filename, false);
            }
        }
    }

    /**
     * A null key or an empty or absent set gives false.
     */
    final boolean isPending(String key)
    {
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }

    /**
     * Returns true when the key is already pending, when it is cached and its file exists, or when
     * a download was started. Returns false when there is no map, when the key is null or empty,
     * or when there is no connectivity. Setting overwrite to true skips the cached-file check.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // Checked first, so a repeated request neither raises the counter again nor starts a
        // second downloader run.
        if (isPending(key))
            return true;

        Context context = this;

        if ((cache != null) && (key != null) && (key.length() > 0))
        {
            if (!overwrite && cache.isCached(key))
            {
                String to_path = cache.getPath(key);
                File file = new File(to_path);
                // A map entry whose file is gone from disk falls through to a fresh download.
                if (file.exists())
                {
                    // Marks the item READY before broadcasting, so listeners reading the state
                    // after ALREADY_IN_CACHE see it as usable.
                    cache.setState(key, CacheItem.CacheState.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev763603.app856348.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    intent.putExtra("com.mivorio.dev763603.app856348.extra.FROM_URI", key);
                    intent.putExtra("com.mivorio.dev763603.app856348.extra.TO_PATH", to_path);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            if (ConnectivityChecker.isConnected())
            {
                // QUEUED goes through the status listener and is broadcast before the downloader
                // is even started.
                cache.setState(key, CacheItem.CacheState.QUEUED);
                // Makes sure the target directory exists; the result of mkdirs is not checked.
                new File(cache.getDirectory()).mkdirs();

                // A new path is created and stored in the map before the intent reads it back with
                // getPath.
                String path = cache.createPath(key);
                cache.setPath(key, path);

                Intent intent = new Intent(context, FileDownloader.class);

                intent.putExtra("com.mivorio.dev763603.app856348.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev763603.app856348.extra.TO_PATH", cache.getPath(key));
                intent.putExtra("com.mivorio.dev763603.app856348.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev763603.app856348.extra.AUTOPLAY", autoplay);
                // Tags the request with the file current at request time. If setCurrentFile
                // switches before the reply, FileDownloaderReceiver sees a mismatch and forwards
                // the result to AudioCacheUpdater.
                intent.putExtra("com.mivorio.dev763603.app856348.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.mivorio.dev763603.app856348.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                {
                    intent.putExtra("com.mivorio.dev763603.app856348.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                intent.putExtra("com.mivorio.dev763603.app856348.extra.OVERWRITE", false);

                // Responses served as text/html are marked unacceptable, so a web page returned in
                // place of audio is rejected.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev763603.app856348.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // The counter is raised only for a download that is started, before the service
                // goes foreground. Every terminal reply that finds the key pending lowers it
                // again, and the foreground notification is removed once it reaches zero.
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, notification);

                // Started only after startForeground, so the ongoing notification is already
                // showing when the download runs.
                context.startService(intent);

                // Added last, after the counter was raised. The matching reply's isPending check
                // then decides whether the counter is lowered.
                addPending(key);
                return true;
            }
        }

        return false;
    }

    /**
     * Plain enqueue: cached files are reused and nothing plays on completion.
     */
    public final boolean enqueueDownload(String key)
    {
        return download(key, false, false, null);
    }


    //
    //  Delete a cache item from permanent cache.
    //

    public final boolean deleteCache(String key)
    {
        // Returns false when there is no map, the key is null or empty, there is no connectivity,
        // or the key is not cached. Returns true in every other case, including before the
        // asynchronous delete has finished. An empty stored path returns true and changes nothing.
        if ((cache == null) || (key == null) || (key.length() <= 0))
            return false;

        if (!ConnectivityChecker.isConnected())
            return false;

        if (!cache.isCached(key))
            return false;

        final String path = cache.getPath(key);
        if ((path == null) || (path.length() <= 0))
        {
            return true;
        }

        File f = new File(path);
        // A file already gone from disk is treated as deleted: the item is marked unsaved and
        // READY at once, and no DELETED broadcast is sent.
        if (!f.exists())
        {
            cache.setSaved(key, false);
            cache.setState(key, CacheItem.CacheState.READY);
            return true;
        }

        // FileDeleteTask runs in the background, and its callback updates state and broadcasts the
        // outcome. The captured cache field is read when the callback runs, not when the task is
        // created.
        new FileDeleteTask(new FileDeleteTask.Callback() {
            @Override
            public void onDeleted(boolean success) {
                if (success)
                {
                    cache.setSaved(key, false);
                    cache.setState(key, CacheItem.CacheState.READY);

                    broadcastDeleted(key, path);
                }
                else
                {
                    broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
                }
            }
        }).execute(path);

        return true;
    }

    /**
     * Sends a cancel request only for items that are QUEUED or DOWNLOADING. The downloader's
     * CANCELLED reply, handled in FileDownloaderReceiver, then clears the pending key and lowers
     * the counter.
     */
    public final void cancelDownload(String key)
    {
        if ((cache == null) || (key == null) || (key.length() <= 0))
            return;

        CacheItem.CacheState state = cache.getState(key);
        if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING))
        {
            // Built with an explicit component and action, so it goes straight to FileDownloader.
            Intent intent = new Intent("com.mivorio.dev763603.app856348.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev763603.app856348.extra.FROM_URI", key);
            intent.putExtra("com.mivorio.dev763603.app856348.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.mivorio.dev763603.app856348.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }

    /**
     * This and the following accessors delegate to the current map. After onDestroy nulls it, they
     * return fallbacks: false, an empty path, CacheItem.empty(), or nothing.
     */
    public final boolean isCached(String key)
    {
        if (cache != null)
            return cache.isCached(key);
        else
            return false;
    }

    public final String getCachePath(String key)
    {
        if (cache != null)
            return cache.getPath(key);
        else
            return "";
    }

    public final CacheItem getCacheItem(String key)
    {
        if (cache != null)
            return cache.getItem(key);
        else
            return CacheItem.empty();
    }

    public final boolean hasItem(String key)
    {
        if (cache != null)
            return cache.contains(key);
        else
            return false;
    }

    public final void setState(String key, CacheItem.CacheState state)
    {
        if (cache != null)
            cache.setState(key, state);
    }

    public final void setSaved(String key, boolean saved)
    {
        if (cache != null)
            cache.setSaved(key, saved);
    }

    public final void setProgress(String key, int progress)
    {
        if (cache != null)
            cache.setProgress(key, progress);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    //  Broadcast messages to the outside.
    //

    final void broadcastDownloaded(String key, String path)
    {
        // Sent for both a direct downloader reply and an updater reply, with the source key and
        // the stored file path.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev763603.app856348.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev763603.app856348.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev763603.app856348.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path)
    {
        // Sent from both deleteCallback and deleteCache's FileDeleteTask callback after a
        // successful delete.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev763603.app856348.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev763603.app856348.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev763603.app856348.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        // Reports a cancelled load or save by filename, not by item key.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev763603.app856348.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev763603.app856348.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError()
    {
        // Carries an empty FILE extra and no message, so listeners cannot tie it to a specific
        // item.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev763603.app856348.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev763603.app856348.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastFileError(String key, String message)
    {
        // Carries both the item key and a readable message, unlike broadcastError.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev763603.app856348.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev763603.app856348.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev763603.app856348.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        // Sent after a normal load of the current file or a completed merge-and-delete, with the
        // loaded file's name.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev763603.app856348.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev763603.app856348.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    //////////////////////////////////////////////////////////////////////////////////
    //  Threaded load / save operations.

    final void startLoader(String filename)
    {
        // A null or empty name, or the name already being loaded, does nothing. loadingFilename is
        // reset only by the loader replies handled below and by onCreate and onDestroy.
        if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFilename))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev763603.app856348.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);

            if (filename.equals(pendingLoad))
                pendingLoad = "";
        }
    }

    //////////////////////////////////////////////////////////////////////////////////
    //  Receiver for updater messages

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for
         * downloads that finished for a cache file other than the current one. It clears pending
         * keys and lowers the active-download counter.
         */
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev763603.app856348.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.KEY");

                if ((key != null) && (key.length() > 0))
                {
                    final String path = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.PATH");

                    // The autoplay extras come from the update request, which copied every extra
                    // of the downloader reply.
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev763603.app856348.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent autoplay_intent = intent.getParcelableExtra("com.mivorio.dev763603.app856348.extra.AUTOPLAY_INTENT");
                        if (autoplay_intent != null)
                        {
                            try {
                                // A cancelled PendingIntent is ignored, so a stale autoplay target
                                // does not stop the bookkeeping below.
                                autoplay_intent.send();
                            }
                            catch (PendingIntent.CanceledException exc)
                            {
                            }
                        }
                    }

                    // Only a key this instance still holds as pending lowers the counter. Other
                    // keys still get a DOWNLOADED broadcast.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        // Lowering, clamping at zero, saving if changed and stopForeground(true)
                        // together end one download. The last one saves the map and removes the
                        // notification.
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else
            if ("com.mivorio.dev763603.app856348.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // A cancelled update only clears bookkeeping and broadcasts nothing.
                String key = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.KEY");

                if ((key != null) && (key.length() > 0) && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else
            if ("com.mivorio.dev763603.app856348.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // An update error is handled like a cancel: the key is dropped and the counter
                // lowered, with no broadcast.
                String key = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.KEY");

                if ((key != null) && (key.length() > 0) && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    //  Receiver for file downloader status messages.
    //

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles downloader replies. Each reply names the cache file that was current when the
         * download was requested. A reply is applied to the current map when that file is still
         * current or when the map already holds the key.
         */
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            final String audio_file = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.AUDIO_CACHE_FILENAME");
            // For example, a download requested while "a" was current, with "b" current now, gives
            // false here.
            final boolean from_current = (audio_file != null) && audio_file.equals(currentFilename);

            if ("com.mivorio.dev763603.app856348.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.FROM_URI");

                // Both conditions let replies for keys that migrated into the current map through
                // a merge still update state.
                if ((key != null) && (key.length() > 0) &&
                    (from_current || cache.contains(key)))
                {
                    String to_path = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.TO_PATH");
                    cache.setState(key, CacheItem.CacheState.DOWNLOADING);

                    // Re-adding is harmless because the set ignores duplicates. It also covers
                    // downloads this instance did not start itself.
                    addPending(key);

                    Intent res = new Intent();

                    res.setAction("com.mivorio.dev763603.app856348.AudioCache.broadcast.DOWNLOADING");
                    res.addCategory(Intent.CATEGORY_DEFAULT);

                    res.putExtra("com.mivorio.dev763603.app856348.extra.FROM_URI", key);
                    res.putExtra("com.mivorio.dev763603.app856348.extra.TO_PATH", to_path);
                    localBroadcastManager.sendBroadcast(res);
                }
            }

            if ("com.mivorio.dev763603.app856348.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String key = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.FROM_URI");
                if ((key != null) && (key.length() > 0))
                {
                    boolean neededDecrement = false;
                    String path = null;

                    if (from_current || cache.contains(key))
                    {
                        path = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.TO_PATH");
                        // Marking the item saved and DOWNLOADED updates the map before listeners
                        // receive DOWNLOADED.
                        cache.setSaved(key, true);
                        cache.setState(key, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev763603.app856348.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            PendingIntent autoplay_intent = intent.getParcelableExtra("com.mivorio.dev763603.app856348.extra.AUTOPLAY_INTENT");
                            if (autoplay_intent != null)
                            {
                                try {
                                    autoplay_intent.send();
                                }
                                catch (PendingIntent.CanceledException exc)
                                {
                                }
                            }
                        }

                        // Decided before the key is removed from the set, since isPending depends
                        // on it. A current-file reply lowers the counter even without a pending
                        // entry.
                        neededDecrement = from_current || isPending(key);

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        // Sent before the counter drops, so listeners hear of the file before a
                        // possible save and stopForeground.
                        broadcastDownloaded(key, path);

                        if (neededDecrement)
                        {
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // For other files, the result is also forwarded to AudioCacheUpdater so the
                    // entry is recorded in the file that requested it. When the current map also
                    // holds the key, both blocks run for the same reply.
                    if (!from_current)
                    {
                        path = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.TO_PATH");

                        if ((audio_file != null) && (!audio_file.isEmpty()) &&
                            (key != null) && (!key.isEmpty()) &&
                            (path != null) && (!path.isEmpty()))
                        {
                            Intent update = new Intent("com.mivorio.dev763603.app856348.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            // Copies every downloader extra, including the autoplay ones, before
                            // the explicit values below override the filename, key and path.
                            if (intent != null) update.putExtras(intent.getExtras());

                            update.putExtra("com.mivorio.dev763603.app856348.extra.AUDIO_CACHE_FILENAME", audio_file);
                            update.putExtra("com.mivorio.dev763603.app856348.extra.KEY", key);
                            update.putExtra("com.mivorio.dev763603.app856348.extra.PATH", path);

                            // Uses startForegroundService so the updater can start from the
                            // background on newer Android versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, update);
                        }
                    }
                }
            }

            if ("com.mivorio.dev763603.app856348.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String key = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) &&
                    (from_current || cache.contains(key)))
                {
                    // Missing extras default to zero.
                    final long progress = intent.getLongExtra("com.mivorio.dev763603.app856348.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.mivorio.dev763603.app856348.extra.TOTAL_BYTES", 0);
                    final String path = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.TO_PATH");
                    String fileName = "";
                    if (path != null)
                    {
                        // Keeps only the last path segment for display. For example,
                        // /data/files/song.mp3 shows song.mp3, and a backslash is tried when there
                        // is no slash.
                        int slash = path.lastIndexOf('/');
                        if (slash < 0)
                            slash = path.lastIndexOf('\\');
                        if (slash >= 0)
                            fileName = path.substring(slash + 1);
                        else
                            fileName = path;
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Same id as the foreground notification, so this replaces the notification's
                    // content instead of adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.mivorio.dev763603.app856348.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String key = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) &&
                    (from_current || cache.contains(key)))
                {
                    // The state becomes CANCELLED through the status listener, which also
                    // broadcasts STATUS_CHANGE.
                    cache.setState(key, CacheItem.CacheState.CANCELLED);

                    // Same release rule as for a finished download, checked before the key is
                    // removed.
                    if (from_current || isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.mivorio.dev763603.app856348.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String key = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) &&
                    (from_current || cache.contains(key)))
                {
                    // ERROR goes through the status listener before the error broadcast.
                    cache.setState(key, CacheItem.CacheState.ERROR);

                    String error_message = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.ERROR_MESSAGE");
                    // A non-empty message is sent in the FILE extra. Otherwise broadcastError
                    // sends an empty FILE.
                    if ((error_message != null) && (error_message.length() > 0))
                    {
                        Intent res = new Intent();

                        res.setAction("com.mivorio.dev763603.app856348.AudioCache.broadcast.ERROR");
                        res.addCategory(Intent.CATEGORY_DEFAULT);

                        res.putExtra("com.mivorio.dev763603.app856348.extra.FILE", error_message);
                        localBroadcastManager.sendBroadcast(res);
                    }
                    else
                    {
                        broadcastError();
                    }

                    // Failed downloads release their pending entry and counter share, like
                    // finished or cancelled ones.
                    if (from_current || isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    //  Receiver for load status messages.
    //

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles loader replies. A MERGE_AND_DELETE reply folds another file's map into the
         * current one and removes that file. A plain LOADED reply is applied only when it names
         * the current file.
         */
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev763603.app856348.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0))
                {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev763603.app856348.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        boolean merged = false;
                        // A merge reply naming the current file is ignored, so a map is never
                        // merged into itself.
                        if ((filename.length() > 0) && (!filename.equals(currentFilename)))
                        {
                            // Resolved inside the app's private files directory, which
                            // getFileStreamPath uses.
                            File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();

                            // The merged map is only found if it was registered under this
                            // filename; otherwise nothing is merged.
                            AudioCacheMap loadedCache = getCache(filename);
                            if (loadedCache != null)
                            {
                                loadedCache.deleteCallback = deleteCallback;
                                loadedCache.statusListener = statusListener;
                                if ((loadedCache != cache) && (cache != null))
                                    loadedCache.merge(cache);

                                // The loaded map becomes the current one under currentFilename,
                                // with its callbacks re-attached. If currentFilename is empty,
                                // putCache ignores the call.
                                cache = loadedCache;
                                putCache(currentFilename, cache);

                                // The file is removed in the background only if it exists, and the
                                // delete result is ignored.
                                if (file.exists())
                                   new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                        }
                                    }).execute(path);
                                // Flagging the file and dropping its registry entry stop
                                // mergeCache from requesting the same merge again.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null)
                                    cacheMaps.remove(filename);
                                merged = true;
                            }
                        }

                        if (merged)
                        {
                            // Bumping the change time makes the merged entries count as unsaved
                            // for the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    if (filename.equals(currentFilename))
                    {
                        // switchCache finds the map registered under this name. If it is a
                        // different object from the current map, merge is called on it with the
                        // current map before it is adopted.
                        switchCache(filename, true);
                        if (filename.equals(pendingLoad))
                            pendingLoad = "";

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared after the switch so a later LOAD_CACHE for this file can start
                        // again.
                        loadingFilename = "";
                    }
                }
            }

            if ("com.mivorio.dev763603.app856348.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.FILENAME");
                // Only the file being loaded is reported as cancelled. Stale replies are ignored.
                if ((filename != null) && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            if ("com.mivorio.dev763603.app856348.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev763603.app856348.extra.MERGE_AND_DELETE", false);
                // A missing merge source is flagged so mergeCache stops asking for it. A missing
                // main file is reported only when it was the file being loaded.
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                if ((filename != null) && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }

            if ("com.mivorio.dev763603.app856348.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev763603.app856348.extra.MERGE_AND_DELETE", false);
                // Errors while loading a merge source are dropped without a broadcast or a flag,
                // so mergeCache may request that file again.
                if (mergeAndDelete)
                {
                }
                else
                if ((filename != null) && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    //  Receiver for saver status messages.
    //

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Handles saver replies, each accepted only for savingFilename. SAVED stamps lastSaveTime
         * and broadcasts AudioCache SAVED. Every accepted reply clears savingFilename and starts a
         * non-empty pendingLoad.
         */
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev763603.app856348.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename))
                {
                    // Stamped when the reply arrives. hasChangedSinceSave compares this value with
                    // lastChangeTime.
                    lastSaveTime = System.currentTimeMillis();

                    Intent res = new Intent();

                    res.setAction("com.mivorio.dev763603.app856348.AudioCache.broadcast.SAVED");
                    res.addCategory(Intent.CATEGORY_DEFAULT);

                    res.putExtra("com.mivorio.dev763603.app856348.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(res);
                    // Cleared after broadcasting, which unblocks startSaver for this filename
                    // again.
                    savingFilename = "";

                    // startLoader already clears pendingLoad when the names match; clearing it
                    // again here covers the case where the load was skipped.
                    if ((pendingLoad != null) && (pendingLoad.length() > 0))
                    {
                        startLoader(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }

            if ("com.mivorio.dev763603.app856348.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if ((pendingLoad != null) && (pendingLoad.length() > 0))
                    {
                        startLoader(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }

            if ("com.mivorio.dev763603.app856348.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename = "";

                    if ((pendingLoad != null) && (pendingLoad.length() > 0))
                    {
                        startLoader(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////
    //  System override methods for service
    //

    @Override
    public void onCreate() {
        super.onCreate();

        // Fetched first, because receiver registration and every broadcast helper below depend on
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this) ;

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only on Android O and later. Low importance with a secret lockscreen
        // view, no badge, no lights and no vibration keeps the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }


        // The EMPTY sentinel is replaced as well, so this service never writes into a shared
        // placeholder map.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY))
            cache = new AudioCacheMap(deleteCallback);

        // Without this listener, state changes in the initial map would not be broadcast or mark
        // the cache as changed.
        cache.statusListener = statusListener;

        if (downloaderReceiver == null)
        {
            // Each filter lists exactly the actions its receiver's onReceive checks.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev763603.app856348.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev763603.app856348.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev763603.app856348.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev763603.app856348.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev763603.app856348.FileDownloader.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev763603.app856348.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev763603.app856348.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev763603.app856348.AudioCacheSaver.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save in progress, so the first startSaver call is not blocked by
                // a null comparison.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev763603.app856348.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev763603.app856348.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev763603.app856348.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev763603.app856348.AudioCacheLoader.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Starts with no load in progress for the same reason.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev763603.app856348.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev763603.app856348.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev763603.app856348.AudioCacheUpdater.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev763603.app856348.AudioCache.action.START"))
        {
        }
        else
        if (action.equals("com.mivorio.dev763603.app856348.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.FILENAME");

            // Without a FILENAME extra, the current file is used. If that is empty too, startSaver
            // ignores the request.
            if ((filename == null) || (filename.length() == 0))
            {
                if ((currentFilename != null) && (currentFilename.length() > 0))
                    filename = currentFilename;
            }

            // With ONLY_IF_CHANGED set, the save runs only when lastChangeTime is newer than
            // lastSaveTime. For example, a change at 1000 after a save at 900 saves, while no
            // change since the save skips.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev763603.app856348.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || hasChangedSinceSave())
                saveCache(filename);
        }
        else
        if (action.equals("com.mivorio.dev763603.app856348.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.FILENAME");

            if ((filename == null) || (filename.length() == 0))
            {
                if ((currentFilename != null) && (currentFilename.length() > 0))
                    filename = currentFilename;
            }

            // An empty name, or a name already loading, makes startLoader return without starting
            // anything.
            startLoader(filename);
        }
        else
        if (action.equals("com.mivorio.dev763603.app856348.AudioCache.action.SET_ITEM"))
        {
        }
        else
        if (action.equals("com.mivorio.dev763603.app856348.AudioCache.action.DOWNLOAD"))
        {
            String key = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev763603.app856348.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev763603.app856348.extra.AUTOPLAY", false);
            PendingIntent autoplay_intent = intent.getParcelableExtra("com.mivorio.dev763603.app856348.extra.AUTOPLAY_INTENT");

            // The result is ignored, so a request made without connectivity simply does nothing.
            download(key, overwrite, autoplay, autoplay_intent);
        }
        else
        if (action.equals("com.mivorio.dev763603.app856348.AudioCache.action.DELETE"))
        {
            String key = intent.getStringExtra("com.mivorio.dev763603.app856348.extra.FROM_URI");

            deleteCache(key);
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated until another
        // start request arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this instance, so bound clients call the
        // public methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind instead of onBind when clients bind again
        // later.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no helper reply can reach a map that is about to be
        // detached.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cache is nulled, since startSaver returns early on a null map. The saver
        // receiver is already gone, so this save's reply is not received here.
        saveIfChanged();

        if (cache != null)
        {
            // Detaching the callbacks stops a map still held in the static registry from calling
            // back into this destroyed service.
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }
}
