/*
 * Runnable that shows dialog 2 with only the item's title and description, after closing dialog 3
 * and stopping the refresh spinner; artist, album, year and shoutcast are set to empty strings.
 */
package com.mivorio.dev540217.app696617;

final class TrackInfoRefreshTask implements Runnable {
    final AudioItem item;
    final Audio218245 outer;

    TrackInfoRefreshTask(final Audio218245 inOuter, final AudioItem inItem) {
        this.outer = inOuter;
        this.item = inItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        outer.stopRefreshSpinner();
        // resetTrackInfo runs here before the fields are filled, whereas TrackInfoCallbackImpl
        // calls it after refreshTrackInfo.
        outer.resetTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = ""; //$NON-NLS-1$
        this.outer.trackInfoAlbum = ""; //$NON-NLS-1$
        this.outer.trackInfoYear = ""; //$NON-NLS-1$
        this.outer.trackInfoShoutcast = ""; //$NON-NLS-1$
        this.outer.trackInfoDescription = this.item.description;
        outer.refreshTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
