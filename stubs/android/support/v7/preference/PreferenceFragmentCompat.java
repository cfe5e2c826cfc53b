// Stand-in for the support library's PreferenceFragmentCompat; a() is its onCreatePreferences with the
// arguments stripped.
package android.support.v7.preference;

public abstract class PreferenceFragmentCompat extends android.app.Fragment {

	public abstract void a();
}
