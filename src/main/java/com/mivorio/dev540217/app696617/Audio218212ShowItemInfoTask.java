/*
 * Runnable that resets the activity's track-info fields from one item, taking the title and
 * description and blanking artist, album, year and shoutcast. It then removes dialog 3 and shows
 * dialog 2.
 */
package com.mivorio.dev540217.app696617;

final class Audio218212ShowItemInfoTask
implements Runnable {
final Audio218212 activity;
final AudioItem track;

Audio218212ShowItemInfoTask(Audio218212 activity, AudioItem track) {
    this.activity = activity;
    this.track = track;
}

@Override
public final void run() {
    this.activity.removeDialog(3);
    this.activity.clearPendingTrackInfo();
    // Here the dialog is prepared before the fields are filled; the tags listener prepares it
    // after filling them.
    this.activity.prepareTrackInfoDialog();
    this.activity.trackInfoTitle = this.track.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.track.description;
    this.activity.resetTrackInfoScroll();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
}
}
