/*
 * Fills the owner's track-info fields from an audio item, using its title and description and
 * leaving artist, album, year and shoutcast empty, then removes dialog 3, resets the dialog and
 * shows dialog 2.
 */
package com.mivorio.dev540217.app696617;

final class Audio218236ShowTrackInfoRunnable implements Runnable {
	final AudioItem  item;
	final Audio218236 owner;
	
	Audio218236ShowTrackInfoRunnable(Audio218236 o, AudioItem i) {
		owner = o;
		item = i;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoFields();
		owner.initTrackInfoDialog();

    	owner.trackInfoTitle = item.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
   		owner.trackInfoDescription = item.description;

   		owner.resetTrackInfoDialog();
   		owner.showingTrackInfo = true;
   		owner.showDialog(2);
    }
}
