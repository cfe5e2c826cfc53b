/*
 * Boots the app as a launch would and prints the application class, the launcher screen's class
 * and action bar title, then every visible non-empty text on that screen, depth first. main runs
 * the single test through JUnit, so the Robolectric runner sets up the Android environment that a
 * bare main would not have.
 */
package com.draletro.dosendev;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Starts the app in Robolectric as Android would (the application from the manifest, then the manifest's
 * LAUNCHER activity) and prints what that screen shows. Run by README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		// Failures are printed with their stack traces, and the exit status is 0 only when the run
		// passed.
		Result result = JUnitCore.runClasses(Start.class);
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.buildActivity(launcher()).setup().get();
		System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
		System.out.println("Screen: " + activity.getClass().getName() + " \"" + activity.getActionBar().getTitle() + "\"");
		print(activity.getWindow().getDecorView());
	}

	@SuppressWarnings("unchecked")
	static Class<? extends Activity> launcher() throws ClassNotFoundException {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		// The first activity in this package that answers MAIN with LAUNCHER is used; with none,
		// get(0) throws.
		return (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
	}

	private static void print(View view) {
		// A hidden or gone view skips its whole subtree, and empty text views print nothing.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
