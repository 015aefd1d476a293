/*
 * Builds a list of four titles, three track screens followed by the market entry, and sets this
 * activity as its click listener. A tap at positions 0 to 2 starts the class at that index in
 * SCREENS. Any later position runs Market150174's intent instead.
 */
package com.raltelio.christmassongsoffline;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the app's items by title and opens the one tapped. The screens name it as their
 * parent (R.array.activity_000_classes).
 */
public class Activity000 extends AndromoActivity implements AdapterView.OnItemClickListener {

    /**
     * The order must match the first three titles, since onItemClick uses the list position as the
     * index into this array.
     */
    private static final Class<?>[] SCREENS = {Audio218671.class, Audio218680.class, Audio218695.class};

    @Override
    protected void setContentView() {
        // AndromoActivity.onCreate calls this before it looks up R.id.toolbar, so this layout must
        // contain that view while isToolbarEnabled returns true.
        setContentView(R.layout.activity_000);
        String[] titles = {getString(R.string.Audio218671_activity_title),
                getString(R.string.Audio218680_activity_title),
                getString(R.string.Audio218695_activity_title),
                getString(R.string.Market150174_title)};
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 3, the market title, is past this array's three entries, so it takes the else
        // branch.
        if (position < SCREENS.length) {
            startActivity(new Intent(this, SCREENS[position]));
        } else {
            new Market150174().runIntent(this);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
