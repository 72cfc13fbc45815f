/*
 * Receives track tags for one AudioItem and fills the activity's info fields: artist, album and
 * year come from the tags or are blanked when none arrive, then dialog 2 is shown.
 */
package com.mivorio.dev540217.app696617;

final class Audio218242TagsListener implements TrackInfoCallback {

	final Audio218242 audio;
	final AudioItem item;

	Audio218242TagsListener(Audio218242 activity, AudioItem audioItem) {
		this.audio = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		this.audio.clearTrackInfo();
		this.audio.infoTitle = this.item.title;
		// A null trackInfo still shows the dialog, with only the item's title and description
		// filled in.
		if (trackInfo != null) {
			this.audio.infoArtist = trackInfo.artist;
			this.audio.infoAlbum = trackInfo.album;
			this.audio.infoYear = trackInfo.year;
		} else {
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoYear = "";
		}
		this.audio.infoShoutcast = "";
		this.audio.infoDescription = this.item.description;
		this.audio.bindInfoLabels();
		this.audio.showingTrackInfo = true;
		// Unlike the item-only task, the panel here is refreshed after the labels are bound.
		this.audio.refreshInfoPanel();
		this.audio.showDialog(2);
	}
}
