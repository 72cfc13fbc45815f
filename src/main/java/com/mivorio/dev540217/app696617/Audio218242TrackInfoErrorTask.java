/*
 * When run, dismisses the activity's dialog 3 and reports that track info could not be obtained,
 * using the activity as the toast's context.
 */
package com.mivorio.dev540217.app696617;

import android.widget.Toast;

final class Audio218242TrackInfoErrorTask implements Runnable {

	final Audio218242 audio;

	Audio218242TrackInfoErrorTask(Audio218242 activity) {
		this.audio = activity;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		// The duration 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed first.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
