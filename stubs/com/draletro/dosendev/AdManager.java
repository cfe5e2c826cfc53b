// Stand-in for the app's ad network glue: no ad network is linked, so no ad is ever shown.
package com.draletro.dosendev;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {

	public static void showContentAd(Activity activity, LinearLayout adLayout) {
	}

	public static void refresh() {
	}

	public static void onInterstitialFinished() {
	}
}
