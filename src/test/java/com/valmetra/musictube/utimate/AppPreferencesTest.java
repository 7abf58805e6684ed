/*
 * Uses two AppPreferences instances on the application context to check that alias names share one
 * stored value, and that configuration defaults give way to values written straight into the
 * preferences file.
 */
package com.valmetra.musictube.utimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void aliasesReadWhatTheOtherNameWrote() {
		AppPreferences prefs = new AppPreferences(context);
		prefs.setConnected(true);
		prefs.setRepeatMode(2);
		prefs.setShuffle(true);
		prefs.setPlayOrder(5);
		// The second instance sees only what the first wrote to storage, so each alias pair is
		// shown to read one stored value.
		AppPreferences other = new AppPreferences(context);
		assertTrue(other.isLoggedIn());
		assertTrue(other.isSignedIn());
		assertEquals(2, other.getIsRepeat());
		assertTrue(other.getIsRandom());
		assertEquals(5, other.getCountHistory());
		other.clearAccount();
		assertFalse(prefs.isConnected());
	}

	@Test
	public void configurationDefaultsCanBeOverridden() {
		AppPreferences prefs = new AppPreferences(context);
		assertEquals(0, prefs.getIsEnablePlayer());
		assertEquals("placeholder-api-key", prefs.getYoutubeApiKey());
		assertEquals("https://www.googleapis.com/", AppPreferences.serverUrl(context, "https://www.googleapis.com/"));
		// Writing under the raw key names into the file the class reads changes what the existing
		// instance returns, so these values are read when asked for.
		context.getSharedPreferences(AppPreferences.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putInt("is_enable_player", 2).putString("server_url", "http://127.0.0.1:8089").commit();
		assertEquals(2, prefs.getIsEnablePlayer());
		// The configured scheme and host replace those of the given URL, while its path and query
		// stay; the empty path of the first case becomes a single slash.
		assertEquals("http://127.0.0.1:8089/", AppPreferences.serverUrl(context, "https://www.googleapis.com/"));
		assertEquals("http://127.0.0.1:8089/o/oauth2/revoke?token=t",
				AppPreferences.serverUrl(context, "https://accounts.google.com/o/oauth2/revoke?token=t"));
	}
}
