/*
 * Callback that fills the activity's track-info fields when tag data arrives, using the item's
 * title and description plus artist, album and year from the tags, and then shows dialog 2 in
 * place of dialog 3.
 */
package com.mivorio.dev540217.app696617;

final class Audio218223TagsListener implements TrackInfoCallback
{
	final Audio218223 activity;
	final AudioItem item;

	Audio218223TagsListener(Audio218223 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.activity.removeDialog(3);
		Audio218223.clearTrackInfo(this.activity);
		this.activity.trackInfoTitle = this.item.title;

		// With no tag data, artist, album and year become empty strings, so the dialog never shows
		// values left from an earlier track.
		if(trackInfo != null)
		{
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}

		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio218223.updateTrackInfoFields(this.activity);

		this.activity.showingTrackInfo = true;
		// The dialog is refreshed after every field has been set, just before it is shown.
		Audio218223.refreshTrackInfoDialog(this.activity);
		this.activity.showDialog(2);
	}
}
