package com.mivorio.dev540217.app696617;

import android.widget.Toast;

final class Audio218241$19
        implements Runnable
{
    Audio218241$19(Audio218241 audio218241)
    {
        owner = audio218241;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. No dialog is shown on this path.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio218241 owner;
}
