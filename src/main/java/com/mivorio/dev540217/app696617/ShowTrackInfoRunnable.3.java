package com.mivorio.dev540217.app696617;

final class ShowTrackInfoRunnable implements Runnable
{
    final AudioItem item;
    final Audio218239 owner;

    ShowTrackInfoRunnable(Audio218239 a_audio218239, AudioItem a_item)
    {
        owner = a_audio218239;
        item = a_item;
    }

    @Override
    public final void run()
    {
        // Only the item's title and description are shown. The other fields are cleared so no
        // earlier values remain.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // Unlike TrackInfoLoadedCallback, the dialog is prepared before the fields are filled.
        owner.prepareTrackInfoDialog();
        owner.m_trackInfoTitle = item.title;
        owner.m_trackInfoArtist = "";
        owner.m_trackInfoAlbum = "";
        owner.m_trackInfoYear = "";
        owner.m_trackInfoShoutcast = "";
        owner.m_trackInfoDescription = item.description;
        owner.updateTrackInfo();
        owner.m_showingTrackInfo = true;
        owner.showDialog(2);
    }

}
