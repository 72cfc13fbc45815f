package com.mivorio.dev540217.app696617;

final class Audio218214TrackInfoCallback implements TrackDetailsCallback
{
	final Audio218214 owner;
	final AudioItem item;

	Audio218214TrackInfoCallback(final Audio218214 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackDetails trackInfo) {
		owner.removeDialog(3);
		Audio218214.hideRefreshAction(owner);
		owner.trackTitle = item.title;
		// With no details, artist, album and genre are blanked so the previous track's values are
		// not shown.
		if(trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackGenre = trackInfo.genre;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		owner.trackComment = "";
		owner.trackDescription = item.description;
		Audio218214.updateTrackInfoDisplay(owner);
		// Set before refreshPlaylistView and showDialog(2), which run after it.
		owner.trackInfoRequested = true;
		Audio218214.refreshPlaylistView(owner);
		owner.showDialog(2);
	}
}
