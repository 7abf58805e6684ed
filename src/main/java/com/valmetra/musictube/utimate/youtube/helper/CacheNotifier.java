/*
 * Posts one ongoing notification for a video entry, titled with its video id and showing its
 * thumbnail. Tapping it opens UltimateSearchActivity, and a close control broadcasts
 * "anytube.intent.send.pause.close". showNotification fetches the thumbnail, then picks
 * showExpanded on Jelly Bean and later or showLegacy below that. Both post under the same fixed
 * id, so each post replaces the last one and cancel removes whichever is showing.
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
import android.widget.RemoteViews;

import com.valmetra.musictube.ultimate.R;
import com.valmetra.musictube.utimate.UltimateSearchActivity;
import com.valmetra.musictube.utimate.UltimateVideoEntry;
import com.valmetra.musictube.utimate.utils.ImageDownloader;

@SuppressLint("NewApi")
public class CacheNotifier {
	/**
	 * One id is shared by both show methods and cancel. It differs from PlaybackNotifier's id 1,
	 * so posting here never replaces that notification.
	 */
	private static int NOTIFICATION_ID = 1221;

	private Context context;
	private NotificationManager notificationManager;
	/**
	 * Volatile because worker threads read it after their download, while callers on another
	 * thread increment it.
	 */
	private volatile int lastRequest = 0;

	public CacheNotifier(Context context) {
		this.context = context;
		notificationManager = (NotificationManager) this.context.getSystemService(this.context.NOTIFICATION_SERVICE);
	}

	/**
	 * The thumbnail is fetched off the main thread because downloadBitmap does network I/O. Each
	 * call starts a new thread, and only the latest call's thread posts.
	 */
	public void showNotification(final UltimateVideoEntry entry) {
		// Two quick calls capture 1 and 2. If the first download ends after the second call, the
		// first thread sees 1 != 2 and returns without posting.
		final int request = ++lastRequest;
		new Thread(new Runnable() {
			public void run() {
				Bitmap bitmap = ImageDownloader.downloadBitmap(entry.getThumbnailUrl());
				if (bitmap == null) {
					// The launcher icon stands in when the download returns null, so both layouts
					// always get an image.
					bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
				}
				if (request != lastRequest) {
					return;
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					showExpanded(entry, bitmap);
				} else {
					showLegacy(entry, bitmap);
				}
			}
		}).start();

	}

	/**
	 * Standard layout: the bitmap is the large icon, the video id is the title and ticker, and one
	 * action with an empty label sends the close broadcast.
	 */
	public void showLegacy(UltimateVideoEntry entry, Bitmap bitmap) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_24px)
				.setTicker(entry.getVideoId()).setContentTitle(entry.getVideoId()).setLargeIcon(bitmap)
				.setPriority(NotificationCompat.PRIORITY_MAX);
		Intent i1 = new Intent(context, UltimateSearchActivity.class);
		i1.setAction("android.intent.action.MAIN");
		i1.addCategory("android.intent.category.LAUNCHER");
		// FLAG_UPDATE_CURRENT with request code 100 reuses the matching PendingIntent and replaces
		// its extras rather than creating another.
		PendingIntent pi1 = PendingIntent.getActivity(context, 100, i1, PendingIntent.FLAG_UPDATE_CURRENT);

		PendingIntent ri = PendingIntent.getBroadcast(context, 1, new Intent("anytube.intent.send.pause.close"),
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.addAction(android.support.v7.appcompat.R.drawable.abc_ic_clear_mtrl_alpha, "", ri);

		builder.setContentIntent(pi1);
		Notification n = builder.build();
		// Set after build, so the user cannot swipe the notification away; only cancel or a later
		// post with this id changes it.
		n.flags |= Notification.FLAG_ONGOING_EVENT;
		notificationManager.notify(NOTIFICATION_ID, n);
	}

	/**
	 * The builder supplies the icon, ticker and tap intent, and its collapsed view is swapped for
	 * R.layout.notification after build.
	 */
	public void showExpanded(UltimateVideoEntry entry, Bitmap bitmap) {
		Intent i1 = new Intent(context, UltimateSearchActivity.class);
		i1.setAction("android.intent.action.MAIN");
		i1.addCategory("android.intent.category.LAUNCHER");
		PendingIntent pi1 = PendingIntent.getActivity(context, 100, i1, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_24px)
				.setTicker(entry.getVideoId()).setContentTitle(entry.getVideoId()).setContentIntent(pi1)
				.setAutoCancel(false).setContentIntent(pi1).setPriority(NotificationCompat.PRIORITY_MAX);

		Intent intent = new Intent("anytube.intent.send.pause.close");
		PendingIntent ri = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		RemoteViews r = new RemoteViews(context.getPackageName(), R.layout.notification);

		// Direct callers may pass null, and the layout's own image then stays.
		if (bitmap != null) {
			r.setImageViewBitmap(R.id.imageView1, bitmap);
		}
		r.setTextViewText(R.id.tvTitle, entry.getVideoId());
		r.setOnClickPendingIntent(R.id.btnClose, ri);

		Notification n = builder.build();
		// Assigned after build so it overrides the view the builder generated.
		n.contentView = r;

		n.flags |= Notification.FLAG_ONGOING_EVENT;
		notificationManager.notify(NOTIFICATION_ID, n);
	}

	public void cancel() {
		notificationManager.cancel(NOTIFICATION_ID);
	}

}
