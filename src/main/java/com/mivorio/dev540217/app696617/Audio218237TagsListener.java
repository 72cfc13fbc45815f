/*
 * Receives track tags for an item and shows them. Artist, album and year come from the tags, while
 * title and description come from the item; dialog 3 is then removed and dialog 2 shown.
 */
package com.mivorio.dev540217.app696617;

final class Audio218237TagsListener implements TrackInfoCallback {

	Audio218237TagsListener(Audio218237 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	final Audio218237 outer;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.hideRefreshItem();
		outer.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshPlaylistView();
		outer.showingTrackInfo = true;
		outer.updatePlayPauseButtons();
		outer.showDialog(2);
	}

}
