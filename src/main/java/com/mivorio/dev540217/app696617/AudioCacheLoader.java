package com.mivorio.dev540217.app696617;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map from the private file named FILENAME and broadcasts LOADED with it as
 * AUDIO_CACHE; a file not written yet loads as an empty map. A file that cannot be read gives
 * ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.mivorio.dev540217.app696617.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(PREFIX + "extra.FILENAME");
        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast.LOADED");
        File stored = getFileStreamPath(file);
        if (!stored.exists()) {
            broadcast.putExtra(PREFIX + "extra.AUDIO_CACHE", new AudioCacheMap());
        } else {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(file)))) {
                broadcast.putExtra(PREFIX + "extra.AUDIO_CACHE", AudioCacheMap.readFrom(in));
            } catch (IOException e) {
                e.printStackTrace();
                broadcast.setAction(PREFIX + "AudioCacheLoader.broadcast.ERROR");
            }
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", file);
        sendBroadcast(broadcast);
    }
}
