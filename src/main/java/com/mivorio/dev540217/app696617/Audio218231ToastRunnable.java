/*
 * Removes the owner's dialog 3, then shows a toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev540217.app696617;

import android.widget.Toast;

final class Audio218231ToastRunnable implements Runnable 
{
	final Audio218231 owner;

	Audio218231ToastRunnable(final Audio218231 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() 
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
