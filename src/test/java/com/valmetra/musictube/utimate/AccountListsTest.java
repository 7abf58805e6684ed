package com.valmetra.musictube.utimate;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.valmetra.musictube.utimate.adapters.PlaylistVideoAdapter2;
import com.valmetra.musictube.utimate.fragments.VideoListFragment4;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

/** The account's lists, each a page at a time. */
@RunWith(RobolectricTestRunner.class)
public class AccountListsTest extends AppTestSupport {

	/** Twenty videos that are not in the account's Watch Later list. */
	private static final String[] MORE = { "svAuto00001", "svAuto00002", "svAuto00003", "svAuto00005", "svAuto00006", "svMusic0002",
			"svMusic0004", "svMusic0006", "svMusic0007", "svMusic0008", "svGame00001", "svGame00002", "svGame00003", "svGame00005",
			"svFun000001", "svFun000002", "svTech00003", "svTech00004", "svTech00005", "svTech00006" };

	private static ListView openList(Activity host, String item) {
		AccountTest.accountItem(host, item);
		assertEquals(item, AccountTest.title(host));
		return (ListView) AccountTest.shownList(host, PlaylistVideoAdapter2.class);
	}

	/** Waits for a first page of 20 rows with the "load more" footer, scrolls to its end and waits for all rows. */
	private static List<String> pageThrough(final ListView list, final int all) {
		await("a first page", new Callable<Boolean>() {
			public Boolean call() {
				// A page is 20 rows, and getCount() also counts the footer, which gives 21.
				return list.getFooterViewsCount() == 1 && list.getCount() == 21;
			}
		});
		AccountTest.scrollToEnd(list);
		await("all " + all + " rows", new Callable<Boolean>() {
			public Boolean call() {
				// When the footer is gone, no page is left to load, so the count is the rows
				// alone.
				return list.getFooterViewsCount() == 0 && list.getCount() == all;
			}
		});
		List<String> titles = AccountTest.titles(list);
		// If the set is as large as the list, no row arrived twice, as it would if a page were
		// loaded twice.
		assertEquals(titles.toString(), all, new HashSet<String>(titles).size());
		return titles;
	}

	@Test
	public void theAccountListsAndTheirNextPages() throws Exception {
		// Element 0 is the access token, and element 1 the refresh token.
		String token = AccountTest.storeAccount(server)[0];
		// Twenty more videos to watch later, and a third channel followed, make those lists longer than a page.
		for (String id : MORE) {
			// Watch Later holds three videos before these, so it reaches the 23 checked below.
			assertEquals("200", AccountTest.api(server, "POST", "playlistItems?part=snippet", token, "{\"snippet\":{\"playlistId\":\"WL\","
					+ "\"resourceId\":{\"kind\":\"youtube#video\",\"videoId\":\"" + id + "\"}}}")[0]);
		}
		assertEquals("200", AccountTest.api(server, "POST", "subscriptions?part=snippet", token,
				"{\"snippet\":{\"resourceId\":{\"kind\":\"youtube#channel\",\"channelId\":\"UCsvGarageWorks\"}}}")[0]);
		Activity host = launch(1, null);
		AccountTest.awaitAccountGroup(host, AccountTest.ACCOUNT_ITEMS);

		// The uploads of the three channels followed and four recommended for a liked video: 26, newest first.
		List<String> feed = pageThrough(openList(host, "What To Watch"), 26);
		assertEquals("[Summer Rain (Official Audio), Speedrun: Castle Level in Under Four Minutes, Winter Tyres Explained]",
				feed.subList(0, 3).toString());
		assertEquals("Mountain Pass Road Trip", feed.get(25));

		List<String> later = pageThrough(openList(host, "Watch Later"), 23);
		assertEquals("[Building a Weather Station with a Microcontroller, Electric Hatchback Road Test, Brass Quintet Plays Winter Songs]",
				later.subList(0, 3).toString());
		assertEquals("[Why the Sky Is Blue, Inside a Mechanical Keyboard, Electric Motors Explained]", later.subList(20, 23).toString());

		// The private upload is left out.
		AccountTest.awaitTitles(openList(host, "Uploaded"), "My First Road Trip Vlog");
		AccountTest.awaitTitles(openList(host, "Liked Videos"), "Late Night Jazz Piano Session", "How Solar Panels Work",
				"Top Ten Platformers of All Time");
		// History is kept because the Favorites load below fills this same list.
		ListView history = openList(host, "History");
		AccountTest.awaitTitles(history, "Summer Rain (Official Audio)", "Speedrun: Castle Level in Under Four Minutes",
				"Classic Roadster Restoration, Part 1", "Why the Sky Is Blue");

		// The drawer has no item for the account's Favorites (its eight icons are those of the eight items it lists); the
		// list screen loads them as the drawer's branch for them would.
		for (Fragment fragment : ((FragmentActivity) host).getSupportFragmentManager().getFragments()) {
			if (fragment instanceof VideoListFragment4) {
				((VideoListFragment4) fragment).loadCategory("Favorites", 0);
			}
		}
		AccountTest.awaitTitles(history, "Changing Brake Pads in Ten Minutes", "Acoustic Guitar Ballad - Live at the Hall");
	}
}
