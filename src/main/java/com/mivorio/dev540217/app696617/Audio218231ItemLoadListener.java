package com.mivorio.dev540217.app696617;

/**
 * Forwards fetched stream info to the owner. On errors it only records the url for codes -3 and
 * -1.
 */
final class Audio218231ItemLoadListener implements ItemCallbacks.LoadListener 
{
	final Audio218231 owner;
	final AudioItem item;

	Audio218231ItemLoadListener(final Audio218231 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(final TrackInfo2 trackInfo) 
	{
		this.owner.showTrackInfo(this.item, trackInfo);

	}
	
	@Override
	public final void onError(final String url, final int errorCode) 
	{
		switch (errorCode) {
		// Only these two codes keep the url; all other codes are ignored.
		case -3:
		case -1:
			this.owner.lastBadHtml = url;
			break;

		default:
			break;
		}
	}
}
