/*
 * Shows a TrackInfo result for one item through the owner. Title and description come from the
 * item, and artist, album and year come from trackInfo, or are set empty when trackInfo is null.
 * Shoutcast is always emptied before the labels are updated, the refresh button is hidden and
 * dialog 2 opens.
 */
package com.mivorio.dev540217.app696617;

final class TrackInfoHandler implements TrackInfoCallback 
{
	final Audio218231 owner;
	final AudioItem item;

	TrackInfoHandler(final Audio218231 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) 
	{
		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo == null) {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		} else {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackLabels();
		this.owner.showingTrackInfo = true;
		this.owner.hideRefreshButton();
		this.owner.showDialog(2);
	}
}
