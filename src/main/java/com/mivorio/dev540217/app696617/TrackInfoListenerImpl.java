/*
 * Receives a TrackInfo and merges its artist, album and year with the item's title and description
 * in the owner's fields, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev540217.app696617;

final class TrackInfoListenerImpl implements TrackInfoCallback {
    final Audio218225 owner;
    final AudioItem item;

    TrackInfoListenerImpl(Audio218225 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        Audio218225.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // A null info still opens the dialog, with artist, album and year left as empty strings,
        // the same as in TrackInfoFallback.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio218225.refreshTrackInfoText(owner);
        owner.showingTrackInfo = true;
        Audio218225.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
