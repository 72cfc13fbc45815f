package com.mivorio.dev540217.app696617;

final class ItemLoadListener implements TrackResultLoader.LoadListener
{
    final Audio218239 owner;
    final AudioItem item;

    public ItemLoadListener(
            Audio218239 a_audio218239,
            AudioItem p_item)
    {
        owner = a_audio218239;
        item = p_item;
    }

    @Override
    public final void onResult(TrackResult p_result)
    {
        owner.handleTrackResult(item, p_result);
    }

    /**
     * Only codes -3 and -1 are kept. They record the reported number on the owner, and all other
     * codes are ignored.
     */
    @Override
    public final void onStatus(String p_number, int p_code)
    {
        switch (p_code)
        {
            case -3:
            case -1:
                owner.lastBad7Html = p_number;
                break;

            default:
                break;
        }
    }
}
