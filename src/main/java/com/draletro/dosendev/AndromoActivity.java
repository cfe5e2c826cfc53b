package com.draletro.dosendev;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen: sets the screen's content and toolbar, and adds the common options menu item
 * that opens the About screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether a screen is one of those its parent, the dashboard, lists. */
	public static class ActivityHelper {

		public ActivityHelper() {
		}

		/**
		 * A screen counts as reachable when its simple class name, such as "Audio190662", appears
		 * in its own getParentClassNamesArray.
		 */
		public boolean isReachable(AndromoActivity activity, String theme) {
			return Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getSimpleName());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		// With the toolbar disabled or missing, the Up arrow is set on whatever action bar the
		// theme provides, if there is one.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	/** Sets the screen's layout; called by onCreate before the toolbar is looked up. */
	protected abstract void setContentView();

	/** Colours taken from the screen's artwork (-1 = none); screens without artwork never get them. */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	protected void setToolbarTitle(int titleResId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getString(titleResId));
		}
	}

	/**
	 * This is not the framework callback. Subclasses call it from their own onCreateOptionsMenu,
	 * and it always returns true so the menu is shown.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideAbout) {
		if (!hideAbout) {
			menu.add(Menu.NONE, R.id.about, Menu.CATEGORY_SECONDARY, getString(R.string.about_dialog_title, getString(R.string.app_name)));
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.about) {
			startActivity(new Intent(this, AndromoAboutActivity.class));
			return true;
		}
		// Up finishes the screen only when a parent is reachable. Otherwise the item goes to the
		// superclass.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
