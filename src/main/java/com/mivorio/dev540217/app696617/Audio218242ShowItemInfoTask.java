/*
 * Fills an Audio218242 activity's info fields from one AudioItem's title and description, leaves
 * artist, album, year and shoutcast empty, then shows dialog 2 on run.
 */
package com.mivorio.dev540217.app696617;

final class Audio218242ShowItemInfoTask implements Runnable {

	final Audio218242 audio;

	final AudioItem item;

	Audio218242ShowItemInfoTask(Audio218242 activity, AudioItem audioItem) {
		this.audio = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.clearTrackInfo();
		this.audio.refreshInfoPanel();
		this.audio.infoTitle = this.item.title;
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoYear = "";
		this.audio.infoShoutcast = "";
		this.audio.infoDescription = this.item.description;
		this.audio.bindInfoLabels();
		// The flag is set before showDialog(2), so it is already true when the dialog is
		// requested.
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
