/*
 * Fills the activity's track-info fields for one audio item when tag data arrives. Title and
 * description come from the item, and artist, album and year come from trackInfo, or are blank if
 * it is null. It then refreshes the views, dismisses the progress indicator and shows dialog 2.
 */
package com.mivorio.dev540217.app696617;

final class Audio218233TagsListener implements TrackInfoCallback
{
    Audio218233TagsListener(final Audio218233 activity, final AudioItem assignedAudioItem)
    {
    	super();
    	this.outer		= activity;
		this.audioItem	= assignedAudioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
	{
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = audioItem.title;
        // A null trackInfo still shows the dialog, with only the item's own title and description
        // filled in.
        if (trackInfo != null)
        {
        	outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
		outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
    	outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.dismissTrackInfoProgress();
        outer.showDialog(2);
	}

    final Audio218233	outer;
    final AudioItem		audioItem;
}
