/*
 * Runnable that shows one audio item's own title and description in the activity's track-info
 * dialog, then opens dialog 2 after removing dialog 3.
 */
package com.mivorio.dev540217.app696617;

final class Audio218232ShowItemInfoTask implements Runnable {
 
 final Audio218232 outer;
 final AudioItem item;
 
 Audio218232ShowItemInfoTask(Audio218232 activity, AudioItem audioItem) {  	
     outer = activity;
     item = audioItem;
 }

 /*
  * (non-Javadoc)
  * @see java.lang.Runnable#run()
  */
 @Override
 public final void run() {
     outer.removeDialog(3);
     outer.resetTrackInfo();
     outer.dismissTrackInfoProgress();
     
     // Only title and description come from the item; artist, album, year and shoutcast are
     // blanked.
     outer.trackInfoTitle = item.title;
     outer.trackInfoArtist = "";
     outer.trackInfoAlbum = "";
     outer.trackInfoYear = "";
     outer.trackInfoShoutcast = "";
     outer.trackInfoDescription = item.description;
     
     outer.refreshTrackInfoViews();
     outer.showingTrackInfo = true;
     outer.showDialog(2);
 }
}
