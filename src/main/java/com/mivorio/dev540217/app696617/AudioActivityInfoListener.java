/*
 * Callback that fills the activity's track-info fields from the item and a TrackInfo result, then
 * shows dialog 2. A null result blanks artist, album and year, while title and description always
 * come from the item.
 */
package com.mivorio.dev540217.app696617;

final class AudioActivityInfoListener implements TrackInfoCallback {
	final Audio218246 activity;
	final AudioItem item;

	AudioActivityInfoListener(Audio218246 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.clearTrackInfoLookup();
		activity.trackInfoTitle = item.title;
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.removeTrackInfoDialog();
		activity.showDialog(2);
	}
}
