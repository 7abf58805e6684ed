package com.valmetra.musictube.utimate.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images over HTTP off the UI thread and sets them on their ImageView on the UI thread,
 * keeping decoded bitmaps in a shared memory cache. A view recycled for another URL before its
 * image arrives does not get the old image. A null or non-http URL leaves the view as it is.
 */
public class ImageLoader {

	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, 32L * 1024 * 1024)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};

	/**
	 * Three download threads are shared by every loader, and further requests wait in the queue.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "ImageLoader");
			thread.setDaemon(true);
			return thread;
		}
	});

	/** The URL each view was last asked to show. */
	private static final Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	public void display(String url, ImageView imageView) {
		displayImage(url, imageView);
	}

	public void displayImage(final String url, final ImageView imageView) {
		if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
			// Dropping the entry means a download still running for the view's old URL is not set
			// on it.
			imageViews.remove(imageView);
			return;
		}
		// The URL is recorded before the cache check, so even on a cache hit a pending download
		// for an earlier URL will not overwrite the view.
		imageViews.put(imageView, url);
		// The class name is part of the key, so the plain and circular versions of one URL are
		// cached apart.
		final String key = getClass().getName() + "|" + url;
		Bitmap cached = memoryCache.get(key);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap downloaded = ImageDownloader.downloadBitmap(url);
				// On failure nothing is cached, and the view keeps what it shows.
				if (downloaded == null) {
					return;
				}
				final Bitmap bitmap = processBitmap(downloaded);
				// The bitmap is cached even if the view has moved on, so the next request for this
				// URL is a hit.
				memoryCache.put(key, bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The image is set only if this URL is still the view's latest request.
						if (url.equals(imageViews.get(imageView))) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	/** Turns a downloaded bitmap into the one that is cached and shown. */
	protected Bitmap processBitmap(Bitmap bitmap) {
		return bitmap;
	}
}
