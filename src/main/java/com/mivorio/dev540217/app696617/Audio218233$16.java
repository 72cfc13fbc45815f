package com.mivorio.dev540217.app696617;

/**
 * Forwards a successful load to outer together with the item this listener was created for.
 */
final class Audio218233$16 implements ItemCallbacks.LoadListener
{
	final Audio218233 outer;
	final AudioItem audioItem;

    Audio218233$16(final Audio218233 audio218233, final AudioItem assignedAudioItem)
    {
        super();
        this.outer		= audio218233;
        this.audioItem	= assignedAudioItem;
    }

	@Override
	public final void onLoaded(final TrackInfo2 trackResult)
    {
    	outer.showTrackInfo(audioItem, trackResult);
    }

	@Override
	public final void onError(final String html, final int loadFailureReason)
    {
		// Only failure reasons -1 and -3 keep the returned html in outer.lastBadHtml. Reason -2,
		// and any other value, leaves it unchanged.
		switch(loadFailureReason)
        {
        	case -1:
            {
                outer.lastBadHtml = html;
                break;
            }
        	case -3:
            {
                outer.lastBadHtml = html;
                break;
            }
            case -2: default: break;
        }
    }
}
