package com.mivorio.dev540217.app696617;

/**
 * Hears the result of a tag lookup, on the main thread.
 */
public interface TrackInfoCallback {
    /** The file's tags, or null when they could not be read. */
    void onTrackInfo(TrackInfo info);
}
