/*
 * Preference fragment whose only override, a(), is empty, adding no behavior.
 */
package com.mivorio.dev540217.app696617;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void a() {
    }
}
