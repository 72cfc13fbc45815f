package com.mivorio.dev540217.app696617;

import android.content.Context;

/** Labels for texts that have nothing better to name. */
public class ResourceUtils {
    /** The string with the given id, or the app's name when the id is -1. */
    public static String getAppName(Context context, int resId) {
        return resId == -1 ? context.getString(R.string.app_name) : context.getString(resId);
    }
}
