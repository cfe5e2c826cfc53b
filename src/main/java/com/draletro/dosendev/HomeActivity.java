/*
 * Launcher screen that turns the class names in R.array.activity_000_classes into a list of titles
 * and starts the matching activity when a row is tapped. onCreate keeps the names in classNames,
 * and the click handler relies on their order matching the rows.
 */
package com.draletro.dosendev;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the screens named in R.array.activity_000_classes by their titles and opens the
 * one tapped.
 */
public class HomeActivity extends ActionBarListDashboardActivity {

	private String[] classNames;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		classNames = getParentClassNamesArray();
		String[] titles = new String[classNames.length];
		for (int i = 0; i < classNames.length; i++) {
			// Each listed class needs a string resource named after it plus "_activity_title", so
			// "Foo" looks up Foo_activity_title.
			titles[i] = getString(getResources().getIdentifier(classNames[i] + "_activity_title", "string", getPackageName()));
		}
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row position indexes classNames because titles was built in the same order. Names
		// are relative to the package, so "Foo" starts <package>.Foo.
		startActivity(new Intent().setClassName(this, getPackageName() + "." + classNames[position]));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.dashboard);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Dashboard";
	}

	@Override
	protected boolean isParentReachable() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
