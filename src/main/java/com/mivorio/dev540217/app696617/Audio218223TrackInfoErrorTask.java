/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev540217.app696617;

import android.widget.Toast;

final class Audio218223TrackInfoErrorTask implements Runnable
{
	final Audio218223 activity;

	Audio218223TrackInfoErrorTask(Audio218223 activity)
	{
		this.activity = activity;
	}

	@Override public final void run()
	{
		this.activity.removeDialog(3);
		 Toast.makeText(this.activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
