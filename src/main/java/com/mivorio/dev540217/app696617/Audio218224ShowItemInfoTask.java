package com.mivorio.dev540217.app696617;

final class Audio218224ShowItemInfoTask
  implements Runnable
{
  final Audio218224 this$0;
  final AudioItem val$item;

  Audio218224ShowItemInfoTask(Audio218224 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void run()
  {
    // This sets the same fields as the track-info path but never fills in artist, album or year.
    this$0.removeDialog(3);
    // Both helper calls run here before the fields are set, unlike the track-info path.
    this$0.stopRefreshAnimation();
    this$0.clearTrackInfoLookup();
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.resetTrackInfoScroll();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
