package com.mivorio.dev540217.app696617;

final class Audio218206_TrackLoadListener implements ItemCallbacks.LoadListener {
	final Audio218206 owner;
	final AudioItem item;
	
	Audio218206_TrackLoadListener(Audio218206 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackInfo2 result) {
		this.owner.showTrackInfo(this.item, result);
	}
	
	@Override
	public final void onError(String url, int result) {
		// Only codes -3 and -1 keep the url in lastBadHtml; every other code is dropped.
		switch (result) {
		default:
			break;
		case -3:
		case -1:
			// Keep the url for these error codes
			owner.lastBadHtml = url;
			break;
		}
	}
}
