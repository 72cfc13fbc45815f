/*
 * Runs on behalf of an Audio218246 activity: it removes dialog 3 and shows a toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev540217.app696617;

import android.widget.Toast;

final class AudioActivityErrorTask implements Runnable {
	final Audio218246 activity;

	AudioActivityErrorTask(Audio218246 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, com.mivorio.dev540217.app696617.R.string.unable_to_get_track_info, 1).show();
	}
}
