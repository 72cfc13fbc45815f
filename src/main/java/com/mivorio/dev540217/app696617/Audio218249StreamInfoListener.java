package com.mivorio.dev540217.app696617;

final class Audio218249StreamInfoListener implements ItemCallbacks.LoadListener {
	final Audio218249 owner;

	final AudioItem item;

	Audio218249StreamInfoListener(Audio218249 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(TrackInfo2 metadata) {
		// Passes the metadata on together with the item it was fetched for.
		this.owner.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 store the url on the owner. All other codes are ignored.
		switch (code) {
			default:
				break;
			case -3:
			case -1:
				this.owner.lastBadHtml = url;
				break;
		}
	}
}
