/*
 * Takes fetched track details for an item, fills the owner's track-info fields from them and from
 * the item, and then, after closing dialog 3 and refreshing the playlist view, opens dialog 2.
 */
package com.mivorio.dev540217.app696617;

final class Audio218214TrackInfoCallback implements TrackInfoCallback
{
	final Audio218214 owner;
	final AudioItem item;

	Audio218214TrackInfoCallback(final Audio218214 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.hideRefreshAction();
		owner.trackInfoTitle = item.title;
		// With no details, artist, album and year are blanked so the previous track's values are
		// not shown.
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is cleared whether or not details arrived.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoDisplay();
		owner.showingTrackInfo = true;
		owner.refreshPlaylistView();
		owner.showDialog(2);
	}
}
