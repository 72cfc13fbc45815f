/*
 * Tag lookup callback for Audio218221 that writes the result and the item's title and description
 * into the owner's shared fields, replaces dialog 3 with dialog 2, and refreshes the list and
 * menu.
 */
package com.mivorio.dev540217.app696617;

final class Audio218221TagsListener implements TrackInfoCallback {
	
	final Audio218221 owner;
	final AudioItem item;
	Audio218221TagsListener(Audio218221 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.hideRefreshAction();
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year rather than keeping the previous track's
		// values.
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
		owner.refreshList();
		owner.showingTrackInfo = true;
		// Runs after showingTrackInfo is set, so the menu sees the new flag.
		owner.updateTrackInfoMenu();
		owner.showDialog(2);
	}
}
