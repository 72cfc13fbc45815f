/*
 * Runnable that shows the track-info dialog using only the item's own title and description.
 */
package com.mivorio.dev540217.app696617;

final class Audio218243ShowItemInfoTask implements Runnable {
	final Audio218243 outer;

	Audio218243ShowItemInfoTask(Audio218243 activity,
			final AudioItem aItem) {
		outer = activity;
		item = aItem;
	}

	final AudioItem item;

	@Override
	public final void run() {
		outer.removeDialog(3); // cancel the status box
		outer.cancelTrackInfoLookup();
		outer.updateSeekBar();
		outer.trackInfoTitle = item.title;
		// No lookup result exists here, so artist, album, year and shoutcast are blanked instead
		// of keeping values from an earlier track.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoDialog();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
