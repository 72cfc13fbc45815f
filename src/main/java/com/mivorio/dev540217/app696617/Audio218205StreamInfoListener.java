package com.mivorio.dev540217.app696617;

final class Audio218205StreamInfoListener implements ItemCallbacks.LoadListener {
    final Audio218205 outer;
    final AudioItem item;

    Audio218205StreamInfoListener(Audio218205 audio218205, AudioItem audioItem) {
        this.outer = audio218205;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo2 data) {
        this.outer.showTrackInfo(this.item, data);
    }

    /**
     * Only error codes -3 and -1 keep the url in lastBadHtml; other codes are ignored with no
     * user feedback here.
     */
    @Override
    public final void onError(String url, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                this.outer.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
