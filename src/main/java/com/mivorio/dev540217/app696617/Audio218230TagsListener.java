/*
 * Builds the track info for one item from tag data. Title and description always come from the
 * item, and artist, album and year come from the TrackInfo when present. The views are then
 * refreshed and dialog 2 shown.
 */
package com.mivorio.dev540217.app696617;

final class Audio218230TagsListener implements TrackInfoCallback
{
    final Audio218230 activity;
    final AudioItem item;

    Audio218230TagsListener(Audio218230 audio218230, AudioItem audioitem)
    {
        
        activity = audio218230;
        item = audioitem;
        
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio218230.resetTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        // A null TrackInfo gives empty strings instead of nulls for the three tag fields.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio218230.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio218230.dismissTrackInfoProgress(activity);
        activity.showDialog(2);
    }
}
