/*
 * Fills the activity's track-info fields from the audio item alone, taking its title and
 * description and blanking artist, album, year and shoutcast, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev540217.app696617;

final class Audio218233ShowItemInfoTask implements Runnable
{
    Audio218233ShowItemInfoTask(final Audio218233 activity, final AudioItem assignedAudioItem)
    {
    	super();
    	this.outer		= activity;
		this.audioItem	= assignedAudioItem;
    }

    @Override
    public final void run()
	{
        outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.dismissTrackInfoProgress();
		outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
		outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}

	final Audio218233	outer;
	final AudioItem		audioItem;
}
