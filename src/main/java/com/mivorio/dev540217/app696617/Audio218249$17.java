package com.mivorio.dev540217.app696617;

final class Audio218249$17 implements TrackInfoListener {
	final Audio218249 owner;

	final AudioItem item;

	Audio218249$17(Audio218249 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Title and description always come from the item. A null trackInfo blanks artist, album
		// and year instead of failing.
		this.owner.removeDialog(3);
		Audio218249.access$5100(this.owner);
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
		Audio218249.access$4900(this.owner);
		// The flag is set before dialog 2 is shown.
		this.owner.showingTrackInfo = true;
		Audio218249.access$5300(this.owner);
		this.owner.showDialog(2);
	}
}
