package com.valmetra.musictube.utimate.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valmetra.musictube.utimate.UltimateVideoEntry;
import com.valmetra.musictube.utimate.model.SongInfo;

import java.util.ArrayList;

/**
 * The local playlists, as SongInfo: id is the row's autoId, position its place in the list (and
 * the playlistId of its songs), title the name. A playlist with an
 * artist is a saved YouTube playlist, one with a url a saved channel; the others are local lists
 * that videos are added to.
 */
public class PlaylistRepository {

	public static final String TABLE = "Playlist";

	private Context context;

	public PlaylistRepository(Context context) {
		this.context = context;
	}

	private SQLiteDatabase getDatabase() {
		return DatabaseManager.getDatabase(context);
	}

	/**
	 * Every playlist, in list order.
	 */
	public ArrayList<SongInfo> getAllPlaylists() {
		return query(null, null);
	}

	/**
	 * The playlists videos can be added to (no artist, no url), in list order.
	 */
	public ArrayList<SongInfo> getLocalPlaylists() {
		// Local playlists store "" in artist and url, not null. A null column never equals "", so
		// a row with a null there is not listed here.
		return query("artist = ? AND url = ?", new String[] { "", "" });
	}

	private ArrayList<SongInfo> query(String selection, String[] args) {
		ArrayList<SongInfo> playlists = new ArrayList<SongInfo>();
		Cursor cursor = getDatabase().query(TABLE, new String[] { "autoId", "id", "name", "thumbnail", "artist", "count", "url" },
				selection, args, null, null, "id");
		try {
			while (cursor.moveToNext()) {
				// The getters follow the projection above: 0 autoId, 1 position, 2 name, 3
				// thumbnail, 4 artist, 5 count, 6 url.
				playlists.add(new SongInfo(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3),
						cursor.getString(4), cursor.getInt(5), cursor.getString(6)));
			}
		} finally {
			cursor.close();
		}
		return playlists;
	}

	/**
	 * Adds the playlist at the end of the list. Its position is the next free one, so no two
	 * playlists share the songs of one playlistId; the given SongInfo gets its autoId and
	 * position.
	 */
	public long insert(SongInfo playlist) {
		SQLiteDatabase db = getDatabase();
		// The new position is one past the highest: positions 0, 1 and 4 give 5. An empty table
		// gives COALESCE(NULL, -1) + 1 = 0. Gaps left by deletions are not reused.
		Cursor cursor = db.rawQuery("SELECT COALESCE(MAX(id), -1) + 1 FROM " + TABLE, null);
		int position = 0;
		try {
			if (cursor.moveToFirst()) {
				position = cursor.getInt(0);
			}
		} finally {
			cursor.close();
		}
		ContentValues values = new ContentValues();
		values.put("id", position);
		values.put("name", playlist.getTitle());
		values.put("thumbnail", playlist.getThumbnail());
		values.put("artist", playlist.getArtist());
		values.put("count", playlist.getVideoCount());
		values.put("url", playlist.getUrl());
		// SQLiteDatabase.insert returns -1 when the row is not stored, and that value is then set
		// as the id.
		long autoId = db.insert(TABLE, null, values);
		playlist.setId((int) autoId);
		playlist.setPosition(position);
		return autoId;
	}

	/**
	 * Stores the playlist's position (after a drag reorder); its songs move with it.
	 */
	public int updateIdByAutoId(SongInfo playlist) {
		SQLiteDatabase db = getDatabase();
		String[] autoId = new String[] { String.valueOf(playlist.getId()) };
		ContentValues values = new ContentValues();
		values.put("id", playlist.getPosition());
		int rows = db.update(TABLE, values, "autoId = ?", autoId);
		ContentValues songValues = new ContentValues();
		songValues.put("playlistId", playlist.getPosition());
		// Song rows follow their playlist by playlistAutoId, which never changes, and their
		// playlistId is rewritten to the new position.
		db.update("SongAndPlaylist", songValues, "playlistAutoId = ?", autoId);
		return rows;
	}

	public int rename(SongInfo playlist) {
		ContentValues values = new ContentValues();
		values.put("name", playlist.getTitle());
		return getDatabase().update(TABLE, values, "autoId = ?", new String[] { String.valueOf(playlist.getId()) });
	}

	/**
	 * Deletes the playlist and its song rows; the videos stay in "videos".
	 */
	public void delete(SongInfo playlist) {
		SQLiteDatabase db = getDatabase();
		String[] autoId = new String[] { String.valueOf(playlist.getId()) };
		// Song rows go first, keyed by autoId. The playlist row is then removed by the same key.
		db.delete("SongAndPlaylist", "playlistAutoId = ?", autoId);
		db.delete(TABLE, "autoId = ?", autoId);
	}

	/**
	 * Puts the video (by getAuthor, its YouTube id) into the playlist and updates the playlist's
	 * count. A video already in the playlist is not added again. The video's own row is stored
	 * with VideoStore.save.
	 */
	public long addVideo(SongInfo playlist, UltimateVideoEntry entry) {
		ContentValues values = new ContentValues();
		values.put("songId", entry.getAuthor());
		values.put("playlistId", playlist.getPosition());
		values.put("playlistAutoId", playlist.getId());
		// unique(songId, playlistAutoId) with CONFLICT_IGNORE keeps the existing row for a
		// duplicate, and the call returns -1 for it.
		long id = getDatabase().insertWithOnConflict("SongAndPlaylist", null, values, SQLiteDatabase.CONFLICT_IGNORE);
		// The count is recounted from the rows instead of incremented, so an ignored duplicate
		// leaves it unchanged.
		updateCount(playlist.getId());
		return id;
	}

	/**
	 * Takes the video out of the playlist it was listed from (VideoStore.getPlaylistSongs sets
	 * its status to the song row) and updates that playlist's count.
	 */
	public void removeVideo(UltimateVideoEntry entry) {
		SQLiteDatabase db = getDatabase();
		String[] id = new String[] { String.valueOf(entry.getStatus()) };
		// The playlist is looked up before the delete, because the song row is the only link to
		// it. An id with no row changes nothing.
		Cursor cursor = db.rawQuery("SELECT playlistAutoId FROM SongAndPlaylist WHERE id = ?", id);
		try {
			if (cursor.moveToFirst()) {
				int playlistAutoId = cursor.getInt(0);
				db.delete("SongAndPlaylist", "id = ?", id);
				updateCount(playlistAutoId);
			}
		} finally {
			cursor.close();
		}
	}

	private void updateCount(int playlistAutoId) {
		String autoId = String.valueOf(playlistAutoId);
		// A full COUNT(*) keeps count equal to the song rows, whichever path added or removed
		// them.
		getDatabase().execSQL("UPDATE " + TABLE + " SET count = (SELECT COUNT(*) FROM SongAndPlaylist WHERE playlistAutoId = ?) WHERE autoId = ?",
				new Object[] { autoId, autoId });
	}
}
