/*
 * Runnable that replaces progress dialog 3 with info dialog 2, filling the activity's shared
 * track-info fields from the item alone rather than from any lookup result.
 */
package com.mivorio.dev540217.app696617;

/**
 * Shows dialog 2 with only the item's title and description; every other track-info field is
 * cleared.
 */
final class Audio218213TrackInfoRunnable implements Runnable {

    Audio218213TrackInfoRunnable(Audio218213 activity, AudioItem item) {
    	this.activity = activity;
      			this.item = item;
    }

    @Override
    public final void run() {
      			this.activity.removeDialog(3);
      			this.activity.hideRefreshAction();
      			this.activity.cancelHideControls();
      			this.activity.trackInfoTitle = this.item.title;
      			this.activity.trackInfoArtist = "";
      			this.activity.trackInfoAlbum = "";
      			this.activity.trackInfoYear = "";
      			this.activity.trackInfoShoutcast = "";
      			this.activity.trackInfoDescription = this.item.description;
      			// The scroll offset goes back to 0 so the description opens at its top, unlike the
      			// tag listener, which keeps the old offset.
      			this.activity.trackInfoScrollY = 0;
      			this.activity.restartAutoHide();
      			// The flag is set before showDialog(2), so the fields above are in place when the
      			// dialog opens.
      			this.activity.showingTrackInfo = true;
      			this.activity.showDialog(2);
    }

    final Audio218213 activity;
    final AudioItem item;
}
