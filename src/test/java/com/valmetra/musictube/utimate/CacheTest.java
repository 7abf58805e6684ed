/*
 * Tests for the video cache: a playing stream is downloaded into a file, a cached video is deleted
 * from the options menu or from its row's menu, and a failing download is retried. Before each
 * test the VideoDownloader singleton is cleared by reflection, so getInstance builds a new one
 * bound to that test's application. The tests check the effects in four places: the file under
 * TubeVideo in external storage, the VideoStore record, the data source that the shadow
 * MediaPlayer holds, and the row text of the list.
 */
package com.valmetra.musictube.utimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.valmetra.musictube.ultimate.R;
import com.valmetra.musictube.utimate.adapters.VideoListAdapter2;
import com.valmetra.musictube.utimate.storage.VideoStore;
import com.valmetra.musictube.utimate.youtube.helper.UltimateMusicPlayer;
import com.valmetra.musictube.utimate.youtube.helper.VideoDownloader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/** A video downloaded into the cache, and a cached video deleted. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest extends AppTestSupport {

	/**
	 * The ids are shared with StreamPlayerTest, whose helpers (cachedFile, firstList, tap) work
	 * with the same videos; IDS[1] and IDS[2] name the files checked below.
	 */
	private static final String[] IDS = StreamPlayerTest.IDS;

	@Before
	public void freshDownloader() {
		// The downloader is one per process; each test is a fresh process here.
		ReflectionHelpers.setStaticField(VideoDownloader.class, "instance", null);
		// Playback here is set up the same way as in the player tests, through StreamPlayerTest's
		// helper.
		StreamPlayerTest.videosHaveAFrameSize();
	}

	private static File file(String id) {
		// For an id X this is <external storage>/TubeVideo/X.mp4; the first test asserts that the
		// stored video url is exactly this path.
		return new File(Environment.getExternalStorageDirectory().getPath() + "/TubeVideo/" + id + ".mp4");
	}

	private static VideoListAdapter2 adapter(ListView list) {
		// The list has header or footer views, so its adapter is a HeaderViewListAdapter;
		// unwrapping it gives the adapter that holds the entries. A list without such views would
		// fail this cast.
		return (VideoListAdapter2) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static UltimateVideoEntry stored(String id) {
		// Each call reads through a new VideoStore, so it sees what was written since the last
		// read; callers dereference the result, so a missing record fails with an exception.
		return new VideoStore(RuntimeEnvironment.getApplication()).getByYoutubeId(id);
	}

	private static DataSource source(UltimateMusicPlayer service) {
		// The service's private mediaPlayer field is read by reflection, and its shadow returns
		// the data source that was set last, which is compared with the cached file's path.
		MediaPlayer player = ReflectionHelpers.getField(service, "mediaPlayer");
		return ((ShadowMediaPlayer) Shadow.extract(player)).getDataSource();
	}

	@Test
	public void aDownloadedVideoIsMarkedCachedAndThePlayerGoesOnFromTheFile() throws Exception {
		final UltimateStreamActivity host = launch(1, null);
		final UltimateMusicPlayer service = service(UltimateMusicPlayer.class);
		ListView list = StreamPlayerTest.firstList(host);
		// The stream address the hidden watch page would give: here a file the stand-in serves.
		UltimateVideoEntry entry = adapter(list).getVideos().get(1);
		// The thumbnail address points at the local test server, so reusing it as the stream url
		// gives the player and the downloader a reachable address.
		assertTrue(entry.getThumbnailUrl(), entry.getThumbnailUrl().startsWith(server.url()));
		entry.setStreamUrl(entry.getThumbnailUrl());
		StreamPlayerTest.playable(DataSource.toDataSource(host, Uri.parse(entry.getStreamUrl())));
		// Both sources must be registered as playable: the stream that plays first and the file
		// that the player switches to once caching ends.
		StreamPlayerTest.playable(DataSource.toDataSource(file(IDS[1]).getAbsolutePath()));
		// The TubeVideo folder is absent at first, so the file found later was created by this
		// download.
		assertFalse(file(IDS[1]).getParentFile().exists());

		StreamPlayerTest.tap(list, 1);
		await("the stream playing", new Callable<Boolean>() {
			public Boolean call() {
				return service.isPlaying();
			}
		});
		// The quality lock is off while the stream plays, so finding it on later shows the switch
		// to the cached file.
		assertFalse(service.isQualityLocked());
		// What the stream resolution does once it has the addresses.
		VideoDownloader.getInstance(host.getApplicationContext()).startCaching(service.getCurrentVideo());
		await("the file cached and played", new Callable<Boolean>() {
			public Boolean call() {
				return service.isQualityLocked() && service.isPlaying();
			}
		});
		assertTrue(file(IDS[1]).length() > 0);
		assertEquals(DataSource.toDataSource(file(IDS[1]).getAbsolutePath()), source(service));
		// These are the same like count and video url that the row-delete test saves by hand for a
		// cached entry.
		assertEquals(1, stored(IDS[1]).getLikeCount());
		assertEquals(file(IDS[1]).getAbsolutePath(), stored(IDS[1]).getVideoUrl());
		assertTrue(host.isVideoDownloaded(IDS[1]));
		assertTrue(rows(list).get(1), rows(list).get(1).contains("Cached"));
		assertEquals("Cached Changing Brake Pads in Ten Minutes", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deletingThePlayingCachedVideoRemovesItsFileAndMark() throws Exception {
		StreamPlayerTest.cachedFile(IDS[1]);
		final UltimateStreamActivity host = launch(1, null);
		final UltimateMusicPlayer service = service(UltimateMusicPlayer.class);
		ListView list = StreamPlayerTest.firstList(host);
		StreamPlayerTest.tap(list, 1);
		await("the cached video playing", new Callable<Boolean>() {
			public Boolean call() {
				return service.isPlaying();
			}
		});
		assertTrue(new VideoStore(host).isSaved(IDS[1]));

		// Deletion runs off the test thread, so the file and the stored mark are each awaited
		// rather than asserted at once.
		host.onOptionsItemSelected(new RoboMenuItem(R.id.actionDelCache));
		await("the file deleted", new Callable<Boolean>() {
			public Boolean call() {
				return !file(IDS[1]).exists();
			}
		});
		await("the mark removed", new Callable<Boolean>() {
			public Boolean call() {
				return !new VideoStore(host).isSaved(IDS[1]);
			}
		});
		// The record stays in the store; only its video url is cleared, to the empty string.
		assertEquals("", stored(IDS[1]).getVideoUrl());
		assertFalse(host.isVideoDownloaded(IDS[1]));
	}

	@Test
	public void deletingACachedVideoFromItsRowRemovesItsFileAndMark() throws Exception {
		File cached = StreamPlayerTest.cachedFile(IDS[2]);
		// Watched before: the host knows it as cached from the history.
		UltimateVideoEntry watched = new UltimateVideoEntry();
		// As in the failing-download test, the video id goes in through setAuthor and the title
		// through setVideoId.
		watched.setAuthor(IDS[2]);
		watched.setVideoId("Classic Roadster Restoration, Part 1");
		watched.setVideoUrl(cached.getAbsolutePath());
		watched.setLikeCount(1);
		watched.setRating(1);
		new VideoStore(RuntimeEnvironment.getApplication()).save(watched);
		final UltimateSearchActivity host = launch(2, null);
		final ListView list = StreamPlayerTest.firstList(host);
		await("the row marked cached", new Callable<Boolean>() {
			public Boolean call() {
				return rows(list).get(2).contains("Cached");
			}
		});

		list.getChildAt(2).findViewById(R.id.imgOption).performClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// The text of item 4 is checked before it is clicked, so a reordered menu fails here with
		// a clear message instead of choosing the wrong action.
		assertEquals("Delete cached file", menu.getListView().getAdapter().getItem(4).toString());
		shadowOf(menu).clickOnItem(4);
		await("the file deleted and the mark removed", new Callable<Boolean>() {
			public Boolean call() {
				return !file(IDS[2]).exists() && !new VideoStore(host).isSaved(IDS[2]);
			}
		});
		await("the row no longer cached", new Callable<Boolean>() {
			public Boolean call() {
				return !rows(list).get(2).contains("Cached");
			}
		});
	}

	/** A download that fails is tried again a second later, not over and over at once. */
	@Test
	public void aFailingDownloadIsTriedAgainASecondLater() throws Exception {
		final AtomicInteger requests = new AtomicInteger();
		// Port 0 lets the system pick a free port, read back from getAddress when the stream url
		// is built.
		HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		refusing.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// The server's handler thread updates the counter, so it is an AtomicInteger read
				// later by the test thread.
				requests.incrementAndGet();
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
			}
		});
		refusing.start();
		UltimateVideoEntry entry = new UltimateVideoEntry();
		entry.setAuthor(IDS[1]);
		entry.setStreamUrl("http://127.0.0.1:" + refusing.getAddress().getPort() + "/" + IDS[1] + ".mp4");
		VideoDownloader downloader = VideoDownloader.getInstance(RuntimeEnvironment.getApplication());
		downloader.startCaching(entry);
		// In 2.5 seconds, tries a second apart start at about 0, 1 and 2 seconds; tries repeated
		// with no delay would exceed the bound of 6.
		Thread.sleep(2500);
		// The downloader is stopped before the server, so no further try runs against a closed
		// port while the count is read.
		downloader.setRunning(false);
		refusing.stop(0);
		// Each try asks twice; three tries fit in the time.
		assertTrue(requests + " requests", requests.get() <= 6);
	}
}
