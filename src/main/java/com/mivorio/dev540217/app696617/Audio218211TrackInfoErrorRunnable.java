/*
 * Runnable that closes the owner's dialog 3 and then shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev540217.app696617;

import android.widget.Toast;

final class Audio218211TrackInfoErrorRunnable
  implements Runnable
{
  private final Audio218211 owner;

  Audio218211TrackInfoErrorRunnable(Audio218211 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Dialog 3 is removed first; 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
