/*
 * Uses a stored account and the test server's API to follow a video's channel through subscribe,
 * unsubscribe and resubscribe. Each step is checked by its toast, the button's drawable and the
 * confirm dialog. The test then opens the subscriptions list, a channel's uploads and a channel
 * playlist. Helpers read channel titles from row text, wait for a toast's text, and tell the
 * button's state by the drawable resource its background was created from. The signed-out case
 * expects a sign-in prompt first, then a completed subscription that the server's own subscription
 * list reports.
 */
package com.valmetra.musictube.utimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.AbsListView;

import com.valmetra.musictube.ultimate.R;
import com.valmetra.musictube.utimate.adapters.ChannelAdapter;
import com.valmetra.musictube.utimate.adapters.VideoListAdapter2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The account's subscriptions. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest extends AppTestSupport {

	/** The subscription rows' channel titles. */
	private static List<String> channels(AbsListView list) {
		List<String> titles = new ArrayList<String>();
		for (String row : rows(list)) {
			// Row fields are joined by " | ", so the part before the first separator is the
			// channel title.
			titles.add(row.split(" \\| ")[0]);
		}
		return titles;
	}

	private static void awaitToast(final String text) {
		await("the toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** The drawable resource the subscribe button shows. */
	private static int subscribeButton(Activity host) {
		// Robolectric records which resource created a drawable, so the button state is compared
		// by resource id.
		return shadowOf(host.findViewById(R.id.btSubscribe).getBackground()).getCreatedFromResId();
	}

	@Test
	public void subscribeAndUnsubscribeFromAVideoThenListAndOpenTheSubscriptions() {
		AccountTest.storeAccount(server);
		final Activity host = launch(0, null);
		AccountTest.awaitAccountGroup(host, AccountTest.ACCOUNT_ITEMS);
		StartTest.firstScreen(host);

		// "Changing Brake Pads in Ten Minutes", of Garage Works, a channel the account does not follow.
		AccountTest.openVideoInfo(host, AccountTest.shownList(host, VideoListAdapter2.class), 1);
		// The normal drawable is expected before subscribing and the ok drawable after.
		assertEquals(R.drawable.selector_ic_subscribe_normal, subscribeButton(host));
		host.findViewById(R.id.btSubscribe).performClick();
		awaitToast("Subscribed");
		assertEquals(R.drawable.selector_ic_subscribe_ok, subscribeButton(host));

		// Unsubscribing asks first; "No" keeps the subscription and the button answers again.
		host.findViewById(R.id.btSubscribe).performClick();
		AlertDialog ask = AccountTest.latestDialog();
		assertEquals("You want Unsubscribe this channel?", shadowOf(ask).getMessage().toString());
		// "No" must leave the subscription in place. The next click must open a new dialog, not
		// show the dismissed one again.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle(100);
		host.findViewById(R.id.btSubscribe).performClick();
		AlertDialog again = AccountTest.latestDialog();
		assertNotSame(ask, again);
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitToast("Unsubscribe");
		assertEquals(R.drawable.selector_ic_subscribe_normal, subscribeButton(host));
		// Subscribes again so that the channel appears in the list below.
		host.findViewById(R.id.btSubscribe).performClick();
		awaitToast("Subscribed");
		host.onBackPressed();
		settle(100);

		// The list, the newest subscription first; a tap opens the channel with its uploads.
		AccountTest.accountItem(host, "Subscriptions");
		assertEquals("Subscriptions", AccountTest.title(host));
		final AbsListView subscriptions = AccountTest.shownList(host, ChannelAdapter.class);
		await("the subscriptions", new Callable<Boolean>() {
			public Boolean call() {
				// Polls until three channels show; the newest subscription, Garage Works, is
				// expected first.
				return channels(subscriptions).size() == 3;
			}
		});
		assertEquals("[Garage Works, Lab Bench, Blue Note Hall]", channels(subscriptions).toString());
		assertTrue(rows(subscriptions).get(1), rows(subscriptions).get(1).contains("8 videos"));
		// Clicks position 1 with a null view, so only the position and id reach the click handler.
		subscriptions.performItemClick(null, 1, 1);
		settle(100);
		assertEquals("Lab Bench", AccountTest.title(host));
		final AbsListView uploads = AccountTest.shownList(host, VideoListAdapter2.class);
		AccountTest.awaitTitles(uploads, "Why the Sky Is Blue", "Sharpening Kitchen Knives", "Inside a Mechanical Keyboard",
				"Electric Motors Explained", "Building a Weather Station with a Microcontroller", "How Solar Panels Work",
				"Fix a Squeaky Door Hinge", "Soldering for Beginners");
		host.onBackPressed();
		settle(100);
		assertEquals("Subscriptions", AccountTest.title(host));
	}

	@Test
	public void viewDetailsInAChannelOpenedFromTheSubscriptionsOpensThatPlaylistOnly() {
		AccountTest.storeAccount(server);
		Activity host = launch(0, null);
		AccountTest.awaitAccountGroup(host, AccountTest.ACCOUNT_ITEMS);
		AccountTest.accountItem(host, "Subscriptions");
		BrowseTest.awaitRows(host, "Blue Note Hall").performItemClick(null, 1, 1);
		settle(100);
		assertEquals("Blue Note Hall", AccountTest.title(host));

		// "Jazz Evenings" is the channel's row 1, as "Blue Note Hall" is in the subscriptions.
		host.findViewById(R.id.rb_playlists).performClick();
		FragmentManager fragments = ((FragmentActivity) host).getSupportFragmentManager();
		// Records the back stack depth before View Details; it must grow by exactly one entry so
		// that back returns to the channel.
		int opened = fragments.getBackStackEntryCount();
		AccountTest.rowMenu(BrowseTest.awaitRows(host, "Jazz Evenings"), 1, "View Details");
		BrowseTest.awaitRows(host, "Acoustic Guitar Ballad - Live at the Hall");
		assertEquals("Jazz Evenings", AccountTest.title(host));
		assertEquals(opened + 1, fragments.getBackStackEntryCount());
		host.onBackPressed();
		settle(100);
		assertEquals("Blue Note Hall", AccountTest.title(host));
	}

	@Test
	public void aSubscribeWhileSignedOutAsksToSignInFirstThenGoesOn() throws Exception {
		Activity host = launch(2, null);
		StartTest.firstScreen(host);
		AccountTest.openVideoInfo(host, AccountTest.shownList(host, VideoListAdapter2.class), 1);
		host.findViewById(R.id.btSubscribe).performClick();
		AlertDialog ask = AccountTest.latestDialog();
		assertEquals("Please signin google account!", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(100);
		AccountTest.followSignInPage(AccountTest.signInPage(host));
		awaitToast("Subscribed");
		AccountTest.awaitAccountGroup(host, AccountTest.ACCOUNT_ITEMS);
		// Queries the server directly with the token the app stored, to confirm that the
		// subscription reached it.
		String[] mine = AccountTest.api(server, "GET", "subscriptions?part=snippet&mine=true", new AppPreferences(host).getAccessToken(), null);
		assertEquals("200", mine[0]);
		assertTrue(mine[1], mine[1].contains("\"channelId\":\"UCsvGarageWorks\""));
	}
}
