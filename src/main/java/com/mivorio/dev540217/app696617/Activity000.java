/*
 * Lists titles from one string array and, on a tap, starts the activity whose class name sits at
 * the same position in a second array. onCreate fills the list and registers this activity as its
 * click listener, and onItemClick reads the stored names.
 */
package com.mivorio.dev540217.app696617;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens by title and opens the one tapped.
 */
public class Activity000 extends ActionBarListDashboardActivity {
    private String[] screens;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This array is indexed by list position, so it must match the titles array in length and
        // order.
        screens = getResources().getStringArray(R.array.activity_000_screens);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // The name is resolved within this app's package, so it must be a fully qualified activity
        // class name declared there, or startActivity throws.
        intent.setClassName(this, screens[position]);
        startActivity(intent);
    }
}
