/*
 * A callback that, on receiving track info, closes dialog 3, fills the activity's track info
 * fields, marks track info as showing and opens dialog 2. The title and description always come
 * from the item given at construction, and the shoutcast field is always cleared.
 */
package com.mivorio.dev540217.app696617;

final class Audio218235TrackInfoListener implements TrackInfoCallback {
    final Audio218235 activity;
    final AudioItem item;

    Audio218235TrackInfoListener(Audio218235 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.setupFlipper();
        activity.trackInfoTitle = item.title;
        // A null trackInfo is accepted, and artist, album and year are then set to empty strings
        // instead of being read from it.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.setTrackInfoText();
        activity.showingTrackInfo = true;
        activity.setOptionsMenuVisible();
        activity.showDialog(2);
    }
}
