/*
 * Callback that takes a tag lookup result for one item and writes it, with the item's own title
 * and description, into the activity's shared track-info fields before opening the info dialog.
 */
package com.mivorio.dev540217.app696617;

/**
 * Fills the activity's track-info fields for one item, then shows dialog 2 in place of dialog 3.
 */
final class Audio218213TrackInfoLoadListener implements TrackInfoCallback {

    Audio218213TrackInfoLoadListener(Audio218213 activity, AudioItem item) {
    	this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

    	this.activity.removeDialog(3);
    	this.activity.hideRefreshAction();
    	this.activity.trackInfoTitle = this.item.title;
    	// A null result still opens the dialog, with artist, album and year blanked so no values
    	// from an earlier track remain.
    	if (null != trackInfo) {
    		this.activity.trackInfoArtist = trackInfo.artist;
    		this.activity.trackInfoAlbum = trackInfo.album;
    		this.activity.trackInfoYear = trackInfo.year;
    	} 
    	else {
    		this.activity.trackInfoArtist = "";
    		this.activity.trackInfoAlbum = "";
    		this.activity.trackInfoYear = "";
    	}
    		// The shoutcast field is always cleared here.
    		this.activity.trackInfoShoutcast = "";
    		this.activity.trackInfoDescription = this.item.description;
    		// Unlike Audio218213TrackInfoRunnable, trackInfoScrollY is not reset here, so an
    		// earlier scroll offset is kept.
    		this.activity.restartAutoHide();
    		this.activity.showingTrackInfo = true;
    		this.activity.cancelHideControls();

    	this.activity.showDialog(2);
    }

    final Audio218213 activity;
    final AudioItem item;
}
