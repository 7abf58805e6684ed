/*
 * Exercises UltimateServicePlayerFloating, the floating player of the variant-2 host, through the
 * views of its overlay window and its notification. start() gives every video a frame size and a
 * cached file, launches the host, and polls (running started services on each pass) until an
 * overlay window holding the queue list exists; only then does it take the service. Playback goes
 * through a MediaPlayer read from the service's private field, and most checks wait on a state
 * with await instead of advancing a fixed time. The tests cover the playing-id preference, the
 * history, notification 1221, queue edits, seeks, repeat, shuffle, and the two ways of closing the
 * player.
 */
package com.valmetra.musictube.utimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.valmetra.musictube.ultimate.R;
import com.valmetra.musictube.utimate.youtube.helper.UltimateServicePlayerFloating;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** The floating player of UltimateSearchActivity, its overlay window and its notification. */
@RunWith(RobolectricTestRunner.class)
public class FloatingPlayerTest extends AppTestSupport {

	/**
	 * Row i of the first list plays IDS[i], as playRow relies on.
	 */
	private static final String[] IDS = StreamPlayerTest.IDS;

	private UltimateSearchActivity host;
	/**
	 * Set only in start(), after the overlay window has appeared.
	 */
	private UltimateServicePlayerFloating service;
	private ListView list;

	/** Starts variant 2 with every video of the first list cached; the overlay services come up. */
	private void start() throws Exception {
		StreamPlayerTest.videosHaveAFrameSize();
		for (String id : IDS)
			StreamPlayerTest.cachedFile(id);
		host = launch(2, null);
		list = StreamPlayerTest.firstList(host);
		// The host starts the floating player a moment after it opens.
		await("the floating player's window", new Callable<Boolean>() {
			public Boolean call() {
				// Running services on each poll lets start requests posted after launch take
				// effect, so the window eventually appears.
				runServices();
				return window(R.id.lvListVideos) != null;
			}
		});
		service = service(UltimateServicePlayerFloating.class);
	}

	/** The overlay window (added to the window manager, not to an activity) that holds the view id. */
	private static View window(int id) {
		WindowManager manager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		// The overlay is added to the window manager rather than to an activity, so the search
		// goes through every root view there; the first root containing the id wins, and null
		// means none does yet.
		for (View root : ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews()) {
			if (root.findViewById(id) != null)
				return root;
		}
		return null;
	}

	private View overlay(int id) {
		// overlay searches only the window that holds the queue list, so views in other windows,
		// such as floatBg, must be found with window().
		return window(R.id.lvListVideos).findViewById(id);
	}

	private void click(int id) {
		// Unlike the embedded player test, no looper idle follows the click; callers wait on a
		// state with await instead.
		assertTrue(overlay(id).performClick());
	}

	private void playRow(int position) {
		StreamPlayerTest.tap(list, position);
		awaitPlaying(IDS[position]);
	}

	private void awaitPlaying(final String id) {
		await(id + " playing", new Callable<Boolean>() {
			public Boolean call() {
				// Playing requires all three conditions at once: the current id matches, the
				// MediaPlayer reports playing, and the service state is STARTED.
				return id.equals(service.getCurrentVideo().getAuthor()) && isPlaying()
						&& service.getPlaybackState() == UltimateServicePlayerFloating.PlaybackState.STARTED;
			}
		});
	}

	private MediaPlayer mediaPlayer() {
		// Reflection reads the private field; it becomes null once the player is closed, which is
		// why isPlaying checks for null first.
		return ReflectionHelpers.getField(service, "mediaPlayer");
	}

	private boolean isPlaying() {
		return mediaPlayer() != null && mediaPlayer().isPlaying();
	}

	private void awaitPosition(final int millis) {
		await("about position " + millis, new Callable<Boolean>() {
			public Boolean call() {
				// Playback keeps moving while the test polls, so any position within 500 ms
				// counts; a target of 15000 accepts 14501 to 14999 and 15001 to 15499.
				return Math.abs(service.getCurrentPosition() - millis) < 500;
			}
		});
	}

	/** A touch on the video of the overlay: down, moved by dy pixels, up. */
	private void touch(int dy) {
		View video = overlay(R.id.surfaceView);
		long now = SystemClock.uptimeMillis();
		video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
		// With dy of 0, no move event is sent, so the gesture is a plain tap.
		if (dy != 0)
			video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 50, 50 + dy, 0));
		video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 50 + dy, 0));
		// The looper idle runs whatever the touch handlers posted.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private boolean expanded() {
		// The overlay counts as expanded when its bottom controls are visible.
		return overlay(R.id.layout_bottom).getVisibility() == View.VISIBLE;
	}

	/** The search host is a running task of the device, as it is while the app is open. */
	private void hostRunning() {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(host, UltimateSearchActivity.class);
		ActivityManager manager = (ActivityManager) host.getSystemService(Context.ACTIVITY_SERVICE);
		// The device's task list is replaced with this one task; the tests set it before the close
		// button and before the dock drag.
		shadowOf(manager).setTasks(Collections.singletonList(task));
	}

	@Test
	public void aTappedVideoPlaysFromTheCacheInTheCollapsedOverlayWithANotification() throws Exception {
		start();
		assertEquals(View.GONE, window(R.id.lvListVideos).getVisibility());
		// Before anything plays, both the queue window and the dock background are hidden.
		assertEquals(View.GONE, window(R.id.floatBg).getVisibility());

		playRow(1);
		assertEquals(View.VISIBLE, window(R.id.lvListVideos).getVisibility());
		assertFalse(expanded());
		assertEquals(View.VISIBLE, overlay(R.id.btPlaySmall).getVisibility());
		// The data source is the cached file's absolute path, which shows that the video played
		// from the cache.
		assertEquals(DataSource.toDataSource(StreamPlayerTest.cachedFile(IDS[1]).getAbsolutePath()),
				((ShadowMediaPlayer) Shadow.extract(mediaPlayer())).getDataSource());
		assertEquals("03:00", ((TextView) overlay(R.id.tvTotalTime)).getText().toString());
		assertEquals(IDS[1], prefs().getString(AppPreferences.KEY_ID_PLAYING, ""));
		assertEquals(IDS[1], StreamPlayerTest.history().get(0));
		// The notification is posted asynchronously, so the test waits for it.
		await("the cache notification", new Callable<Boolean>() {
			public Boolean call() {
				return StreamPlayerTest.notification(1221) != null;
			}
		});
		// Applying the notification's RemoteViews inflates a real view tree, so its title can be
		// read and its close button clicked.
		View shown = StreamPlayerTest.notification(1221).contentView.apply(RuntimeEnvironment.getApplication(),
				new FrameLayout(RuntimeEnvironment.getApplication()));
		assertEquals("Changing Brake Pads in Ten Minutes", ((TextView) shown.findViewById(R.id.tvTitle)).getText().toString());

		// The small play button pauses playback, and a second tap resumes the same video.
		click(R.id.btPlaySmall);
		await("paused", new Callable<Boolean>() {
			public Boolean call() {
				return service.getPlaybackState() == UltimateServicePlayerFloating.PlaybackState.PAUSED && !isPlaying();
			}
		});
		click(R.id.btPlaySmall);
		awaitPlaying(IDS[1]);

		hostRunning();
		shown.findViewById(R.id.btnClose).performClick();
		await("closed", new Callable<Boolean>() {
			public Boolean call() {
				return window(R.id.lvListVideos).getVisibility() == View.GONE;
			}
		});
		// Closing releases the player, removes notification 1221 and sets the playing id to an
		// empty string.
		assertNull(mediaPlayer());
		assertNull(StreamPlayerTest.notification(1221));
		assertEquals("", prefs().getString(AppPreferences.KEY_ID_PLAYING, null));
	}

	@Test
	public void aTapExpandsTheOverlayAndBackCollapsesIt() throws Exception {
		start();
		playRow(1);
		// A tap on the collapsed video expands it, hides the small play button, stores 1 under
		// KEY_FLOATING_SHOW and starts the search host.
		touch(0);
		assertTrue(expanded());
		assertEquals(View.GONE, overlay(R.id.btPlaySmall).getVisibility());
		assertEquals(1, prefs().getInt(AppPreferences.KEY_FLOATING_SHOW, -1));
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(UltimateSearchActivity.class.getName(), opened.getComponent().getClassName());

		click(R.id.btBackMain);
		assertFalse(expanded());
		// Back in the overlay collapses it and stores 0.
		assertEquals(0, prefs().getInt(AppPreferences.KEY_FLOATING_SHOW, -1));

		touch(0);
		assertTrue(expanded());
		// The host's back collapses the expanded overlay as well, and playback goes on.
		host.onBackPressed();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(expanded());
		assertEquals(View.VISIBLE, overlay(R.id.btPlaySmall).getVisibility());
		awaitPlaying(IDS[1]);
	}

	@Test
	public void draggingTheCollapsedOverlayOntoTheDockStopsPlaying() throws Exception {
		start();
		playRow(1);
		hostRunning();
		View video = overlay(R.id.surfaceView);
		long now = SystemClock.uptimeMillis();
		video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Pressing on the collapsed video alone is enough to show floatBg.
		assertEquals(View.VISIBLE, window(R.id.floatBg).getVisibility());
		// The move and up events come 500 and 600 ms after the down and carry the video to y =
		// 5000; the up then hides the dock and the overlay and stops the player.
		video.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_MOVE, 50, 5000, 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		video.dispatchTouchEvent(MotionEvent.obtain(now, now + 600, MotionEvent.ACTION_UP, 50, 5000, 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(View.GONE, window(R.id.floatBg).getVisibility());
		assertEquals(View.GONE, window(R.id.lvListVideos).getVisibility());
		assertNull(mediaPlayer());
		assertEquals("", prefs().getString(AppPreferences.KEY_ID_PLAYING, null));
	}

	@Test
	public void theOverlaysListAndControlsDriveThePlayer() throws Exception {
		start();
		playRow(0);
		touch(0);
		click(R.id.btListVideo);
		// The queue is the overlay's own list view, shown after btListVideo is tapped.
		DragSortListView queue = (DragSortListView) overlay(R.id.lvListVideos);
		assertEquals(View.VISIBLE, queue.getVisibility());
		List<String> rows = rows(queue);
		assertEquals(IDS.length, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith("1. Mountain Pass Road Trip"));

		// Moving row 0 to index 2 gives the order 1, 2, 0, 3, 4, 5, so "3." now labels Mountain
		// Pass Road Trip.
		queue.moveItem(0, 2);
		assertTrue(rows(queue).get(2), rows(queue).get(2).startsWith("3. Mountain Pass Road Trip"));
		click(R.id.btNext);
		// Next from IDS[0], now at index 2, plays the video at index 3, IDS[3].
		awaitPlaying(IDS[3]);
		queue.performItemClick(null, 0, 0);
		// Position 0 of the reordered queue holds IDS[1].
		awaitPlaying(IDS[1]);

		click(R.id.btPlayPause);
		await("paused", new Callable<Boolean>() {
			public Boolean call() {
				return service.getPlaybackState() == UltimateServicePlayerFloating.PlaybackState.PAUSED && !isPlaying();
			}
		});
		click(R.id.btPlayPause);
		awaitPlaying(IDS[1]);
		click(R.id.btNext15);
		// The skips are relative: from near the start they give 15000, then 30000, then back to
		// 15000.
		awaitPosition(15000);
		click(R.id.btNext15);
		awaitPosition(30000);
		click(R.id.btBack15);
		awaitPosition(15000);
		SeekBar seekBar = (SeekBar) overlay(R.id.sbPlayer);
		seekBar.setProgress(90000);
		// As in the embedded player, the seek happens only when the release is simulated.
		service.onStopTrackingTouch(seekBar);
		awaitPosition(90000);
		click(R.id.btNext);
		// In the order 1, 2, 0, …, next after IDS[1] plays IDS[2].
		awaitPlaying(IDS[2]);

		click(R.id.btRepeat);
		assertEquals(1, prefs().getInt(AppPreferences.KEY_REPEAT, -1));
		click(R.id.btRandom);
		assertTrue(prefs().getBoolean(AppPreferences.KEY_RANDOM, false));
		assertTrue(overlay(R.id.btRandom).isSelected());
	}

	@Test
	public void nextWrapsAtTheEndPreviousAtTheStartAndShuffleStaysInTheQueue() throws Exception {
		start();
		playRow(5);
		click(R.id.btNext);
		// Next wraps from the last row to IDS[0], and back wraps from there to IDS[5].
		awaitPlaying(IDS[0]);
		click(R.id.btBack);
		awaitPlaying(IDS[5]);

		click(R.id.btRandom);
		List<String> queue = Arrays.asList(IDS);
		for (int i = 0; i < 4; i++) {
			click(i % 2 == 0 ? R.id.btNext : R.id.btBack);
			// With shuffle on, which video plays is open, so the wait checks only that playback
			// started.
			await("a video of the queue playing", new Callable<Boolean>() {
				public Boolean call() {
					return service.getPlaybackState() == UltimateServicePlayerFloating.PlaybackState.STARTED && isPlaying();
				}
			});
			assertTrue(queue.contains(service.getCurrentVideo().getAuthor()));
		}
	}

	@Test
	public void repeatOneReplaysTheVideoThatEnded() throws Exception {
		start();
		playRow(1);
		touch(0);
		// One tap turns on repeat-one; back from IDS[1] then plays IDS[0].
		click(R.id.btRepeat);
		click(R.id.btBack);
		awaitPlaying(IDS[0]);
		SeekBar seekBar = (SeekBar) overlay(R.id.sbPlayer);
		seekBar.setProgress(StreamPlayerTest.DURATION_MS - 1000);
		service.onStopTrackingTouch(seekBar);
		awaitPosition(StreamPlayerTest.DURATION_MS - 1000);
		// The seek lands 1000 ms before the end, and 1500 ms of clock passes the end; the same
		// video restarts, within its first 5000 ms.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
		awaitPlaying(IDS[0]);
		assertTrue(service.getCurrentPosition() < 5000);
	}

	/** A play command with an empty list leaves the player idle. */
	@Test
	public void aPlayCommandWithAnEmptyListLeavesThePlayerIdle() throws Exception {
		start();
		// The play broadcast carries the list and the start position as extras; here the list is
		// empty and the position is 0.
		host.sendBroadcast(new Intent("anytube.intent.item.clickplay")
				.putParcelableArrayListExtra("listPlay", new ArrayList<UltimateVideoEntry>()).putExtra("this.Position", 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(isPlaying());
	}

	/** Every fourth tap on the collapsed overlay is an ad's turn; with no ad set up it opens the overlay as the others do. */
	@Test
	public void theFourthTapWithNoAdSetUpOpensTheOverlay() throws Exception {
		start();
		playRow(1);
		// Four rounds of tap-to-expand and back-to-collapse; each one expands, including the
		// fourth.
		for (int i = 0; i < 4; i++) {
			touch(0);
			assertTrue(expanded());
			click(R.id.btBackMain);
		}
		awaitPlaying(IDS[1]);
	}

}
