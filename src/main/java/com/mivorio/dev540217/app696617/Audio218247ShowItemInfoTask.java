/*
 * Runnable that shows the owner's track-info dialog for one item using only the item's own title
 * and description, after dropping dialog 3 and any pending lookup.
 */
package com.mivorio.dev540217.app696617;

final class Audio218247ShowItemInfoTask implements Runnable {
	final Audio218247 owner;
	final AudioItem item;

	Audio218247ShowItemInfoTask(Audio218247 activity,AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoLookup();
		owner.removeTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		// Blanked so tags left from an earlier lookup are not shown for this item.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
