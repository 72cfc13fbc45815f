/*
 * Four independent Robolectric checks of start-up pieces: the root screen's title and row count,
 * the store link intent, the Glide decode format, and the image view's aspect-ratio measuring.
 * Each builds what it needs through Robolectric and asserts only on the result.
 */
package com.mivorio.dev540217.app696617;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsIntoTheRootScreen() {
        // setup() runs the activity through create, start and resume, so the list has its adapter
        // before it is read.
        Activity000 activity = Robolectric.buildActivity(Activity000.class).setup().get();
        assertTrue(activity.getApplication() instanceof MivorioApplication);
        assertEquals("Playlists", activity.getTitle().toString());
        ListView list = (ListView) activity.findViewById(R.id.list);
        String[] titles = activity.getResources().getStringArray(R.array.activity_000_titles);
        assertEquals(titles.length, list.getAdapter().getCount());
    }

    @Test
    public void marketLinkOpensTheStore() {
        Application app = RuntimeEnvironment.getApplication();
        new Market149998().runIntent(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The store link carries the app's own package name as its id.
        assertEquals(Uri.parse("market://details?id=com.mivorio.dev540217.app696617"), intent.getData());
    }

    @Test
    public void glideModuleAsksForArgb8888() {
        f_2 builder = new f_2();
        new GlideConfiguration().a(builder);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, builder.g);
    }

    @Test
    public void aspectRatioImageViewFitsItsWidth() {
        // With aspect_fit set to "1", the assertions below expect the height to follow the width.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspect_fit, "1").build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ColorDrawable drawable = new ColorDrawable(0xff000000);
        drawable.setBounds(0, 0, 200, 100);
        // The intrinsic size is forced to 200 by 100, a 2:1 ratio that the view measures against.
        view.setImageDrawable(new android.graphics.drawable.InsetDrawable(drawable, 0) {
            @Override public int getIntrinsicWidth() { return 200; }
            @Override public int getIntrinsicHeight() { return 100; }
        });
        // The width is exactly 300, so the expected height is 300 * 100 / 200 = 150, well under
        // the 1000 that AT_MOST allows.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
