/*
 * Robolectric tests of the signed-in account's YouTube playlists in the app. They create, rename,
 * make public and delete a playlist through the app's dialogs, page through a playlist's videos,
 * take a video out and add one to another playlist, add the video being played after signing in,
 * and reload a full first page of playlists. Extra playlists and items are seeded by POSTing to
 * server with the account's token before the activity launches. Each screen is checked by waiting
 * until a list's rows read exactly as expected, a playlist row being its title, channel, video
 * count and private mark.
 */
package com.valmetra.musictube.utimate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.valmetra.musictube.ultimate.R;
import com.valmetra.musictube.utimate.adapters.PlaylistAdapter2;
import com.valmetra.musictube.utimate.adapters.PlaylistVideoAdapter2;
import com.valmetra.musictube.utimate.adapters.VideoListAdapter2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

/** The account's YouTube playlists. */
@RunWith(RobolectricTestRunner.class)
public class YouTubePlaylistsTest extends AppTestSupport {

	/** Fills the name and privacy dialog shown last and confirms it. */
	private static void typePlaylist(String name, boolean isPrivate) {
		AlertDialog dialog = AccountTest.latestDialog();
		// The form must hold the name field as its first child and the privacy radio group as its
		// second, with public first and private second. Any other layout breaks the casts or picks
		// the wrong privacy.
		LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
		((EditText) form.getChildAt(0)).setText(name);
		((RadioGroup) form.getChildAt(1)).getChildAt(isPrivate ? 1 : 0).performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(100);
	}

	private static void confirm() {
		AccountTest.latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(100);
	}

	/** Waits until the playlists list shows these rows. */
	private static AbsListView awaitPlaylists(final Activity host, String... expected) {
		final List<String> want = Arrays.asList(expected);
		try {
			await("playlists " + want, new Callable<Boolean>() {
				public Boolean call() {
					return rows(AccountTest.shownList(host, PlaylistAdapter2.class)).equals(want);
				}
			});
		} catch (AssertionError e) {
			// The wait failed, so comparing once more reports the expected and the shown rows side
			// by side, and lets the test go on if they match by now.
			assertEquals(want, rows(AccountTest.shownList(host, PlaylistAdapter2.class)));
		}
		return AccountTest.shownList(host, PlaylistAdapter2.class);
	}

	/** Twenty videos that are not in "Road Trip Songs". */
	private static final String[] MORE = { "svAuto00001", "svAuto00002", "svAuto00003", "svAuto00004", "svAuto00005", "svMusic0001",
			"svMusic0002", "svMusic0004", "svMusic0005", "svMusic0006", "svMusic0007", "svGame00001", "svGame00002", "svGame00003",
			"svGame00004", "svGame00005", "svGame00006", "svFun000001", "svFun000002", "svTech00001" };

	@Test
	public void listCreateEditDeleteOpenAndChangeAPlaylist() throws Exception {
		String token = AccountTest.storeAccount(server)[0];
		// Twenty more videos make "Road Trip Songs" longer than a page.
		for (String id : MORE) {
			// Each POST must answer 200. The playlist's 3 videos plus these 20 give the 23 counted
			// below.
			assertEquals("200", AccountTest.api(server, "POST", "playlistItems?part=snippet", token, "{\"snippet\":{\"playlistId\":"
					+ "\"PLsvRoadTripSongs\",\"resourceId\":{\"kind\":\"youtube#video\",\"videoId\":\"" + id + "\"}}}")[0]);
		}
		Activity host = launch(2, null);
		AccountTest.awaitAccountGroup(host, AccountTest.ACCOUNT_ITEMS);
		AccountTest.accountItem(host, "My Playlists");
		assertEquals("My Playlists", AccountTest.title(host));
		awaitPlaylists(host, "Watch Again | Alex Morgan | 1 video - Private", "Road Trip Songs | Alex Morgan | 23 videos");

		host.onOptionsItemSelected(new RoboMenuItem(R.id.action_new));
		typePlaylist("Night Drive", true);
		// The new playlist is listed first, above the two already there.
		AbsListView playlists = awaitPlaylists(host, "Night Drive | Alex Morgan | 0 video - Private",
				"Watch Again | Alex Morgan | 1 video - Private", "Road Trip Songs | Alex Morgan | 23 videos");
		AccountTest.rowMenu(playlists, 0, "Edit");
		// Renamed and made public, so its row loses the private mark.
		typePlaylist("Night Drive Mix", false);
		playlists = awaitPlaylists(host, "Night Drive Mix | Alex Morgan | 0 video", "Watch Again | Alex Morgan | 1 video - Private",
				"Road Trip Songs | Alex Morgan | 23 videos");
		AccountTest.rowMenu(playlists, 0, "Delete");
		confirm();
		playlists = awaitPlaylists(host, "Watch Again | Alex Morgan | 1 video - Private", "Road Trip Songs | Alex Morgan | 23 videos");

		// Open one and page through it; take a video out of it and put another of its videos into the other playlist.
		playlists.performItemClick(null, 1, 1);
		settle(100);
		assertEquals("Road Trip Songs", AccountTest.title(host));
		final ListView videos = (ListView) AccountTest.shownList(host, PlaylistVideoAdapter2.class);
		// A first page is 21 entries with one footer: 20 videos before the load-more row.
		await("a first page", new Callable<Boolean>() {
			public Boolean call() {
				return videos.getFooterViewsCount() == 1 && videos.getCount() == 21;
			}
		});
		AccountTest.scrollToEnd(videos);
		// Scrolling to the end loads the other 3, and with no footer left, all 23 entries are
		// videos.
		await("all 23 videos", new Callable<Boolean>() {
			public Boolean call() {
				return videos.getFooterViewsCount() == 0 && videos.getCount() == 23;
			}
		});
		List<String> titles = AccountTest.titles(videos);
		// No title may appear twice, so the second page repeats none of the first.
		assertEquals(23, new HashSet<String>(titles).size());
		assertEquals("[Summer Rain (Official Audio), Street Violinist Summer Medley, Mountain Pass Road Trip]", titles.subList(0, 3).toString());
		// The 20 posted videos follow the three already there, in the order they were posted.
		assertEquals("[Funniest Game Glitches Compilation, When the Tutorial Never Ends, How Solar Panels Work]",
				titles.subList(20, 23).toString());
		AccountTest.rowMenu(videos, 1, "Delete from Playlist");
		confirm();
		// Row 1, "Street Violinist Summer Medley", is taken out, so "Mountain Pass Road Trip"
		// moves up from row 2.
		await("the video taken out", new Callable<Boolean>() {
			public Boolean call() {
				return AccountTest.titles(videos).get(1).equals("Mountain Pass Road Trip");
			}
		});
		// The video now in row 1, "Mountain Pass Road Trip", goes into "Watch Again".
		AccountTest.rowMenu(videos, 1, "Add to Youtube Playlist");
		AccountTest.choose("Watch Again");
		await("the video added", new Callable<Boolean>() {
			public Boolean call() {
				return "Add video successed".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		host.onBackPressed();
		settle(100);
		assertEquals("My Playlists", AccountTest.title(host));
		// Watch Again goes from 1 video to 2, and Road Trip Songs from 23 to 22.
		playlists = awaitPlaylists(host, "Watch Again | Alex Morgan | 2 videos - Private", "Road Trip Songs | Alex Morgan | 22 videos");
		playlists.performItemClick(null, 0, 0);
		settle(100);
		// The added video comes after the one Watch Again already held.
		AccountTest.awaitTitles(AccountTest.shownList(host, PlaylistVideoAdapter2.class), "Puzzle Game Walkthrough, Chapter 1",
				"Mountain Pass Road Trip");
	}

	@Test
	public void theVideoPlayingGoesIntoAPlaylistOnceSignedIn() throws Exception {
		Activity host = launch(0, null);
		StartTest.firstScreen(host);
		AbsListView category = AccountTest.shownList(host, VideoListAdapter2.class);
		// The first video of the first screen's list; the checks at the end show it is "Mountain
		// Pass Road Trip".
		category.performItemClick(null, 0, 0);
		settle(500);
		host.findViewById(R.id.btAddPlaylist).performClick();
		AccountTest.choose("Add to Youtube Playlist");

		// Signed out: the sign-in page comes first, then the account's playlists to choose from.
		AccountTest.followSignInPage(AccountTest.signInPage(host));
		// Three items are expected: the account's two playlists and an entry to make a new one.
		await("the playlist picker", new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = AccountTest.latestDialog();
				return dialog.isShowing() && shadowOf(dialog).getItems() != null && shadowOf(dialog).getItems().length == 3;
			}
		});
		assertEquals(Arrays.<CharSequence>asList("Watch Again", "Road Trip Songs", "New Playlist"),
				Arrays.asList(shadowOf(AccountTest.latestDialog()).getItems()));
		AccountTest.choose("Watch Again");
		await("the video added", new Callable<Boolean>() {
			public Boolean call() {
				return "Add video successed".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		host.onBackPressed();
		settle(100);
		AccountTest.accountItem(host, "My Playlists");
		// Road Trip Songs keeps its 3 videos; only Watch Again gains one.
		awaitPlaylists(host, "Watch Again | Alex Morgan | 2 videos - Private", "Road Trip Songs | Alex Morgan | 3 videos")
				.performItemClick(null, 0, 0);
		settle(100);
		AccountTest.awaitTitles(AccountTest.shownList(host, PlaylistVideoAdapter2.class), "Puzzle Game Walkthrough, Chapter 1",
				"Mountain Pass Road Trip");
	}

	/** A full first page of twenty: a reload leaves one "load more" footer, and a tap on it opens nothing. */
	@Test
	public void aFullPageKeepsOneFooterThatATapLeavesAlone() throws Exception {
		String token = AccountTest.storeAccount(server)[0];
		// Posts 18 playlists, "Mix 3" to "Mix 20", which with the account's two make 20, one full
		// page.
		for (int i = 3; i <= 20; i++) {
			assertEquals("200", AccountTest.api(server, "POST", "playlists?part=snippet", token, "{\"snippet\":{\"title\":\"Mix " + i + "\"}}")[0]);
		}
		final Activity host = launch(0, null);
		AccountTest.awaitAccountGroup(host, AccountTest.ACCOUNT_ITEMS);
		AccountTest.accountItem(host, "My Playlists");
		final ListView list = (ListView) AccountTest.shownList(host, PlaylistAdapter2.class);
		Callable<Boolean> fullPage = new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() - list.getFooterViewsCount() == 20;
			}
		};
		await("a full page", fullPage);
		// A reload by broadcast must show the same full page again with a single footer, not one
		// more footer per load.
		host.sendBroadcast(new Intent("anytube.intent.reload.youtube.playlist"));
		await("the page again", fullPage);
		assertEquals(1, list.getFooterViewsCount());

		// Brings the last playlist row, 19, into view so that entry 20, the footer, can be tapped.
		// The title staying "My Playlists" shows the tap opened no playlist.
		list.setSelection(19);
		settle(100);
		CollectionTest.tap(host, list, 20);
		settle(100);
		assertEquals("My Playlists", AccountTest.title(host));
	}
}
