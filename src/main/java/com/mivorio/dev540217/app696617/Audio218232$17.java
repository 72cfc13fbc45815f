package com.mivorio.dev540217.app696617;

//
//Show track information dialog window
//
final class Audio218232$17 implements TrackInfoListener  {
 final Audio218232 outer;
 final AudioItem item;

 Audio218232$17(Audio218232 paramAudio218232, AudioItem paramItem) {
     outer = paramAudio218232;
     item = paramItem;
 }

 /*
  * (non-Javadoc)
  * @see com.mivorio.dev540217.app696617.TrackInfoListener#onTrackInfo(com.mivorio.dev540217.app696617.ShoutcastInfo)
  */
 @Override
 public final void onTrackInfo(ShoutcastInfo paramShoutcastInfo) {
     
     
     outer.removeDialog(3);
     
     Audio218232.access$5100(outer);
     
     // Title and description always come from the item, not from the stream info.
     outer.trackInfoTitle = item.title;
     
     /*
      * Is Track Info != Null
      */
     if(paramShoutcastInfo != null) {
         outer.trackInfoArtist = paramShoutcastInfo.artist;
         outer.trackInfoAlbum = paramShoutcastInfo.album;
         outer.trackInfoYear = paramShoutcastInfo.year;
         
     } else {
         // With no info, artist, album and year are blanked so values from an earlier track are
         // not shown.
         outer.trackInfoArtist = "";
         outer.trackInfoAlbum = "";
         outer.trackInfoYear = "";
     }
     
     // Cleared whether or not info arrived.
     outer.trackInfoShoutcast = "";
     outer.trackInfoDescription = item.description;
     
     Audio218232.access$4900(outer);
     
     outer.showingTrackInfo = true;
     Audio218232.access$5300(outer);
     
     outer.showDialog(2);
     return;
 }
}
