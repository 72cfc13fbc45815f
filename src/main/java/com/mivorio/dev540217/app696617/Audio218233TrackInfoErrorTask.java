/*
 * Removes dialog 3 from the held Audio218233, then shows a long toast saying track info could not
 * be got.
 */
package com.mivorio.dev540217.app696617;

import android.widget.Toast;

final class Audio218233TrackInfoErrorTask implements Runnable
{
    Audio218233TrackInfoErrorTask(final Audio218233 activity)
    {
    	super();
    	this.outer		= activity;
    }

    @Override
    public final void run()
	{
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	/**
	 * Serves as both the dialog owner and the toast's context.
	 */
	final Audio218233	outer;
}
