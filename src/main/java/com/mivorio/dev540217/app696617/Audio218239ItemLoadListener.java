package com.mivorio.dev540217.app696617;

final class Audio218239ItemLoadListener implements ItemCallbacks.LoadListener
{
    final Audio218239 owner;
    final AudioItem item;

    public Audio218239ItemLoadListener(
            Audio218239 a_audio218239,
            AudioItem p_item)
    {
        owner = a_audio218239;
        item = p_item;
    }

    @Override
    public final void onLoaded(TrackInfo2 p_result)
    {
        owner.onTrackInfoLoaded(item, p_result);
    }

    /**
     * Only codes -3 and -1 are kept. They record the reported url on the owner, and all other
     * codes are ignored.
     */
    @Override
    public final void onError(String url, int p_code)
    {
        switch (p_code)
        {
            case -3:
            case -1:
                owner.lastBad7Html = url;
                break;

            default:
                break;
        }
    }
}
