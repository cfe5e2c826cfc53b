/*
 * Preference fragment whose onCreatePreferences is empty and final, so subclasses cannot override
 * it to add preferences there.
 */
package com.draletro.dosendev;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

	/**
	 * This fragment adds no preferences.
	 */
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}
}
