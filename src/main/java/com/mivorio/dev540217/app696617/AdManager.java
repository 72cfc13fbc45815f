package com.mivorio.dev540217.app696617;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: no ad network is joined and no ad is fetched. The banner slot is
 * hidden, and a refresh or a finished interstitial has nothing to reload.
 */
public class AdManager {
    public static void a() {
    }

    public static void loadBanner(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }

    public static void onInterstitialFinished() {
    }
}
