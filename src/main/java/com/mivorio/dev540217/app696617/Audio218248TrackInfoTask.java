/*
 * Shows the activity's track-info dialog (id 2) from the item alone: title and description come
 * from the item, and artist, album, year and shoutcast are blanked. Unlike the listener, it
 * prepares the dialog before filling fields.
 */
package com.mivorio.dev540217.app696617;

final class Audio218248TrackInfoTask implements Runnable {

	final Audio218248 activity;
	final AudioItem item;

	Audio218248TrackInfoTask(final Audio218248 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}


	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
