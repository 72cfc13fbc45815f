/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message.
 */
package com.mivorio.dev540217.app696617;

import android.widget.Toast;

final class Audio218241TrackInfoErrorTask
        implements Runnable
{
    Audio218241TrackInfoErrorTask(Audio218241 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio218241 owner;
}
