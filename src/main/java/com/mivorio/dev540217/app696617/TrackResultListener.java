package com.mivorio.dev540217.app696617;

final class TrackResultListener implements ItemCallbacks.LoadListener {
    final Audio218225 owner;
    final AudioItem item;

    TrackResultListener(Audio218225 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the url in lastBadHtml. Every other code is dropped
        // without any effect.
        switch (code) {
            case -3:
            case -1:
            {
                owner.lastBadHtml = url;
                break;
            }
            default:
                break;
        }
    }
}
