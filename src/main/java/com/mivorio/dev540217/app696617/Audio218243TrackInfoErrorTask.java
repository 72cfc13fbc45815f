/*
 * Runnable that closes the status dialog and shows a long toast saying the track info could not be
 * got.
 */
package com.mivorio.dev540217.app696617;

import android.widget.Toast;

final class Audio218243TrackInfoErrorTask implements Runnable {
	final Audio218243 outer;

	Audio218243TrackInfoErrorTask(Audio218243 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3); // cancel the status box
		Toast.makeText(outer,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
