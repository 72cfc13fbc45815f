/*
 * When run, removes dialog 3 and shows track-info dialog 2, filled only from the item's title and
 * description, with the artist, album, year and shoutcast fields blanked on the owner.
 */
package com.mivorio.dev540217.app696617;

final class Audio218206_ClearTrackInfoRunnable implements Runnable {
	final Audio218206 owner;
	final AudioItem item;
	
	Audio218206_ClearTrackInfoRunnable(Audio218206 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		
		owner.refreshTrackInfoText();
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
