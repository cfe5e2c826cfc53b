package com.draletro.dosendev;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

	/**
	 * Overridden with an empty body, so this fragment does nothing in that step.
	 */
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}
}
