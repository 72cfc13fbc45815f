/*
 * Closes dialog 3 on the owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev540217.app696617;

import android.widget.Toast;

final class Audio218214ToastRunnable implements Runnable
{
	final Audio218214 owner;

	Audio218214ToastRunnable(final Audio218214 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
