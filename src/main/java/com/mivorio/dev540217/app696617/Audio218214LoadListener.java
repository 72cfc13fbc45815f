package com.mivorio.dev540217.app696617;

final class Audio218214LoadListener implements ItemCallbacks.LoadListener
{
	final Audio218214 owner;
	final AudioItem item;

	Audio218214LoadListener(final Audio218214 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackInfo2 result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int flags) {
		// Only flag values -3 and -1 keep the url in owner.lastBadHtml. Every other
		// value drops it.
		switch(flags) {
		case -3:
		case -1:
			owner.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
