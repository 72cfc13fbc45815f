/*
 * Shows the info dialog for an item that has only a title and description: it removes dialog 3,
 * fills the activity's track-info fields from the item with the tag fields blank, refreshes the
 * playlist view and shows dialog 2.
 */
package com.mivorio.dev540217.app696617;

final class Audio218237ShowItemInfoTask implements Runnable {

	Audio218237ShowItemInfoTask(Audio218237 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	final Audio218237 outer;
	final AudioItem item;

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.hideRefreshItem();
		outer.updatePlayPauseButtons();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshPlaylistView();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
