/*
 * Tests the drawer's groups and items, back navigation out of each pushed screen, and leaving the
 * app at the top level. The static helpers find the list shown on top, tap drawer children by
 * group and child, tap rows, open a row's option menu, submit a search through the action-bar
 * SearchView, and wait for a title or a row text. The waits poll with await, so screens filled
 * asynchronously are read only once the expected text appears. Variants 0 and 1 ask before
 * exiting, while variant 2 finishes without a dialog.
 */
package com.valmetra.musictube.utimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.valmetra.musictube.ultimate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The drawer's groups and items, back from each pushed screen, and leaving the app at the top. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends AppTestSupport {

	static String title(Activity host) {
		// The cast requires an AppCompatActivity host with a support action bar.
		return ((AppCompatActivity) host).getSupportActionBar().getTitle().toString();
	}

	/** The list the host shows on top (the last shown list that is not the drawer). */
	static ListView mainList(Activity host) {
		ListView found = null;
		// The loop keeps overwriting found, so the last matching list in shownLists order wins;
		// the expandable drawer is skipped, and null means no plain list is shown.
		for (AbsListView list : shownLists(host)) {
			if (!(list instanceof ExpandableListView) && list instanceof ListView) {
				found = (ListView) list;
			}
		}
		return found;
	}

	/** Taps an item of the drawer. */
	static void drawerItem(Activity host, int group, int child) {
		ExpandableListView drawer = (ExpandableListView) host.findViewById(R.id.expandListview);
		// Clicks need a flat position, which counts group headers and expanded children, so the
		// packed group/child position is converted first.
		int flat = drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		// The row view comes from the adapter, so the click works even when that row is not laid
		// out.
		drawer.performItemClick(drawer.getAdapter().getView(flat, null, drawer), flat, 0);
	}

	/** Taps a row of the list shown on top. */
	static void tapRow(Activity host, int position) {
		ListView list = mainList(host);
		// getChildAt uses the index of a laid-out child, which matches the adapter position only
		// while the first visible row is row 0; otherwise it can be null or a different row.
		list.performItemClick(list.getChildAt(position), position, 0);
	}

	static void awaitTitle(final Activity host, final String expected) {
		await("the title " + expected, new Callable<Boolean>() {
			public Boolean call() {
				return expected.equals(title(host));
			}
		});
	}

	/** Waits until the list shown on top has a row that starts with the text. */
	static void awaitRow(final Activity host, final String text) {
		await("a row " + text, new Callable<Boolean>() {
			public Boolean call() {
				ListView list = mainList(host);
				// A missing list counts as having no rows, so the wait keeps polling instead of
				// throwing.
				for (String row : list == null ? new ArrayList<String>() : rows(list)) {
					// The text may appear anywhere in the row.
					if (row.contains(text)) {
						return true;
					}
				}
				return false;
			}
		});
	}

	/** Taps the search action and submits the query. */
	static void search(Activity host, String query) {
		host.findViewById(R.id.action_search).performClick();
		// The settle lets the search action expand before its SearchView is looked up; passing
		// true to setQuery submits the query.
		settle(100);
		SearchTest.find(host.getWindow().getDecorView(), SearchView.class).setQuery(query, true);
	}

	/** Opens the menu of a row of the list shown on top and taps one of its items. */
	static void rowMenu(Activity host, int row, int item) {
		mainList(host).getChildAt(row).findViewById(R.id.imgOption).performClick();
		// The option button opens an alert dialog list, and clickOnItem taps the item at that
		// index.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		settle(100);
	}

	@Test
	public void theDrawerHasItsThreeGroupsAndOpensTheirItems() {
		Activity host = launch(0, null);
		StartTest.firstScreen(host);
		List<String> expected = new ArrayList<String>(Arrays.asList("My Account", "Login Youtube", "My Collection",
				"Favorites", "History", "Playlists", "Category"));
		// The seven fixed rows are followed by the activity's category names, in order.
		expected.addAll(Arrays.asList(((UltimateMainActivity) host).categoryNames));
		assertEquals(expected, rows((ExpandableListView) host.findViewById(R.id.expandListview)));

		// Group 2, child 4 is the fifth category, titled "Music"; group 1, child 1 is "History",
		// the second item under "My Collection".
		drawerItem(host, 2, 4);
		awaitTitle(host, "Music");
		awaitRow(host, "Lo-fi Beats to Study To | Blue Note Hall");

		drawerItem(host, 1, 1);
		awaitTitle(host, "History");
		assertNotNull(host.findViewById(R.id.action_search));
	}

	@Test
	public void backLeavesEachPushedScreenThenAsksToExit() {
		Activity host = launch(1, null);
		StartTest.firstScreen(host);
		drawerItem(host, 2, 4);
		awaitRow(host, "Lo-fi Beats to Study To");

		rowMenu(host, 0, 4);
		// Item 4 of the row menu opens the information screen, whose title is spelled as shown;
		// the search action is absent while it is open and comes back after back.
		awaitTitle(host, "Video infomation");
		assertNull("no search while the information is shown", host.findViewById(R.id.action_search));
		host.onBackPressed();
		awaitTitle(host, "Music");
		assertNotNull("the search is back", host.findViewById(R.id.action_search));

		search(host, "classic");
		awaitTitle(host, "Search for 'classic'");
		host.findViewById(R.id.rb_playlist).performClick();
		awaitRow(host, "Classic Car Projects | Garage Works");
		tapRow(host, 0);
		awaitTitle(host, "Classic Car Projects");
		awaitRow(host, "Mountain Pass Road Trip");
		host.onBackPressed();
		awaitTitle(host, "Search for 'classic'");
		awaitRow(host, "Classic Car Projects");

		// The channel tab is picked before the next search, so "garage" lists channels.
		host.findViewById(R.id.rb_chennels).performClick();
		search(host, "garage");
		awaitRow(host, "Garage Works | Garage Works");
		tapRow(host, 0);
		awaitTitle(host, "Garage Works");
		awaitRow(host, "Winter Tyres Explained");
		host.onBackPressed();
		awaitTitle(host, "Search for 'garage'");

		// Back from the search results returns to the category screen and its list.
		host.onBackPressed();
		awaitTitle(host, "Music");
		awaitRow(host, "Lo-fi Beats to Study To");

		host.onBackPressed();
		// At the top level, back asks before exiting; the negative button keeps the activity, and
		// a second back shows the dialog again.
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Confirm exit", shadowOf(exit).getTitle().toString());
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle(100);
		assertFalse(host.isFinishing());
		host.onBackPressed();
		exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(100);
		assertTrue(host.isFinishing());
	}

	@Test
	public void theFloatingHostClosesAtTheTopWithoutAsking() {
		Activity host = launch(2, null);
		StartTest.firstScreen(host);
		// Variant 2 finishes on back, and the latest dialog is still the one from before, so no
		// exit question was shown.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		host.onBackPressed();
		settle(100);
		assertTrue(host.isFinishing());
		assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
	}
}
