package com.valmetra.musictube.utimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valmetra.musictube.ultimate.R;
import com.valmetra.musictube.utimate.model.KeyValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;

/** A category from the drawer lists its videos and pages as the list is scrolled to its end. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends AppTestSupport {

	/** Taps the child of the drawer's "Category" group with the given name. */
	static void openCategory(Activity host, String name) {
		ExpandableListView drawer = (ExpandableListView) host.findViewById(R.id.expandListview);
		// Group 2 of the drawer is the "Category" group; the first child whose key equals the name
		// is clicked.
		for (int i = 0; i < drawer.getExpandableListAdapter().getChildrenCount(2); i++) {
			if (((KeyValue) drawer.getExpandableListAdapter().getChild(2, i)).getKey().equals(name)) {
				// performItemClick takes a flat position, which counts the group headers above the
				// child, not the child's index in its group.
				int flat = drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, i));
				// A real row view is built for the click so that listeners reading the clicked
				// view get one.
				drawer.performItemClick(drawer.getAdapter().getView(flat, null, drawer), flat, 0);
				return;
			}
		}
		throw new AssertionError("no category " + name);
	}

	/** A fling that comes to rest with the last row of the list in view. */
	static void scrollToEnd(AbsListView list) {
		// The list has no getter for its scroll listener, so the app's listener is read from the
		// field and called directly.
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
		int total = list.getCount();
		// First visible row total - 1, one row visible, total rows: with 21 rows this reports row
		// 20 as the only one in view.
		listener.onScroll(list, total - 1, 1, total);
		// The idle state follows the scroll because a fling ends in it, and paging may wait for
		// rest.
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** The topmost shown video list of the host (fragments are stacked in one container). */
	static ListView topList(Activity host) {
		ListView top = null;
		// The drawer is the only expandable list, so it is skipped; the last other list found
		// wins, and null is returned if there is none.
		for (AbsListView list : shownLists(host)) {
			if (!(list instanceof ExpandableListView)) {
				top = (ListView) list;
			}
		}
		return top;
	}

	/** Waits until the topmost list shows a row that holds the text. */
	static ListView awaitRows(final Activity host, final String text) {
		await("a row with " + text, new Callable<Boolean>() {
			public Boolean call() {
				ListView list = topList(host);
				return list != null && rows(list).toString().contains(text);
			}
		});
		return topList(host);
	}

	/** Waits until a list within the view shows a row that holds the text. */
	static ListView awaitRowsIn(final View root, final String text) {
		// A one-slot array lets the anonymous Callable hand the found list back out.
		final ListView[] found = new ListView[1];
		await("a row with " + text, new Callable<Boolean>() {
			public Boolean call() {
				found[0] = listWith(root, text);
				return found[0] != null;
			}
		});
		return found[0];
	}

	/**
	 * Depth first: the view itself is checked before its children, and the first match in child
	 * order is returned.
	 */
	private static ListView listWith(View view, String text) {
		if (view instanceof ListView && rows((ListView) view).toString().contains(text)) {
			return (ListView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = listWith(((ViewGroup) view).getChildAt(i), text);
			if (list != null) {
				return list;
			}
		}
		return null;
	}

	static String title(Activity host) {
		return ((AppCompatActivity) host).getSupportActionBar().getTitle().toString();
	}

	@Test
	public void aCategoryListsItsVideosAndPagesToItsLastPage() {
		Activity host = launch(0, null);
		StartTest.firstScreen(host);
		openCategory(host, "Music");
		final ListView list = awaitRows(host, "Late Night Jazz Piano Session");
		assertEquals("Music", title(host));
		List<String> rows = rows(list);
		assertEquals(8, list.getAdapter().getCount());
		assertEquals("2:00:00 | Lo-fi Beats to Study To | Blue Note Hall | Views :9,410,000", rows.get(0));
		assertEquals("1:02:15 | Late Night Jazz Piano Session | Blue Note Hall | Views :5,830,000", rows.get(1));
		final ImageView thumb = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.imgThumb);
		await("the thumbnail", new Callable<Boolean>() {
			public Boolean call() {
				return thumb.getDrawable() instanceof BitmapDrawable;
			}
		});

		// The eight videos are the whole category: no load-more footer, and scrolling to the end asks for nothing more.
		assertEquals(0, list.getFooterViewsCount());
		scrollToEnd(list);
		settle(1000);
		assertEquals(8, list.getAdapter().getCount());
		assertEquals(rows, rows(list));

		// A full first page of twenty has the footer; the end of the list loads the last two, and then nothing more.
		openCategory(host, "Pets & Animals");
		final ListView pets = awaitRows(host, "Teaching a Puppy to Sit");
		// getCount includes the footer, so it is taken off to count twenty video rows.
		assertEquals(20, pets.getCount() - pets.getFooterViewsCount());
		assertEquals(1, pets.getFooterViewsCount());
		scrollToEnd(pets);
		await("the second page", new Callable<Boolean>() {
			public Boolean call() {
				return pets.getFooterViewsCount() == 0;
			}
		});
		// Twenty rows plus the last two, with the footer removed once the last page is in.
		assertEquals(22, pets.getCount());
		assertTrue(rows(pets).get(21), rows(pets).get(21).contains("Snake Shedding Explained | Paws and Tails"));
		scrollToEnd(pets);
		settle(1000);
		assertEquals(22, pets.getCount());
	}

	@Test
	public void eachCategoryAsksForItsOwnIdAndAnEmptyOneShowsNoData() {
		final Activity host = launch(2, null);
		StartTest.firstScreen(host);
		openCategory(host, "Science & Technology");
		ListView list = awaitRows(host, "How Solar Panels Work");
		assertEquals(6, list.getAdapter().getCount());
		assertTrue(rows(list).toString(), rows(list).get(0).contains("Soldering for Beginners | Lab Bench"));

		openCategory(host, "Sports");
		await("No data", new Callable<Boolean>() {
			public Boolean call() {
				return "No data".equals(((TextView) host.findViewById(R.id.tvNodata)).getText().toString());
			}
		});
		assertEquals("Sports", title(host));
		// The empty category still shows a list, with no rows.
		assertEquals(0, topList(host).getCount());
		assertEquals(View.GONE, host.findViewById(R.id.progressBar).getVisibility());
	}
}
