package com.mivorio.dev540217.app696617;

/** Base of the dashboard, the home screen the other screens lead up to. */
public abstract class DashboardActivity extends MivorioActivity {
}
