package com.mivorio.dev540217.app696617;

final class Audio218212StreamInfoListener implements ItemCallbacks.LoadListener {
final Audio218212 this$0;
final AudioItem val$track;

Audio218212StreamInfoListener(Audio218212 audio218212, AudioItem audioitem) {
this.this$0 = audio218212;
this.val$track = audioitem;
}

@Override
public final void onLoaded(TrackInfo2 trackresult) {
this.this$0.showTrackInfo(this.val$track, trackresult);
}

@Override
public final void onError(String s, int i) {
// Only codes -1 and -3 keep the message in lastBadHtml. All other codes are ignored.
switch (i) {
case -1:
case -3:
this.this$0.lastBadHtml = s;
break;
default:
break;
}
}
}
