package com.mivorio.dev540217.app696617;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the layout through the setContentView() hook, shows the action bar
 * as the toolbar, and leads the up button to the first parent class that resolves.
 */
public abstract class MivorioActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar bar = getActionBar();
        if (bar != null) {
            if (isToolbarEnabled()) {
                bar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                bar.hide();
            }
        }
    }

    /** The screens have built their views by now, so the toolbar colour can be handed on. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            TypedArray a = obtainStyledAttributes(new int[]{android.R.attr.colorPrimary});
            int barColor = a.getColor(0, -1);
            a.recycle();
            onToolbarSwatchReady(barColor, -1);
        }
    }

    /** Set layout for this activity. */
    protected void setContentView() {
    }

    /** Returns true to inflate the toolbar. */
    protected boolean isToolbarEnabled() {
        return false;
    }

    /** True if the up button on the toolbar should be enabled. */
    protected boolean isParentReachable() {
        return false;
    }

    /** The names of the classes of the activities which could be this activity's parent. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    /** -1 for either colour means none is known. */
    protected void onToolbarSwatchReady(int barColor, int titleColor) {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showDefaults) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = NavigationHelper.findParent(this);
            if (parent != null) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public static class NavigationHelper {
        /** The material style shows an up button whenever a parent class resolves. */
        public boolean isReachable(MivorioActivity activity, String themeName) {
            return "material".equals(themeName) && findParent(activity) != null;
        }

        static Class<?> findParent(MivorioActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    Class<?> c = Class.forName(name);
                    if (c != activity.getClass()) {
                        return c;
                    }
                } catch (ClassNotFoundException e) {
                    // The next name may resolve.
                }
            }
            return null;
        }
    }
}
