package com.draletro.dosendev;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and styles read from the current theme.
 */
public class ThemeUtils {

	/** The colour a theme attribute holds, 0 when the theme has none. */
	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, a reference chain is followed to its final value before data is
		// read.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
	}

	/** The resource a theme attribute points to, 0 when the theme has none. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context resolveTheme(Context context, int style) {
		// Wraps the context instead of changing its own theme, so the caller's context keeps its
		// style.
		return new ContextThemeWrapper(context, style);
	}

	/** The theme's primary text colour. */
	public static int getTextColor(Context context) {
		return getColor(context, android.R.attr.textColorPrimary, 0);
	}

	/** The theme's secondary text colour, or fallback when it has none. */
	public static int getSecondaryTextColor(Context context, int fallback) {
		return getColor(context, android.R.attr.textColorSecondary, fallback);
	}

	private static int getColor(Context context, int attr, int fallback) {
		// A one-entry attribute array, so the colour is at index 0; it is resolved against the
		// context's theme.
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		// For a colour state list, TypedArray.getColor gives the list's default colour.
		int color = a.getColor(0, fallback);
		// Read the colour before recycling, since the array must not be used after recycle().
		a.recycle();
		return color;
	}
}
