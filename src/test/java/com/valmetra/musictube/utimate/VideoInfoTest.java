/*
 * Drives the app under Robolectric from a search to a result's information screen. It checks the
 * detail fields, the related-videos tab and the comments tab, whose comments arrive in pages as
 * the list is scrolled to its end. Going back must show the same results list, still able to load
 * its next page. A second test rebuilds the host activity while that screen is open and expects it
 * to come up again on its first screen.
 */
package com.valmetra.musictube.utimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valmetra.musictube.ultimate.R;
import com.valmetra.musictube.utimate.adapters.VideoListAdapter2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.Callable;

/** A video's information screen with its details, related videos and comments. */
@RunWith(RobolectricTestRunner.class)
public class VideoInfoTest extends AppTestSupport {

	/**
	 * Looks the view up by id and reads its text. A missing id ends in a NullPointerException, and
	 * a view that is not a TextView ends in a ClassCastException.
	 */
	static String text(Activity host, int id) {
		return ((TextView) host.findViewById(id)).getText().toString();
	}

	/**
	 * Counts only comment rows, because getCount includes header and footer views: 50 comments
	 * with the load-more footer give getCount 51, and this gives 50.
	 */
	static int comments(ListView list) {
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	public void detailsRelatedVideosAndPagedComments() {
		final Activity host = launch(1, null);
		StartTest.firstScreen(host);
		SearchTest.openSearch(host).setQuery("e", true);
		ListView results = BrowseTest.awaitRows(host, "Late Night Jazz Piano Session");
		// The second result's menu, "Video info".
		results.getAdapter().getView(1, null, results).findViewById(R.id.imgOption).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		// The detail fields are read only once the scroll view that holds them is shown.
		await("the details", new Callable<Boolean>() {
			public Boolean call() {
				View details = host.findViewById(R.id.scrollView);
				return details != null && details.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("Video infomation", BrowseTest.title(host));
		assertEquals("Late Night Jazz Piano Session", text(host, R.id.tvNameVideo));
		assertEquals("Blue Note Hall", text(host, R.id.tvChannel));
		assertEquals("Views : 5,830,000", text(host, R.id.tvViews));
		assertEquals("96,000", text(host, R.id.tvLikes));
		assertEquals("1,200", text(host, R.id.tvDislikes));
		assertEquals("An hour of standards played live after closing time.", text(host, R.id.tvInfomation));
		assertEquals("Music", text(host, R.id.tvCategory));

		host.findViewById(R.id.rb_related).performClick();
		ListView related = BrowseTest.awaitRowsIn(host.findViewById(R.id.viewPager), "Piano Lesson: Minor Scales");
		assertEquals(7, related.getAdapter().getCount());
		// The video being viewed must not be listed among its own related videos.
		assertTrue(!rows(related).toString().contains("Late Night Jazz Piano Session"));

		// 55 comments: a first page of 50 with a load-more footer, then the last 5, then nothing more.
		host.findViewById(R.id.rb_comment).performClick();
		final ListView comments = (ListView) host.findViewById(R.id.lvComment);
		await("the comments", new Callable<Boolean>() {
			public Boolean call() {
				return comments.getAdapter() != null && comments(comments) > 0;
			}
		});
		assertEquals(50, comments(comments));
		assertEquals(1, comments.getFooterViewsCount());
		List<String> firstPage = rows(comments);
		BrowseTest.scrollToEnd(comments);
		await("the last page", new Callable<Boolean>() {
			public Boolean call() {
				return comments(comments) > 50;
			}
		});
		assertEquals(55, comments(comments));
		assertEquals(0, comments.getFooterViewsCount());
		// Rows shown before the last page loaded must keep their places after it is added.
		assertEquals(firstPage.subList(0, 51), rows(comments).subList(0, 51));
		// A further scroll after the last page must load nothing: the count stays 55 after the
		// pause.
		BrowseTest.scrollToEnd(comments);
		settle(500);
		assertEquals(55, comments(comments));

		// Back on the results, which still page on.
		host.onBackPressed();
		settle(100);
		assertEquals("Search for 'e'", BrowseTest.title(host));
		// This must be the same ListView object as before, not a rebuilt one.
		assertEquals(results, BrowseTest.topList(host));
		BrowseTest.scrollToEnd(results);
		final ListView searchResults = results;
		await("the next page of results", new Callable<Boolean>() {
			public Boolean call() {
				return searchResults.getCount() > 21;
			}
		});
		assertEquals(41, results.getCount());
	}

	/** The host made anew by the system while a video's information is shown opens on its first screen. */
	@Test
	public void theHostMadeAnewWhileAVideoIsShownOpensAgain() {
		prefs().edit().putInt(AppPreferences.KEY_IS_ENABLE_PLAYER, 0).commit();
		ActivityController<UltimateMainActivity> controller = Robolectric.buildActivity(UltimateMainActivity.class, new Intent()).setup();
		final Activity host = controller.get();
		StartTest.firstScreen(host);
		AccountTest.openVideoInfo(host, AccountTest.shownList(host, VideoListAdapter2.class), 0);
		// recreate destroys this activity and builds a new one, so the check below uses
		// controller.get() and not the old host.
		controller.recreate();
		StartTest.firstScreen(controller.get());
	}
}
