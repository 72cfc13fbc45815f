/*
 * Runnable that closes the activity's progress dialog 3 and reports in a long toast that track
 * info could not be fetched.
 */
package com.mivorio.dev540217.app696617;

import android.widget.Toast;

final class Audio218213ToastRunnable implements Runnable {
	
	 Audio218213ToastRunnable(Audio218213 activity) {
		 this.activity = activity;
	 }

	    @Override
	    public final void run() {
	        this.activity.removeDialog(3);
	        // Closes dialog 3 first. The duration 1 is Toast.LENGTH_LONG.
	        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
	    }
	    final Audio218213 activity;
}
