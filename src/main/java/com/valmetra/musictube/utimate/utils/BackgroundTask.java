package com.valmetra.musictube.utimate.utils;

import android.app.Activity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs doInBackground on a worker thread and then onPostExecute on the UI thread of the given
 * activity. A cancelled task does not run its completion.
 */
public abstract class BackgroundTask {

	/**
	 * Each running task gets its own thread, and idle threads are reused. Daemon threads do not
	 * keep the process alive.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "BackgroundTask");
			thread.setDaemon(true);
			return thread;
		}
	});

	private final Activity activity;
	private volatile boolean cancelled;

	public BackgroundTask(Activity activity) {
		this.activity = activity;
	}

	public void start() {
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				// A task cancelled before its thread starts does no work.
				if (cancelled) {
					return;
				}
				doInBackground();
				// cancel() can come at any time. It is checked again here and once more on the UI
				// thread, so a cancel that lands after doInBackground still stops onPostExecute.
				// The flag is volatile so every thread sees it.
				if (cancelled) {
					return;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!cancelled) {
							onPostExecute();
						}
					}
				});
			}
		});
	}

	public void cancel() {
		cancelled = true;
	}

	protected void doInBackground() {
	}

	protected void onPostExecute() {
	}
}
