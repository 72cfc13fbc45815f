/*
 * Runnable that shows the activity's track-info dialog 2 with only the item's title and
 * description, after blanking artist, album, year and the shoutcast field and clearing any pending
 * lookup.
 */
package com.mivorio.dev540217.app696617;

final class AudioActivityLoadTask implements Runnable {
	final Audio218246 activity;
	final AudioItem item;

	AudioActivityLoadTask(Audio218246 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfoLookup();
		activity.removeTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
