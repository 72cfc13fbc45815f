/*
 * Takes the track info delivered for one item, fills the owner's track-info fields from it (blank
 * artist, album and year when none arrives), then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev540217.app696617;

final class TrackInfoReadyListener
  implements TrackInfoCallback
{
  private final Audio218211 owner;
  private final AudioItem item;

  TrackInfoReadyListener(Audio218211 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.owner.removeDialog(3);
    this.owner.clearPendingTrackInfo();
    this.owner.trackInfoTitle = this.item.title;

    if (trackInfo != null) {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }

    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.resetTrackInfoScroll();
    // All fields are set before prepareTrackInfoDialog and showDialog, so the dialog uses this
    // item's values.
    this.owner.showingTrackInfo = true; this.owner.prepareTrackInfoDialog();
    this.owner.showDialog(2);
  }
}
