/*
 * Fills the track info dialog from a tag lookup for one item. It closes dialog 3 and stops the
 * lookup, then takes artist, album and year from the result and the title and description from the
 * item, before opening dialog 2.
 */
package com.mivorio.dev540217.app696617;

final class Audio218240TagsListener implements TrackInfoCallback {
   final AudioItem item;
   final Audio218240 outer;

   Audio218240TagsListener(Audio218240 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.outer.removeDialog(3);
      this.outer.cancelTrackInfoLookup();
      this.outer.trackInfoTitle = this.item.title;
      // A null result still opens the dialog, with artist, album and year set to empty strings.
      if(info != null) {
         this.outer.trackInfoArtist = info.artist;
         this.outer.trackInfoAlbum = info.album;
         this.outer.trackInfoYear = info.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.updateTrackInfoDialog();
      this.outer.showingTrackInfo = true;
      this.outer.updatePlayerControls();
      this.outer.showDialog(2);
   }
}
