package com.mivorio.dev540217.app696617;

/**
 * Receives the status of a live stream for the track info dialog.
 *
 */
final class Audio218223StreamInfoListener implements ItemCallbacks.LoadListener
{
	/**
	 * Holds the activity and item so that callbacks can update the track info for this item.
	 */
	final Audio218223 activity;
	final AudioItem item;

	Audio218223StreamInfoListener(Audio218223 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override public final void onLoaded(TrackInfo2 trackInfo)
	{
		this.activity.showTrackInfo(this.item, trackInfo);
	}

	@Override public final void onError(String url, int code)
	{
		// Only these two error codes record the url as lastBadHtml; other codes are ignored.
		if(code == -3 || 
				code == -1)
			this.activity.lastBadHtml = url;
	}
}
