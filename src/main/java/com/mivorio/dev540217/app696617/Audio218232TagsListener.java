/*
 * Callback that shows the tag info for one audio item. It removes dialog 3, resets and refills the
 * activity's track fields, refreshes the views, and then shows dialog 2. Title and description
 * come from the item; artist, album and year come from the tags.
 */
package com.mivorio.dev540217.app696617;

//
//Show track information dialog window
//
final class Audio218232TagsListener implements TrackInfoCallback  {
 final Audio218232 outer;
 final AudioItem item;

 Audio218232TagsListener(Audio218232 activity, AudioItem audioItem) {
     outer = activity;
     item = audioItem;
 }

 /*
  * (non-Javadoc)
  * @see com.mivorio.dev540217.app696617.TrackInfoCallback#onTrackInfo(com.mivorio.dev540217.app696617.TrackInfo)
  */
 @Override
 public final void onTrackInfo(TrackInfo info) {
     
     
     outer.removeDialog(3);
     
     outer.resetTrackInfo();
     
     outer.trackInfoTitle = item.title;
     
     /*
      * Is Track Info != Null
      */
     if(info != null) {
         outer.trackInfoArtist = info.artist;
         outer.trackInfoAlbum = info.album;
         outer.trackInfoYear = info.year;
         
     } else {
         // A null info sets artist, album and year to empty strings, so the dialog still opens.
         outer.trackInfoArtist = "";
         outer.trackInfoAlbum = "";
         outer.trackInfoYear = "";
     }
     
     outer.trackInfoShoutcast = "";
     outer.trackInfoDescription = item.description;
     
     outer.refreshTrackInfoViews();
     
     outer.showingTrackInfo = true;
     outer.dismissTrackInfoProgress();
     
     outer.showDialog(2);
     return;
 }
}
