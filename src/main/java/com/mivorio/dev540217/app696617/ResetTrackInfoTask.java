/*
 * A Runnable that removes the owner's dialog 3 and shows dialog 2 for an item, using only the
 * item's title and description. Artist, album, year and shoutcast are cleared to empty strings so
 * values from an earlier track are not shown.
 */
package com.mivorio.dev540217.app696617;

final class ResetTrackInfoTask implements Runnable {
    final Audio218210 owner;
    final AudioItem item;

    ResetTrackInfoTask(Audio218210 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.disablePlayButton();
        this.owner.enablePlayButton();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showTrackInfoText();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
