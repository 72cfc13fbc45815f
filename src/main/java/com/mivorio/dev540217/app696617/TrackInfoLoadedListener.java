/*
 * A callback that fills the owner's track-info fields from a TrackInfo result, then shows dialog 2
 * in place of dialog 3. Title and description always come from the AudioItem. The play button is
 * disabled while the fields change and enabled again just before the dialog opens.
 */
package com.mivorio.dev540217.app696617;

final class TrackInfoLoadedListener implements TrackInfoCallback {
    final Audio218210 owner;
    final AudioItem item;

    TrackInfoLoadedListener(Audio218210 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.disablePlayButton();
        this.owner.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year instead of keeping the values of an earlier
        // track.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showTrackInfoText();
        this.owner.showingTrackInfo = true;
        this.owner.enablePlayButton();
        this.owner.showDialog(2);
    }
}
