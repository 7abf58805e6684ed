/*
 * Robolectric tests of the app's local storage: a VideoStore holding saved videos with their
 * favourites and history lists, and a PlaylistRepository of local playlists whose videos the store
 * lists. Each test gets a fresh store and repository over the test application's context.
 */
package com.valmetra.musictube.utimate.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valmetra.musictube.utimate.UltimateVideoEntry;
import com.valmetra.musictube.utimate.model.SongInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
	private Context context;
	private VideoStore store;
	private PlaylistRepository playlists;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		store = new VideoStore(context);
		playlists = new PlaylistRepository(context);
	}

	/**
	 * The id goes into setAuthor and the title into setVideoId. Lookups by id, isFavorite and the
	 * ids helper below all use the setAuthor value.
	 */
	private UltimateVideoEntry video(String id, String title) {
		UltimateVideoEntry entry = new UltimateVideoEntry();
		entry.setAuthor(id);
		entry.setVideoId(title);
		return entry;
	}

	/**
	 * Joins the ids with single spaces; an empty list gives an empty string.
	 */
	private String ids(ArrayList<UltimateVideoEntry> entries) {
		String ids = "";
		for (UltimateVideoEntry entry : entries) {
			ids += entry.getAuthor() + " ";
		}
		return ids.trim();
	}

	@Test
	public void favouritesAndHistoryListInOrder() {
		UltimateVideoEntry a = video("aaa", "A");
		UltimateVideoEntry b = video("bbb", "B");
		store.save(a);
		store.save(b);
		// As the assertions expect, a nonzero dislike count marks a video as a favourite on
		// update, and zero takes it out. A nonzero rating puts it in the history.
		a.setDislikeCount(1);
		store.updateFavorite(a);
		b.setDislikeCount(2);
		store.updateFavorite(b);
		a.setRating(5);
		store.updateHistory(a);
		// b, marked later and with the higher count, is expected first. b was saved but never
		// given a rating, so the history holds only a.
		assertEquals("bbb aaa", ids(store.getFavorites()));
		assertEquals("aaa", ids(store.getHistory()));
		assertEquals("A", store.getHistory().get(0).getVideoId());
		assertTrue(store.isFavorite("bbb"));
	}

	@Test
	public void savingTwiceKeepsOneRowAndRemovingAFavouriteKeepsItsHistory() {
		UltimateVideoEntry a = video("aaa", "A");
		a.setDislikeCount(1);
		a.setRating(1);
		store.save(a);
		// A second save of the same id adds no row and keeps the first title.
		store.save(video("aaa", "again"));
		assertEquals(1, store.getHistory().size());
		assertEquals("A", store.getByYoutubeId("aaa").getVideoId());
		a.setDislikeCount(0);
		store.updateFavorite(a);
		assertEquals(0, store.getFavorites().size());
		assertEquals("aaa", ids(store.getHistory()));
	}

	@Test
	public void videoAddedToALocalPlaylistIsListedAndRemoved() {
		playlists.insert(new SongInfo(0, "Quick list", "", "", 0, ""));
		// Only the playlist with an empty fourth argument is local; the one given "PLx" is left
		// out of getLocalPlaylists.
		SongInfo saved = new SongInfo(0, "Saved", "", "PLx", 3, "");
		playlists.insert(saved);
		assertEquals(1, playlists.getLocalPlaylists().size());
		SongInfo quick = playlists.getLocalPlaylists().get(0);
		assertEquals("Quick list", quick.getTitle());

		UltimateVideoEntry a = video("aaa", "A");
		store.save(a);
		playlists.addVideo(quick, a);
		// The same video added twice is listed once, and the count is 1.
		playlists.addVideo(quick, a);
		ArrayList<UltimateVideoEntry> songs = store.getPlaylistSongs(quick.getPosition());
		assertEquals("aaa", ids(songs));
		assertEquals("A", songs.get(0).getVideoId());
		assertEquals(1, playlists.getAllPlaylists().get(0).getVideoCount());

		playlists.removeVideo(songs.get(0));
		assertEquals(0, store.getPlaylistSongs(quick.getPosition()).size());
		assertEquals(0, playlists.getAllPlaylists().get(0).getVideoCount());
		assertEquals("A", store.getByYoutubeId("aaa").getVideoId());
	}
}
