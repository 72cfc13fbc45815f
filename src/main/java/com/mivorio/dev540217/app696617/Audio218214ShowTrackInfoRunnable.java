/*
 * Shows the track-info dialog using only the item's own data. It closes dialog 3, refreshes the
 * owner's playlist view, takes title and description from the item, blanks the other fields and
 * opens dialog 2.
 */
package com.mivorio.dev540217.app696617;

final class Audio218214ShowTrackInfoRunnable implements Runnable
{
	final Audio218214 owner;
	final AudioItem item;

	Audio218214ShowTrackInfoRunnable(final Audio218214 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideRefreshAction();
		owner.refreshPlaylistView();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoDisplay();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
