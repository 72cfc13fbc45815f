/*
 * Runnable that fills the owner's track-info fields from one audio item alone, leaving artist,
 * album, year and shoutcast empty, then shows dialog 2.
 */
package com.mivorio.dev540217.app696617;

final class Audio218241ShowItemInfoTask
        implements Runnable
{
    Audio218241ShowItemInfoTask(Audio218241 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.cancelTrackInfoLookup();
        owner.updateSeekBar();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // All fields are set first, so the dialog refresh reads the new values.
        owner.updateTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio218241 owner;
    final AudioItem item;
}
