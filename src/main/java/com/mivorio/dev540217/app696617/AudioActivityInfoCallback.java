/*
 * Receives fetched track info and shows it in the activity. It removes dialog 3, stops the refresh
 * animation, fills the track-info fields from the item and the result, refreshes the views,
 * dismisses the old track-info dialog and opens dialog 2. The item's title and description are
 * used either way; a null result blanks artist, album and year instead of failing, and the
 * shoutcast field is always blanked.
 */
package com.mivorio.dev540217.app696617;

final class AudioActivityInfoCallback implements TrackInfoCallback {
    final Audio218215 activity;
    final AudioItem item;

    AudioActivityInfoCallback(Audio218215 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.stopRefreshAnimation();
        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.dismissTrackInfoDialog();
        activity.showDialog(2);
    }
}
