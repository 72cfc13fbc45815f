package com.mivorio.dev540217.app696617;

final class Audio218244TrackLoadListener implements ItemCallbacks.LoadListener {
	final Audio218244 audio;
	final AudioItem item;
	
	Audio218244TrackLoadListener(Audio218244 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackInfo2 t) {
		audio.showTrackInfo(item, t);
	}
	
	@Override
	public final void onError(String url, int i) {
		// Only codes -3 and -1 keep the url as lastBadHtml; other codes are ignored.
		switch(i) {
		case -3:
		case -1: audio.lastBadHtml = url; break;							
		}
	}
	
}
