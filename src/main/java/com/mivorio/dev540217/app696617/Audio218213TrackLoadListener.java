/*
 * Forwards a track-info load result to an Audio218213 activity: success shows the info for the
 * item given at construction, and codes -1 and -3 record the failing url.
 */
package com.mivorio.dev540217.app696617;

final class Audio218213TrackLoadListener implements ItemCallbacks.LoadListener {

        Audio218213TrackLoadListener(Audio218213 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onLoaded(TrackInfo2 info) {
                    this.activity.showTrackInfo(item, info);
        }
        
        @Override
        public final void onError(String url, int code) {
            // Only codes -1 and -3 store the url in lastBadHtml; every other code is ignored.
            switch (code) {
            default:
            	return;
            case -1:
            case -3:
            	this.activity.lastBadHtml = url;
            }
        }

        /**
         * Both references are fixed at construction; onLoaded passes this same item back.
         */
        final Audio218213 activity;
        final AudioItem item;
    }
