package com.mivorio.dev540217.app696617;

import android.widget.Toast;

final class Audio218237$19 implements Runnable {

	Audio218237$19(Audio218237 paramAudio218237) {
		outer = paramAudio218237;
	}

	final Audio218237 outer;

	@Override
	public final void run() {
		outer.removeDialog(3);
		// The value 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

}
