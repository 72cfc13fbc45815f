/*
 * Runnable that closes the owner's dialog 3 and then shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev540217.app696617;

import android.widget.Toast;

final class Audio218210TrackInfoErrorTask implements Runnable {
    final Audio218210 owner;

    Audio218210TrackInfoErrorTask(Audio218210 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
