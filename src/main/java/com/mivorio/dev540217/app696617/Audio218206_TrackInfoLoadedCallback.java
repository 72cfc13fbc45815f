/*
 * When track info arrives, removes dialog 3, then fills the owner's fields from the item's title
 * and description and from the artist, album and year of the result. It refreshes the text and
 * shows dialog 2.
 */
package com.mivorio.dev540217.app696617;

final class Audio218206_TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio218206 owner;
	final AudioItem item;
	
	Audio218206_TrackInfoLoadedCallback(Audio218206 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		
		owner.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		
		owner.refreshTrackInfoText();
		
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		
		owner.showDialog(2);
	}
}
