/*
 * A callback that fills the owner's track-info fields when track details arrive. Title and
 * description come from the item that was requested, while artist, album and year come from the
 * received info, or are empty strings when it is null. It then removes dialog 3, resets and
 * initialises the dialog, and shows dialog 2.
 */
package com.mivorio.dev540217.app696617;

final class Audio218236TrackInfoLoadedListener implements TrackInfoCallback {
	final AudioItem  item;
	final Audio218236 owner;

	Audio218236TrackInfoLoadedListener(final Audio218236 o, final AudioItem attemptedItem) {
		owner = o;
		item = attemptedItem;
	}

	@Override
	public void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfoFields();

    	owner.trackInfoTitle  = item.title;
    	
    	if (trackInfo != null) {
    		owner.trackInfoArtist = trackInfo.artist;
    		owner.trackInfoAlbum  = trackInfo.album;
    		owner.trackInfoYear   = trackInfo.year;
    	} else {
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum  = "";
    		owner.trackInfoYear   = "";
    	}

    	owner.trackInfoShoutcast  = "";
   		owner.trackInfoDescription = item.description;
   		
   		owner.resetTrackInfoDialog();
   		owner.showingTrackInfo = true;
   		owner.initTrackInfoDialog();
   		owner.showDialog(2);
    }
}
