package com.mivorio.dev540217.app696617;

final class Audio218212TagsListener implements TrackInfoCallback {
final Audio218212 this$0;
final AudioItem val$track;

Audio218212TagsListener(Audio218212 audio218212, AudioItem audioitem) {
this.this$0 = audio218212;
this.val$track = audioitem;
}

@Override
public final void onTrackInfo(TrackInfo trackinfo) {
// Dialog 3 is removed before the fields are filled in and dialog 2 is shown.
this.this$0.removeDialog(3);
this.this$0.clearPendingTrackInfo();
this.this$0.trackInfoTitle = this.val$track.title;
// A null result leaves the artist, album and year blank rather than null. The title and
// description always come from the track.
if(trackinfo != null) {
this.this$0.trackInfoArtist = trackinfo.artist;
this.this$0.trackInfoAlbum = trackinfo.album;
this.this$0.trackInfoYear = trackinfo.year;
} else {
this.this$0.trackInfoArtist = "";
this.this$0.trackInfoAlbum = "";
this.this$0.trackInfoYear = "";
}
this.this$0.trackInfoShoutcast = "";
this.this$0.trackInfoDescription = this.val$track.description;
this.this$0.resetTrackInfoScroll();
// showingTrackInfo is set before showDialog so that dialog 2 is built with it true.
this.this$0.showingTrackInfo = true;
this.this$0.prepareTrackInfoDialog();
this.this$0.showDialog(2);
}
}
