/*
 * Closes dialog 3 on the held Audio218224, then shows a long toast saying track info is
 * unavailable, leaving every track info field unchanged.
 */
package com.mivorio.dev540217.app696617;

import android.widget.Toast;

final class Audio218224TrackInfoErrorTask
  implements Runnable
{
  final Audio218224 activity;

  Audio218224TrackInfoErrorTask(Audio218224 audio)
  {
    activity = audio;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // A duration of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
