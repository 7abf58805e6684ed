/*
 * Drives the embedded player of UltimateMainActivity through its on-screen controls and the queue
 * dialog. It checks the video playing, the player position, which panels are visible, the stored
 * preferences and the watch history. tapRow launches variant 0, taps a row of the first list and
 * captures the player that the activity's player fragment hands out, so every test starts with a
 * video of that list playing. Time on the main looper only moves when idle is called, so every
 * position and seek-bar check depends on those explicit waits.
 */
package com.valmetra.musictube.utimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.mobeta.android.dslv.DragSortListView;
import com.valmetra.musictube.ultimate.R;
import com.valmetra.musictube.utimate.storage.VideoStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Playing in the embedded player of UltimateMainActivity, with the list as its queue. */
@RunWith(RobolectricTestRunner.class)
public class EmbeddedPlayerTest extends AppTestSupport {

	/**
	 * Row i of the first list plays IDS[i]; the tests below assert this for rows 0, 1 and the
	 * last.
	 */
	private static final String[] IDS = StreamPlayerTest.IDS;

	/**
	 * Both fields are set only by tapRow, so every test must call it before click, playing or
	 * shown.
	 */
	private UltimateMainActivity host;
	private YouTubePlayer player;

	/** Starts variant 0 and taps the row at the given position of the first list. */
	private void tapRow(int position) {
		host = launch(0, null);
		StreamPlayerTest.tap(StreamPlayerTest.firstList(host), position);
		// idle(0) runs the tasks posted by the tap without moving the clock, so the play request
		// has taken effect before the player is fetched.
		idle(0);
		player = player(host);
	}

	/** The player the stand-in fragment hands out, the one the activity drives. */
	private static YouTubePlayer player(UltimateMainActivity host) {
		// A one-element array lets the anonymous listener write a result; got[0] is returned as
		// soon as initialize returns, so it is null unless the success callback ran during that
		// call.
		final YouTubePlayer[] got = new YouTubePlayer[1];
		((YouTubePlayerFragment) host.getFragmentManager().findFragmentById(R.id.youtube_player_fragment))
				.initialize("key", new YouTubePlayer.OnInitializedListener() {
					public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer p, boolean restored) {
						got[0] = p;
					}

					// A failure is ignored and leaves the result null.
					public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult r) {
					}
				});
		return got[0];
	}

	/** Lets the given time pass on the main looper's clock. */
	private static void idle(long millis) {
		// idleFor moves the clock and runs every task due within that span; for example,
		// idle(20000) moves the seek bar to 20000 in the first test.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void click(int id) {
		// performClick returns true only when a click listener ran, so a control with no handler
		// fails here; idle(0) then runs the work the click posted.
		assertTrue(host.findViewById(id).performClick());
		idle(0);
	}

	private String playing() {
		// The author field carries the video's id, which is what the tests compare with IDS.
		return host.currentVideo().getAuthor();
	}

	private int shown(int id) {
		return host.findViewById(id).getVisibility();
	}

	@Test
	public void aTappedVideoPlaysWithItsListAsTheQueue() {
		tapRow(1);
		assertEquals(IDS[1], playing());
		assertTrue(player.isPlaying());
		assertEquals(View.VISIBLE, shown(R.id.layout_include_player));
		// The action bar shows the playing video's title while the player is maximised.
		assertEquals("Changing Brake Pads in Ten Minutes", host.getSupportActionBar().getTitle().toString());
		SeekBar seekBar = (SeekBar) host.findViewById(R.id.sbPlayer);
		assertEquals(YouTubePlayerFragment.DURATION_MS, seekBar.getMax());
		// The seek bar's maximum is the full duration in milliseconds, and the total-time label
		// shows that duration as 03:00.
		assertEquals("03:00", ((TextView) host.findViewById(R.id.tvTotalTime)).getText().toString());

		idle(20000);
		// Progress is kept in milliseconds, so 20 seconds of clock gives progress 20000 and the
		// label 00:20.
		assertEquals(20000, seekBar.getProgress());
		assertEquals("00:20", ((TextView) host.findViewById(R.id.tvCurrentTime)).getText().toString());
		click(R.id.btPlayPause);
		assertFalse(player.isPlaying());
		int paused = player.getCurrentTimeMillis();
		idle(5000);
		// While paused, 5 seconds of clock leave the position unchanged.
		assertEquals(paused, player.getCurrentTimeMillis());
		click(R.id.btNext15);
		assertEquals(paused + 15000, player.getCurrentTimeMillis());
		click(R.id.btBack15);
		click(R.id.btBack15);
		// The skips are relative to the current position: if paused is 20000, they go to 35000,
		// then 20000, then 5000.
		assertEquals(paused - 15000, player.getCurrentTimeMillis());
		// setProgress alone does not seek; the drag's release is simulated by calling
		// onStopTrackingTouch, which moves the player to 90000.
		seekBar.setProgress(90000);
		host.onStopTrackingTouch(seekBar);
		assertEquals(90000, player.getCurrentTimeMillis());
		click(R.id.btPlayPause);
		assertTrue(player.isPlaying());

		click(R.id.btNext);
		assertEquals(IDS[2], playing());
		// Next starts the following video from its beginning, within the first second.
		assertTrue(player.getCurrentTimeMillis() < 1000);
		click(R.id.btBack);
		// Two backs from IDS[2] step through IDS[1] to IDS[0].
		click(R.id.btBack);
		assertEquals(IDS[0], playing());

		List<String> history = new ArrayList<String>();
		for (UltimateVideoEntry entry : new VideoStore(host).getHistory())
			history.add(entry.getAuthor());
		// The plays went 1, 2, 1, 0, and the history lists each video once with the latest play
		// first, which gives 0, 1, 2.
		assertEquals(java.util.Arrays.asList(IDS[0], IDS[1], IDS[2]), history);
	}

	@Test
	public void theQueueDialogPlaysATappedItemAndADragReordersIt() {
		tapRow(0);
		click(R.id.btListVideo);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		DragSortListView queue = (DragSortListView) dialog.findViewById(R.id.lvVideos);
		List<String> rows = rows(queue);
		assertEquals(IDS.length, rows.size());
		// Queue rows are numbered from 1 and start with the video's title.
		assertTrue(rows.get(0), rows.get(0).startsWith("1. Mountain Pass Road Trip"));
		assertTrue(rows.get(5), rows.get(5).startsWith("6. Winter Tyres Explained"));

		// Moving the last row (index 5) to index 1 gives the order 0, 5, 1, 2, 3, 4, and the
		// numbering is recomputed so that row reads "2.".
		queue.moveItem(5, 1);
		idle(0);
		assertTrue(rows(queue).get(1), rows(queue).get(1).startsWith("2. Winter Tyres Explained"));
		// After the move, position 2 holds IDS[1]; tapping it closes the dialog and plays that
		// video.
		queue.performItemClick(null, 2, 2);
		idle(0);
		assertFalse(dialog.isShowing());
		assertEquals(IDS[1], playing());
		assertTrue(player.isPlaying());
		// In the reordered queue, IDS[2] still follows IDS[1].
		click(R.id.btNext);
		assertEquals(IDS[2], playing());
	}

	@Test
	public void backMinimisesTheMaximiseButtonRestoresAndCloseStops() {
		tapRow(1);
		// Back minimises rather than closes: the player and drag view stay visible, the bottom
		// controls hide, and the title returns to the category.
		host.onBackPressed();
		idle(0);
		assertEquals(View.VISIBLE, shown(R.id.layout_include_player));
		assertEquals(View.VISIBLE, shown(R.id.layout_dragview));
		assertEquals(View.GONE, shown(R.id.layout_bottom));
		assertEquals("Autos & Vehicles", host.getSupportActionBar().getTitle().toString());

		click(R.id.img_maximum);
		assertEquals(View.GONE, shown(R.id.layout_dragview));
		assertEquals(View.VISIBLE, shown(R.id.layout_bottom));
		assertEquals("Changing Brake Pads in Ten Minutes", host.getSupportActionBar().getTitle().toString());
		click(R.id.btPlayPause);
		assertTrue(player.isPlaying());

		host.onBackPressed();
		// Back minimises first, so the close button of the minimised view is reachable; closing
		// hides the player, stops it and sets the playing id to an empty string.
		click(R.id.img_closes);
		assertEquals(View.GONE, shown(R.id.layout_include_player));
		assertFalse(player.isPlaying());
		// The null default tells a cleared id ("") apart from a missing key.
		assertEquals("", prefs().getString(AppPreferences.KEY_ID_PLAYING, null));
	}

	@Test
	public void nextWrapsAtTheEndAndPreviousAtTheStart() {
		tapRow(IDS.length - 1);
		// From the last row, next wraps to IDS[0], and back from there wraps to the last row
		// again.
		click(R.id.btNext);
		assertEquals(IDS[0], playing());
		click(R.id.btBack);
		assertEquals(IDS[IDS.length - 1], playing());
	}

	@Test
	public void theRepeatButtonCyclesAndRepeatOneReplaysTheVideoThatEnded() {
		tapRow(1);
		// Each tap advances the repeat mode 0 → 1 → 2 → 0 and stores it; the default of -1 makes a
		// missing key fail the check.
		click(R.id.btRepeat);
		assertEquals(1, prefs().getInt(AppPreferences.KEY_REPEAT, -1));
		playToTheEnd();
		// In mode 1, the ended video starts again from near 0 instead of moving on.
		assertEquals(IDS[1], playing());
		assertTrue(player.isPlaying());
		assertTrue(player.getCurrentTimeMillis() < 1000);

		click(R.id.btRepeat);
		assertEquals(2, prefs().getInt(AppPreferences.KEY_REPEAT, -1));
		playToTheEnd();
		// In modes 2 and 0, the end of a video moves on to the next one: 1 → 2, then 2 → 3.
		assertEquals(IDS[2], playing());
		click(R.id.btRepeat);
		assertEquals(0, prefs().getInt(AppPreferences.KEY_REPEAT, -1));
		playToTheEnd();
		assertEquals(IDS[3], playing());
	}

	/** Drags the seek bar near the end and lets the video end. */
	private void playToTheEnd() {
		SeekBar seekBar = (SeekBar) host.findViewById(R.id.sbPlayer);
		// The seek lands 2000 ms before the end, and 2500 ms of clock then passes the end by 500
		// ms.
		seekBar.setProgress(seekBar.getMax() - 2000);
		host.onStopTrackingTouch(seekBar);
		idle(2500);
	}

	@Test
	public void shuffleStaysInTheQueue() {
		tapRow(0);
		click(R.id.btRandom);
		// Shuffle is stored in the preferences and shown as the button's selected state.
		assertTrue(prefs().getBoolean(AppPreferences.KEY_RANDOM, false));
		assertTrue(host.findViewById(R.id.btRandom).isSelected());
		Set<String> queue = new HashSet<String>(java.util.Arrays.asList(IDS));
		for (int i = 0; i < 10; i++) {
			// Next and back alternate ten times; with shuffle on, the test checks only that each
			// video played belongs to the queue, not which one it is.
			click(i % 2 == 0 ? R.id.btNext : R.id.btBack);
			assertTrue(playing(), queue.contains(playing()));
		}
		click(R.id.btRandom);
		// A default of true makes the check fail unless the key was written back as false.
		assertFalse(prefs().getBoolean(AppPreferences.KEY_RANDOM, true));
	}
}
