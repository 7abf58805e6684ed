/*
 * A service that lays a full-width bar over other apps at the bottom of the screen, hidden at
 * start. Four broadcast actions drive it: show, hide, and two that switch its background between a
 * focus color and the normal color. The receiver is registered in onCreate and unregistered in
 * onDestroy after the view is removed. Binding is not supported, since onBind returns null.
 */
package com.valmetra.musictube.utimate.youtube.helper;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.RelativeLayout;

import com.valmetra.musictube.ultimate.R;

public class UltimateServiceFloating extends Service {

	private WindowManager windowManager;
	RelativeLayout floatingView;
	LayoutInflater inflater;
	private RelativeLayout floatBg;

	/**
	 * Registered without a handler, so onReceive runs on the main thread and may change views
	 * directly. "move.to" selects the focus color and "remove.to" the normal one.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only the four filtered actions reach this receiver, so action is never null here.
			if (action.equals("anytube.intent.show.delete.fl")) {
				floatingView.setVisibility(View.VISIBLE);
			} else if (action.equals("anytube.intent.hidden.delete.fl")) {
				floatingView.setVisibility(View.GONE);
			} else if (action.equals("anytube.intent.move.to.fl")) {
				updateBackground(false);
			} else if (action.equals("anytube.intent.remove.to.fl")) {
				updateBackground(true);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		registerActions();
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A TYPE_PHONE window draws over other apps. Not focusable and not touch-modal, so keys go
		// to the app below and touches outside the bar pass through.
		final LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
				LayoutParams.TYPE_PHONE,
				LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.BOTTOM;

		floatingView = (RelativeLayout) inflater.inflate(R.layout.layout_close_foatting, null);
		floatBg = (RelativeLayout) floatingView.findViewById(R.id.floatBg);
		// The focus color is set before the bar is first shown.
		updateBackground(false);
		// Stays GONE until "anytube.intent.show.delete.fl" arrives.
		floatingView.setVisibility(View.GONE);
		windowManager.addView(floatingView, params);
	}

	/**
	 * true selects floating_bg and false selects floating_bg_focus.
	 */
	private void updateBackground(boolean isBackground) {
		if (isBackground) {
			floatBg.setBackgroundColor(getResources().getColor(R.color.floating_bg));
		} else {
			floatBg.setBackgroundColor(getResources().getColor(R.color.floating_bg_focus));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (floatingView != null)
			windowManager.removeView(floatingView);
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	public void registerActions() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("anytube.intent.show.delete.fl");
		intentFilter.addAction("anytube.intent.hidden.delete.fl");
		intentFilter.addAction("anytube.intent.move.to.fl");
		intentFilter.addAction("anytube.intent.remove.to.fl");
		registerReceiver(receiver, intentFilter);
	}
}
