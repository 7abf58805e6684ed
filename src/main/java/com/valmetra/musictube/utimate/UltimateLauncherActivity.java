package com.valmetra.musictube.utimate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The app's start: opens the host activity that {@link AppPreferences#getIsEnablePlayer()} names
 * (0 the embedded player, 1 the stream player, else the floating player), hands on its own extras
 * (the hosts read "strVersionApp") and finishes.
 */
public class UltimateLauncherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int player = new AppPreferences(this).getIsEnablePlayer();
		// Any value other than 0 or 1 opens the floating player.
		Class<?> host = player == 0 ? UltimateMainActivity.class
				: player == 1 ? UltimateStreamActivity.class : UltimateSearchActivity.class;
		Intent intent = new Intent(this, host);
		// The extras are copied only when the launch carried some.
		if (getIntent().getExtras() != null) {
			intent.putExtras(getIntent().getExtras());
		}
		startActivity(intent);
		// Finishing takes the launcher off the back stack, so Back from the host leaves the app.
		finish();
	}
}
