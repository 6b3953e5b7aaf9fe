/*
 * Handles one request per intent on the IntentService worker thread. It reads an AudioItem and a
 * RingtoneManager type from PREFIX extras, inserts a MediaStore audio row in that type's shared
 * folder, copies the track into it and sets it as the type's default. Every intent ends in exactly
 * one local broadcast, PREFIX plus the result, carrying CATEGORY_DEFAULT, so a receiver's filter
 * must list that category to match.
 */
package com.mivorio.dev665279.app896739;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification or alarm sound: the track is recorded in the
 * MediaStore in the shared folder of that kind with the kind's flag, copied there, and set as its
 * default. Answers RINGTONE_SET, or ERROR for a live stream or a track that cannot be copied.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev665279.app896739.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        // A missing type extra means TYPE_RINGTONE. Any value other than the three known types
        // gets the ringtones folder with all three flags false.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and becomes RINGTONE_SET only after the default is set, so any exception
        // or early exit reports failure.
        String result = "ERROR";
        // A null item or a live stream skips straight to the ERROR broadcast.
        if (item != null && !item.type.isLiveStream()) {
            try {
                String folder = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                        : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
                // The stored file keeps the URL's last path segment as its name; a URL ending in
                // /music/song.mp3 gives song.mp3.
                String name = Uri.parse(item.url).getLastPathSegment();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                // From Android 10 the MediaStore places the file by relative folder. Older
                // versions need an absolute path in DATA, and the folder must exist, hence mkdirs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
                } else {
                    File directory = Environment.getExternalStoragePublicDirectory(folder);
                    directory.mkdirs();
                    values.put(MediaStore.MediaColumns.DATA, new File(directory, name).getAbsolutePath());
                }
                // For the three known types exactly one flag is true; IS_MUSIC false keeps the
                // track out of the music listing.
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
                // The new row's content Uri receives the bytes and later becomes the default.
                Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // Assets are opened from the app package under the AUDIO_FOLDER extra; other items
                // are downloaded. Both streams close whether the copy ends or throws.
                try (InputStream in = item.isAsset() ? getAssets().open(item.getAssetPath(intent.getStringExtra(PREFIX + "AUDIO_FOLDER")))
                        : DownloadHelper.openConnection(item.url, "audio/*", null, 30000, 60000).getInputStream();
                     OutputStream out = getContentResolver().openOutputStream(sound)) {
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KB chunks until read returns -1 at end of stream.
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, count);
                    }
                }
                // Reached only after the whole copy finished without an exception.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                result = "RINGTONE_SET";
            } catch (IOException | RuntimeException e) {
                // answered as ERROR
            }
        }
        // Sent for every intent, including refused items, so the caller always gets an answer.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
