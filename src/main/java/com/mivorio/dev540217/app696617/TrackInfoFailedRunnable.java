/*
 * Removes the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev540217.app696617;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio218236 owner;
	
	TrackInfoFailedRunnable(Audio218236 o) {
		owner = o;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
    	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
