/*
 * Shows a toolbar titled with the app name and a list of the titles of those Audio380126 to
 * Audio380136 screen classes that exist in the app, and starts the screen tapped. The screens list
 * and the adapter's titles are filled in the same loop, so list position n always maps to screens
 * entry n.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Home screen: lists the audio screens and opens the one tapped. It has no parent screen.
 */
public class HomeActivity extends AndromoActivity {
	/**
	 * Titles of Audio380126 to Audio380136, in that order.
	 */
	private static final int[] SCREEN_TITLES = {
			R.string.Audio380126_activity_title, R.string.Audio380127_activity_title,
			R.string.Audio380128_activity_title, R.string.Audio380129_activity_title,
			R.string.Audio380130_activity_title, R.string.Audio380131_activity_title,
			R.string.Audio380132_activity_title, R.string.Audio380133_activity_title,
			R.string.Audio380134_activity_title, R.string.Audio380135_activity_title,
			R.string.Audio380136_activity_title };

	private final List<Class<?>> screens = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.app_name);

		// Only the screens that are built are listed
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < SCREEN_TITLES.length; i++) {
			try {
				// The name comes from the index: i = 0 gives Audio380126 and i = 10 gives
				// Audio380136. Passing false only checks that the class exists, without running
				// its static initializers. The title is added after the class is found, keeping
				// both lists aligned.
				screens.add(Class.forName("com.Calvitro.DJMAAFKANLAHOFFLINE.Audio3801" + (26 + i), false, getClassLoader()));
				titles.add(getString(SCREEN_TITLES[i]));
			}
			catch (ClassNotFoundException e) {
				// Not built
			}
		}
		ListView list = (ListView)findViewById(R.id.home_list);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes screens directly because titles and screens were filled
				// together.
				startActivity(new Intent(HomeActivity.this, screens.get(position)));
			}
		});
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_home);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
