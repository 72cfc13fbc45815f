/*
 * Passes a loaded stream info result to the outer screen's showTrackInfo together with the item it
 * was requested for; onError handles failures.
 */
package com.mivorio.dev540217.app696617;

final class Audio218240StreamInfoListener implements ItemCallbacks.LoadListener {
   final AudioItem item;
   final Audio218240 outer;

   Audio218240StreamInfoListener(Audio218240 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onLoaded(TrackInfo2 result) {
      this.outer.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String url, int code) {
      // Only codes -3 and -1 record the url; all other codes are ignored.
      switch(code) {
      case -3:
      case -1:
         this.outer.lastHtml = url;
         return;
      default:
      }
   }
}
