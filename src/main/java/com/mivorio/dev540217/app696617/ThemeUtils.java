package com.mivorio.dev540217.app696617;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours and styles read from the current theme. */
public class ThemeUtils {
    /** The colour a theme attribute holds. */
    public static int resolveColor(Context context, int attr) {
        return readColor(context, attr, 0);
    }

    /** The resource a theme attribute points to, or 0 when it points nowhere. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false)
                && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /** A context that shows the given style. */
    public static Context getThemedContext(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    public static int getPrimaryTextColor(Context themed) {
        return readColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /** The style's secondary text colour, or the fallback when it has none. */
    public static int getSecondaryTextColor(Context themed, int fallback) {
        return readColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int readColor(Context themed, int attr, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
