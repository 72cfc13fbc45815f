/*
 * Failure path for a track info lookup: running it removes the owner's dialog 3 and tells the user
 * by toast that no info was available.
 */
package com.mivorio.dev540217.app696617;

import android.widget.Toast;

final class Audio218239TrackInfoErrorRunnable implements Runnable
{

    final Audio218239 owner;

    Audio218239TrackInfoErrorRunnable(Audio218239 a_audio218239)
    {
        owner = a_audio218239;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is dismissed first. Duration 1 is Toast.LENGTH_LONG.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
