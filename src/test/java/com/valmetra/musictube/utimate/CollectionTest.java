package com.valmetra.musictube.utimate;

import static com.valmetra.musictube.utimate.AccountTest.awaitTitles;
import static com.valmetra.musictube.utimate.AccountTest.choose;
import static com.valmetra.musictube.utimate.AccountTest.rowMenu;
import static com.valmetra.musictube.utimate.AccountTest.titles;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;

import com.mobeta.android.dslv.DragSortListView;
import com.valmetra.musictube.ultimate.R;
import com.valmetra.musictube.utimate.adapters.PlaylistVideoAdapter;
import com.valmetra.musictube.utimate.adapters.VideoListAdapter2;
import com.valmetra.musictube.utimate.adapters.VideoListAdapter3;
import com.valmetra.musictube.utimate.model.KeyValue;
import com.valmetra.musictube.utimate.storage.DatabaseManager;
import com.valmetra.musictube.utimate.storage.VideoStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/** Favourites, history and local playlists through the drawer's My Collection screens. */
@RunWith(RobolectricTestRunner.class)
public class CollectionTest extends AppTestSupport {

	private static final String ROAD_TRIP = "Mountain Pass Road Trip";
	private static final String BRAKE_PADS = "Changing Brake Pads in Ten Minutes";
	private static final String ROADSTER_1 = "Classic Roadster Restoration, Part 1";
	private static final String ROADSTER_2 = "Classic Roadster Restoration, Part 2";

	/** Opens a My Collection item of the drawer as a user taps it. */
	private static void openCollection(Activity host, String name) {
		// Group 1 of the drawer holds the My Collection items.
		openDrawerItem(host, 1, name);
	}

	/** Taps an item of a group of the drawer. */
	private static void openDrawerItem(Activity host, int group, String name) {
		ExpandableListView drawer = (ExpandableListView) host.findViewById(R.id.expandListview);
		ExpandableListAdapter adapter = drawer.getExpandableListAdapter();
		for (int i = 0; i < adapter.getChildrenCount(group); i++) {
			if (name.equals(((KeyValue) adapter.getChild(group, i)).getKey().toString())) {
				int flat = drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, i));
				// No row view is passed; the drawer's listener works from the flat position and
				// the child id.
				drawer.performItemClick(null, flat, adapter.getChildId(group, i));
				// The pause lets the screen change the click starts take place before the next
				// step.
				settle(100);
				return;
			}
		}
		throw new AssertionError("no drawer item " + name);
	}

	/** The shown list whose own adapter is of the given type, once it has rows. */
	private static AbsListView shownList(final Activity host, final Class<?> adapterType) {
		final AbsListView[] found = new AbsListView[1];
		await("a list of " + adapterType.getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				for (AbsListView list : shownLists(host)) {
					// A drag-sort list wraps the adapter it was given; getInputAdapter returns the
					// app's own, which may still be wrapped for headers or footers.
					Adapter adapter = list instanceof DragSortListView ? ((DragSortListView) list).getInputAdapter() : list.getAdapter();
					if (adapter instanceof HeaderViewListAdapter) {
						adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
					}
					// A list of the right type that has no rows yet is passed over until it fills.
					if (adapterType.isInstance(adapter) && adapter.getCount() > 0) {
						found[0] = list;
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}

	/** The drag-sort list of the collection screen shown. */
	private static DragSortListView sortList(Activity host) {
		for (AbsListView list : shownLists(host)) {
			if (list instanceof DragSortListView) {
				return (DragSortListView) list;
			}
		}
		throw new AssertionError("no drag-sort list shown");
	}

	/** Types into the name field of the dialog shown last and presses its first button. */
	private static void typeAndConfirm(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(100);
	}

	/** Starts the host from the launcher, with the services it starts running, on its first screen. */
	private Activity start(int variant) {
		Activity host = launch(variant, null);
		StartTest.firstScreen(host);
		if (variant == 2) {
			// The floating host starts its player service a moment after it opens.
			await("the floating player", new Callable<Boolean>() {
				public Boolean call() {
					// Services are run on each poll, so one started after a delay is picked up
					// once it exists.
					runServices();
					return floatingControl(R.id.btAddPlaylist) != null;
				}
			});
		}
		return host;
	}

	/** A control of the floating player window, or null while there is none. */
	private static View floatingControl(int id) {
		// The floating player is added straight to the window manager, so its views are found
		// there, not in the activity.
		ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
		for (View window : windows.getViews()) {
			View control = window.findViewById(id);
			if (control != null) {
				return control;
			}
		}
		return null;
	}

	/** Taps a video row to play it and waits until the player has stored it in the history. */
	private void play(Activity host, AbsListView list, int position, final String title) {
		// The position doubles as the row id.
		list.performItemClick(null, position, position);
		settle(100);
		runServices();
		final VideoStore store = new VideoStore(host);
		await(title + " stored as played", new Callable<Boolean>() {
			public Boolean call() {
				// The newest history entry is at index 0; its video id field holds the title.
				return store.getHistory().size() > 0 && title.equals(store.getHistory().get(0).getVideoId());
			}
		});
	}

	/** A short touch on a row, through the window as a finger gives it (a drag-sort list may take it for a drag). */
	static void tap(Activity host, AbsListView list, int position) {
		// getChildAt counts from the first visible row, so the position is made relative to it.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		int[] at = new int[2];
		row.getLocationOnScreen(at);
		float x = at[0] + row.getWidth() / 2f;
		float y = at[1] + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		// Down and up at the row's centre, 50 ms apart, short of a long press, so the drag-sort
		// list does not start a drag.
		host.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		host.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
		// The list clicks the row once the pressed state has been shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	@Test
	public void favouritesAreAddedListedReorderedAndRemoved() {
		Activity host = start(1);
		AbsListView category = shownList(host, VideoListAdapter2.class);

		// From a list row's menu, from the player's menu, and from the related list of the info screen.
		rowMenu(category, 1, "Add to Favorite");
		// ROAD_TRIP is added to favourites from the player's menu while it plays.
		play(host, category, 0, ROAD_TRIP);
		host.onOptionsItemSelected(new RoboMenuItem(R.id.actionAddFavorite));
		host.onBackPressed();
		settle(100);
		rowMenu(category, 2, "Video info");
		host.findViewById(R.id.rb_related).performClick();
		AbsListView related = shownList(host, VideoListAdapter3.class);
		assertEquals(ROADSTER_2, titles(related).get(0));
		rowMenu(related, 0, "Add to Favorite");
		host.onBackPressed();
		settle(100);

		// The last added comes first.
		openCollection(host, "Favorites");
		DragSortListView favourites = sortList(host);
		// Added in the order BRAKE_PADS, ROAD_TRIP, ROADSTER_2; listed newest first.
		awaitTitles(favourites, ROADSTER_2, ROAD_TRIP, BRAKE_PADS);

		// A drag of the last row to the top; the others keep their order, also when listed again.
		favourites.moveItem(2, 0);
		awaitTitles(favourites, BRAKE_PADS, ROADSTER_2, ROAD_TRIP);
		// Going to another screen and back reloads the list from the store, so the new order is
		// checked as stored.
		openCollection(host, "History");
		openCollection(host, "Favorites");
		awaitTitles(sortList(host), BRAKE_PADS, ROADSTER_2, ROAD_TRIP);

		// Removing the played favourite keeps it in the history.
		rowMenu(sortList(host), 2, "Remove from Favorite");
		awaitTitles(sortList(host), BRAKE_PADS, ROADSTER_2);
		openCollection(host, "History");
		// Only ROAD_TRIP was played, so it is the only history row.
		awaitTitles(sortList(host), ROAD_TRIP);

		// A row tapped while the list reloads plays from the rows shown.
		openCollection(host, "Favorites");
		awaitTitles(sortList(host), BRAKE_PADS, ROADSTER_2);
		synchronized (DatabaseManager.class) {
			// The reload's read of the store waits for this lock, so the tap comes first.
			host.sendBroadcast(new Intent("anytube.intent.refresh.bookmark"));
			shadowOf(Looper.getMainLooper()).idle();
			sortList(host).performItemClick(null, 1, 1);
		}
		// The tap came while two rows were shown, so two videos are sent to be played.
		assertEquals(2, lastPlayed().getParcelableArrayListExtra("listPlay").size());
	}

	/** The last list sent to be played from a tapped row. */
	private static Intent lastPlayed() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if ("anytube.intent.item.clickplay".equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		throw new AssertionError("no row played");
	}

	@Test
	public void playedVideosAreListedNewestFirstReorderedAndRemoved() {
		Activity host = start(0);
		AbsListView category = shownList(host, VideoListAdapter2.class);

		// Each played video goes on top; playing one again moves its one row up.
		for (int position : new int[] { 0, 1, 2, 0 }) {
			play(host, category, position, titles(category).get(position));
			host.onBackPressed();
			settle(100);
		}
		openCollection(host, "History");
		DragSortListView history = sortList(host);
		// Played ROAD_TRIP, BRAKE_PADS, ROADSTER_1, ROAD_TRIP: newest first, with the replayed
		// video moved up, that is ROAD_TRIP, ROADSTER_1, BRAKE_PADS.
		awaitTitles(history, ROAD_TRIP, ROADSTER_1, BRAKE_PADS);

		// A drag of the top row to the end; the others keep their order, also when listed again.
		history.moveItem(0, 2);
		awaitTitles(history, ROADSTER_1, BRAKE_PADS, ROAD_TRIP);
		openCollection(host, "Favorites");
		openCollection(host, "History");
		awaitTitles(sortList(host), ROADSTER_1, BRAKE_PADS, ROAD_TRIP);

		rowMenu(sortList(host), 1, "Delete from History");
		awaitTitles(sortList(host), ROADSTER_1, ROAD_TRIP);

		// A tapped row's list goes to this app alone.
		sortList(host).performItemClick(null, 0, 0);
		// The play list is sent with this app's package set, so only this app receives it.
		assertEquals(host.getPackageName(), lastPlayed().getPackage());
	}

	@Test
	public void localPlaylistsAreMadeFilledReorderedOpenedAndDeleted() {
		Activity host = start(2);

		// "Quick list" is there from the first start; two more are made and one renamed.
		openCollection(host, "Playlists");
		DragSortListView playlists = sortList(host);
		awaitTitles(playlists, "Quick list");
		host.onOptionsItemSelected(new RoboMenuItem(R.id.action_new));
		typeAndConfirm("Road trips");
		host.onOptionsItemSelected(new RoboMenuItem(R.id.action_new));
		typeAndConfirm("Garage");
		awaitTitles(playlists, "Quick list", "Road trips", "Garage");
		rowMenu(playlists, 2, "Rename");
		typeAndConfirm("Workshop");
		awaitTitles(playlists, "Quick list", "Road trips", "Workshop");

		// A video goes into the chosen playlist from a row's menu (twice: it is listed once) and from the player.
		openDrawerItem(host, 2, "Autos & Vehicles");
		AbsListView category = shownList(host, VideoListAdapter2.class);
		awaitTitles(category, ROAD_TRIP, BRAKE_PADS, ROADSTER_1, ROADSTER_2, "Electric Hatchback Road Test", "Winter Tyres Explained");
		// The same video is added twice; the count below shows it is kept once.
		for (int i = 0; i < 2; i++) {
			rowMenu(category, 1, "Add to Playlists");
			choose("Road trips");
		}
		play(host, category, 0, ROAD_TRIP);
		// The floating player's add button puts the playing ROAD_TRIP into the chosen playlist.
		floatingControl(R.id.btAddPlaylist).performClick();
		settle(100);
		choose("Road trips");

		// A drag of the last playlist to the top; the others keep their order and their videos.
		openCollection(host, "Playlists");
		playlists = sortList(host);
		awaitTitles(playlists, "Quick list", "Road trips", "Workshop");
		playlists.moveItem(2, 0);
		awaitTitles(playlists, "Workshop", "Quick list", "Road trips");
		openCollection(host, "Favorites");
		openCollection(host, "Playlists");
		playlists = sortList(host);
		awaitTitles(playlists, "Workshop", "Quick list", "Road trips");
		// BRAKE_PADS counted once despite two adds, plus ROAD_TRIP from the player: two videos.
		assertEquals("Road trips | 2 videos", rows(playlists).get(2));

		// A tap opens the playlist with its videos; one is taken out of it.
		tap(host, playlists, 2);
		assertEquals("Road trips", ((AppCompatActivity) host).getSupportActionBar().getTitle().toString());
		AbsListView videos = shownList(host, PlaylistVideoAdapter.class);
		// Listed in the order added: BRAKE_PADS from the row menu, then ROAD_TRIP from the player.
		awaitTitles(videos, BRAKE_PADS, ROAD_TRIP);
		rowMenu(videos, 0, "Delete from Playlist");
		awaitTitles(videos, ROAD_TRIP);
		host.onBackPressed();
		settle(100);
		// One video is counted in the singular.
		assertEquals("Road trips | 1 video", rows(playlists).get(2));

		rowMenu(playlists, 0, "Delete");
		// Deleting a playlist asks first; the positive button confirms.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitTitles(playlists, "Quick list", "Road trips");
	}
}
