/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with the track-info error
 * text.
 */
package com.mivorio.dev540217.app696617;

import android.widget.Toast;

final class Audio218221TrackInfoErrorTask implements Runnable {
	
	final Audio218221 owner;
	Audio218221TrackInfoErrorTask(Audio218221 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
