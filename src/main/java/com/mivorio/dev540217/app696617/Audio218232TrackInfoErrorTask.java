/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev540217.app696617;

import android.widget.Toast;

final class Audio218232TrackInfoErrorTask implements Runnable {
 
 final Audio218232 outer;
 
 
 Audio218232TrackInfoErrorTask(Audio218232 activity) {
     outer = activity;
 }

 /*
  * (non-Javadoc)
  * @see java.lang.Runnable#run()
  */
 @Override
 public final void run() {
     outer.removeDialog(3);
     Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
 }
}
