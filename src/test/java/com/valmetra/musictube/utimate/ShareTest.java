/*
 * Drives app variants through the intents they hand to the system and checks each one: the row
 * menu's share and ringtone search, the player's ringtone search, and the mail offered after a
 * playback error. lastStarted drains Robolectric's record of started activities so each check sees
 * only what its own action started. chosen unwraps a chooser intent, and play taps a row and waits
 * for the stored playing id. Each test calls lastStarted once before acting, which throws away the
 * intents from launch and the first screen.
 */
package com.valmetra.musictube.utimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.valmetra.musictube.ultimate.R;
import com.valmetra.musictube.utimate.youtube.helper.UltimateMusicPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** Sharing a video, the song (ringtone) search and the feedback e-mail. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest extends AppTestSupport {

	/** The activities started since the last call, the last one. */
	static Intent lastStarted() {
		// Empties the whole queue and keeps only the newest intent. The result is null when
		// nothing was started since the previous drain.
		Intent last = null;
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			last = next;
		}
		return last;
	}

	/** The intent a chooser offers. */
	static Intent chosen(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Returns the wrapped intent from EXTRA_INTENT, after first checking that the outer intent
		// is a chooser.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** Taps a row of the host's list and waits until the player names it as playing. */
	static void play(Activity host, int row, final String videoId) {
		NavigationTest.tapRow(host, row);
		await(videoId + " playing", new Callable<Boolean>() {
			public Boolean call() {
				// The empty default keeps this false until the app has stored some id under
				// KEY_ID_PLAYING.
				return videoId.equals(prefs().getString(AppPreferences.KEY_ID_PLAYING, ""));
			}
		});
	}

	@Test
	public void aRowMenuSharesTheVideoLinkAndSearchesARingtone() {
		Activity host = launch(2, null);
		StartTest.firstScreen(host);
		// Discards the intents from launch so the next drain sees only the menu action.
		lastStarted();

		// Row 0, menu item 5 is expected to open a chooser around a plain-text send that carries
		// the video's watch link and title.
		NavigationTest.rowMenu(host, 0, 5);
		Intent send = chosen(lastStarted());
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("https://www.youtube.com/watch?v=svAuto00006", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Mountain Pass Road Trip", send.getStringExtra(Intent.EXTRA_SUBJECT));

		NavigationTest.rowMenu(host, 0, 6);
		Intent search = lastStarted();
		assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
		// The player test below expects the title in front of the word once a video plays.
		assertEquals("nothing plays: a plain search", "ringtone", search.getStringExtra(SearchManager.QUERY));
	}

	@Test
	public void thePlayerSearchesARingtoneOfTheVideoPlaying() {
		Activity host = launch(0, null);
		StartTest.firstScreen(host);
		play(host, 1, "svAuto00003");
		lastStarted();

		host.findViewById(R.id.btRingTone).performClick();
		Intent search = lastStarted();
		assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
		assertEquals("Changing Brake Pads in Ten Minutes ringtone", search.getStringExtra(SearchManager.QUERY));
	}

	@Test
	public void aPlaybackErrorOffersTheFeedbackEmail() {
		Activity host = launch(1, null);
		StartTest.firstScreen(host);
		play(host, 1, "svAuto00003");
		lastStarted();

		// The media player reports an error it cannot recover from.
		service(UltimateMusicPlayer.class).onError(null, 1, 0);
		// Gives the error handling time to post the dialog before the latest dialog is read.
		settle(100);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Feedback Changing Brake Pads in Ten Minutes", shadowOf(dialog).getTitle().toString());
		// The positive button is expected to start a chooser around a mailto send whose subject
		// ends with the app name.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(100);

		Intent mail = chosen(lastStarted());
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals(Uri.fromParts("mailto", "feedback@mail.example", null), mail.getData());
		assertEquals("Feedback " + host.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
