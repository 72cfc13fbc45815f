/*
 * Abstract base that shows an interstitial and runs a caller's completion Runnable at the point
 * chosen by the subclass's getState: before showing, after showing, on finish or on dismissal.
 * Each path also reports AdManager.onInterstitialFinished. A single static receiver, shared by all
 * instances, listens for audio STATE_CHANGED broadcasts and captures the current item on Paused
 * while awaitingItem is set.
 */
package com.mivorio.dev540217.app696617;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static boolean playbackActive;
    static AudioItem currentItem;
    /**
     * Cleared by the receiver once a Paused broadcast supplies the item, so only the first such
     * broadcast is captured.
     */
    static boolean awaitingItem;
    static Context appContext;

    boolean enabled = true;
    private Runnable pendingAction;
    private static AudioServiceReceiver receiver;

    static void registerReceiver(Context context) {
        // Registration happens at most once until unregisterReceiver clears the static receiver.
        if(receiver != null) { return; }
        IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new AudioServiceReceiver();
        context.registerReceiver(receiver, filter);
    }

    static void unregisterReceiver(Context context) {
        if(receiver == null) { return; }
        try {
            context.unregisterReceiver(receiver);
        } catch(IllegalArgumentException ex) {
            new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(ex.getMessage());
            ex.printStackTrace();
        }
        receiver = null;
    }

    protected abstract int getState();
    protected abstract boolean canShow(Activity activity);

    /**
     * With RUN_BEFORE_SHOW the action runs before tryShow; runPendingAction clears it, so even
     * when both branches fire it runs at most once.
     */
    public final boolean show(Activity activity, Runnable completionAction) {
        this.pendingAction = completionAction;

        int state = getState();
        if(state == InterstitialState.RUN_BEFORE_SHOW) {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }

        boolean result = tryShow(activity);

        // Re-read after tryShow so a state the subclass changes while showing decides the
        // after-show step.
        state = getState();
        // A failed show runs the action in every state, so the caller's continuation is never left
        // waiting on a finish or dismiss that will not come.
        if(!result || state == InterstitialState.RUN_AFTER_SHOW) {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }
        return result;
    }

    protected abstract boolean isReady();
    protected abstract boolean tryShow(Activity activity);
    protected void onActivityAttached(Activity act) { }

    protected final void finish() {
        int state = getState();
        // RUN_ON_DISMISS also runs here, so whichever of finish or onDismissed comes first runs
        // the action and the other finds it null.
        if(state == InterstitialState.RUN_ON_FINISH || state == InterstitialState.RUN_ON_DISMISS) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    protected final void onDismissed() {
        int state = getState();
        if(state == InterstitialState.RUN_ON_DISMISS) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    /**
     * Nulled after running, so repeated finish or dismiss callbacks cannot rerun it.
     */
    private void runPendingAction() {
        if(pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null || !"com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                return;
            }
            String stateString = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.STATE");
            // Enum.valueOf throws for a missing or unknown STATE extra.
            AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateString);
            switch(playerState) {
                case Paused:
                    if(InterstitialHelperBase.awaitingItem) {
                        InterstitialHelperBase.currentItem = intent.getParcelableExtra("com.mivorio.dev540217.app696617.extra.CURRENT_ITEM");
                        InterstitialHelperBase.awaitingItem = false;
                    }
                    break;
            }
        }
    }
}
