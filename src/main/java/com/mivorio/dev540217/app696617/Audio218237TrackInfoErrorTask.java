/*
 * Closes the activity's dialog 3 and shows a long error toast when run; unlike the info paths, it
 * never opens dialog 2.
 */
package com.mivorio.dev540217.app696617;

import android.widget.Toast;

final class Audio218237TrackInfoErrorTask implements Runnable {

	Audio218237TrackInfoErrorTask(Audio218237 activity) {
		outer = activity;
	}

	final Audio218237 outer;

	@Override
	public final void run() {
		outer.removeDialog(3);
		// The value 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

}
