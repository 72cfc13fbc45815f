/*
 * Runnable that replaces dialog 3 with dialog 2, filling the activity's track-info fields from the
 * item's title and description and clearing the artist, album, year and shoutcast fields.
 */
package com.mivorio.dev540217.app696617;

final class Audio218223ShowItemInfoTask implements Runnable
{
	final Audio218223 activity;
	final AudioItem item;

	Audio218223ShowItemInfoTask(Audio218223 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override public final void run()
	{
		this.activity.removeDialog(3);
		Audio218223.clearTrackInfo(this.activity);
		Audio218223.refreshTrackInfoDialog(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// The fields are assigned before this call so that it works with the new values.
		Audio218223.updateTrackInfoFields(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
