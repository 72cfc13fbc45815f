package com.mivorio.dev540217.app696617;

final class AudioActivityFetchListener implements ItemCallbacks.LoadListener {
	final Audio218246 activity;
	final AudioItem item;

	AudioActivityFetchListener(Audio218246 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackInfo) {
		activity.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int i) {
		// Only codes -1 and -3 keep the url, in lastHtml. All other codes are ignored.
		switch(i) {
		case -1: 
		case -3: 
			activity.lastHtml = url;
			break;

		default:
			break;
		}
	}

}
