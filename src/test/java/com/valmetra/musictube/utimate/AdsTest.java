package com.valmetra.musictube.utimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.ViewGroup;

import com.valmetra.musictube.ultimate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

/**
 * The ads getAdmobEnable() chooses. The served Audience Network classes carry no stack map
 * frames, so Robolectric instruments them (which computes the frames) or the JVM refuses them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.facebook.ads")
public class AdsTest extends AppTestSupport {

	@Test
	public void facebookAdsAreLoadedAndFailQuietlyWithoutNetwork() {
		// A value of 1 picks the Audience Network ads; the second test's 0 does not.
		prefs().edit().putInt(AppPreferences.KEY_ADMOB_ENABLE, 1).commit();
		// A device without network and without Play services, whose normal permission is granted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		// With this service unbindable, the ad library finds no advertising-id provider.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		// A null active network means the device is offline.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);

		Activity host = launch(0, null);
		await("the interstitial's error", new Callable<Boolean>() {
			public Boolean call() {
				return !ShadowLog.getLogsForTag("interstitialAd").isEmpty();
			}
		});
		// The first log under this tag is the load error, and the list below still fills.
		assertEquals("onError: No network connection", ShadowLog.getLogsForTag("interstitialAd").get(0).msg);
		assertTrue(StartTest.firstScreen(host).get(0).contains("Mountain Pass Road Trip"));
		// A banner that fails to load adds no view to the container.
		assertEquals("no banner", 0, ((ViewGroup) host.findViewById(R.id.ad_container)).getChildCount());
	}

	@Test
	public void startAppIsAskedAndWithoutAnAdTheAppExitsAsBefore() {
		prefs().edit().putInt(AppPreferences.KEY_ADMOB_ENABLE, 0).commit();
		Activity host = launch(0, null);
		assertTrue(StartTest.firstScreen(host).get(0).contains("Mountain Pass Road Trip"));
		assertEquals(0, ((ViewGroup) host.findViewById(R.id.ad_container)).getChildCount());

		// Yes asks the StartApp ad whether it has an ad to show before closing.
		host.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// With no ad to show, Yes closes the activity.
		settle(100);
		assertTrue(host.isFinishing());
	}
}
