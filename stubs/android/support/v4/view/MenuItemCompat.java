// Stand-in for the support library's MenuItemCompat: the framework MenuItem takes the action view.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public class MenuItemCompat {

	public static MenuItem setActionView(MenuItem item, int layoutId) {
		return item.setActionView(layoutId);
	}

	public static MenuItem setActionView(MenuItem item, View view) {
		return item.setActionView(view);
	}
}
