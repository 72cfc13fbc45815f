package com.mivorio.dev540217.app696617;

/**
 * Shows only what the playlist item itself holds.
 */
final class ShowTrackDialogTask
implements Runnable {
    final Audio218208 owner;
    final AudioItem item;
    ShowTrackDialogTask(Audio218208 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // stop the progress dialog
        owner.removeDialog(3);
        // hide refresh action
        owner.hideRefreshAction();
        // prepare the track info dialog
        owner.prepareTrackInfoDialog();
        // refresh track details
        owner.trackInfoTitle = item.title;
        // Artist, album, year and stream info are cleared so that nothing from a previous track
        // remains in the dialog.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoText();
        owner.showingTrackInfo = true;
        // show the track info dialog
        owner.showDialog(2);
    }
}
