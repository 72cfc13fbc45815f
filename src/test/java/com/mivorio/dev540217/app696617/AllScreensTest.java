package com.mivorio.dev540217.app696617;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Every screen the root screen lists opens from it and plays its first track. */
@RunWith(RobolectricTestRunner.class)
public class AllScreensTest {
    @Test
    public void everyListedScreenPlaysItsFirstTrack() throws Exception {
        String[] screens = RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.activity_000_screens);
        for (int row = 0; row < screens.length; row++) {
            Host.start();
            ActivityController<Activity> controller = Host.open(row);
            Activity screen = controller.get();
            ViewGroup list = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
            String title = ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString();
            list.getChildAt(0).performClick();
            Host.runServices();
            assertTrue(screens[row], Host.audioService.isPlaying());
            assertEquals(screens[row], title, Host.audioService.getNowPlayingText());
            controller.pause().stop().destroy();
            // The next screen gets a new service; this one must not play on into it.
            Host.audioService.onDestroy();
        }
    }
}
