package com.mivorio.dev540217.app696617;

final class Audio218212ShowItemInfoTask
implements Runnable {
final Audio218212 activity;
final AudioItem track;

Audio218212ShowItemInfoTask(Audio218212 audio218212, AudioItem audioitem) {
    this.activity = audio218212;
    this.track = audioitem;
}

@Override
public final void run() {
    // This fills the info with blank artist, album, year and shoutcast fields. Only the title and
    // description come from the track.
    this.activity.removeDialog(3);
    this.activity.clearPendingTrackInfo();
    this.activity.prepareTrackInfoDialog();
    Audio218212 audio218212 = this.activity;
    String string = this.track.title;
    audio218212.trackInfoTitle = string;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    String string2 = this.track.description;
    audio218212.trackInfoDescription = string2;
    this.activity.resetTrackInfoScroll();
    // Every field and the flag are set before dialog 2 is shown.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
}
}
