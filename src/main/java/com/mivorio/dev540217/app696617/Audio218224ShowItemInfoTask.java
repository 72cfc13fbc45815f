/*
 * Shows an item's info dialog using only the item's own title and description: it clears any
 * pending lookup and blanks the artist, album, year and shoutcast fields before opening dialog 2.
 */
package com.mivorio.dev540217.app696617;

final class Audio218224ShowItemInfoTask
  implements Runnable
{
  final Audio218224 activity;
  final AudioItem item;

  Audio218224ShowItemInfoTask(Audio218224 audio, AudioItem item)
  {
    activity = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.stopRefreshAnimation();
    activity.clearTrackInfoLookup();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.resetTrackInfoScroll();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
