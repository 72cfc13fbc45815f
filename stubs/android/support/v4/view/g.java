// Stand-in for the support library's menu-item helper, under the short name the app calls
// (MenuItemCompat in the AAR): b expands a menu item's action view (the refresh item's
// progress layout), a collapses it again.
package android.support.v4.view;

import android.view.MenuItem;

public class g {
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
