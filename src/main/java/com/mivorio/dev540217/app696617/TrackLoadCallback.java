package com.mivorio.dev540217.app696617;

/**
 * Routes the result of a track info lookup for one playlist item back to its owner.
 */
final class TrackLoadCallback
implements ItemCallbacks.LoadListener {
    final Audio218208 owner;
    final AudioItem item;

    TrackLoadCallback(final Audio218208 owner,
                           final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 ti2) {
        // show the loaded track info
        owner.showTrackInfoDialog(item, ti2);
    }

    @Override
    public final void onError(String url, int error) {
        // keep the url of failed lookups
        switch (error) {
        // Only error codes -3 and -1 keep the url. Every other code is dropped without
        // effect.
        case -3:
        case -1:
            owner.lastBadHtml = url;
            break;
        }
    }
}
