/*
 * Receives the result of loading stream info for one audio item. On success it passes the item and
 * result to the activity's showTrackInfo, and on failure it may record the url in lastBadHtml.
 */
package com.mivorio.dev540217.app696617;

final class Audio218233StreamInfoListener implements ItemCallbacks.LoadListener
{
	final Audio218233 outer;
	final AudioItem audioItem;

    Audio218233StreamInfoListener(final Audio218233 activity, final AudioItem assignedAudioItem)
    {
        super();
        this.outer		= activity;
        this.audioItem	= assignedAudioItem;
    }

	@Override
	public final void onLoaded(final TrackInfo2 trackResult)
    {
    	// Only the result and the item bound at construction are passed on; no field here changes
    	// after the constructor.
    	outer.showTrackInfo(audioItem, trackResult);
    }

	@Override
	public final void onError(final String url, final int loadFailureReason)
    {
		// Only failure reasons -1 and -3 keep the url in outer.lastBadHtml. Reason -2,
		// and any other value, leaves it unchanged.
		switch(loadFailureReason)
        {
        	case -1:
            {
                outer.lastBadHtml = url;
                break;
            }
        	case -3:
            {
                outer.lastBadHtml = url;
                break;
            }
            case -2: default: break;
        }
    }
}
