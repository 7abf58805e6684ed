/*
 * Checks the promotion path of the variant-2 host: a promotion string in the launch extra
 * "strVersionApp" opens UltimateMarkettingActivity. That screen shows the name, description and
 * image from the string, and its install button opens the store page for the package and finishes
 * the screen. A second launch with the same code opens nothing.
 */
package com.valmetra.musictube.utimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmetra.musictube.ultimate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** The promotion screen opens once for each new version code passed in "strVersionApp". */
@RunWith(RobolectricTestRunner.class)
public class PromotionTest extends AppTestSupport {

	private String promotion() {
		// The fields are separated by semicolons: code 7, package, name, description, and an image
		// URL on the test server.
		return "7;com.example.promoted;Promoted Player;Plays everything you add.;" + server.url() + "/img/promo/icon.jpg";
	}

	/** Waits for the host to open the promotion screen and returns the intent it opened it with. */
	private static Intent awaitPromotion() {
		final Intent[] opened = new Intent[1];
		await("the promotion screen", new Callable<Boolean>() {
			public Boolean call() {
				Intent next;
				// Every started intent is drained on each poll, and the last one for the promotion
				// screen is kept; the others are discarded.
				while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
					if (next.getComponent() != null
							&& UltimateMarkettingActivity.class.getName().equals(next.getComponent().getClassName())) {
						opened[0] = next;
					}
				}
				return opened[0] != null;
			}
		});
		return opened[0];
	}

	@Test
	public void aNewVersionCodeOpensThePromotionOnce() {
		launch(2, new Intent().putExtra("strVersionApp", promotion()));
		// The page is built from the captured intent, so it reads the same extras the host sent.
		final Activity page = Robolectric.buildActivity(UltimateMarkettingActivity.class, awaitPromotion()).setup().get();
		assertEquals("Promoted Player", ((TextView) page.findViewById(R.id.tvNameApp)).getText().toString());
		assertEquals("Plays everything you add.", ((TextView) page.findViewById(R.id.tvDescription)).getText().toString());
		// The image is fetched from the server asynchronously, so the test waits until a bitmap is
		// set.
		await("the image", new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) page.findViewById(R.id.imgApp)).getDrawable() instanceof BitmapDrawable;
			}
		});

		page.findViewById(R.id.btInstall).performClick();
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store page is a market URI built from the package field.
		assertEquals(Uri.parse("market://details?id=com.example.promoted"), store.getData());
		assertTrue(page.isFinishing());

		launch(2, new Intent().putExtra("strVersionApp", promotion()));
		// The earlier started intents were all consumed, so any new one here would come from the
		// second launch.
		settle(1000);
		assertNull("the same code again opens nothing", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
