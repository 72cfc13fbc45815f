/*
 * Shows the owner's track info dialog using only the item's title and description: it removes
 * dialog 3, stops the progress display, clears the artist, album, year and shoutcast fields,
 * refreshes the text, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev540217.app696617;

final class Audio218228ShowTrackInfoRunnable implements Runnable {

  final Audio218228 owner;
  final AudioItem item;

  Audio218228ShowTrackInfoRunnable(final Audio218228 audio218228, final AudioItem audioItem) {

    super();
    this.owner = audio218228;
    this.item = audioItem;
  }

  public final void run() {

    owner.removeDialog(3);
    owner.stopProgress();
    Audio218228.updateTrackInfoViews(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio218228.refreshTrackInfoText(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
