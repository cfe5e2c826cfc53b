package com.draletro.dosendev;

import android.content.Context;

public class AppInfo {

	/** The resource id of the app's label. */
	public static int getAppNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The string of nameResId, or the app's label when there is no such id. */
	public static String getAppName(Context context, int nameResId) {
		// An id of 0 or less, such as -1, means none was given, so the package manager's label is
		// used.
		if (nameResId > 0) {
			return context.getString(nameResId);
		}
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}
}
