/*
 * Callback that fills Audio218244's track-info fields from the item plus an optional TrackInfo,
 * updates the views, and shows dialog 2 after closing dialog 3.
 */
package com.mivorio.dev540217.app696617;

final class Audio218244TrackInfoLoadListener implements TrackInfoCallback {
	final Audio218244 audio;
	final AudioItem item;
	
	Audio218244TrackInfoLoadListener(Audio218244 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year as empty strings.
		if(trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";			
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfo();
		audio.showDialog(2);
	}
}
