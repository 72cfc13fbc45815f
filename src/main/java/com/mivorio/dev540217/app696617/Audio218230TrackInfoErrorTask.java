/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * for posting to the activity.
 */
package com.mivorio.dev540217.app696617;

import android.widget.Toast;

final class Audio218230TrackInfoErrorTask implements Runnable
{
    final Audio218230 activity;

    Audio218230TrackInfoErrorTask(Audio218230 audio218230)
    {
        
        activity = audio218230;
        
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
