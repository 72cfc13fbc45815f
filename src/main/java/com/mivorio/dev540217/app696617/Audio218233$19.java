package com.mivorio.dev540217.app696617;

import android.widget.Toast;

final class Audio218233$19 implements Runnable
{
    Audio218233$19(final Audio218233 audioActivity218233)
    {
    	super();
    	this.outer		= audioActivity218233;
    }

    @Override
    public final void run()
	{
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio218233	outer;
}
