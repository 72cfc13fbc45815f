package com.mivorio.dev540217.app696617;

final class Audio218242$16 implements ItemCallbacks.LoadListener {

	final Audio218242 audio;
	final AudioItem item;

	Audio218242$16(Audio218242 arg, AudioItem audioItem) {
		this.audio = arg;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(TrackInfo2 b) {
		this.audio.showTrackInfo(this.item, b);
	}

	@Override
	public final void onError(String string, int i) {
		// Codes -3 and -1 both store the string in lastHtml. Every other code is ignored, and the
		// fall-through into the empty default is harmless.
		switch (i) {
			case -3:
			case -1:
				this.audio.lastHtml = string;
			default:
		}
	}
}
