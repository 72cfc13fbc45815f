/*
 * Declares an abstract DashboardActivity subtype whose concrete subclasses must implement
 * onItemClick.
 */
package com.mivorio.dev540217.app696617;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
