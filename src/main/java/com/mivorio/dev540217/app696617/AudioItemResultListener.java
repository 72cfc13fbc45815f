/*
 * A load listener that connects an item lookup to the activity. On success it passes the result,
 * together with the item captured at construction, to showTrackInfo. On error it shows nothing to
 * the user and at most records the failing url.
 */
package com.mivorio.dev540217.app696617;

final class AudioItemResultListener implements ItemCallbacks.LoadListener {
    final Audio218235 activity;
    final AudioItem item;

    AudioItemResultListener(Audio218235 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 result) {
            activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
            // Only codes -3 and -1 store the url in lastBadHtml; all other codes are ignored.
            switch(errorCode) {
            case -3:
            case -1:
                activity.lastBadHtml = url;
                break;
            default:
                break;
            }
    }

}
