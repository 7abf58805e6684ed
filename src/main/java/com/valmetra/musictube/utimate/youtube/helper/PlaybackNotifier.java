/*
 * Shows an ongoing media-control notification for the playing entry, with previous, play/pause,
 * next and close controls that each send a broadcast. Tapping it opens UltimateStreamActivity.
 * showPlaybackNotification sets the static active flag and downloads the thumbnail on a new
 * thread, falling back to the launcher icon. It drops the result if a newer call has started, then
 * uses showExpanded (custom RemoteViews, API 16+) or showCompact (builder actions). Every post
 * uses id 1, so each replaces the previous one.
 */
package com.valmetra.musictube.utimate.youtube.helper;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.widget.RemoteViews;

import com.valmetra.musictube.ultimate.R;
import com.valmetra.musictube.utimate.UltimateStreamActivity;
import com.valmetra.musictube.utimate.UltimateVideoEntry;
import com.valmetra.musictube.utimate.utils.ImageDownloader;

@SuppressLint("NewApi")
public class PlaybackNotifier {

	/**
	 * Static, so it is shared by every instance; showPlaybackNotification sets it to true on each
	 * call.
	 */
	public static boolean active = false;

	private static int NOTIFICATION_ID = 1;
	private Context context;
	private NotificationManager notificationManager;

	/**
	 * Suppose a pause call then a play call capture 1 and 2. The slower first thread sees 1 != 2
	 * and returns, so the older isPlaying state cannot overwrite the newer one.
	 */
	private volatile int lastRequest = 0;

	public PlaybackNotifier(Context context) {
		// The application context is held, so the worker threads do not keep an activity alive.
		this.context = context.getApplicationContext();
		notificationManager = (NotificationManager) this.context.getSystemService(this.context.NOTIFICATION_SERVICE);
	}

	public void showPlaybackNotification(final UltimateVideoEntry entry, final boolean isPlaying) {
		active = true;
		final int request = ++lastRequest;
		new Thread(new Runnable() {
			public void run() {

				Bitmap bitmap = ImageDownloader.downloadBitmap(entry.getThumbnailUrl());
				if (bitmap == null) {
					bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
				}
				// Checked after the download, the slow step, so that a newer call made during it
				// wins.
				if (request != lastRequest) {
					return;
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					showExpanded(entry, bitmap, isPlaying);
				} else {
					showCompact(entry, bitmap, isPlaying);
				}
			}
		}).start();

	}

	public void showExpanded(UltimateVideoEntry entry, Bitmap bitmap, boolean isPlaying) {
		Intent i1 = new Intent(context, UltimateStreamActivity.class);
		i1.setAction("android.intent.action.MAIN");
		i1.addCategory("android.intent.category.LAUNCHER");
		PendingIntent pi1 = PendingIntent.getActivity(context, 100, i1, PendingIntent.FLAG_UPDATE_CURRENT);

		// No content title is set; the title appears through the layout's tvTitle.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher)
				.setAutoCancel(false).setContentIntent(pi1).setPriority(NotificationCompat.PRIORITY_MAX);

		RemoteViews r = new RemoteViews(context.getPackageName(), R.layout.notification_expand);
		// The play button's icon follows isPlaying: a pause icon while playing, a play icon
		// otherwise.
		r.setImageViewResource(R.id.btnPlay, isPlaying ? R.drawable.icon_selector_ic_pause
				: R.drawable.selector_ic_play);
		r.setImageViewBitmap(R.id.imageView1, bitmap);
		// The video id is parsed as HTML, so entities and simple tags render as text and styling.
		r.setTextViewText(R.id.tvTitle, Html.fromHtml(entry.getVideoId()));

		Intent i = new Intent("anytube.intent.play.back");
		// Request codes 1 to 4 and actions match those in showCompact, so FLAG_UPDATE_CURRENT
		// updates the same four PendingIntents on either path.
		PendingIntent pi = PendingIntent.getBroadcast(context, 1, i, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent intent = new Intent("anytube.intent.play.next");
		PendingIntent ni = PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent iPasue = new Intent("anytube.intent.send.pause.play");
		PendingIntent pri = PendingIntent.getBroadcast(context, 3, iPasue, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent iClose = new Intent("anytube.intent.send.pause.close");
		PendingIntent ri = PendingIntent.getBroadcast(context, 4, iClose, PendingIntent.FLAG_UPDATE_CURRENT);

		r.setOnClickPendingIntent(R.id.btnPrevious, pi);
		r.setOnClickPendingIntent(R.id.btnNext, ni);
		r.setOnClickPendingIntent(R.id.btnPlay, pri);
		r.setOnClickPendingIntent(R.id.btnClose, ri);

		// One RemoteViews serves as both the collapsed view and, below, the expanded view.
		builder.setContent(r);

		Notification n = builder.build();
		// Guards direct calls on older systems, because bigContentView exists only from API 16.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			n.bigContentView = r;
		}

		n.flags |= Notification.FLAG_ONGOING_EVENT;
		notificationManager.notify(NOTIFICATION_ID, n);
	}

	/**
	 * Path for systems below API 16: standard layout, bitmap as large icon, and controls as
	 * builder actions.
	 */
	public void showCompact(UltimateVideoEntry entry, Bitmap bitmap, boolean isPlaying) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(entry.getVideoId()).setLargeIcon(bitmap).setPriority(NotificationCompat.PRIORITY_MAX);

		Intent i1 = new Intent(context, UltimateStreamActivity.class);
		i1.setAction("android.intent.action.MAIN");
		i1.addCategory("android.intent.category.LAUNCHER");
		PendingIntent pi1 = PendingIntent.getActivity(context, 100, i1, PendingIntent.FLAG_UPDATE_CURRENT);

		int icon = isPlaying ? R.drawable.icon_selector_ic_pause : R.drawable.selector_ic_play;
		Intent i = new Intent("anytube.intent.play.back");
		PendingIntent pi = PendingIntent.getBroadcast(context, 1, i, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent intent = new Intent("anytube.intent.play.next");
		PendingIntent ni = PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent iPasue = new Intent("anytube.intent.send.pause.play");
		PendingIntent pri = PendingIntent.getBroadcast(context, 3, iPasue, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent iClose = new Intent("anytube.intent.send.pause.close");
		PendingIntent ri = PendingIntent.getBroadcast(context, 4, iClose, PendingIntent.FLAG_UPDATE_CURRENT);

		// The order of addAction calls sets the button order: back, play/pause, next, close.
		builder.addAction(R.drawable.icon_selector_ic_back, "", pi);
		builder.addAction(icon, "", pri);
		builder.addAction(R.drawable.icon_selector_ic_next, "", ni);
		builder.addAction(R.drawable.ic_selector_button_close_small, "", ri);

		builder.setContentIntent(pi1);
		Notification n = builder.build();
		n.flags |= Notification.FLAG_ONGOING_EVENT;
		notificationManager.notify(NOTIFICATION_ID, n);
	}

	public void cancel() {
		notificationManager.cancel(NOTIFICATION_ID);
	}
}
