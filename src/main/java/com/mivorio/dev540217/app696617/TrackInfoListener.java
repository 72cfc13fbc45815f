/*
 * Callback that dismisses dialog 3, stops refreshing and copies the item's title and description,
 * plus artist, album and year from the result, into the activity before showing dialog 2.
 */
package com.mivorio.dev540217.app696617;

final class TrackInfoListener implements TrackInfoCallback 
{
  final Audio218234 activity;
  final AudioItem item;

  TrackInfoListener(Audio218234 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    activity.removeDialog(3);
    activity.stopRefreshing();
    activity.trackInfoTitle = item.title;
    // A null result still opens the dialog, with those three fields set to empty strings.
    if (info != null)
    {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.refreshPlaylistView();
    activity.showingTrackInfo = true;
    activity.resetTrackInfoView();
    activity.showDialog(2);
  }
}
