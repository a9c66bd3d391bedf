/*
 * Builds the launcher list at run time: each entry of the activity_000_classes array becomes a row
 * titled by ActivityNameResolver, and a tap starts the activity of that class within the app's
 * package. The titles array is filled in the same order as the class names, so a row's position
 * indexes both.
 */
package com.ElraVia.AnthonyRobbins;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher (activity 000): lists the top-level screens of activity_000_classes by their titles
 * and opens the one tapped.
 */
public class Activity000 extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Captured by the click listener below, which maps a row position straight back to this
		// array, so the adapter's rows must keep its order.
		final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		String[] titles = new String[classNames.length];
		for (int i = 0; i < classNames.length; ++i) {
			// getActivityName reads the array again itself; i is always in range here, so it
			// returns a title or the bare class name, never the empty string.
			titles[i] = ActivityNameResolver.getActivityName(this, i);
		}

		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The entries are class names without the package prefix.
				Intent intent = new Intent();
				// For an entry "Activity001" the component becomes the package name, a dot, then
				// "Activity001"; an entry naming no declared activity makes startActivity throw.
				intent.setClassName(Activity000.this, getPackageName() + "." + classNames[position]);
				startActivity(intent);
			}
		});
		setContentView(listView);
	} // End of onCreate() method ////////////////////////////////////////////
} // End of Activity000 class ////////////////////////////////////////////
