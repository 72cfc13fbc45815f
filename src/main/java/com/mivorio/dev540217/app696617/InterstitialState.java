package com.mivorio.dev540217.app696617;

/** When an interstitial's completion action runs. */
public class InterstitialState {
    public static final int RUN_BEFORE_SHOW = 0;
    public static final int RUN_AFTER_SHOW = 1;
    public static final int RUN_ON_FINISH = 2;
    public static final int RUN_ON_DISMISS = 3;
}
