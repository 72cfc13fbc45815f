package com.mivorio.dev540217.app696617;

final class ShowTrackInfoRunnable
  implements Runnable
{
  private final Audio218211 owner;
  private final AudioItem item;

  ShowTrackInfoRunnable(Audio218211 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audio218211.access$5100(this.owner);
    Audio218211.access$5300(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio218211.access$4900(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
