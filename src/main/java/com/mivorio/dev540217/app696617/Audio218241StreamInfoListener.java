package com.mivorio.dev540217.app696617;

/**
 * Load callback for one item, which forwards results to the owner.
 */
final class Audio218241$16
        implements ItemCallbacks.LoadListener
{
    Audio218241$16(Audio218241 audio218241, AudioItem audioitem)
    {
        owner = audio218241;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackresult)
    {
        owner.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored.
        switch (i)
        {
        case -3:
        case -1:
            owner.lastBadHtml = s;
            break;
        default:
            break;
        }
    }

    final Audio218241 owner;
    final AudioItem item;
}
