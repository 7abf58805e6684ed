package com.valmetra.musictube.utimate.utils;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * The "now playing" mark of a list row. It shows its drawable and, when that drawable is
 * animated (an animation-list, for instance), runs the animation while the view is shown.
 */
public class UltimateGifImageView extends ImageView {

	public UltimateGifImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Attaching and visibility changes both pass through here, so the animation runs only
		// while isShown() is true.
		updateAnimation();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stopped before the base detach, so a detached row leaves no animation running.
		Drawable drawable = getDrawable();
		if (drawable instanceof Animatable) {
			((Animatable) drawable).stop();
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		updateAnimation();
	}

	/**
	 * Does nothing when the drawable is not Animatable, and also when there is no drawable.
	 */
	private void updateAnimation() {
		Drawable drawable = getDrawable();
		if (drawable instanceof Animatable) {
			if (isShown()) {
				((Animatable) drawable).start();
			} else {
				((Animatable) drawable).stop();
			}
		}
	}
}
