/*
 * Builds the home list at runtime by scanning this package's declared activities, keeping each one
 * whose simple name starts with "Radio" and that has a matching "_activity_title" string resource.
 * Their classes and titles are collected into two lists in the same order, so a tapped list
 * position selects the matching class to start.
 */
package com.mivorio.dev516441.app746245;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen, named by R.array.activity_000_classes: it lists the radio screens of this
 * build by title and opens the one picked. Up from a radio screen returns here.
 */
public class Activity000 extends AppCompatActivity {
    /**
     * Kept parallel to the adapter's titles, so an index means the same screen in both.
     */
    private final List<Class<?>> screens = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_000);
        setTitle(R.string.home_title);
        List<String> titles = new ArrayList<>();
        try {
            ActivityInfo[] activities = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo info : activities) {
                // For example, "com.mivorio.dev516441.app746245.RadioOne" becomes "RadioOne", and
                // the lookup is for "RadioOne_activity_title"; getIdentifier returns 0 when no
                // such resource exists.
                String simpleName = info.name.substring(info.name.lastIndexOf('.') + 1);
                int title = getResources().getIdentifier(simpleName + "_activity_title", "string", getPackageName());
                // Activities without a title string are skipped, and so is this screen, whose name
                // lacks the prefix.
                if (simpleName.startsWith("Radio") && title != 0) {
                    screens.add(Class.forName(info.name));
                    titles.add(getString(title));
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            // Turned into an unchecked exception, so a class that cannot be loaded fails onCreate
            // at once.
            throw new IllegalStateException(e);
        }
        ListView list = (ListView) findViewById(R.id.screen_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position comes straight from the adapter, which was filled from titles.
                startActivity(new Intent(Activity000.this, screens.get(position)));
            }
        });
    }
}
