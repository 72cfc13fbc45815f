/*
 * Runs against the owner activity to dismiss dialog 3 and show a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev540217.app696617;

import android.widget.Toast;

final class Audio218225TrackInfoErrorRunnable implements Runnable {
    final Audio218225 owner;

    Audio218225TrackInfoErrorRunnable(Audio218225 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
