/*
 * Runnable that drops dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev540217.app696617;

import android.widget.Toast;

final class Audio218247TrackInfoErrorTask implements Runnable {
	final Audio218247 owner;

	Audio218247TrackInfoErrorTask(Audio218247 activity) {
		this.owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
