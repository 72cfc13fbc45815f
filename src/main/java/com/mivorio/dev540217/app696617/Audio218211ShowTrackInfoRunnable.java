/*
 * Runnable that closes the owner's dialog 3 and opens dialog 2 for one item. Only the item's title
 * and description are used; artist, album, year and shoutcast are set to empty strings, not null.
 */
package com.mivorio.dev540217.app696617;

final class Audio218211ShowTrackInfoRunnable
  implements Runnable
{
  private final Audio218211 owner;
  private final AudioItem item;

  Audio218211ShowTrackInfoRunnable(Audio218211 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.clearPendingTrackInfo();
    this.owner.prepareTrackInfoDialog();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.resetTrackInfoScroll();
    // Every field and this flag are set before dialog 2 is shown.
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
