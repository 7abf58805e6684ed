/*
 * Exercises the stream variant's player service under Robolectric. Cached files and stream URLs
 * are registered with ShadowMediaPlayer so it will play them, and every new MediaPlayer gets a
 * 640x360 frame size. Variant 1 is then launched with its first list. Tests tap rows or controls
 * and poll the service's current video, state and position instead of assuming the effects happen
 * at once. The host, service and list fields are set only by start, which every test calls first.
 * The cases cover history order, the background notification and its buttons, the exit dialog,
 * wrap-around, repeat and shuffle.
 */
package com.valmetra.musictube.utimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valmetra.musictube.ultimate.R;
import com.valmetra.musictube.utimate.adapters.VideoListAdapter2;
import com.valmetra.musictube.utimate.storage.VideoStore;
import com.valmetra.musictube.utimate.youtube.helper.UltimateMusicPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Playing through the UltimateMusicPlayer service in UltimateStreamActivity. */
@RunWith(RobolectricTestRunner.class)
public class StreamPlayerTest extends AppTestSupport {

	// The category list of the first screen, in the stand-in's order.
	static final String[] IDS = { "svAuto00006", "svAuto00003", "svAuto00001", "svAuto00002", "svAuto00004",
			"svAuto00005" };
	/**
	 * Every registered source reports this length, 180000 ms. The player shows it as 03:00, and
	 * endTheVideo seeks to just before it.
	 */
	static final int DURATION_MS = 180000;

	/** The file the app keeps a cached video in, written as a download would leave it. */
	static File cachedFile(String id) throws Exception {
		// Files go under the external storage root in TubeVideo, named by video id plus .mp4. The
		// tests expect the app to play such a file instead of streaming.
		File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/TubeVideo/");
		dir.mkdirs();
		File file = new File(dir, id + ".mp4");
		FileOutputStream out = new FileOutputStream(file);
		// Robolectric's player does not read these bytes; the registration below is what makes the
		// path playable.
		out.write(new byte[1024]);
		out.close();
		// Calling this again for the same id rewrites and re-registers the same path, which the
		// tests do to build an expected source.
		playable(DataSource.toDataSource(file.getAbsolutePath()));
		return file;
	}

	/** Robolectric's MediaPlayer plays only the sources it is told of. */
	static void playable(DataSource source) {
		// The second argument is the preparation delay, so each source prepares at once and lasts
		// DURATION_MS.
		ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
	}

	/** Each MediaPlayer reports a video frame size once prepared, as a device's does for a video. */
	static void videosHaveAFrameSize() {
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				// Set by reflection on each shadow as its player is created, before the app
				// prepares it.
				ReflectionHelpers.setField(shadow, "videoWidth", 640);
				ReflectionHelpers.setField(shadow, "videoHeight", 360);
			}
		});
	}

	/** The first video list of a host, once filled. */
	static ListView firstList(Activity host) {
		StartTest.firstScreen(host);
		for (AbsListView shown : shownLists(host)) {
			// Same filter as firstScreen. The cast assumes the variant's video list is a ListView.
			if (!(shown instanceof ExpandableListView) && shown.getCount() > 0)
				return (ListView) shown;
		}
		throw new AssertionError("no list shown");
	}

	static void tap(ListView list, int position) {
		// getChildAt counts visible children, so this matches the adapter position only while the
		// list is scrolled to the top.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}

	static List<String> history() {
		List<String> ids = new ArrayList<String>();
		// The assertions compare each entry's author against IDS.
		for (UltimateVideoEntry entry : new VideoStore(RuntimeEnvironment.getApplication()).getHistory())
			ids.add(entry.getAuthor());
		return ids;
	}

	static Notification notification(int id) {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The shadow returns null for an id with nothing posted, which the tests use to see that
		// the notification is gone.
		return shadowOf(manager).getNotification(id);
	}

	private UltimateStreamActivity host;
	private UltimateMusicPlayer service;
	private ListView list;

	/** Starts variant 1 with every video of the first list cached but the one at skip. */
	private void start(int skip) throws Exception {
		// The create listener must be in place before launch so the service's player gets the
		// frame size.
		videosHaveAFrameSize();
		// A skip of -1 caches all six videos; a skip of 4 leaves IDS[4] uncached so that row has
		// to stream.
		for (int i = 0; i < IDS.length; i++) {
			if (i != skip)
				cachedFile(IDS[i]);
		}
		host = launch(1, null);
		service = service(UltimateMusicPlayer.class);
		list = firstList(host);
	}

	private void playRow(final int position) {
		tap(list, position);
		awaitPlaying(IDS[position]);
	}

	private void awaitPlaying(final String id) {
		await(id + " playing", new Callable<Boolean>() {
			public Boolean call() {
				// All three must hold at once: the author matches, the player reports playing, and
				// the service state is STARTED.
				return id.equals(service.getCurrentVideo().getAuthor()) && service.isPlaying()
						&& service.getState() == UltimateMusicPlayer.PlaybackState.STARTED;
			}
		});
	}

	private void awaitPosition(final int millis) {
		await("about position " + millis, new Callable<Boolean>() {
			public Boolean call() {
				// Allows 500 ms either way because the clock advances while waiting.
				return Math.abs(service.getCurrentPosition() - millis) < 500;
			}
		});
	}

	private void click(int id) {
		assertTrue(host.findViewById(id).performClick());
	}

	/** What the service's MediaPlayer plays. */
	private DataSource source() {
		// Reads the service's private mediaPlayer field by reflection to reach its shadow's data
		// source.
		MediaPlayer player = ReflectionHelpers.getField(service, "mediaPlayer");
		return ((ShadowMediaPlayer) Shadow.extract(player)).getDataSource();
	}

	/** The host goes to the background (another app comes up) or back to the front. */
	private void background(boolean hidden) {
		// Calls the lifecycle steps directly, in Android's order: pause then stop to hide;
		// restart, start and resume to return.
		android.app.Instrumentation system = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
		if (hidden) {
			system.callActivityOnPause(host);
			system.callActivityOnStop(host);
		} else {
			system.callActivityOnRestart(host);
			system.callActivityOnStart(host);
			system.callActivityOnResume(host);
		}
	}

	@Test
	public void aTappedCachedVideoPlaysFromItsFileWithTheListAsTheQueue() throws Exception {
		// Every row is cached, so row 1 must play from its file and be the newest entry in the
		// history.
		start(-1);
		playRow(1);
		assertEquals(DataSource.toDataSource(cachedFile(IDS[1]).getAbsolutePath()), source());
		assertEquals(View.VISIBLE, host.findViewById(R.id.layout_include_player).getVisibility());
		assertEquals("Changing Brake Pads in Ten Minutes", host.getSupportActionBar().getTitle().toString());
		assertEquals("03:00", ((TextView) host.findViewById(R.id.tvTotalTime)).getText().toString());
		assertTrue(service.isQualityLocked());
		assertEquals(IDS[1], history().get(0));

		click(R.id.btPlayPause);
		await("paused", new Callable<Boolean>() {
			public Boolean call() {
				return service.getState() == UltimateMusicPlayer.PlaybackState.PAUSED && !service.isPlaying();
			}
		});
		click(R.id.btPlayPause);
		awaitPlaying(IDS[1]);
		// Each skip moves 15000 ms: 0 to 15000, then 30000, then back to 15000.
		click(R.id.btNext15);
		awaitPosition(15000);
		click(R.id.btNext15);
		awaitPosition(30000);
		click(R.id.btBack15);
		awaitPosition(15000);
		SeekBar seekBar = (SeekBar) host.findViewById(R.id.sbPlayer);
		// Setting the progress alone does not seek; calling the host's stop-tracking callback
		// applies it, so about 90000 ms is expected afterwards.
		seekBar.setProgress(90000);
		host.onStopTrackingTouch(seekBar);
		awaitPosition(90000);

		// The history lists the newest first and each id once, so plays of rows 1, 2, 1 and 0
		// leave the order 0, 1, 2.
		click(R.id.btNext);
		awaitPlaying(IDS[2]);
		assertEquals(DataSource.toDataSource(cachedFile(IDS[2]).getAbsolutePath()), source());
		click(R.id.btBack);
		awaitPlaying(IDS[1]);
		click(R.id.btBack);
		awaitPlaying(IDS[0]);
		assertEquals(Arrays.asList(IDS[0], IDS[1], IDS[2]), history());
	}

	@Test
	public void theQualityButtonSwitchesBetweenTheResolvedStreams() throws Exception {
		// Row 4 is left uncached so that it plays from the stream URLs set on its entry below.
		start(4);
		// The stream addresses the hidden watch page would give the entry.
		UltimateVideoEntry entry = ((VideoListAdapter2) ((android.widget.HeaderViewListAdapter) list.getAdapter())
				.getWrappedAdapter()).getVideos().get(4);
		// The 720 address goes in the stream URL and the 360 one in the audio URL. Both are
		// registered so the shadow player can open them.
		entry.setStreamUrl(server.url() + "/stream/" + IDS[4] + "-720.mp4?signature=1");
		entry.setAudioUrl(server.url() + "/stream/" + IDS[4] + "-360.mp4?signature=1");
		playable(DataSource.toDataSource(host, Uri.parse(entry.getStreamUrl())));
		playable(DataSource.toDataSource(host, Uri.parse(entry.getAudioUrl())));
		playRow(4);
		assertEquals(DataSource.toDataSource(host, Uri.parse(entry.getStreamUrl())), source());
		assertFalse(host.findViewById(R.id.btSDHD).isSelected());

		// Advances the main looper 20000 ms so playback reaches about 20 s, a position the quality
		// switch is expected to keep.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20000));
		click(R.id.btSDHD);
		awaitPlaying(IDS[4]);
		assertEquals(DataSource.toDataSource(host, Uri.parse(entry.getAudioUrl())), source());
		// After the first switch the mode is 0 and the button is selected. Switching back gives
		// mode 1 and the 720 source.
		assertEquals(0, service.getQualityMode());
		assertTrue(host.findViewById(R.id.btSDHD).isSelected());
		awaitPosition(20000);

		click(R.id.btSDHD);
		awaitPlaying(IDS[4]);
		assertEquals(DataSource.toDataSource(host, Uri.parse(entry.getStreamUrl())), source());
		assertEquals(1, service.getQualityMode());
		assertFalse(host.findViewById(R.id.btSDHD).isSelected());
	}

	@Test
	public void inTheBackgroundItPlaysOnWithANotificationWhoseActionsDriveTheService() throws Exception {
		start(-1);
		playRow(1);
		// Hiding the host is expected to post notification 1 while playback continues.
		background(true);
		await("the playback notification", new Callable<Boolean>() {
			public Boolean call() {
				return notification(1) != null;
			}
		});
		assertTrue(service.isPlaying());
		// The notification's RemoteViews are inflated into a throwaway FrameLayout so its title
		// can be read and its buttons clicked.
		View shown = notification(1).contentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
		assertEquals("Changing Brake Pads in Ten Minutes", ((TextView) shown.findViewById(R.id.tvTitle)).getText().toString());

		shown.findViewById(R.id.btnPlay).performClick();
		await("paused", new Callable<Boolean>() {
			public Boolean call() {
				return service.getState() == UltimateMusicPlayer.PlaybackState.PAUSED;
			}
		});
		shown.findViewById(R.id.btnNext).performClick();
		awaitPlaying(IDS[2]);
		shown.findViewById(R.id.btnPrevious).performClick();
		awaitPlaying(IDS[1]);

		// Returning to the front removes the notification. Hiding again brings it back for the
		// close button.
		background(false);
		assertNull(notification(1));
		background(true);
		await("the playback notification", new Callable<Boolean>() {
			public Boolean call() {
				return notification(1) != null;
			}
		});
		// Close is expected to finish the host, clear the notification and stop playback.
		notification(1).contentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication())).findViewById(R.id.btnClose).performClick();
		await("closed", new Callable<Boolean>() {
			public Boolean call() {
				return host.isFinishing();
			}
		});
		assertNull(notification(1));
		assertFalse(service.isPlaying());
	}

	@Test
	public void atTheExitTheSettingOffersPlayingOnInTheBackground() throws Exception {
		start(-1);
		playRow(1);
		// The first back press only collapses the player and leaves the drag view visible. The
		// second press opens the exit dialog.
		host.onBackPressed();
		assertEquals(View.VISIBLE, host.findViewById(R.id.layout_dragview).getVisibility());
		host.onBackPressed();
		android.app.AlertDialog exit = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		android.widget.Button inBackground = exit.getButton(android.app.AlertDialog.BUTTON_NEUTRAL);
		assertEquals("Play in backgroud", inBackground.getText().toString());
		inBackground.performClick();
		// Idling runs the click's posted work before the home intent and the notification are
		// checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent home = shadowOf(host).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		await("the playback notification", new Callable<Boolean>() {
			public Boolean call() {
				return notification(1) != null;
			}
		});
		assertTrue(service.isPlaying());
	}

	@Test
	public void withoutBackgroundPlayTheExitStopsThePlayer() throws Exception {
		// Storing 0 under KEY_IS_HD before launch is expected to hide the neutral button, leaving
		// the positive one to exit.
		prefs().edit().putInt(AppPreferences.KEY_IS_HD, 0).commit();
		start(-1);
		playRow(1);
		host.onBackPressed();
		host.onBackPressed();
		android.app.AlertDialog exit = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, exit.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).getVisibility());
		exit.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(host.isFinishing());
		assertFalse(service.isPlaying());
		assertNull(notification(1));
	}

	@Test
	public void nextWrapsAtTheEndAndPreviousAtTheStart() throws Exception {
		start(-1);
		// From the last row, 5, next wraps to row 0 and back returns to row 5.
		playRow(5);
		click(R.id.btNext);
		awaitPlaying(IDS[0]);
		click(R.id.btBack);
		awaitPlaying(IDS[5]);
	}

	@Test
	public void repeatOneReplaysTheVideoAndRepeatAllGoesOn() throws Exception {
		start(-1);
		// One tap stores repeat mode 1, which replays the same video. A second tap stores 2, which
		// moves on to the next video at the end.
		click(R.id.btRepeat);
		assertEquals(1, prefs().getInt(AppPreferences.KEY_REPEAT, -1));
		playRow(1);
		endTheVideo();
		awaitPlaying(IDS[1]);
		// A position under 5000 ms shows the video restarted instead of staying at the end.
		assertTrue(service.getCurrentPosition() < 5000);
		click(R.id.btRepeat);
		assertEquals(2, prefs().getInt(AppPreferences.KEY_REPEAT, -1));
		click(R.id.btNext);
		awaitPlaying(IDS[2]);
		endTheVideo();
		awaitPlaying(IDS[3]);
	}

	/** A "play first" command that comes before any video is queued leaves the player idle. */
	@Test
	public void playFirstWithAnEmptyQueueLeavesThePlayerIdle() throws Exception {
		start(-1);
		// Sent before any row is tapped, so the service has nothing queued.
		host.sendBroadcast(new Intent("anytube.intent.play.first"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(service.isPlaying());
	}

	private void endTheVideo() {
		SeekBar seekBar = (SeekBar) host.findViewById(R.id.sbPlayer);
		// Seeks to 179000 ms, one second before the end. Idling 1500 ms then lets playback
		// complete and the repeat rule run.
		seekBar.setProgress(DURATION_MS - 1000);
		host.onStopTrackingTouch(seekBar);
		awaitPosition(DURATION_MS - 1000);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
	}

	@Test
	public void shuffleStaysInTheQueue() throws Exception {
		start(-1);
		// Shuffle is stored as true and its button is selected, yet every next or back must still
		// land on a video in IDS.
		click(R.id.btRandom);
		assertTrue(prefs().getBoolean(AppPreferences.KEY_RANDOM, false));
		assertTrue(host.findViewById(R.id.btRandom).isSelected());
		playRow(0);
		List<String> queue = Arrays.asList(IDS);
		for (int i = 0; i < 6; i++) {
			// Alternates next and back, six moves in all.
			click(i % 2 == 0 ? R.id.btNext : R.id.btBack);
			await("a video of the queue playing", new Callable<Boolean>() {
				public Boolean call() {
					return service.getState() == UltimateMusicPlayer.PlaybackState.STARTED && service.isPlaying();
				}
			});
			assertTrue(service.getCurrentVideo().getAuthor(), queue.contains(service.getCurrentVideo().getAuthor()));
		}
	}
}
