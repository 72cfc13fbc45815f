/*
 * Callback that fills the activity's track-info fields from a TrackInfo result and the item's own
 * title and description, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev540217.app696617;

final class Audio218212TagsListener implements TrackInfoCallback {
final Audio218212 activity;
final AudioItem track;

Audio218212TagsListener(Audio218212 audio218212, AudioItem audioitem) {
this.activity = audio218212;
this.track = audioitem;
}

@Override
public final void onTrackInfo(TrackInfo trackinfo) {
this.activity.removeDialog(3);
this.activity.clearPendingTrackInfo();
this.activity.trackInfoTitle = this.track.title;
// A null result leaves artist, album and year as empty strings rather than null.
if(trackinfo != null) {
this.activity.trackInfoArtist = trackinfo.artist;
this.activity.trackInfoAlbum = trackinfo.album;
this.activity.trackInfoYear = trackinfo.year;
} else {
this.activity.trackInfoArtist = "";
this.activity.trackInfoAlbum = "";
this.activity.trackInfoYear = "";
}
this.activity.trackInfoShoutcast = "";
this.activity.trackInfoDescription = this.track.description;
this.activity.resetTrackInfoScroll();
this.activity.showingTrackInfo = true;
this.activity.prepareTrackInfoDialog();
this.activity.showDialog(2);
}
}
