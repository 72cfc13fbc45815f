package com.mivorio.dev540217.app696617;

final class Audio218214ShowTrackInfoRunnable implements Runnable
{
	final Audio218214 owner;
	final AudioItem item;

	Audio218214ShowTrackInfoRunnable(final Audio218214 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio218214.hideRefreshAction(owner);
		Audio218214.refreshPlaylistView(owner);
		// Shows only the item's own title and description. The other fields are blanked so the
		// previous track's details don't linger.
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackDescription = item.description;
		Audio218214.updateTrackInfoDisplay(owner);
		owner.trackInfoRequested = true;
		owner.showDialog(2);
	}
}
