/*
 * Dismisses dialog 3 on the owner and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev540217.app696617;

import android.widget.Toast;

final class Audio218249TrackInfoErrorTask implements Runnable {
	final Audio218249 owner;

	Audio218249TrackInfoErrorTask(Audio218249 audio) {
		this.owner = audio;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
