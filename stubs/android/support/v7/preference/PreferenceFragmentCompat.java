// Stand-in for the support library's PreferenceFragmentCompat.
package android.support.v7.preference;

import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends android.app.Fragment {

	public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
