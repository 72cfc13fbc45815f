package com.mivorio.dev540217.app696617;

/**
 * Forwards a fetched track result to the owner.
 */
final class ItemLoadListener implements TrackResultFetcher.LoadListener {
  final AudioItem item;
  final Audio218228 owner;

  ItemLoadListener(final Audio218228 audio218228, final AudioItem audioItem) {

    super();
    this.owner = audio218228;
    this.item = audioItem;
  }

  public final void onLoaded(TrackResult result) {

    Audio218228.showTrackInfo(this.owner, this.item, result);
  }

  /**
   * Codes -3 and -1 keep the error text in owner.lastBadHtml. All other codes are ignored.
   */
  public final void onError(String error, int code) {

    switch (code) {

      case -3:
      case -1: {

        this.owner.lastBadHtml = error;
        break;
      }

      default: {

        break;
      }
    }
  };

}
