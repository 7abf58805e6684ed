package com.valmetra.musictube.utimate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmetra.musictube.ultimate.R;
import com.valmetra.musictube.utimate.utils.ImageLoader;

/**
 * The promotion screen the hosts open once per new version code: the promoted app's image, name
 * and description from the extras "linkImage", "nameApp" and "description", and a button that
 * opens the store page of "packageNew".
 */
public class UltimateMarkettingActivity extends Activity implements OnClickListener {

	private String packageNew;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_marketting);
		Intent intent = getIntent();
		// The package is kept for onClick, which builds the store address from it.
		packageNew = intent.getStringExtra("packageNew");
		((TextView) findViewById(R.id.tvNameApp)).setText(intent.getStringExtra("nameApp"));
		((TextView) findViewById(R.id.tvDescription)).setText(intent.getStringExtra("description"));
		new ImageLoader(this).displayImage(intent.getStringExtra("linkImage"), (ImageView) findViewById(R.id.imgApp));
		findViewById(R.id.btInstall).setOnClickListener(this);
		findViewById(R.id.btClose).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btInstall) {
			try {
				// The market: scheme opens the store app. When no app handles it, the store's web
				// page is opened instead.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageNew)));
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=" + packageNew)));
			}
		}
		// Install and Close both end the screen. Install ends it after the store has been started.
		finish();
	}
}
