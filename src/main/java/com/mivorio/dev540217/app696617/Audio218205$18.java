package com.mivorio.dev540217.app696617;

final class Audio218205$18 implements Runnable {
    final Audio218205 outer;
    final AudioItem val$item;

    Audio218205$18(Audio218205 audio218205, AudioItem audioItem) {
        this.outer = audio218205;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.prepareNewTrackInfo();
        this.outer.removeTrackInfoDialog();
        this.outer.trackInfoTitle = this.val$item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        this.outer.fetchTrackInfoThumb();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
