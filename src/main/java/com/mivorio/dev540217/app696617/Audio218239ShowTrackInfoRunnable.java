/*
 * Shows the track-info dialog for an item using only its title and description. It blanks the
 * owner's artist, album, year and shoutcast fields, refreshes the display and marks the dialog as
 * showing.
 */
package com.mivorio.dev540217.app696617;

final class Audio218239ShowTrackInfoRunnable implements Runnable
{
    final AudioItem item;
    final Audio218239 owner;

    Audio218239ShowTrackInfoRunnable(Audio218239 a_audio218239, AudioItem a_item)
    {
        owner = a_audio218239;
        item = a_item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
