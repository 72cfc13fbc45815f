// Stand-in for the multidex library (an AAR in the registry). Its work is loading secondary dex
// files; a build with one class path has none, so there is nothing to install.
package android.support.multidex;

import android.content.Context;

public class MultiDex {
    public static void install(Context context) {
    }
}
