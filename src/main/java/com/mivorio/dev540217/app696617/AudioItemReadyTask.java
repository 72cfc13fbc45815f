/*
 * Shows the info dialog for an item without track metadata, filling only file name and description
 * and leaving the other fields empty.
 */
package com.mivorio.dev540217.app696617;

final class AudioItemReadyTask implements Runnable {

	final Audio218207 audio;
	final AudioItem item;

	AudioItemReadyTask(Audio218207 activity, AudioItem item) {
		this.audio = activity;
		this.item = item;
	}

    @Override
    public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		// Views are refreshed straight after the reset, before the fields below are filled,
		// whereas AudioItemInfoCallback refreshes them after filling.
		audio.updateTrackInfoViews();
		audio.infoFileName = item.fileName;
		audio.infoAlbum = "";
		audio.infoTitle = "";
		audio.infoArtist = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		audio.applyTrackInfo();
		audio.infoAvailable = true;
		audio.showDialog(2);
	}
}
