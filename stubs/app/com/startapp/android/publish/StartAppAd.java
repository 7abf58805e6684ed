// Stand-in for the StartApp SDK's StartAppAd, not the real SDK; it never has an ad: a load with a
// listener reports a failure, isReady() is false and showAd() shows nothing.
package com.startapp.android.publish;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class StartAppAd extends Ad {

	public StartAppAd(Context context) {
	}

	/**
	 * Ignores its arguments, whereas the real SDK sets up ads here.
	 */
	public static void init(Context context, String developerId, String appId) {
	}

	public void loadAd() {
	}

	public void loadAd(final AdEventListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onFailedToReceiveAd(StartAppAd.this);
			}
		});
	}

	public boolean isReady() {
		return false;
	}

	public boolean showAd() {
		return false;
	}
}
