/*
 * Opens the track info dialog using only the item's own title and description, leaving the artist,
 * album, year and Shoutcast fields blank.
 */
package com.mivorio.dev540217.app696617;

final class TrackInfoFallback implements Runnable {
    final Audio218225 owner;
    final AudioItem item;

    TrackInfoFallback(Audio218225 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio218225.clearTrackInfo(owner);
        // The dialog is prepared before its fields are filled, whereas TrackInfoListenerImpl
        // prepares it after refreshing the text.
        Audio218225.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio218225.refreshTrackInfoText(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
