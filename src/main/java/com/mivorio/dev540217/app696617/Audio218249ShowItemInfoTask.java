/*
 * Shows a track's info from the item alone: it dismisses dialog 3, drops any pending lookup and
 * open track-info dialog, fills the owner's fields, resets their scroll and opens dialog 2.
 */
package com.mivorio.dev540217.app696617;

final class Audio218249ShowItemInfoTask implements Runnable {
	final Audio218249 owner;

	final AudioItem item;

	Audio218249ShowItemInfoTask(Audio218249 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Same fields as the track-info listener, but artist, album and year are always blank.
		this.owner.removeDialog(3);
		this.owner.clearTrackInfoLookup();
		this.owner.removeTrackInfoDialog();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		// The Shoutcast text is blanked too, so nothing from an earlier track stays in the fields.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.resetTrackInfoScroll();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
