/*
 * Load callback for one audio item: a loaded result goes with the item to the owner's
 * showTrackInfo, and an error may record the failing url.
 */
package com.mivorio.dev540217.app696617;

final class Audio218241StreamInfoListener
        implements ItemCallbacks.LoadListener
{
    Audio218241StreamInfoListener(Audio218241 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackresult)
    {
        // The item is held from construction because the callback carries only the result.
        owner.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 keep the url in lastBadHtml. Other codes are ignored.
        switch (code)
        {
        case -3:
        case -1:
            owner.lastBadHtml = url;
            break;
        default:
            break;
        }
    }

    final Audio218241 owner;
    final AudioItem item;
}
