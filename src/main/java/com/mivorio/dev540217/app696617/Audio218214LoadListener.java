package com.mivorio.dev540217.app696617;

final class Audio218214LoadListener implements TrackLookup.Listener
{
	final Audio218214 owner;
	final AudioItem item;

	Audio218214LoadListener(final Audio218214 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackLoaded(TrackLookupResult result) {
		Audio218214.showTrackInfo(owner, item, result);
	}

	@Override
	public final void onLoadError(String msg, int flags) {
		// Only flag values -3 and -1 keep the message in owner.trackErrorMessage. Every other
		// value drops it.
		switch(flags) {
		case -3:
		case -1:
			owner.trackErrorMessage = msg;
			break;
		default:
			break;
		}
	}
}
