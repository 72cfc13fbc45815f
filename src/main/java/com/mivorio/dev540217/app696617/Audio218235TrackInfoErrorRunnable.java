/*
 * A Runnable that, when run, closes dialog 3 on the given activity and shows a long toast saying
 * track info could not be fetched.
 */
package com.mivorio.dev540217.app696617;

import android.widget.Toast;

final class Audio218235TrackInfoErrorRunnable implements Runnable {
       final Audio218235 activity;

       Audio218235TrackInfoErrorRunnable(Audio218235 activity) {
           this.activity = activity;
       }

       @Override
       public final void run() {
               activity.removeDialog(3);
               Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
       }
   }
