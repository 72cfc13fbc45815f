/*
 * Removes the owner's dialog 3 and shows a long toast saying track info could not be fetched,
 * using the owner as the toast's context.
 */
package com.mivorio.dev540217.app696617;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {

  final Audio218228 owner;

  ToastErrorRunnable(final Audio218228 audio218228) {

    super();
    this.owner = audio218228;
  }

  public final void run() {

    this.owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
