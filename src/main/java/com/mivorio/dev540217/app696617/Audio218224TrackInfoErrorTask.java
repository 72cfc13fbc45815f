package com.mivorio.dev540217.app696617;

import android.widget.Toast;

final class Audio218224TrackInfoErrorTask
  implements Runnable
{
  final Audio218224 this$0;

  Audio218224TrackInfoErrorTask(Audio218224 audio)
  {
    this$0 = audio;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // A duration of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
