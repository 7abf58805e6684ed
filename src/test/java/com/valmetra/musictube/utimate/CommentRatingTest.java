/*
 * Tests liking, disliking and commenting on a video's info screen, for an account stored on the
 * test server before the app is launched. The on-screen state is folded into one string of counts
 * and button marks, and the server's side is read back through AccountTest.api: the rating field
 * of getRating, and the number of comment threads. The order of steps matters: the account group
 * must appear in the drawer and the first screen must load before the video info opens.
 */
package com.valmetra.musictube.utimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.valmetra.musictube.ultimate.R;
import com.valmetra.musictube.utimate.adapters.CommentListAdapter;
import com.valmetra.musictube.utimate.adapters.VideoListAdapter2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

/** Commenting on a video, liking and disliking it. */
@RunWith(RobolectricTestRunner.class)
public class CommentRatingTest extends AppTestSupport {

	/** Likes and dislikes as shown, and which of the two buttons is on. */
	private static String rating(Activity host) {
		// Gives "likes dislikes" with " liked" or " disliked" appended for a selected button, e.g.
		// "30,201 880 liked".
		return ((TextView) host.findViewById(R.id.tvLikes)).getText() + " " + ((TextView) host.findViewById(R.id.tvDislikes)).getText()
				+ (host.findViewById(R.id.btLike).isSelected() ? " liked" : "")
				+ (host.findViewById(R.id.btDislike).isSelected() ? " disliked" : "");
	}

	private static void tapAndAwait(final Activity host, int button, final String expected) {
		host.findViewById(button).performClick();
		// If the wait times out, the catch asserts once more so the failure shows the expected and
		// actual rating strings.
		try {
			await("the rating " + expected, new Callable<Boolean>() {
				public Boolean call() {
					return expected.equals(rating(host));
				}
			});
		} catch (AssertionError e) {
			assertEquals(expected, rating(host));
		}
	}

	private String ratingOnServer(String token) throws Exception {
		String[] answer = AccountTest.api(server, "GET", "videos/getRating?id=svAuto00003", token, null);
		// Keeps only the lower-case value of the "rating" field; if the field is missing, the
		// whole body is returned and the comparison fails showing it.
		return answer[1].replaceAll(".*\"rating\":\"([a-z]+)\".*", "$1");
	}

	private int commentsOnServer(String token) throws Exception {
		String[] answer = AccountTest.api(server, "GET", "commentThreads?part=snippet&videoId=svAuto00003", token, null);
		// Splitting on the thread kind gives one more piece than there are matches, e.g. a single
		// thread gives 2 pieces and so 1.
		return answer[1].split("\"youtube#commentThread\"").length - 1;
	}

	@Test
	public void likeDislikeAndCommentOnAVideo() throws Exception {
		String token = AccountTest.storeAccount(server)[0];
		final Activity host = launch(1, null);
		AccountTest.awaitAccountGroup(host, AccountTest.ACCOUNT_ITEMS);
		StartTest.firstScreen(host);
		// "Changing Brake Pads in Ten Minutes": 30,200 likes, 880 dislikes, not rated by the account.
		AccountTest.openVideoInfo(host, AccountTest.shownList(host, VideoListAdapter2.class), 1);
		await("the counts", new Callable<Boolean>() {
			public Boolean call() {
				return "30,200 880".equals(rating(host));
			}
		});
		// A like raises likes by one; a dislike then moves one count from likes to dislikes; a
		// second dislike clears the rating and restores both counts.
		tapAndAwait(host, R.id.btLike, "30,201 880 liked");
		assertEquals("like", ratingOnServer(token));
		tapAndAwait(host, R.id.btDislike, "30,200 881 disliked");
		assertEquals("dislike", ratingOnServer(token));
		tapAndAwait(host, R.id.btDislike, "30,200 880");
		assertEquals("none", ratingOnServer(token));

		host.findViewById(R.id.rb_comment).performClick();
		settle(100);
		final AbsListView comments = AccountTest.shownList(host, CommentListAdapter.class);
		await("the comments loaded", new Callable<Boolean>() {
			public Boolean call() {
				// "No data" in the list's parent shows that the comment load has finished with no
				// comments, so the later rows come only from this test.
				return "No data".equals(((TextView) ((View) comments.getParent()).findViewById(R.id.tvNodata)).getText().toString());
			}
		});
		host.findViewById(R.id.btSend).performClick();
		settle(500);
		// An empty comment only shows a toast; the server count of zero shows that nothing was
		// posted.
		assertEquals("Please write a comment!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, commentsOnServer(token));

		((EditText) host.findViewById(R.id.editTextComment)).setText("Clear steps, thanks!");
		host.findViewById(R.id.btSend).performClick();
		await("the comment listed", new Callable<Boolean>() {
			public Boolean call() {
				List<String> rows = rows(comments);
				// The new comment is the last row, in the form author, time and text separated by
				// " | ".
				return rows.get(rows.size() - 1).matches("Alex Morgan \\| .* \\| Clear steps, thanks!");
			}
		});
		assertEquals("Add comment successed", ShadowToast.getTextOfLatestToast());
		assertEquals("", ((EditText) host.findViewById(R.id.editTextComment)).getText().toString());
		assertEquals(1, commentsOnServer(token));
		assertTrue(rows(comments).size() == 2);
	}
}
