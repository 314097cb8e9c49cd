/*
 * Handles one intent at a time on the IntentService worker thread. It reads the track, asset
 * folder and ringtone type from extras, opens the source, inserts a MediaStore audio row flagged
 * for that type, streams the bytes into it and makes it the system default for the type. The
 * outcome is broadcast locally as PREFIX plus RINGTONE_SET or ERROR. A row inserted before a
 * failure is deleted, so a failed copy leaves no half-filled entry.
 */
package com.mivorio.dev763603.app856348;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset, or a file at a URL) to the device's shared storage, registers it with
 * the MediaStore as a ringtone, notification or alarm sound and makes it that type's default.
 * Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixes both the extra names read here and the reply actions sent back.
     */
    private static final String PREFIX = "com.mivorio.dev763603.app856348.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless every step up to setting the default succeeds.
        String result = "ERROR";
        Uri uri = null;
        // Assets are opened at "folder/url" when a folder is given, else at url. For example,
        // folder "Audio427047" and url "track.wav" open "Audio427047/track.wav". Other items are
        // read from the URL's stream.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url)
                : new URL(item.url).openStream()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, URLUtil.guessFileName(item.url, null, null));
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.url)));
            // TYPE_ALARM goes to the Alarms directory and TYPE_NOTIFICATION to Notifications;
            // every other type goes to Ringtones.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // uri is kept before the copy starts, so the catch below can delete the row if writing
            // fails.
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                // Copies in 8192-byte chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Runs only after the output stream has been closed, so the default points at a
            // completely written file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Removes the inserted row so the MediaStore keeps no entry for a failed copy.
            if (uri != null) {
                getContentResolver().delete(uri, null, null);
            }
        }
        Intent reply = new Intent(PREFIX + result);
        // A receiver's IntentFilter must list CATEGORY_DEFAULT for this reply to match it.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
