// Stand-in for the support library's FragmentActivity (com.android.support:support-fragment),
// which the registry serves only as an AAR. Only the member the app calls.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    /** The object kept across a configuration change; the framework hands it on. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
