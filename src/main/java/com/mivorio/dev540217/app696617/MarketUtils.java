package com.mivorio.dev540217.app696617;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Store links. This build is published on Google Play only. */
public class MarketUtils {
    public static boolean isAmazonMarket() {
        return false;
    }

    public static boolean isSamsungMarket() {
        return false;
    }

    /** The value of the sublink's id parameter, or "" when it has none. */
    public static String extractPackageName(String sublink) {
        Uri uri = Uri.parse("market://" + sublink);
        String id = uri.getQueryParameter("id");
        return id == null ? "" : id;
    }

    public static String getSamsungLink(Context context, String sublink) {
        String apk = extractPackageName(sublink);
        return apk.length() == 0 ? null : "samsungapps://ProductDetail/" + apk;
    }

    /** Opens the store app, or the web page when no store app takes the link. */
    public static void openMarketLink(Context context, String storeUri, String webFallbackUrl) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUri))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webFallbackUrl))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
