package com.mivorio.dev540217.app696617;

/**
 * Listener bound to one AudioItem, whose results are handed to the outer instance.
 */
final class Audio218232StreamInfoListener implements ItemCallbacks.LoadListener {
 final Audio218232 outer;
 final AudioItem item;
 
 Audio218232StreamInfoListener(Audio218232 activity, AudioItem audioItem) {
     outer = activity;
     item = audioItem;
 }

 /*
  * (non-Javadoc)
  * @see com.mivorio.dev540217.app696617.ItemCallbacks.LoadListener#onLoaded(com.mivorio.dev540217.app696617.TrackInfo2)
  */
 @Override
 public final void onLoaded(TrackInfo2 info) {
     outer.showTrackInfo(item, info);
 }
 
 /*
  * (non-Javadoc)
  * @see com.mivorio.dev540217.app696617.ItemCallbacks.LoadListener#onError(java.lang.String, int)
  */
 @Override
 public final void onError(String url, int code) {
     // only these error codes keep the url
     switch(code) {
      // Only codes -3 and -1 store the url in lastBadHtml. Any other code returns and
      // leaves the previous value in place.
      case -3:
      case -1:
          break; 
   
       default:    
         return;
     }
     
     outer.lastBadHtml = url;
 }
}
