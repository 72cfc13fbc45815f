package com.mivorio.dev540217.app696617;

final class Audio218212ShowItemInfoTask
implements Runnable {
final Audio218212 this$0;
final AudioItem val$track;

Audio218212ShowItemInfoTask(Audio218212 audio218212, AudioItem audioitem) {
    this.this$0 = audio218212;
    this.val$track = audioitem;
}

@Override
public final void run() {
    // This fills the info with blank artist, album, year and shoutcast fields. Only the title and
    // description come from the track.
    this.this$0.removeDialog(3);
    this.this$0.clearPendingTrackInfo();
    this.this$0.prepareTrackInfoDialog();
    Audio218212 audio218212 = this.this$0;
    String string = this.val$track.title;
    audio218212.trackInfoTitle = string;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    String string2 = this.val$track.description;
    audio218212.trackInfoDescription = string2;
    this.this$0.resetTrackInfoScroll();
    // Every field and the flag are set before dialog 2 is shown.
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
}
}
