/*
 * Callback that closes dialog 3, stops the refresh spinner, copies the item's title and
 * description plus the track info's artist, album and year into Audio218245, then refreshes and
 * shows dialog 2.
 */
package com.mivorio.dev540217.app696617;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
    final Audio218245 outer;
    final AudioItem item;
    
    TrackInfoCallbackImpl(final Audio218245 inOuter, final AudioItem inItem) {
        this.outer = inOuter;
        this.item = inItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo inTrackInfo) {
        outer.removeDialog(3);
        outer.stopRefreshSpinner();
        outer.trackInfoTitle = item.title;
        // A null track info sets artist, album and year to empty strings, so the dialog gets only
        // the item's own title and description; the shoutcast field is blanked in both cases.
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
        // The fields are filled before refreshTrackInfo, and resetTrackInfo runs after it, just
        // before dialog 2 is shown.
        outer.refreshTrackInfo();
        outer.showingTrackInfo = true;
        outer.resetTrackInfo();
        outer.showDialog(2);
    }
}
