package com.mivorio.dev540217.app696617;

/**
 * Fills the owner's track details for one item and shows dialog 2.
 */
final class Audio218208TrackInfoLoadedCallback
implements TrackInfoCallback {
    final Audio218208 owner;
    final AudioItem item;

    Audio218208TrackInfoLoadedCallback(final Audio218208 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        // remove connecting in progress dialog
        owner.removeDialog(3);
        // hide refresh action
        owner.hideRefreshAction();
        // refresh track details
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so nothing from a previously shown track
        // remains. Title and description always come from the playlist item.
        if (ti != null) {
            owner.trackInfoArtist = ti.artist;
            owner.trackInfoAlbum = ti.album;
            owner.trackInfoYear = ti.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // clear shoutcast info
        owner.trackInfoShoutcast = "";
        // Use description from playlist
        owner.trackInfoDescription = item.description;
        // refresh dialog text
        owner.refreshTrackInfoText();
        // Set before the dialog is shown, after the text has been refreshed.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        // show the track info dialog
        owner.showDialog(2);
    }

}
