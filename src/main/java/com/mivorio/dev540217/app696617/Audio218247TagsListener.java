/*
 * Lookup callback that fills the owner's track-info fields from the item and the returned tags,
 * then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev540217.app696617;

final class Audio218247TagsListener implements TrackInfoCallback {
	final Audio218247 owner;
	final AudioItem item;

	Audio218247TagsListener(Audio218247 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.clearTrackInfoLookup();
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.removeTrackInfoDialog();
		owner.showDialog(2);
	}
}
