/*
 * Crops each downloaded image to the largest centred circle before ImageLoader caches and shows
 * it. ImageLoader keys its cache by class name and URL, so these circles are cached apart from the
 * plain image of the same URL.
 */
package com.valmetra.musictube.utimate.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * An ImageLoader that shows each image cropped to a centred circle, for avatars.
 */
public class CircularImageLoader extends ImageLoader {

	public CircularImageLoader(Context context) {
		super(context);
	}

	@Override
	protected Bitmap processBitmap(Bitmap source) {
		int size = Math.min(source.getWidth(), source.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix matrix = new Matrix();
		// Shifts the shader so the sampled square is centred: a 200×100 source gives size 100 and
		// a shift of (-50, 0).
		matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
		shader.setLocalMatrix(matrix);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(shader);
		new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return output;
	}
}
