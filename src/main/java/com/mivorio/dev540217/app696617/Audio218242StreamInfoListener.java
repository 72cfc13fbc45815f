package com.mivorio.dev540217.app696617;

final class Audio218242StreamInfoListener implements ItemCallbacks.LoadListener {

	final Audio218242 audio;
	final AudioItem item;

	Audio218242StreamInfoListener(Audio218242 activity, AudioItem audioItem) {
		this.audio = activity;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(TrackInfo2 info) {
		this.audio.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Codes -3 and -1 both store the url in lastHtml. Every other code is ignored, and the
		// fall-through into the empty default is harmless.
		switch (code) {
			case -3:
			case -1:
				this.audio.lastHtml = url;
			default:
		}
	}
}
