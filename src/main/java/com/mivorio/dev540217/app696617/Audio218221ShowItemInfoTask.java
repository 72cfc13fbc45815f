/*
 * Runnable that fills the owner's track-info fields from the item's title and description, blanks
 * the other fields and resets the scroll, refreshes the list, then removes dialog 3 and shows
 * dialog 2.
 */
package com.mivorio.dev540217.app696617;

final class Audio218221ShowItemInfoTask implements Runnable {
	
	final Audio218221 owner;
	final AudioItem item;
	Audio218221ShowItemInfoTask(Audio218221 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideRefreshAction();
		owner.updateTrackInfoMenu();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
