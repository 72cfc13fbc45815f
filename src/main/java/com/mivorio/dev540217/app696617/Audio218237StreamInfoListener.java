package com.mivorio.dev540217.app696617;

final class Audio218237$16 implements ItemCallbacks.LoadListener {

	Audio218237$16(Audio218237 paramAudio218237, AudioItem paramAudioItem) {
		outer = paramAudio218237;
		item = paramAudioItem;
	}

	final Audio218237 outer;
	final AudioItem item;

	@Override
	public final void onLoaded(TrackInfo2 info) { outer.showTrackInfo(item, info); }

	@Override
	public final void onError(String html, int reason) {
		// Only reasons -1 and -3 keep the response html; every other reason is ignored.
		switch (reason) {
			case -1:
			case -3:
				// Keep the response that could not be handled.
				outer.lastBadHtml = html;
				break;
		}
	}

}
