package com.mivorio.dev540217.app696617;

final class Audio218236TrackLoadListener implements ItemCallbacks.LoadListener {
	final AudioItem  item;
	final Audio218236 owner;
	
	Audio218236TrackLoadListener(Audio218236 o, AudioItem i) {
		owner = o;
		item = i;
	}
	
	@Override
	public final void onLoaded(TrackInfo2 trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 store the url on the owner; every other code is ignored.
		switch (code) {
			case -3 :
			case -1 : {
				owner.lastBad7Html = url;
				break;
			}
		}
	}
}
