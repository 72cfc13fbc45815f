/*
 * Shows track info built from the item alone. Title and description come from the item, and
 * artist, album, year and shoutcast are set empty. It then updates the labels, marks the info as
 * showing and opens dialog 2.
 */
package com.mivorio.dev540217.app696617;

final class Audio218231TrackInfoRunnable implements Runnable 
{
	final Audio218231 owner;
	final AudioItem item;

	Audio218231TrackInfoRunnable(final Audio218231 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() 
	{
		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		this.owner.hideRefreshButton();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackLabels();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
