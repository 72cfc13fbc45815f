/*
 * When run, removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev540217.app696617;

import android.widget.Toast;

final class Audio218206_TrackInfoFailedRunnable implements Runnable {
	final Audio218206 owner;
	
	Audio218206_TrackInfoFailedRunnable(Audio218206 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
