package com.valmetra.musictube.utimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.valmetra.musictube.standin.YouTubeStandInServer;
import com.valmetra.musictube.ultimate.R;
import com.valmetra.musictube.utimate.model.KeyValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Signing in with the YouTube account, the token refresh at start, logging out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestSupport {

	/**
	 * The signed-in account group has the account name as its title, then eight items.
	 */
	static final List<String> ACCOUNT_ITEMS = Arrays.asList("Alex Morgan", "What To Watch", "Watch Later", "Uploaded", "Liked Videos",
			"History", "My Playlists", "Subscriptions", "Logout");
	/**
	 * When signed out, the group has its title and a single sign-in item.
	 */
	static final List<String> SIGNED_OUT = Arrays.asList("My Account", "Login Youtube");

	/** The account group of the drawer: its title, then its items. */
	static List<String> accountGroup(Activity host) {
		ExpandableListView drawer = (ExpandableListView) host.findViewById(R.id.expandListview);
		List<String> group = new ArrayList<String>();
		// Group 0 is the account group, and each child is a KeyValue whose key is the label.
		group.add(String.valueOf(drawer.getExpandableListAdapter().getGroup(0)));
		for (int i = 0; i < drawer.getExpandableListAdapter().getChildrenCount(0); i++) {
			group.add(((KeyValue) drawer.getExpandableListAdapter().getChild(0, i)).getKey());
		}
		return group;
	}

	static void awaitAccountGroup(final Activity host, final List<String> expected) {
		try {
			await("the account group " + expected, new Callable<Boolean>() {
				public Boolean call() {
					return accountGroup(host).equals(expected);
				}
			});
		} catch (AssertionError e) {
			assertEquals(expected, accountGroup(host));
		}
	}

	/** Taps an item of the drawer's account group. */
	static void accountItem(Activity host, String name) {
		ExpandableListView drawer = (ExpandableListView) host.findViewById(R.id.expandListview);
		// The index is one less because the title comes first. A missing name gives -2 and fails
		// the next assertion.
		int child = accountGroup(host).indexOf(name) - 1;
		assertTrue(name + " not in " + accountGroup(host), child >= 0);
		// Flat positions also count group rows, so the child index alone would tap the wrong row.
		int flat = drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child));
		drawer.performItemClick(drawer.getAdapter().getView(flat, null, drawer), flat, 0);
		settle(100);
	}

	/** The sign-in activity the host started last, created. */
	static Activity signInPage(Activity host) {
		// getNextStartedActivity takes the intent off the queue, so each start is seen once.
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertNotNull("no sign-in page opened", intent);
		assertEquals(UltimateOAuthActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(UltimateOAuthActivity.class, intent).setup().get();
	}

	/**
	 * Plays the WebView's part: asks the stand-in for the page the activity loaded and hands the
	 * redirect it answers with to the activity's WebViewClient.
	 */
	static void followSignInPage(Activity page) throws Exception {
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// Redirects are not followed, so the 302 and its Location reach the test as they would
		// reach the WebViewClient.
		connection.setInstanceFollowRedirects(false);
		assertEquals(302, connection.getResponseCode());
		String redirect = connection.getHeaderField("Location");
		connection.disconnect();
		// The client has to claim the redirect; a false return would leave it to the WebView.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
	}

	/** Stores the account as an earlier sign-in on the stand-in left it. */
	static String[] storeAccount(YouTubeStandInServer server) {
		String[] tokens = server.signIn();
		prefs().edit().putString(AppPreferences.KEY_ACCESS_TOKEN, tokens[0]).putString(AppPreferences.KEY_REFRESH_TOKEN, tokens[1])
				.putString(AppPreferences.KEY_EMAIL, "alex.morgan@example.com").putString(AppPreferences.KEY_NAME, "Alex Morgan")
				.putBoolean(AppPreferences.KEY_CONNECTED, true).commit();
		return tokens;
	}

	/** The HTTP status the stand-in answers for the profile with this access token. */
	static int profileStatus(YouTubeStandInServer server, String accessToken) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "/oauth2/v1/userinfo?access_token=" + accessToken)
				.openConnection();
		// Only the status is read; the body is never opened.
		int code = connection.getResponseCode();
		connection.disconnect();
		return code;
	}

	static AlertDialog latestDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog", dialog);
		return dialog;
	}

	/** Chooses an item of the dialog shown last, by its label. */
	static void choose(String label) {
		AlertDialog dialog = latestDialog();
		List<CharSequence> items = Arrays.asList(shadowOf(dialog).getItems());
		assertTrue(label + " not in " + items, items.contains(label));
		// The click goes by index, and indexOf takes the first match, so labels should be unique.
		shadowOf(dialog).clickOnItem(items.indexOf(label));
		settle(100);
	}

	/** Taps a row's option button and the given item of the menu it opens. */
	static void rowMenu(AbsListView list, int position, String label) {
		// This is a new view from the adapter, not the row on screen, so the option button gets
		// the listener getView sets.
		View row = list.getAdapter().getView(position, null, list);
		row.findViewById(R.id.imgOption).performClick();
		choose(label);
	}

	/** The second texts of the rows (the title after the duration), or the first where a row has no duration. */
	static List<String> titles(AbsListView list) {
		List<String> titles = new ArrayList<String>();
		for (String row : rows(list)) {
			// rows() joins texts with " | ". A leading part made only of digits and colons counts
			// as a duration, so "4:05 | Title" gives "Title".
			String[] parts = row.split(" \\| ");
			titles.add(parts[0].matches("[0-9:]+") && parts.length > 1 ? parts[1] : parts[0]);
		}
		return titles;
	}

	/** Waits until the list shows these titles, in this order. */
	static void awaitTitles(final AbsListView list, String... expected) {
		final List<String> want = Arrays.asList(expected);
		try {
			await("rows " + want, new Callable<Boolean>() {
				public Boolean call() {
					return titles(list).equals(want);
				}
			});
		} catch (AssertionError e) {
			assertEquals(want, titles(list));
		}
	}

	/** The shown list whose adapter is of the given type. */
	static AbsListView shownList(Activity host, Class<?> adapterType) {
		for (AbsListView list : shownLists(host)) {
			android.widget.ListAdapter adapter = list.getAdapter();
			// A list with headers or footers wraps its adapter, and the type is matched against
			// the wrapped one.
			if (adapter instanceof android.widget.HeaderViewListAdapter) {
				adapter = ((android.widget.HeaderViewListAdapter) adapter).getWrappedAdapter();
			}
			if (adapterType.isInstance(adapter)) {
				return list;
			}
		}
		throw new AssertionError("no shown list with a " + adapterType.getSimpleName());
	}

	static String title(Activity host) {
		// A null title gives the string "null".
		return String.valueOf(((android.support.v7.app.AppCompatActivity) host).getSupportActionBar().getTitle());
	}

	/** Plays the user's scroll to the end of a list and its stop there. */
	static void scrollToEnd(AbsListView list) {
		// Read by reflection because AbsListView offers no getter for it.
		AbsListView.OnScrollListener listener = org.robolectric.util.ReflectionHelpers.getField(list, "mOnScrollListener");
		int total = list.getCount();
		// The last item is reported as the first visible one, with one item visible. With 21 rows
		// this is onScroll(list, 20, 1, 21).
		listener.onScroll(list, total - 1, 1, total);
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Opens the video information screen of a row of a video list, through the row's menu. */
	static void openVideoInfo(final Activity host, AbsListView list, int position) {
		rowMenu(list, position, "Video info");
		await("the video information", new Callable<Boolean>() {
			public Boolean call() {
				View name = host.findViewById(R.id.tvNameVideo);
				return name != null && name.isShown();
			}
		});
	}

	/** A Data API call to the stand-in with the given access token; returns the HTTP status and the body. */
	static String[] api(YouTubeStandInServer server, String method, String pathAndQuery, String token, String json) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "/youtube/v3/" + pathAndQuery).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Authorization", "Bearer " + token);
		// Without a body, the request goes out with no output stream.
		if (json != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			java.io.OutputStream out = connection.getOutputStream();
			out.write(json.getBytes("UTF-8"));
			out.close();
		}
		int code = connection.getResponseCode();
		// Statuses of 400 and above carry their body on the error stream, which may be null; that
		// gives an empty body.
		java.io.InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
		// The delimiter \A makes next() return the whole stream at once.
		java.util.Scanner scanner = in == null ? null : new java.util.Scanner(in, "UTF-8").useDelimiter("\\A");
		String body = scanner != null && scanner.hasNext() ? scanner.next() : "";
		connection.disconnect();
		return new String[] { String.valueOf(code), body };
	}

	@Test
	public void signInFromTheDrawerThenLogOut() throws Exception {
		final Activity host = launch(0, null);
		StartTest.firstScreen(host);
		awaitAccountGroup(host, SIGNED_OUT);

		accountItem(host, "Login Youtube");
		Activity page = signInPage(host);
		followSignInPage(page);
		awaitAccountGroup(host, ACCOUNT_ITEMS);
		assertTrue(page.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		AppPreferences account = new AppPreferences(host);
		assertEquals("alex.morgan@example.com", account.getEmail());
		// The picture points at the configured server.
		assertTrue(account.getPicture(), account.getPicture().startsWith(server.url()));
		String token = account.getAccessToken();
		assertEquals(200, profileStatus(server, token));

		accountItem(host, "Logout");
		AlertDialog confirm = latestDialog();
		assertEquals("Confirm logout", shadowOf(confirm).getTitle().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitAccountGroup(host, SIGNED_OUT);
		assertFalse(account.isConnected());
		assertEquals("", account.getAccessToken());
		final String revoked = token;
		// The token is revoked in the background after logout, so the test waits for it.
		await("the token revoked", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return profileStatus(server, revoked) == 401;
			}
		});
	}

	@Test
	public void theStoredTokenIsRefreshedAtStart() throws Exception {
		String[] tokens = storeAccount(server);
		Activity host = launch(1, null);
		awaitAccountGroup(host, ACCOUNT_ITEMS);
		String token = new AppPreferences(host).getAccessToken();
		// The refresh at start replaces the stored access token with a new one that the server
		// accepts.
		assertNotEquals(tokens[0], token);
		assertEquals(200, profileStatus(server, token));
	}

	@Test
	public void aCancelledSignInLeavesTheAppSignedOutAndTheWaitingScreensFree() throws Exception {
		final Activity host = launch(2, null);
		StartTest.firstScreen(host);
		openVideoInfo(host, shownList(host, com.valmetra.musictube.utimate.adapters.VideoListAdapter2.class), 1);

		// Subscribing asks to sign in first; the sign-in page is left with Back.
		host.findViewById(R.id.btSubscribe).performClick();
		AlertDialog ask = latestDialog();
		assertEquals("Please signin google account!", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(100);
		Activity page = signInPage(host);
		page.onBackPressed();
		settle(100);
		assertTrue(page.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
		assertFalse(new AppPreferences(host).isConnected());
		awaitAccountGroup(host, SIGNED_OUT);
		// The info screen waits no more: the button asks again.
		host.findViewById(R.id.btSubscribe).performClick();
		AlertDialog again = latestDialog();
		// A new dialog shows that the screen asked again rather than keeping the first one open.
		assertNotSame(ask, again);
		assertTrue(again.isShowing());
		again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		// The same for a comment written while signed out.
		host.findViewById(R.id.rb_comment).performClick();
		settle(100);
		((EditText) host.findViewById(R.id.editTextComment)).setText("First!");
		host.findViewById(R.id.btSend).performClick();
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(100);
		signInPage(host).onBackPressed();
		settle(100);

		// A later sign-in from the drawer sends neither the comment nor the subscription.
		accountItem(host, "Login Youtube");
		followSignInPage(signInPage(host));
		awaitAccountGroup(host, ACCOUNT_ITEMS);
		// This gives any queued subscribe or comment time to reach the server before the checks.
		settle(1500);
		String token = new AppPreferences(host).getAccessToken();
		String[] comments = api(server, "GET", "commentThreads?part=snippet&videoId=svAuto00003", token, null);
		assertFalse(comments[1], comments[1].contains("First!"));
		String[] subscriptions = api(server, "GET", "subscriptions?part=snippet&mine=true", token, null);
		assertFalse(subscriptions[1], subscriptions[1].contains("UCsvGarageWorks"));
	}
}
