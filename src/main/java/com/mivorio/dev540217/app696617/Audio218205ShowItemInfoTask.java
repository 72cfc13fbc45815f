/*
 * Runnable that fills the outer screen's track info fields from one item's title and description
 * alone, blanking artist, album, year and stream text, then opens dialog 2 after dropping dialog 3
 * and the previous track info dialog.
 */
package com.mivorio.dev540217.app696617;

final class Audio218205ShowItemInfoTask implements Runnable {
    final Audio218205 outer;
    final AudioItem item;

    Audio218205ShowItemInfoTask(Audio218205 audio218205, AudioItem audioItem) {
        this.outer = audio218205;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.prepareNewTrackInfo();
        this.outer.removeTrackInfoDialog();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.fetchTrackInfoThumb();
        // Every field is assigned before showDialog(2), so the dialog is prepared with this item's
        // values rather than those of an earlier track.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
