package com.mivorio.dev540217.app696617;

final class Audio218248LoadListener implements ItemCallbacks.LoadListener {

	final Audio218248 activity;
	final AudioItem item;

	Audio218248LoadListener(final Audio218248 activity,final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String url, final int response) {
		// The url is kept on the activity only for codes -3 and -1. Any other code is
		// dropped.
		switch (response) {
			case -3:
			case -1: {
				activity.lastBadHtml = url;
			}
		}
	}
}
