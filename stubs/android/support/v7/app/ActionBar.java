// Stand-in for the support library's ActionBar: each call goes to the framework action bar.
package android.support.v7.app;

public class ActionBar {

	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	public void setDisplayShowHomeEnabled(boolean showHome) {
		bar.setDisplayShowHomeEnabled(showHome);
	}

	public void setDisplayShowCustomEnabled(boolean showCustom) {
		bar.setDisplayShowCustomEnabled(showCustom);
	}

	public void setHomeButtonEnabled(boolean homeButtonEnabled) {
		bar.setHomeButtonEnabled(homeButtonEnabled);
	}

	public void setDisplayHomeAsUpEnabled(boolean homeAsUp) {
		bar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	public void setDisplayShowTitleEnabled(boolean showTitle) {
		bar.setDisplayShowTitleEnabled(showTitle);
	}

	public void setTitle(CharSequence title) {
		bar.setTitle(title);
	}
}
