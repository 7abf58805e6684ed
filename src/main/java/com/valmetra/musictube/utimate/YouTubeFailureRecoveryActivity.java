package com.valmetra.musictube.utimate;

import android.support.v7.app.ActionBarActivity;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

/**
 * Base of the host whose player is a YouTubePlayerFragment: it tells the user when the player cannot
 * be initialised. The subclass hands out the fragment it initialises.
 */
public abstract class YouTubeFailureRecoveryActivity extends ActionBarActivity implements
		YouTubePlayer.OnInitializedListener {

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
		// Only a long toast is shown. The player stays uninitialised, and nothing here retries.
		Toast.makeText(this, "Could not start the YouTube player: " + errorReason, Toast.LENGTH_LONG).show();
	}

	/**
	 * Returns the Provider whose initialisation this activity listens to.
	 */
	protected abstract YouTubePlayer.Provider getPlayer();
}
