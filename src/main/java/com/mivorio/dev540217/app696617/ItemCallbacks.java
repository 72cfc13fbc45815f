package com.mivorio.dev540217.app696617;

/**
 * Listeners of the lookups made for one playlist item.
 */
public interface ItemCallbacks {
    /** Hears the result of a stream-status lookup, on the main thread. */
    interface LoadListener {
        void onLoaded(TrackInfo2 info);

        /**
         * The lookup failed: url is the stream URL; code is -1 when the server could not be
         * reached or answered with an HTTP error, -3 when its page was not a status line.
         */
        void onError(String url, int code);
    }
}
