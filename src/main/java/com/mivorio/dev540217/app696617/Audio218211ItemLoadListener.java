package com.mivorio.dev540217.app696617;

/**
 * Passes loaded results on to the owner with the item; errors only record the url for some codes.
 */
final class Audio218211ItemLoadListener implements ItemCallbacks.LoadListener
  {
      private final Audio218211 owner;
      private final AudioItem item;

      Audio218211ItemLoadListener(Audio218211 owner, AudioItem item)
      {
          this.owner = owner;
          this.item = item;
      }

      @Override
      public final void onLoaded(TrackInfo2 result)
      {
          this.owner.showTrackInfo(this.item, result);
      }

      @Override
      public final void onError(String url, int code)
      {
          // Codes -1 and -3 keep the url in lastBadHtml, while -2 and all other codes are
          // ignored.
          switch (code) {
            case -2:
            default:
              break;
            case -3:
            case -1:
              this.owner.lastBadHtml = url;
          }
      }
  }
