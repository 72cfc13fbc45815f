package com.mivorio.dev540217.app696617;

final class Audio218244ShowTrackInfoTask implements Runnable {
	final Audio218244 audio;
	final AudioItem item;
	
	Audio218244ShowTrackInfoTask(Audio218244 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Shows the item's own title and description only. Unlike Audio218244TrackInfoLoadListener, it
		// refreshes before the fields are filled.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.refreshTrackInfo();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
}
