/*
 * Passes item-load results for one AudioItem back to its Audio218228 owner: a loaded TrackInfo2
 * goes to showTrackInfo together with the stored item, and an error may record the failing url.
 */
package com.mivorio.dev540217.app696617;

final class Audio218228ItemLoadListener implements ItemCallbacks.LoadListener {
  final AudioItem item;
  final Audio218228 owner;

  Audio218228ItemLoadListener(final Audio218228 audio218228, final AudioItem audioItem) {

    super();
    this.owner = audio218228;
    this.item = audioItem;
  }

  public final void onLoaded(TrackInfo2 result) {

    this.owner.showTrackInfo(this.item, result);
  }

  /**
   * Codes -3 and -1 keep the url in owner.lastBad7Html. All other codes are ignored.
   */
  public final void onError(String url, int code) {

    switch (code) {

      case -3:
      case -1: {

        this.owner.lastBad7Html = url;
        break;
      }

      default: {

        break;
      }
    }
  };

}
