package com.mivorio.dev540217.app696617;

import android.content.Context;

/** The player settings. No setting chooses another player, so tracks are streamed. */
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
