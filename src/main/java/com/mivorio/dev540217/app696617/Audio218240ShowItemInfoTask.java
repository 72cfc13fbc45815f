/*
 * Fills the track info dialog from the item alone, using its title and description with the other
 * info fields blanked. It first closes dialog 3, cancels any pending lookup and refreshes the
 * player controls, then opens dialog 2.
 */
package com.mivorio.dev540217.app696617;

final class Audio218240ShowItemInfoTask implements Runnable {
   final AudioItem item;
   final Audio218240 outer;

   Audio218240ShowItemInfoTask(Audio218240 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      this.outer.cancelTrackInfoLookup();
      this.outer.updatePlayerControls();
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.updateTrackInfoDialog();
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
