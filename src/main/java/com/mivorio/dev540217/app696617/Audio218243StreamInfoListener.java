package com.mivorio.dev540217.app696617;

/**
 * Callbacks for loading an item to be played.
 */
final class Audio218243StreamInfoListener implements ItemCallbacks.LoadListener {
	/**
	 * Callbacks for one item's load, holding the activity and the item to pass on.
	 */
	final Audio218243 outer;

	Audio218243StreamInfoListener(Audio218243 activity,
			final AudioItem aItem) {
		outer = activity;
		item = aItem;
	}

	private final AudioItem item;

	/**
	 * Called on success with the loaded result,
	 * which is handed on to the activity.
	 */
	@Override
	public final void onLoaded(TrackInfo2 trackResult) {
		outer.showTrackInfo(item, trackResult);
	}

	/**
	 * Called on failure; for known error types the url is kept.
	 */
	@Override
	public final void onError(String url, int errorType) {
		// Only error types -3 and -1 keep the url in lastBad7Html. Other types are ignored,
		// and the field keeps its earlier value.
		switch (errorType) {
		case -3:
		case -1:
			outer.lastBad7Html = url; 
			break;
		default: break;
		}
	}
}
