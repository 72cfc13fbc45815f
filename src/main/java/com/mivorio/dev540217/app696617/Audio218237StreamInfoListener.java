package com.mivorio.dev540217.app696617;

final class Audio218237StreamInfoListener implements ItemCallbacks.LoadListener {

	Audio218237StreamInfoListener(Audio218237 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	final Audio218237 outer;
	final AudioItem item;

	@Override
	public final void onLoaded(TrackInfo2 info) { outer.showTrackInfo(item, info); }

	@Override
	public final void onError(String url, int reason) {
		// Only reasons -1 and -3 keep the url; every other reason is ignored.
		switch (reason) {
			case -1:
			case -3:
				// Keep the url that could not be handled.
				outer.lastBadHtml = url;
				break;
		}
	}

}
