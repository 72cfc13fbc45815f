/*
 * Handles one request at a time on the IntentService worker thread, driven by three extras whose
 * keys start with PREFIX. The ringtone type picks both the label used in refusal messages and the
 * shared-storage folder. The source stream is then opened, and the copy and the media-store insert
 * run in an order that depends on the Android version. The inserted uri becomes the system
 * default, and each handled outcome ends in exactly one broadcast under PREFIX.
 */
package com.mivorio.dev540217.app696617;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it (an asset or a
 * local file) to the matching folder on shared storage, adds it to the media store and sets it as
 * the default of that type. Broadcasts RINGTONE_SET, or ERROR when it cannot; a live stream and
 * missing shared storage are refused with a toast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Shared by the extra keys and the broadcast actions; for example, the error action is PREFIX
     * + "ERROR".
     */
    private static final String PREFIX = "com.mivorio.dev540217.app696617.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Any type other than notification or alarm, including a missing extra, is handled as a
        // ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        String typeName;
        String directory;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            typeName = getString(R.string.notification_sound);
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            typeName = getString(R.string.alarm_sound);
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            typeName = getString(R.string.ringtone);
            directory = Environment.DIRECTORY_RINGTONES;
        }

        if (item.type.isLiveStream()) {
            refuse(getString(R.string.unable_to_set_live_stream, typeName));
        } else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            refuse(getString(R.string.unable_to_set_no_external_storage, typeName));
        } else {
            // Only the asset path gets the folder: folder "tones" and uri "a.mp3" give
            // "tones/a.mp3". An empty or null folder leaves the uri as it is, and a local file is
            // opened from item.uri without the folder.
            String source = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(item.fileName));
            // Exactly one of the three flags is true, matching the type chosen above, and IS_MUSIC
            // is false so the copy is not marked as music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            try (InputStream in = item.isAsset() ? getAssets().open(source) : new FileInputStream(item.uri)) {
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The media store names the file and writes it through its own stream.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, item.fileName);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    copy(in, getContentResolver().openOutputStream(uri));
                } else {
                    // Before Q the order is reversed: the file is written into the public folder
                    // first, then inserted with its absolute path as DATA, so the row names a file
                    // that already holds the bytes.
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // If the folder cannot be made, the FileOutputStream below throws and the
                    // IOException path broadcasts ERROR.
                    dir.mkdirs();
                    File file = new File(dir, item.fileName);
                    copy(in, new FileOutputStream(file));
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                }
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                broadcast("RINGTONE_SET");
            } catch (IOException e) {
                e.printStackTrace();
                broadcast("ERROR");
            }
        }
    }

    /**
     * Closes the output it is given but leaves the input to the caller's try-with-resources.
     */
    private static void copy(InputStream in, OutputStream target) throws IOException {
        try (OutputStream out = target) {
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        }
    }

    private void refuse(final String message) {
        // onHandleIntent runs off the main thread, so the toast is posted to the main looper,
        // while the ERROR broadcast goes out right away without waiting for it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
        broadcast("ERROR");
    }

    private void broadcast(String name) {
        Intent broadcast = new Intent(PREFIX + name);
        // With this category set, only receivers whose intent filter also lists CATEGORY_DEFAULT
        // match the broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }
}
