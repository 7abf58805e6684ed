/*
 * A background thread that downloads one video entry to external storage and records it.
 * startCaching sets the entry and the running flag, and starts the singleton thread if it has
 * never run. run calls cacheVideo a second apart until a download succeeds. There downloadFile
 * streams the file with progress broadcasts, and the path is saved and a success broadcast sent.
 * Swapping currentVideo or clearing running aborts a download in progress and deletes the partial
 * file.
 */
package com.valmetra.musictube.utimate.youtube.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.valmetra.musictube.utimate.AppPreferences;
import com.valmetra.musictube.utimate.UltimateVideoEntry;
import com.valmetra.musictube.utimate.storage.VideoStore;
import com.valmetra.musictube.utimate.utils.AndroidUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class VideoDownloader extends Thread {
	/**
	 * Volatile because callers set it while the download thread reads it between chunks.
	 */
	private volatile boolean running = false;
	/**
	 * Set to the target file before any bytes are written; cacheVideo reads it after success.
	 */
	public String savedPath = "";
	private static VideoDownloader instance;

	private Context context;
	private VideoStore videoStore;
	AppPreferences settings;
	/**
	 * startCaching may replace it during a download; downloadFile compares authors to detect that.
	 */
	private volatile UltimateVideoEntry currentVideo;

	public VideoDownloader(Context context) {
		this.context = context;
		videoStore = new VideoStore(this.context);
		settings = new AppPreferences(this.context);
	}

	public static VideoDownloader getInstance(Context context) {
		if (instance == null) {
			instance = new VideoDownloader(context);
		}
		return instance;
	}

	public void run() {
		super.run();
		// The loop retries cacheVideo, a second apart, until a download succeeds or running is
		// cleared.
		while (running && currentVideo != null) {
			cacheVideo(currentVideo);
			if (running) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// A Thread can be started only once, so clearing this makes the next getInstance build a
		// fresh one.
		instance = null;
	}

	private void cacheVideo(UltimateVideoEntry entry) {
		String link = "";
		boolean isDownload = false;
		// With both URLs empty nothing is fetched and running stays true, so the loop tries again
		// a second later.
		if (!entry.getStreamUrl().equals("") || !entry.getAudioUrl().equals("")) {
			link = AndroidUtils.getDownloadLink(entry);

			isDownload = downloadFile(entry, link);
			if (isDownload) {
				entry.setLikeCount(1);
				entry.setVideoUrl(savedPath);
				videoStore.updateSave(entry);

				Intent intent = new Intent("anytube.intent.video.successed");
				// The "youtubeId" extra carries getAuthor, the same value that names the saved
				// file.
				intent.putExtra("youtubeId", entry.getAuthor());
				intent.putExtra("linkSave", savedPath);
				intent.putExtra("videoObject", entry);
				this.context.sendBroadcast(intent);
				// Clearing running here makes run skip the sleep and leave the loop.
				running = false;
				intent = new Intent("anytube.intent.message.show");
				intent.putExtra("show", "Cached");
				intent.putExtra("name", entry.getVideoId());
				context.sendBroadcast(intent);
			}
		}
	}

	/**
	 * Downloads the stream at link into the TubeVideo folder; returns true
	 * only when the whole file was written.
	 */
	private boolean downloadFile(UltimateVideoEntry entry, String link) {
		int count;
		boolean isSuccessful = false;
		int percen = 1;
		try {
			// entry is the value run passed in, while currentVideo may already point to a newer
			// one.
			if (running && entry.getAuthor().equals(currentVideo.getAuthor())) {

				URL u = new URL(link);

				URLConnection connection = u.openConnection();
				connection.connect();
				// this will be useful so that you can show a typical 0-100%
				// progress bar
				int lenghtOfFile = connection.getContentLength();

				InputStream input = new BufferedInputStream(u.openStream(), 8192);

				String id = entry.getAuthor();
				// Saved as <external storage>/TubeVideo/<author>.mp4; the folder is made when missing.
				File output = new File(Environment.getExternalStorageDirectory().getPath() + "/TubeVideo/" + id + ".mp4");
				output.getParentFile().mkdirs();

				savedPath = output.getAbsolutePath();

				OutputStream fos = new FileOutputStream(output.getAbsolutePath());

				byte data[] = new byte[1024];

				long total = 0;

				while ((count = input.read(data)) != -1) {
					// Checked before each 1024-byte chunk, so a stop or a new entry aborts within
					// one chunk and removes the partial file.
					if (!running || !entry.getAuthor().equals(currentVideo.getAuthor())) {
						AndroidUtils.deleteFile(savedPath);
						fos.flush();
						fos.close();
						input.close();
						return false;
					}

					total += count;
					// publishing the progress
					int totals = (int) (total * 100 / lenghtOfFile);
					if (totals >= percen) {
						percen++;
						Intent intent = new Intent("anytube.intent.seekbar.update");
						intent.putExtra("percen", totals);
						this.context.sendBroadcast(intent);
					}

					// writing data to file
					fos.write(data, 0, count);
				}

				// flushing output
				fos.flush();

				// closing streams
				fos.close();
				input.close();
				isSuccessful = true;
			} else {
				return false;
			}

		} catch (Exception e) {
			// Any exception deletes the file at savedPath and returns false; run then tries again
			// while running is true.
			AndroidUtils.deleteFile(savedPath);
			return false;
		}
		return isSuccessful;
	}

	/**
	 * false ends the run loop and aborts a download at the next chunk check.
	 */
	public void setRunning(boolean isRunning) {
		this.running = isRunning;
	}

	/**
	 * Needs getInstance called first, since it uses instance. On a started thread it only swaps
	 * the entry: the current download sees a different author, aborts, and the loop picks up the
	 * new entry.
	 */
	public void startCaching(UltimateVideoEntry entry) {
		currentVideo = entry;
		running = true;
		if (instance.getState() == java.lang.Thread.State.NEW) {
			Intent intent = new Intent("anytube.intent.message.show");
			intent.putExtra("show", "Start caching");
			intent.putExtra("name", entry.getVideoId());
			context.sendBroadcast(intent);
			instance.start();
		}
	}

}
