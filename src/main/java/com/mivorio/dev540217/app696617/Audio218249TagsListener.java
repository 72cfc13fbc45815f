/*
 * Receives a track-info lookup result for one audio item, copies it onto the owner along with the
 * item's own title and description, then closes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev540217.app696617;

final class Audio218249TagsListener implements TrackInfoCallback {
	final Audio218249 owner;

	final AudioItem item;

	Audio218249TagsListener(Audio218249 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.clearTrackInfoLookup();
		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.resetTrackInfoScroll();
		this.owner.showingTrackInfo = true;
		this.owner.removeTrackInfoDialog();
		this.owner.showDialog(2);
	}
}
