/*
 * Shows the about screen: a label with the pro status, and buttons that open store rating, a store
 * search, a feedback mail and two social pages through BpApp helpers. The status text is picked
 * once in onCreate. The lock check runs on each resume. Any options item closes the screen.
 */
package ru.alrolor.bp.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.R;

public class About extends LockAwareActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		TextView txtVersion = (TextView)findViewById(R.id.about_txt_status);
		// InitPro is checked first, so when it is set the promo text is shown whatever BpApp.pro()
		// returns.
		if (BpApp.getSettings().InitPro)
			txtVersion.setText(R.string.version_pro_unlocked_promo);
		else
			txtVersion.setText(BpApp.pro() ? R.string.version_pro_unlocked : R.string.version_pro_locked);

		findViewById(R.id.about_btn_rate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BpApp.openPlayStoreForRating(About.this);
			}
		});
		findViewById(R.id.about_btn_apps).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				// A market: link needs an app that handles that scheme.
				i.setData(Uri.parse("market://search?q=pub:Jane Sample"));
				i.addFlags(BpApp.intentFlagActivityNewDocument());
				// If no activity can take the intent, startActivity throws; the catch turns that
				// into a short error toast instead of a crash.
				try
				{
					startActivity(i);
				}
				catch (Exception e)
				{
					Toast.makeText(About.this, R.string.toast_error, Toast.LENGTH_SHORT).show();
				}
			}
		});
		findViewById(R.id.about_btn_email).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BpApp.openFeedbackMailer(About.this);
			}
		});
		findViewById(R.id.about_btn_twitter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BpApp.openTwitter(About.this);
			}
		});
		findViewById(R.id.about_btn_facebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BpApp.openFacebook(About.this);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// This runs on every resume, so coming back from any app opened by the buttons goes
		// through the same lock check.
		lockIfNeeded();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The only action shown is the up arrow enabled in onCreate, so any item closes the
		// screen. Returning false leaves the event unconsumed.
		finish();
		return false;
	}

}
