/*
 * Receives the result of loading stream info for one item: on success the item and its TrackInfo2
 * go to showTrackInfo, while on error the only effect is storing the url on the activity for the
 * codes matched below.
 */
package com.mivorio.dev540217.app696617;

final class Audio218230StreamInfoListener implements ItemCallbacks.LoadListener
{
    final Audio218230 activity;
    final AudioItem item;

    Audio218230StreamInfoListener(Audio218230 audio218230, AudioItem audioitem)
    {
        
        activity = audio218230;
        item = audioitem;
        
    }

    @Override
    public final void onLoaded(TrackInfo2 trackinfo2)
    {
        activity.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 keep the url in lastBadHtml. Other codes are ignored.
        switch(code)
        {
        case -3:
        case -1:
            activity.lastBadHtml = url;
            break;
        default:
            break;
        }
    }
}
