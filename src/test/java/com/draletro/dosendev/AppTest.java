/*
 * Robolectric tests of the app's entry points. The launcher resolves to the dashboard, whose list
 * has one row for each entry of a string array of class names. Each row is titled from a string
 * named after its class and opens that activity when clicked. The options menu opens the about
 * screen, which shows the app details and closes on the up button.
 */
package com.draletro.dosendev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void startShowsDashboardThatOpensScreensAndAbout() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
		assertEquals(HomeActivity.class, Start.launcher());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Idling the main looper runs work posted during setup, so the list is complete before it
		// is read.
		shadowOf(Looper.getMainLooper()).idle();

		String[] classes = home.getResources().getStringArray(R.array.activity_000_classes);
		ListView list = home.findViewById(R.id.list);
		assertEquals(classes.length, list.getAdapter().getCount());
		for (int i = 0; i < classes.length; i++) {
			// A class entry "X" needs a string named "X_activity_title" in the app package;
			// otherwise getIdentifier gives 0 and getString throws.
			int title = home.getResources().getIdentifier(classes[i] + "_activity_title", "string", home.getPackageName());
			assertEquals(home.getString(title), list.getAdapter().getItem(i));
			list.performItemClick(null, i, i);
			Intent started = shadowOf(home).getNextStartedActivity();
			// Each entry is relative to the package, so the started component is the package name,
			// a dot and the entry.
			assertEquals(home.getPackageName() + "." + classes[i], started.getComponent().getClassName());
		}

		assertTrue(shadowOf(home).clickMenuItem(R.id.about));
		assertEquals(AndromoAboutActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aboutShowsAppDetailsAndUpCloses() {
		ActivityController<AndromoAboutActivity> controller = Robolectric.buildActivity(AndromoAboutActivity.class).setup();
		Activity about = controller.get();
		assertEquals("About Dosen Dev", about.getActionBar().getTitle().toString());
		assertEquals("Version 5.0.8", text(about, R.id.app_version));
		assertEquals("Developed by Example Studio", text(about, R.id.app_developer));
		assertEquals("Build 5.0.8/428", text(about, R.id.build_version));
		assertEquals("Copyright 2017", text(about, R.id.copyright));

		// The up button arrives as a menu item with android.R.id.home.
		about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(about.isFinishing());
	}

	/**
	 * The null check fails the test plainly when a layout lacks the id.
	 */
	private static String text(Activity activity, int id) {
		TextView view = activity.findViewById(id);
		assertNotNull(view);
		return view.getText().toString();
	}
}
