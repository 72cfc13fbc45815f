/*
 * Turns a track-info result into the activity's track-info dialog: it closes dialog 3, clears old
 * fields, takes title and description from the item and artist, album and year from the result
 * (empty strings when the result is null), then refreshes and shows dialog 2.
 */
package com.mivorio.dev540217.app696617;

final class Audio218248TrackInfoListener implements TrackInfoCallback {

	final Audio218248 activity;
	final AudioItem item;

	Audio218248TrackInfoListener(final Audio218248 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}


	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		if (ti != null) {
			activity.trackInfoArtist = ti.artist;
			activity.trackInfoAlbum = ti.album;
			activity.trackInfoYear = ti.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfo();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
