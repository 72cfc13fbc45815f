/*
 * Runnable that closes dialog 3 on the activity and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev540217.app696617;

import android.widget.Toast;

final class Audio218248TrackInfoErrorTask implements Runnable {

	final Audio218248 activity;

	Audio218248TrackInfoErrorTask(final Audio218248 activity) {
		this.activity = activity;
	}


	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
