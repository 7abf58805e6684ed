/*
 * Draws the view's content clipped to a circle centred in the area inside the padding, with a
 * diameter equal to the shorter side; a 100×60 padded area gets a circle of radius 30.
 */
package com.valmetra.musictube.utimate.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its image clipped to the largest circle that fits its content area.
 */
public class UltimateCircularImageView extends ImageView {

	private final Path circle = new Path();

	public UltimateCircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// The path is reused on every draw, so it is reset first or each frame would add one more
		// circle.
		circle.reset();
		circle.addCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f,
				Math.min(width, height) / 2f, Path.Direction.CW);
		// Restoring to the saved count after the parent draws keeps the clip from reaching
		// whatever the canvas draws next.
		int count = canvas.save();
		canvas.clipPath(circle);
		super.onDraw(canvas);
		canvas.restoreToCount(count);
	}
}
