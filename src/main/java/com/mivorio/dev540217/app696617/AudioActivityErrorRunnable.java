/*
 * Run when track info cannot be fetched: it removes the activity's dialog 3, the same dialog the
 * success paths remove, and shows a long toast with the error text.
 */
package com.mivorio.dev540217.app696617;

import android.widget.Toast;

final class AudioActivityErrorRunnable implements Runnable {

    final Audio218215 activity;

    AudioActivityErrorRunnable(Audio218215 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
