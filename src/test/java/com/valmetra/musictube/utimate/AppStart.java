/*
 * Waits until a list other than the drawer has rows, lets the app run one more second, then prints
 * the action bar title and every list's row texts with the drawer first. The native graphics mode
 * gives the drawn window real pixels to save.
 */
package com.valmetra.musictube.utimate;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AbsListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The start command (see README): starts the launcher for the variant given as -Dvariant (0, 1 or 2)
 * against the stand-in server, lets the main looper run, prints what the screen shows and saves a
 * PNG of the window under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestSupport {

	@Test
	public void start() throws Exception {
		// Without -Dvariant, or with a value that is not a number, the variant is 0.
		int variant = Integer.getInteger("variant", 0);
		final Activity host = launch(variant, null);
		await("a list with rows", new Callable<Boolean>() {
			public Boolean call() {
				for (AbsListView list : shownLists(host)) {
					// The drawer is itself an ExpandableListView with rows, so it is left out;
					// otherwise the wait could end before any content has loaded.
					if (list.getCount() > 0 && !(list instanceof android.widget.ExpandableListView)) {
						return true;
					}
				}
				return false;
			}
		});
		settle(1000);
		System.out.println("== " + host.getClass().getSimpleName() + " (variant " + variant + ")");
		System.out.println("Title: " + ((AppCompatActivity) host).getSupportActionBar().getTitle());
		List<AbsListView> lists = shownLists(host);
		// Puts the drawer's list first so its rows print before those of the content lists.
		lists.add(0, (AbsListView) host.findViewById(com.valmetra.musictube.ultimate.R.id.expandListview));
		for (AbsListView list : lists) {
			List<String> rows = rows(list);
			System.out.println("-- " + (list instanceof android.widget.ExpandableListView ? "Drawer" : "List")
					+ " (" + rows.size() + " rows)");
			for (String row : rows) {
				System.out.println("   " + row);
			}
		}
		View window = host.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so target/ must already exist or opening
		// the stream fails.
		File png = new File("target/start-variant-" + variant + ".png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Saved " + png.getAbsolutePath());
	}
}
