package com.mivorio.dev540217.app696617;

final class Audio218224TagsListener
  implements TrackInfoCallback
{
  final Audio218224 this$0;
  final AudioItem val$item;

  Audio218224TagsListener(Audio218224 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    this$0.stopRefreshAnimation();
    this$0.trackInfoTitle = val$item.title;
    // When trackInfo is null, artist, album and year are cleared to empty strings, so values from
    // an earlier item are not shown.
    if (trackInfo != null)
    {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    // The shoutcast field is always cleared, and the description always comes from the item.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.resetTrackInfoScroll();
    this$0.showingTrackInfo = true;
    this$0.clearTrackInfoLookup();
    this$0.showDialog(2);
  }
}
