package com.mivorio.dev540217.app696617;

/**
 * Passes loaded track results to the activity. The url from onError is kept only for some
 * status codes.
 */
final class AudioActivityTrackCallback implements ItemCallbacks.LoadListener {
    final Audio218215 activity;
    final AudioItem item;

    AudioActivityTrackCallback(Audio218215 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 result) {
        activity.showTrackInfoAsync(item, result);
    }

    @Override
    public final void onError(String url, int status) {
        // Only -3 and -1 store the url. Every other code is ignored.
        switch (status) {
            // keep the url for these status codes
            case -3:
            case -1:
                activity.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
