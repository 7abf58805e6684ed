/*
 * Launches each of the three variants by number and checks the host activity class, the action bar
 * title and the first two rows of the first filled list. A separate case stores an empty API key,
 * expects the request to fail, and checks that the list stays empty. firstScreen is shared with
 * the other tests: it polls the host's shown lists until one that is not expandable has rows, then
 * returns their text.
 */
package com.valmetra.musictube.utimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.valmetra.musictube.ultimate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

/** Each variant starts from the launcher and fills its first screen from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {

	/** The rows of the first video list of the host, once filled. */
	static List<String> firstScreen(final Activity host) {
		// A one-element array lets the anonymous Callable pass the found list back, because it can
		// only read final locals.
		final AbsListView[] found = new AbsListView[1];
		await("the first list filled", new Callable<Boolean>() {
			public Boolean call() {
				for (AbsListView list : shownLists(host)) {
					// Expandable lists are skipped, so a filled category drawer does not count as
					// the video list.
					if (!(list instanceof ExpandableListView) && list.getCount() > 0) {
						found[0] = list;
						return true;
					}
				}
				return false;
			}
		});
		return rows(found[0]);
	}

	private void startsWithTheFirstCategory(int variant, Class<?> host) {
		Activity activity = launch(variant, null);
		assertEquals(host, activity.getClass());
		List<String> rows = firstScreen(activity);
		assertEquals("Autos & Vehicles", ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString());
		assertTrue(rows.get(0), rows.get(0).contains("Mountain Pass Road Trip | Garage Works"));
		assertTrue(rows.get(1), rows.get(1).contains("Changing Brake Pads in Ten Minutes"));
	}

	@Test
	public void embeddedPlayerVariant() {
		startsWithTheFirstCategory(0, UltimateMainActivity.class);
	}

	@Test
	public void streamVariant() {
		startsWithTheFirstCategory(1, UltimateStreamActivity.class);
	}

	@Test
	public void floatingVariant() {
		startsWithTheFirstCategory(2, UltimateSearchActivity.class);
	}

	@Test
	public void aRefusedRequestLeavesTheListEmpty() {
		// The empty key is committed before launch so the first request already uses it.
		prefs().edit().putString(AppPreferences.KEY_YOUTUBE_API_KEY, "").commit();
		final Activity activity = launch(0, null);
		await("No data", new Callable<Boolean>() {
			public Boolean call() {
				TextView empty = (TextView) activity.findViewById(R.id.tvNodata);
				return empty != null && "No data".equals(empty.getText().toString());
			}
		});
		for (AbsListView list : shownLists(activity)) {
			if (!(list instanceof ExpandableListView)) {
				// The adapter's count includes footer views, so they are subtracted; a list
				// holding only its footer still counts as empty.
				assertEquals(0, list.getAdapter().getCount() - ((android.widget.ListView) list).getFooterViewsCount());
			}
		}
	}
}
