// Stand-in for the support library's PreferenceFragmentCompat (preference-v7, an AAR in the
// registry), on the framework's PreferenceFragment; a() is where a subclass adds its preferences.
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {
    public abstract void a();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a();
    }
}
