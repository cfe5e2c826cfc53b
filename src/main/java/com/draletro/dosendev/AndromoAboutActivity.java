package com.draletro.dosendev;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

	protected Toolbar toolbar = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about_layout);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The layout may not contain a toolbar; without one, the action bar from the activity's
		// theme is used, if it has one.
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowCustomEnabled(false);
			// With the up arrow shown, a press on it arrives as android.R.id.home in
			// onOptionsItemSelected.
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);

			actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
		}

		TextView version = (TextView) findViewById(R.id.app_version);
		if (version != null) {
			// Html.fromHtml lets the format string carry markup around the version name returned
			// by VersionUtils.
			version.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionUtils.getVersionName(this))));
		}

		TextView developer = (TextView) findViewById(R.id.app_developer);
		if (developer != null) {
			// The developer name is wrapped in bold tags, which fromHtml renders as bold text.
			developer.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Example Studio</b>")));
			developer.setVisibility(View.VISIBLE);
		}

		TextView buildVersion = (TextView) findViewById(R.id.build_version);
		if (buildVersion != null) {
			buildVersion.setText(getString(R.string.about_dialog_build_version, "5.0.8/428"));
		}

		TextView copyright = (TextView) findViewById(R.id.copyright);
		if (copyright != null) {
			copyright.setText(getString(R.string.about_dialog_copyright, "2017"));
		}

		View analyticsNotice = findViewById(R.id.analytics_notice);
		if (analyticsNotice != null) {
			analyticsNotice.setVisibility(View.GONE);
		}

		View aboutSeparator = findViewById(R.id.about_separator);
		if (aboutSeparator != null) {
			aboutSeparator.setVisibility(View.VISIBLE);
		}

		View aboutAndromo = findViewById(R.id.about_andromo);
		if (aboutAndromo != null) {
			aboutAndromo.setVisibility(View.GONE);
		}

		View andromoLogo = findViewById(R.id.andromo_logo);
		if (andromoLogo != null) {
			andromoLogo.setVisibility(View.GONE);
		}

		View banner = findViewById(R.id.andromo_banner);
		if (banner != null) {
			banner.setVisibility(View.GONE);
		}

		TextView customText = (TextView) findViewById(R.id.custom_text);
		if (customText != null) {
			customText.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				// Up closes this screen instead of navigating to a parent activity; the super call
				// below still runs afterwards.
				finish();
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
