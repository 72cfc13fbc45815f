/*
 * Removes dialog 3 from the held activity, then shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev540217.app696617;

import android.widget.Toast;

final class Audio218207TrackInfoErrorTask implements Runnable {

	final Audio218207 audio;

	Audio218207TrackInfoErrorTask(Audio218207 activity) {
		this.audio = activity;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
