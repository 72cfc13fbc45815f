/*
 * Receives tag info for one audio item, fills the owner's track-info fields from it, then
 * refreshes and shows dialog 2; title and description always come from the item itself.
 */
package com.mivorio.dev540217.app696617;

final class Audio218241TagsListener
        implements TrackInfoCallback
{
    Audio218241TagsListener(Audio218241 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.cancelTrackInfoLookup();
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.updateSeekBar();
        owner.showDialog(2);
    }

    final Audio218241 owner;
    final AudioItem item;
}
