/*
 * Fills the activity's track-info fields from the item's title and description plus the artist,
 * album and year found by a tag lookup, then opens dialog 2.
 */
package com.mivorio.dev540217.app696617;

final class Audio218224TagsListener
  implements TrackInfoCallback
{
  final Audio218224 activity;
  final AudioItem item;

  Audio218224TagsListener(Audio218224 audio, AudioItem item)
  {
    activity = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    activity.stopRefreshAnimation();
    activity.trackInfoTitle = item.title;
    // A null lookup result still opens the dialog, with artist, album and year left blank.
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.resetTrackInfoScroll();
    activity.showingTrackInfo = true;
    // The lookup is cleared after the fields are set, just before the dialog opens.
    activity.clearTrackInfoLookup();
    activity.showDialog(2);
  }
}
