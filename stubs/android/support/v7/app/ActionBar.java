// Stand-in for the support library's ActionBar, under the shortened member names the app calls; each call goes
// to the framework action bar.
package android.support.v7.app;

public class ActionBar {

	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	/** Shows the home icon. */
	public void a() {
		bar.setDisplayShowHomeEnabled(true);
	}

	/** Hides the custom view. */
	public void b() {
		bar.setDisplayShowCustomEnabled(false);
	}

	public void c(boolean homeButtonEnabled) {
		bar.setHomeButtonEnabled(homeButtonEnabled);
	}

	public void a(boolean homeAsUp) {
		bar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	public void b(boolean showTitle) {
		bar.setDisplayShowTitleEnabled(showTitle);
	}

	public void a(CharSequence title) {
		bar.setTitle(title);
	}
}
