/*
 * Runnable that closes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev540217.app696617;

import android.widget.Toast;

final class ShowTrackErrorTask
implements Runnable {
    final Audio218208 owner;

    ShowTrackErrorTask(final Audio218208 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // remove connecting in progress dialog
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
