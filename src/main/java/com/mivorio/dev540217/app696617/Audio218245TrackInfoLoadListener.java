/*
 * Passes item-load results to Audio218245: a successful load hands the track info and the item
 * given at construction to showTrackInfo, while an error with code -3 or -1 stores the failing url
 * in lastBadHtml.
 */
package com.mivorio.dev540217.app696617;

final class Audio218245TrackInfoLoadListener implements ItemCallbacks.LoadListener {
    final AudioItem item;
    final Audio218245 outer;

    Audio218245TrackInfoLoadListener(final Audio218245 inOuter, final AudioItem inItem) {
        this.outer = inOuter;
        this.item = inItem;
    }

    @Override
    public final void onLoaded(final TrackInfo2 inTrackInfo) {
        this.outer.showTrackInfo(this.item, inTrackInfo);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only codes -3 and -1 record the url; all others are ignored.
        switch (code) {
        case -3:
        case -1:
            this.outer.lastBadHtml = url;
            break;
        }
    }
}
