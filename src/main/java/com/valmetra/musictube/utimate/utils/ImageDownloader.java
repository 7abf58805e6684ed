/*
 * Opens a GET connection with 15-second connect and read timeouts, decodes the body into a Bitmap
 * and disconnects in every case. Any exception is printed and turned into null.
 */
package com.valmetra.musictube.utimate.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking bitmap download for worker threads; null when the image cannot be fetched or decoded.
 */
public class ImageDownloader {

	public static Bitmap downloadBitmap(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// Only 200 is accepted, which is narrower than the 2xx range HttpFetcher takes.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
