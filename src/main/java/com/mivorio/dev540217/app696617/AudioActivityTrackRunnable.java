/*
 * Shows track info for an item that has no fetched details, using the same steps as the info
 * callback with artist, album, year and shoutcast all blanked. Unlike the info callback, it
 * dismisses the old track-info dialog before the fields are set rather than after.
 */
package com.mivorio.dev540217.app696617;

final class AudioActivityTrackRunnable implements Runnable {

    final Audio218215 activity;
    final AudioItem item;

    AudioActivityTrackRunnable(Audio218215 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.stopRefreshAnimation();
        activity.dismissTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
