/*
 * Runnable that closes dialog 3 on the given Audio218245 and shows a long toast with the
 * unable-to-get-track-info string.
 */
package com.mivorio.dev540217.app696617;

import android.widget.Toast;

final class Audio218245TrackInfoErrorTask implements Runnable {
    final Audio218245 outer;

    Audio218245TrackInfoErrorTask(final Audio218245 inOuter) {
        this.outer = inOuter;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
