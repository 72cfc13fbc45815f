/*
 * Fills the owner's track-info fields from a loaded TrackInfo plus the item's title and
 * description, then refreshes and shows the dialog. Unlike the runnable, it calls
 * prepareTrackInfoDialog after the fields are set.
 */
package com.mivorio.dev540217.app696617;

final class Audio218239TrackInfoLoadedCallback implements TrackInfoCallback
{
    final AudioItem item;
    final Audio218239 owner;

    Audio218239TrackInfoLoadedCallback(Audio218239 a_audio218239, AudioItem a_item)
    {
        owner = a_audio218239;
        item = a_item;
    }

    @Override
    public final void onTrackInfo(TrackInfo a_trackInfo)
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if (a_trackInfo != null)
        {
            owner.trackInfoArtist = a_trackInfo.artist;
            owner.trackInfoAlbum = a_trackInfo.album;
            owner.trackInfoYear = a_trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

}
