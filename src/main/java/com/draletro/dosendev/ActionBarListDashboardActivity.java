/*
 * Abstract dashboard activity base whose subclasses must also handle adapter item clicks.
 */
package com.draletro.dosendev;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements
		AdapterView.OnItemClickListener {
}
