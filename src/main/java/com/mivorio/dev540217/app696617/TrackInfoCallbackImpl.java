package com.mivorio.dev540217.app696617;

/**
 * Shows track details for one item. Title and description always come from the item; only artist,
 * album and year come from the metadata.
 */
final class TrackInfoCallbackImpl implements TrackMetadataCallback {
    final Audio218245 outer;
    final AudioItem item;
    
    TrackInfoCallbackImpl(final Audio218245 inOuter, final AudioItem inItem) {
        this.outer = inOuter;
        this.item = inItem;
    }

    @Override
    public final void onTrackMetadata(final TrackMetadata inTrackInfo) {
        // Dialog 3 is dismissed and the spinner stopped before dialog 2 is shown.
        outer.removeDialog(3);
        Audio218245.stopRefreshSpinner(outer);
        outer.trackInfoTitle = item.title;
        if (inTrackInfo != null) {
            outer.trackInfoArtist = inTrackInfo.artist;
            outer.trackInfoAlbum = inTrackInfo.album;
            outer.trackInfoYear = inTrackInfo.year;
        } else {
            outer.trackInfoArtist = ""; //$NON-NLS-1$
            outer.trackInfoAlbum = ""; //$NON-NLS-1$
            outer.trackInfoYear = ""; //$NON-NLS-1$
        }
        outer.trackInfoShoutcast = ""; //$NON-NLS-1$
        outer.trackInfoDescription = item.description;
        Audio218245.refreshTrackInfo(outer);
        outer.showingTrackInfo = true;
        Audio218245.resetTrackInfo(outer);
        outer.showDialog(2);
    }
}
