/*
 * Runnable that fills the activity's track-info fields from the item alone, blanking artist,
 * album, year and shoutcast, then refreshes the playlist view and shows dialog 2.
 */
package com.mivorio.dev540217.app696617;

final class ShowTrackInfoTask implements Runnable 
{
  final Audio218234 activity;
  final AudioItem item;

  ShowTrackInfoTask(Audio218234 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.stopRefreshing();
    activity.resetTrackInfoView();
    // Only the item's title and description are available here, so every other field is cleared.
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.refreshPlaylistView();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
