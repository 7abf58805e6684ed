/*
 * Tests searching from the action bar, with help from BrowseTest and AccountTest. It covers
 * suggestions, paging with a load-more footer, the order, date and duration options, the
 * empty-query state, the channel, playlist and video tabs, and opening a channel or a playlist and
 * coming back. Results arrive asynchronously, so each check waits with await or settle before
 * reading rows; titles parses rows of the form "duration | title | channel | views". The back
 * checks compare the top list with the exact ListView shown before, which shows that the search
 * screen was kept rather than rebuilt.
 */
package com.valmetra.musictube.utimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.valmetra.musictube.ultimate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Search videos, channels and playlists from the action bar, and open a channel or a playlist. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTestSupport {

	/**
	 * Depth-first, parent before children; the root itself is checked first, the first match in
	 * that order is returned, and null means no view of that type exists.
	 */
	static <V extends View> V find(View root, Class<V> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				V found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the search icon of the action bar and returns its search view. */
	static SearchView openSearch(Activity host) {
		host.findViewById(R.id.action_search).performClick();
		// The settle lets the expanded action view be attached before the tree is searched.
		settle(100);
		return find(host.getWindow().getDecorView(), SearchView.class);
	}

	/** The titles of the rows of a video list (each row reads "duration | title | channel | views"). */
	static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (String row : rows(list)) {
			// The pipe is escaped because split takes a regex; rows with no separator are skipped,
			// and for "a | b | c | d" the title is b.
			String[] parts = row.split(" \\| ");
			if (parts.length > 1) {
				titles.add(parts[1]);
			}
		}
		return titles;
	}

	static void choose(Dialog options, int listId, int position) {
		ListView list = (ListView) options.findViewById(listId);
		// The row view comes from the adapter, so rows that are not laid out can be clicked.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
	}

	@Test
	public void searchVideosWithSuggestionsPagingAndOptions() {
		final Activity host = launch(1, null);
		StartTest.firstScreen(host);
		SearchView search = openSearch(host);
		assertEquals("Search", BrowseTest.title(host));

		// Typing asks for suggestions; tapping one searches for it.
		search.setQuery("pi", false);
		final CursorAdapter suggestions = (CursorAdapter) search.getSuggestionsAdapter();
		await("suggestions", new Callable<Boolean>() {
			public Boolean call() {
				return suggestions.getCursor() != null && suggestions.getCursor().getCount() > 0;
			}
		});
		Cursor cursor = suggestions.getCursor();
		cursor.moveToFirst();
		assertEquals("piano lesson: minor scales", cursor.getString(cursor.getColumnIndex("name")));
		// The text view's item listener is called directly with position 0, as a tap on the first
		// suggestion would.
		find(search, AutoCompleteTextView.class).getOnItemClickListener().onItemClick(null, null, 0, 0);
		ListView list = BrowseTest.awaitRows(host, "Piano Lesson: Minor Scales");
		assertEquals("Search for 'piano lesson: minor scales'", BrowseTest.title(host));
		assertEquals(1, list.getAdapter().getCount());
		// There is one result, so nothing more is expected to load; the settle lets anything the
		// scroll posted finish before the next search.
		BrowseTest.scrollToEnd(list);
		settle(200);

		// A submitted query lists a first page of 20 with a load-more footer; the end of the list loads the rest.
		search = openSearch(host);
		search.setQuery("e", true);
		list = BrowseTest.awaitRows(host, "Lo-fi Beats to Study To");
		assertEquals("Search for 'e'", BrowseTest.title(host));
		assertNull("a search asks nothing of the user", ShadowAlertDialog.getLatestAlertDialog());
		// The first page holds 20 rows plus a single footer, 21 in all.
		assertEquals(20, list.getCount() - list.getFooterViewsCount());
		assertEquals(1, list.getFooterViewsCount());
		BrowseTest.scrollToEnd(list);
		final ListView results = list;
		await("the second page", new Callable<Boolean>() {
			public Boolean call() {
				return results.getCount() > 21;
			}
		});
		assertEquals(1, list.getFooterViewsCount());
		// The second page brings 40 rows plus the footer; the last adds 13 more, for 53 rows, and
		// removes the footer.
		assertEquals(41, list.getCount());
		BrowseTest.scrollToEnd(list);
		await("the last page", new Callable<Boolean>() {
			public Boolean call() {
				return results.getCount() > 41;
			}
		});
		assertEquals(0, list.getFooterViewsCount());
		assertEquals(53, list.getCount());
		BrowseTest.scrollToEnd(list);
		settle(500);
		// Once the footer is gone, scrolling to the end loads nothing more.
		assertEquals(53, list.getCount());

		// The options: most viewed first, this month, under four minutes.
		host.findViewById(R.id.actionOption).performClick();
		Dialog options = ShadowDialog.getLatestDialog();
		assertTrue(options.isShowing());
		// Index 2 of the order list, index 3 of the date list and index 1 of the duration list;
		// the class comment names them most viewed, this month and under four minutes.
		choose(options, R.id.listviewOrderBy, 2);
		choose(options, R.id.listviewOrderByDate, 3);
		choose(options, R.id.listviewOrderByDuration, 1);
		options.findViewById(R.id.btnClose).performClick();
		assertTrue(!options.isShowing());
		await("the filtered list", new Callable<Boolean>() {
			public Boolean call() {
				// Closing the options reruns the search, and the result shrinks to four rows in
				// the order asserted below.
				return BrowseTest.topList(host).getCount() == 4;
			}
		});
		assertEquals(Arrays.asList("Why the Sky Is Blue", "Speedrun: Castle Level in Under Four Minutes", "Winter Tyres Explained",
				"Summer Rain (Official Audio)"), titles(BrowseTest.topList(host)));
	}

	@Test
	public void anEmptyQueryAsksForNothing() {
		Activity host = launch(0, null);
		StartTest.firstScreen(host);
		openSearch(host);
		ListView list = BrowseTest.topList(host);
		// The list's parent holds the "No data" text and the progress bar.
		View screen = (View) list.getParent();
		// Changing the tab reruns the query; with none typed there is nothing to wait for.
		host.findViewById(R.id.rb_chennels).performClick();
		assertEquals("No data", ((TextView) screen.findViewById(R.id.tvNodata)).getText().toString());
		// With no query, the progress bar is hidden and the list stays empty.
		assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());
		assertEquals(0, list.getCount());
		assertEquals("Search", BrowseTest.title(host));
	}

	@Test
	public void searchChannelsAndOpenOneWithItsUploadsAndPlaylists() {
		Activity host = launch(2, null);
		StartTest.firstScreen(host);
		openSearch(host).setQuery("jazz", true);
		BrowseTest.awaitRows(host, "Late Night Jazz Piano Session");
		host.findViewById(R.id.rb_chennels).performClick();
		ListView channels = BrowseTest.awaitRows(host, "Blue Note Hall");
		assertEquals(1, channels.getAdapter().getCount());
		// The row's count of 8 videos matches the 8 uploads listed once the channel is opened.
		assertTrue(rows(channels).get(0), rows(channels).get(0).contains("8 videos"));

		channels.performItemClick(channels.getChildAt(0), 0, 0);
		ListView uploads = BrowseTest.awaitRows(host, "Summer Rain (Official Audio)");
		assertEquals("Blue Note Hall", BrowseTest.title(host));
		assertEquals(8, uploads.getAdapter().getCount());
		// A channel's upload rows end with title, channel and views.
		assertTrue(rows(uploads).toString(), rows(uploads).get(0).endsWith("Summer Rain (Official Audio) | Blue Note Hall | Views :48,200"));

		host.findViewById(R.id.rb_playlists).performClick();
		ListView playlists = BrowseTest.awaitRows(host, "Jazz Evenings");
		// Inside a channel, the playlists tab lists that channel's playlists with their video
		// counts.
		assertEquals(Arrays.asList("Study Mix | Blue Note Hall | 3 videos", "Jazz Evenings | Blue Note Hall | 4 videos"), rows(playlists));

		host.onBackPressed();
		settle(100);
		assertEquals("Search for 'jazz'", BrowseTest.title(host));
		// Back returns the very ListView of the channel results, not a rebuilt one.
		assertEquals(channels, BrowseTest.topList(host));
	}

	@Test
	public void searchPlaylistsAndOpenOne() {
		Activity host = launch(0, null);
		StartTest.firstScreen(host);
		openSearch(host).setQuery("road trip", true);
		host.findViewById(R.id.rb_playlist).performClick();
		ListView playlists = BrowseTest.awaitRows(host, "Road Trip Songs");
		assertEquals(Arrays.asList("Road Trip Songs | Alex Morgan | 3 videos", "Classic Car Projects | Garage Works | 3 videos"), rows(playlists));

		// Row 1 is the second playlist; its screen lists the playlist's three videos in order.
		playlists.performItemClick(playlists.getChildAt(1), 1, 0);
		ListView videos = BrowseTest.awaitRows(host, "Classic Roadster Restoration, Part 1");
		assertEquals("Classic Car Projects", BrowseTest.title(host));
		assertEquals(Arrays.asList("Classic Roadster Restoration, Part 1", "Classic Roadster Restoration, Part 2", "Mountain Pass Road Trip"),
				titles(videos));

		host.onBackPressed();
		settle(100);
		assertEquals("Search for 'road trip'", BrowseTest.title(host));
		assertEquals(playlists, BrowseTest.topList(host));
	}

	@Test
	public void viewDetailsOpensTheRowOfTheListShownAndNothingElse() {
		Activity host = launch(0, null);
		StartTest.firstScreen(host);
		openSearch(host).setQuery("and", true);
		host.findViewById(R.id.rb_chennels).performClick();
		// The menu is chosen by its label; row 2 of the channel results opens that channel.
		AccountTest.rowMenu(BrowseTest.awaitRows(host, "Pixel Arcade"), 2, "View Details");
		BrowseTest.awaitRows(host, "Retro Console Collection Tour");
		assertEquals("Pixel Arcade", BrowseTest.title(host));

		// The channel's first playlist is sent as position 0, which is also the search's first channel.
		host.findViewById(R.id.rb_playlists).performClick();
		// The back-stack count taken before the tap shows that View Details pushes exactly one
		// screen.
		int opened = ((FragmentActivity) host).getSupportFragmentManager().getBackStackEntryCount();
		AccountTest.rowMenu(BrowseTest.awaitRows(host, "Retro Gaming"), 0, "View Details");
		BrowseTest.awaitRows(host, "Funniest Game Glitches Compilation");
		assertEquals("Retro Gaming", BrowseTest.title(host));
		assertEquals(Arrays.asList("Retro Console Collection Tour", "Top Ten Platformers of All Time",
				"Speedrun: Castle Level in Under Four Minutes", "Funniest Game Glitches Compilation"), titles(BrowseTest.topList(host)));
		assertEquals(opened + 1, ((FragmentActivity) host).getSupportFragmentManager().getBackStackEntryCount());
	}
}
