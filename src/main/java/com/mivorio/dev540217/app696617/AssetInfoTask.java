package com.mivorio.dev540217.app696617;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a packaged asset, then hands them to its callback: execute(descriptor).
 * The descriptor is closed once read.
 */
public class AssetInfoTask extends TrackInfoTask {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object... params) {
        AssetFileDescriptor descriptor = (AssetFileDescriptor) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(), descriptor.getLength());
            return FileMetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            FileMetadataTask.release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                // The tags are read; a failed close loses nothing.
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackInfo((TrackInfo) result);
    }
}
