package com.draletro.dosendev;

import android.content.Context;
import android.content.pm.PackageManager;

public final class VersionUtils {

	private VersionUtils() {
	}

	/** The version name of the installed package, or "" when the package manager does not know it. */
	public static String getVersionName(Context context) {
		try {
			// Asks for the app's own package, with no extra flags.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
