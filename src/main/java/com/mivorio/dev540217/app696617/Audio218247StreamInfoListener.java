/*
 * Carries a stream info lookup's outcome for one item back to its owner: a loaded result goes to
 * showTrackInfo with that item, and some error codes store the url in lastBadHtml.
 */
package com.mivorio.dev540217.app696617;

final class Audio218247StreamInfoListener implements ItemCallbacks.LoadListener {
	final Audio218247 owner;
	final AudioItem item;

	Audio218247StreamInfoListener(Audio218247 activity,AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the url. Every other code is ignored.
		switch (code) {
			case -3:
			case -1:
				owner.lastBadHtml = url;
				break;
			default:
				break;
		}
	}
}
