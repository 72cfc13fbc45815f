/*
 * Receives track info for one AudioItem and fills the Audio218207 activity's info fields from it,
 * using empty strings when the result is null, then refreshes the views and switches dialogs.
 */
package com.mivorio.dev540217.app696617;

final class AudioItemInfoCallback implements TrackInfoCallback {

	final Audio218207 audio;
	final AudioItem item;

	AudioItemInfoCallback(Audio218207 activity, AudioItem item) {
		this.audio = activity;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(final TrackInfo result) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.infoFileName = item.fileName;
		if (result != null) {
			audio.infoAlbum = result.album;
			audio.infoTitle = result.title;
			audio.infoArtist = result.artist;
		} else {
			audio.infoAlbum = "";
			audio.infoTitle = "";
			audio.infoArtist = "";
		}
		// Comment and description never come from the result: comment is always empty and
		// description comes from the item.
		audio.infoComment = "";
		audio.infoDescription = item.description;
		audio.applyTrackInfo();
		audio.infoAvailable = true;
		audio.updateTrackInfoViews();
		audio.showDialog(2);
	}
}
