/*
 * Runnable that removes the activity's dialog 3 and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev540217.app696617;

import android.widget.Toast;

final class Audio218234TrackInfoErrorTask implements Runnable 
{
  final Audio218234 activity;

  Audio218234TrackInfoErrorTask(Audio218234 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
