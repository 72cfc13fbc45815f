/*
 * Runnable for the activity: closes its dialog 3, then shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev540217.app696617;

import android.widget.Toast;

final class Audio218212TrackInfoErrorTask
implements Runnable {
final Audio218212 activity;

Audio218212TrackInfoErrorTask(Audio218212 audio218212) {
    this.activity = audio218212;
}

@Override
public final void run() {
    this.activity.removeDialog(3);
    // Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
}
}
