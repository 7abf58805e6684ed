package com.valmetra.musictube.utimate;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** Robolectric's SurfaceView holder has no Surface, where a device's always has one: this one has. */
@Implements(SurfaceView.class)
public class ShadowSurfaceViewWithSurface extends ShadowSurfaceView {

	/**
	 * One holder per shadow, so every getHolder call on a view returns the same holder and the
	 * same Surface.
	 */
	private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
		private final Surface surface = new Surface(new SurfaceTexture(0));

		@Override
		public Surface getSurface() {
			return surface;
		}
	};

	/**
	 * Replaces the shadow's holder so code that draws or plays into getHolder().getSurface() gets
	 * a Surface.
	 */
	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}
}
