package com.mivorio.dev540217.app696617;

final class Audio218241$18
        implements Runnable
{
    Audio218241$18(Audio218241 audio218241, AudioItem audioitem)
    {
        owner = audio218241;
        item = audioitem;
    }

    /**
     * Shows the dialog from the item's own title and description only. Every other field is
     * blanked so nothing from an earlier track remains.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio218241.access$5100(owner);
        Audio218241.access$5300(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio218241.access$4900(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio218241 owner;
    final AudioItem item;
}
