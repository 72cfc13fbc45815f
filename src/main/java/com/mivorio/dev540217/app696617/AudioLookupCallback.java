/*
 * Receives the result of a track-info lookup for one AudioItem. A loaded TrackInfo2 goes, together
 * with the item, to the owner's showTrackInfoDialog, and on an error the failing url is recorded
 * in the owner's lastBadHtml for the listed codes.
 */
package com.mivorio.dev540217.app696617;

final class AudioLookupCallback implements ItemCallbacks.LoadListener {
    final Audio218210 owner;
    final AudioItem item;

    AudioLookupCallback(Audio218210 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 result) {
        this.owner.showTrackInfoDialog(this.item, result);
    }

    @Override
    public final void onError(String url, int loadErrorCode) {
        // Only codes -3 and -1 keep the url in lastBadHtml. Other codes are ignored.
        switch (loadErrorCode) {
            case -3:
            case -1:
                this.owner.lastBadHtml = url;
            default:
        }
    }
}
