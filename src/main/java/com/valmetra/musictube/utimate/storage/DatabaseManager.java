package com.valmetra.musictube.utimate.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database, opened once and kept open. It holds "videos" (VideoTable), the local
 * playlists (PlaylistRepository) and "SongAndPlaylist", which puts videos into playlists.
 */
public class DatabaseManager extends SQLiteOpenHelper {

	/**
	 * Changing the file name opens a new, empty database, and the old file stays on disk.
	 */
	public static final String DATABASE_NAME = "ultimate.db";
	private static final int DATABASE_VERSION = 1;

	private static DatabaseManager instance;
	private static Context instanceContext;

	private DatabaseManager(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * The open, writable database, shared by every caller on every thread.
	 */
	public static synchronized SQLiteDatabase getDatabase(Context context) {
		Context appContext = context.getApplicationContext();
		// One helper per application context. When a different one is passed, the old helper is
		// closed first, so two helpers never have the file open at once.
		if (instance == null || instanceContext != appContext) {
			if (instance != null) {
				instance.close();
			}
			instance = new DatabaseManager(appContext);
			instanceContext = appContext;
		}
		// Once the database is open, SQLiteOpenHelper hands back the same database object on every
		// call, so this is cheap after the first call.
		return instance.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		VideoTable.createTable(db);
		// Column "id" is the playlist's position: its place in the list and the playlistId its
		// songs are read by (VideoTable.getPlaylistSongs).
		db.execSQL("Create Table " + PlaylistRepository.TABLE + "("
				+ "autoId integer primary key autoincrement,"
				+ "id integer,"
				+ "name text,"
				+ "thumbnail text,"
				+ "artist text,"
				+ "count integer,"
				+ "url text"
				+ ")");
		// The first column is read back as the entry's status (VideoTable.getPlaylistSongs), so a
		// row can be removed by it. playlistAutoId keeps the row with its playlist when the
		// playlist's position changes.
		db.execSQL("Create Table SongAndPlaylist("
				+ "id integer primary key autoincrement,"
				+ "songId text,"
				+ "playlistId integer,"
				+ "playlistAutoId integer,"
				+ "unique(songId, playlistAutoId)"
				+ ")");
	}

	/**
	 * With DATABASE_VERSION at 1 this never runs. A higher version reaches it with the old tables
	 * as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
