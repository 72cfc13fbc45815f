package com.mivorio.dev540217.app696617;

final class Audio218221StreamInfoListener implements ItemCallbacks.LoadListener {
	
	final Audio218221 owner;
	final AudioItem item;
	Audio218221StreamInfoListener(Audio218221 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the url. Any other code leaves lastBadHtml unchanged.
		switch(code) {
		case -3:
		case -1:
			owner.lastBadHtml = url;
			break;
		}
	}
}
