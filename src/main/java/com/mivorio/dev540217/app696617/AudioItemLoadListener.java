/*
 * Forwards loader results for one AudioItem to the activity; on error it records the failing url
 * in errorItemKey for only two reason codes.
 */
package com.mivorio.dev540217.app696617;

final class AudioItemLoadListener implements ItemCallbacks.LoadListener {
	
	final Audio218207 audio;
	final AudioItem item;

	AudioItemLoadListener(Audio218207 activity, AudioItem item) {
		this.audio = activity;
		this.item = item;
	}

	@Override
	public final void onError(final String url, final int errorReason) {
		switch (errorReason) {
			// Only these two reasons record the url; all others are ignored.
			case -3:
			case -1:
				audio.errorItemKey = url;
				break;
			default:
				break;
		}
	}

    @Override
    public final void onLoaded(final TrackInfo2 result) {
        // All result handling, null results included, happens in handleTrackResult.
        audio.handleTrackResult(item, result);
    }
}
