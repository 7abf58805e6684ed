package com.valmetra.musictube.utimate;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(instrumentedPackages = "com.facebook.ads")
public class AdsTest extends AppTestSupport {

	@Test
	public void explore() {
		prefs().edit().putInt(AppPreferences.KEY_ADMOB_ENABLE, 1).commit();
		org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		Activity a = launch(0, null);
		StartTest.firstScreen(a);
		settle(8000);
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (!item.tag.contains("Robolectric"))
			System.out.println("LOG " + item.tag + ": " + item.msg + (item.throwable != null ? " " + item.throwable : ""));
		}
		System.out.println("CONTAINER " + ((android.view.ViewGroup) a.findViewById(com.valmetra.musictube.ultimate.R.id.ad_container)).getChildCount());
	}
}
