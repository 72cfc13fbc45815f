/*
 * Passes stream info loaded for one item on to the activity's showTrackInfo; on an error it
 * records the failing url only for codes -1 and -3.
 */
package com.mivorio.dev540217.app696617;

final class Audio218224StreamInfoListener
  implements ItemCallbacks.LoadListener
{
  final Audio218224 activity;
  final AudioItem item;

  Audio218224StreamInfoListener(Audio218224 audio, AudioItem item)
  {
    activity = audio;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackInfo2 trackInfo)
  {
    activity.showTrackInfo(item, trackInfo);
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // Only error codes -1 and -3 record the url. All other codes are ignored.
    switch (errorCode)
    {
    default:
      return;
    case -1:
    // These two cases fall out of the switch to the assignment below.
    case -3:
    }
    activity.lastBadHtml = url;
  }
}
