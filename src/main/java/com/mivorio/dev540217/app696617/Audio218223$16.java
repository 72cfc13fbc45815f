package com.mivorio.dev540217.app696617;

/**
 * Anonymous class for retrieving extra track info.
 *
 */
final class Audio218223$16 implements ItemCallbacks.LoadListener
{
	/**
	 * Holds the activity and item so that callbacks can update the track info for this item.
	 */
	final Audio218223 activity;
	final AudioItem item;

	Audio218223$16(Audio218223 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override public final void onLoaded(TrackInfo2 trackInfo)
	{
		this.activity.showTrackInfo(this.item, trackInfo);
	}

	@Override public final void onError(String msg, int error)
	{
		// Only these two error codes record the message as lastBadHtml; other codes are ignored.
		if(error == -3 || 
				error == -1)
			this.activity.lastBadHtml = msg;
	}
}
