/*
 * Runnable that removes the outer screen's dialog 3 and then shows a long toast reporting that
 * track info is unavailable.
 */
package com.mivorio.dev540217.app696617;

import android.widget.Toast;

final class Audio218205TrackInfoErrorTask implements Runnable {
    final Audio218205 outer;

    Audio218205TrackInfoErrorTask(Audio218205 audio218205) {
        this.outer = audio218205;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
