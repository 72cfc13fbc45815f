/*
 * Runnable that closes dialog 3 and shows a long toast saying track information could not be
 * obtained.
 */
package com.mivorio.dev540217.app696617;

import android.widget.Toast;

final class Audio218244TrackInfoErrorTask implements Runnable {
	final Audio218244 audio;
	
	Audio218244TrackInfoErrorTask(Audio218244 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
