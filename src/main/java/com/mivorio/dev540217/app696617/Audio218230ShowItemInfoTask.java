/*
 * Shows track details for one item using only its own title and description, packaged as a
 * Runnable so the activity can post it to run later.
 */
package com.mivorio.dev540217.app696617;

final class Audio218230ShowItemInfoTask implements Runnable
{
    final Audio218230 activity;
    final AudioItem item;

    Audio218230ShowItemInfoTask(Audio218230 audio218230, AudioItem audioitem)
    {
        
        activity = audio218230;
        item = audioitem;
        
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio218230.resetTrackInfo(activity);
        Audio218230.dismissTrackInfoProgress(activity);
        activity.trackInfoTitle = item.title;
        // The other four fields are blanked before refreshTrackInfoViews reads them, so no values
        // from an earlier track remain.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio218230.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
