package com.mivorio.dev540217.app696617;

final class Audio218212StreamInfoListener implements ItemCallbacks.LoadListener {
final Audio218212 activity;
final AudioItem track;

Audio218212StreamInfoListener(Audio218212 audio218212, AudioItem audioitem) {
this.activity = audio218212;
this.track = audioitem;
}

@Override
public final void onLoaded(TrackInfo2 trackresult) {
this.activity.showTrackInfo(this.track, trackresult);
}

@Override
public final void onError(String url, int code) {
// Only codes -1 and -3 keep the url in lastBadHtml. All other codes are ignored.
switch (code) {
case -1:
case -3:
this.activity.lastBadHtml = url;
break;
default:
break;
}
}
}
