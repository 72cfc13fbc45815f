/*
 * A Runnable that shows track info for an item without any fetched details. It closes dialog 3,
 * takes the title and description from the item, blanks artist, album, year and shoutcast, marks
 * track info as showing and opens dialog 2.
 */
package com.mivorio.dev540217.app696617;

final class TrackResetRunnable implements Runnable {
       final Audio218235 activity;
       final AudioItem item;

       TrackResetRunnable(Audio218235 activity, AudioItem item) {
           this.activity = activity;
           this.item = item;
       }

       @Override
       public final void run() {
               activity.removeDialog(3);
               activity.setupFlipper();
               // Unlike Audio218235TrackInfoListener, this makes the options menu visible before
               // the track fields are set and setTrackInfoText runs.
               activity.setOptionsMenuVisible();
               activity.trackInfoTitle = item.title;
               activity.trackInfoArtist = "";
               activity.trackInfoAlbum = "";
               activity.trackInfoYear = "";
               activity.trackInfoShoutcast = "";
               activity.trackInfoDescription = item.description;
               activity.setTrackInfoText();
               activity.showingTrackInfo = true;
               activity.showDialog(2);
       }
   }
