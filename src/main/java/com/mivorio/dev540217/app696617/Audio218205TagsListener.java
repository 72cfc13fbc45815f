/*
 * Fills the outer screen's track-info fields from a tag lookup, then shows dialog 2 after removing
 * dialog 3. Title and description always come from the item. Artist, album and year come from the
 * result, or are blanked when it is null. It then starts the thumbnail fetch.
 */
package com.mivorio.dev540217.app696617;

final class Audio218205TagsListener implements TrackInfoCallback {
    final Audio218205 outer;
    final AudioItem item;

    Audio218205TagsListener(Audio218205 audio218205, AudioItem audioItem) {
        this.outer = audio218205;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        this.outer.prepareNewTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.fetchTrackInfoThumb();
        this.outer.showingTrackInfo = true;
        this.outer.removeTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
