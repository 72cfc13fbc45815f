package com.mivorio.dev540217.app696617;

/**
 * Keeps only the url reported with codes -3 and -1. Every other code and all data go elsewhere.
 */
final class AudioLoadListener implements ItemCallbacks.LoadListener 
{
  final Audio218234 activity;
  final AudioItem item;

  AudioLoadListener(Audio218234 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(TrackInfo2 result) 
  {
    activity.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String url, int code) 
  {
    switch (code)
    {
      case -3:
      case -1:
        activity.lastBadHtml = url;
        break;
    }
  }
}
