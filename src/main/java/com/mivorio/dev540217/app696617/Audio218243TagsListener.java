/*
 * Receives the result of a track-info lookup for one item and shows it in the activity's
 * track-info dialog, dismissing the status dialog first.
 */
package com.mivorio.dev540217.app696617;

final class Audio218243TagsListener implements TrackInfoCallback {
	final Audio218243 outer;

	Audio218243TagsListener(Audio218243 activity,
			final AudioItem aItem) {
		outer = activity;
		item = aItem;
	}

	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3); // cancel the status box
		outer.cancelTrackInfoLookup();
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year, so values from
		// an earlier track don't remain.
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
		outer.updateTrackInfoDialog();
		outer.showingTrackInfo = true;
		outer.updateSeekBar();
		outer.showDialog(2);
	}
}
