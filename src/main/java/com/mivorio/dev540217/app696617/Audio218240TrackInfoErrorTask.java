/*
 * Handles a failed track info lookup by removing dialog 3 from the activity and showing a toast in
 * place of any info dialog.
 */
package com.mivorio.dev540217.app696617;

import android.widget.Toast;

final class Audio218240TrackInfoErrorTask implements Runnable {
   final Audio218240 outer;

   Audio218240TrackInfoErrorTask(Audio218240 outer) {
      this.outer = outer;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      // Toast duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
   }
}
