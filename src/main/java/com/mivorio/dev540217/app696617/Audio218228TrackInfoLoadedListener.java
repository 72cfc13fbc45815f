/*
 * Fills the owner's track info fields from a TrackInfo lookup for one AudioItem, then shows dialog
 * 2 in place of dialog 3. Title and description always come from the item; artist, album and year
 * come from the result, or become empty strings when it is null, and shoutcast is always cleared.
 */
package com.mivorio.dev540217.app696617;

final class Audio218228TrackInfoLoadedListener implements TrackInfoCallback {

  final Audio218228 owner;
  final AudioItem item;

  Audio218228TrackInfoLoadedListener(final Audio218228 audio218228, final AudioItem audioItem) {

    super();
    this.owner = audio218228;
    this.item = audioItem;
  }

  public final void onTrackInfo(TrackInfo trackInfo) {

    owner.removeDialog(3);
    owner.stopProgress();
    owner.trackInfoTitle = item.title;
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio218228.refreshTrackInfoText(owner);
    owner.showingTrackInfo = true;
    // The views are updated only after the text and flag are set, just before the dialog appears.
    Audio218228.updateTrackInfoViews(owner);
    owner.showDialog(2);
  }
}
