/*
 * Stores video entries in one SQLite table named videos, keyed by youtubeId, and converts each row
 * to and from UltimateVideoEntry. Columns and entry fields are matched by position, not by name:
 * insert writes getType to id, getVideoId to name, getTitle to singer, getAuthor to youtubeId and
 * so on, and each reader sets the same fields back from column indexes 0 to 14. The column order
 * in createTable, insert and the readers must therefore change together. Favorites and history are
 * rows whose favorite or history value is positive, listed highest first, and the update methods
 * change those values on existing rows.
 */
package com.valmetra.musictube.utimate.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valmetra.musictube.utimate.UltimateVideoEntry;

import java.util.ArrayList;

public class VideoTable {
	
	/**
	 * Supplied by the caller; this class never opens or closes it.
	 */
	private final SQLiteDatabase database;
	
	/**
	 * Must run before any other method here. The youtubeId primary key is what makes insert skip
	 * duplicates and lets each update target one row, and this column order fixes the indexes that
	 * the SELECT * readers use.
	 */
	public static void createTable(SQLiteDatabase db){
		db.execSQL("Create Table videos("
				   +"id integer,"
				   +"name text,"
				   +"singer text,"
				   +"image text,"
				   +"youtubeId text primary key,"
				   +"duration integer,"
				   +"views integer,"
				   +"likes integer,"
				   +"dislikes integer,"
				   +"linkSDc text,"
				   +"isSave integer,"
				   +"favorite integer,"//0 = not favorite, >0 = favorite
				   +"history integer,"
				   +"channelId text,"
				   +"itemId text"
			 		+")");
	}
	public VideoTable(SQLiteDatabase db) {
		this.database = db;
	}
	/**
	 * Returns the new row id, or -1 when a row with the same youtubeId already exists or the
	 * insert fails. With CONFLICT_IGNORE the old row and its flags are kept, not replaced.
	 */
	public long insert(UltimateVideoEntry songEntry){
		ContentValues values=new ContentValues();
		values.put("id",songEntry.getType());
		values.put("name", songEntry.getVideoId());
		values.put("singer", songEntry.getTitle());
		values.put("image",songEntry.getThumbnailUrl());
		// getAuthor supplies the primary key, so lookups and updates for this entry must also pass
		// the getAuthor value as youtubeId.
		values.put("youtubeId",songEntry.getAuthor());
		values.put("duration",songEntry.getPosition());		
		values.put("views",songEntry.getTimestamp());
		values.put("likes",songEntry.getFlag());
		values.put("dislikes",songEntry.getIndex());
		values.put("linkSDc",songEntry.getVideoUrl());
		values.put("isSave",songEntry.getLikeCount() );
		values.put("favorite", songEntry.getDislikeCount());
		values.put("history", songEntry.getRating());
		values.put("channelId", songEntry.getChannelName());
		values.put("itemId", songEntry.getSourceUrl());		
		return database.insertWithOnConflict("videos", null,values,SQLiteDatabase.CONFLICT_IGNORE);	
	}
	/**
	 * Any exception while querying or reading is swallowed, so the caller gets the rows read
	 * before it, possibly none, with no sign of the failure.
	 */
	public ArrayList<UltimateVideoEntry> getFavorites(){
		ArrayList<UltimateVideoEntry>   videoEntries=new ArrayList<UltimateVideoEntry>();
		Cursor cursor = null;
		try {
			// favorite acts as a sort key as well as a flag: rows with 3, 1 and 2 come back in the
			// order 3, 2, 1, and rows with 0 are left out.
			String sqlString="SELECT * FROM videos WHERE favorite > 0 ORDER BY favorite DESC";			
			cursor=database.rawQuery(sqlString, null);
			if(cursor.moveToFirst()){
				do{
					UltimateVideoEntry videoEntry=new UltimateVideoEntry();
					videoEntry.setType(cursor.getInt(0));
					videoEntry.setVideoId(cursor.getString(1));
					videoEntry.setTitle(cursor.getString(2));
					videoEntry.setThumbnailUrl(cursor.getString(3));			
					videoEntry.setAuthor(cursor.getString(4));
					videoEntry.setPosition(cursor.getInt(5));
					videoEntry.setTimestamp(cursor.getLong(6));				
					videoEntry.setFlag(cursor.getInt(7));
					videoEntry.setIndex(cursor.getInt(8));
					videoEntry.setVideoUrl(cursor.getString(9));
					videoEntry.setLikeCount(cursor.getInt(10));
					videoEntry.setDislikeCount(cursor.getInt(11));
					videoEntry.setRating(cursor.getInt(12));	
					videoEntry.setChannelName(cursor.getString(13));
					videoEntry.setSourceUrl(cursor.getString(14));
					videoEntries.add(videoEntry);					
				}while(cursor.moveToNext());
			}
		} catch (Exception e) {

		}
		finally{
			// Runs on success and on failure alike, so the cursor is released even when reading a
			// row throws.
			if(cursor!=null)
			cursor.close();
		}
		return videoEntries;
	}
	/**
	 * Same row mapping and error handling as getFavorites, but it selects rows with history above
	 * zero, largest history value first.
	 */
	public ArrayList<UltimateVideoEntry> getHistory(){
		ArrayList<UltimateVideoEntry>   videoEntries=new ArrayList<UltimateVideoEntry>();
		Cursor cursor = null;
		try {
			String sqlString="SELECT * FROM videos WHERE history > 0 ORDER BY history DESC";
			cursor=database.rawQuery(sqlString, null);
			if(cursor.moveToFirst()){
				do{
					UltimateVideoEntry videoEntry=new UltimateVideoEntry();
					videoEntry.setType(cursor.getInt(0));
					videoEntry.setVideoId(cursor.getString(1));
					videoEntry.setTitle(cursor.getString(2));
					videoEntry.setThumbnailUrl(cursor.getString(3));			
					videoEntry.setAuthor(cursor.getString(4));
					videoEntry.setPosition(cursor.getInt(5));
					videoEntry.setTimestamp(cursor.getLong(6));				
					videoEntry.setFlag(cursor.getInt(7));
					videoEntry.setIndex(cursor.getInt(8));
					videoEntry.setVideoUrl(cursor.getString(9));
					videoEntry.setLikeCount(cursor.getInt(10));
					videoEntry.setDislikeCount(cursor.getInt(11));
					videoEntry.setRating(cursor.getInt(12));	
					videoEntry.setChannelName(cursor.getString(13));
					videoEntry.setSourceUrl(cursor.getString(14));
					videoEntries.add(videoEntry);					
				}while(cursor.moveToNext());
			}
		} catch (Exception e) {

		}
		finally{
			if(cursor!=null)
			cursor.close();
		}
		return videoEntries;
	}
	/**
	 * Never returns null. On no match or an error the caller gets a new default entry, so a field
	 * must be checked to tell a miss from a hit.
	 */
	public UltimateVideoEntry getByYoutubeId(String id){
		UltimateVideoEntry videoEntry= new UltimateVideoEntry();
		Cursor cursor=null;
		try {
		
		String sqlString="SELECT * FROM videos WHERE youtubeId like ?";
		// The id is wrapped in % wildcards, so "abc" matches any youtubeId containing abc, and any
		// % or _ in the id also act as wildcards. With no ORDER BY, the first of several matches
		// is whichever SQLite returns first. SQLite's LIKE also ignores ASCII case.
		cursor=database.rawQuery(sqlString, new String[]{"%"+id+"%"});
		if(cursor.moveToFirst()){			
				videoEntry.setType(cursor.getInt(0));
				videoEntry.setVideoId(cursor.getString(1));
				videoEntry.setTitle(cursor.getString(2));
				videoEntry.setThumbnailUrl(cursor.getString(3));			
				videoEntry.setAuthor(cursor.getString(4));
				videoEntry.setPosition(cursor.getInt(5));
				videoEntry.setTimestamp(cursor.getLong(6));				
				videoEntry.setFlag(cursor.getInt(7));
				videoEntry.setIndex(cursor.getInt(8));
				videoEntry.setVideoUrl(cursor.getString(9));
				videoEntry.setLikeCount(cursor.getInt(10));
				videoEntry.setDislikeCount(cursor.getInt(11));
				videoEntry.setRating(cursor.getInt(12));	
				videoEntry.setChannelName(cursor.getString(13));
				videoEntry.setSourceUrl(cursor.getString(14));		
				cursor.close();
			}
		} catch (Exception e) {

		}
		finally{
			if(cursor!=null)
			cursor.close();
		}
		return videoEntry;
	}
	/**
	 * Errors are printed and reported as false, so a failed query looks the same as a missing row.
	 */
	public boolean existsByYoutubeId(String id){
		String sqlString="SELECT name FROM videos WHERE youtubeId like ?";
		try {
			Cursor cursor=database.rawQuery(sqlString, new String[]{"%"+id+"%"});
			// getCount reads the whole result to count it; any match, even a partial one, makes
			// the answer true.
			int count=cursor!=null?cursor.getCount(): 0 ;
			if(cursor!=null)
			cursor.close();
			return count>0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;		
	}
	/**
	 * Same substring match as existsByYoutubeId, limited to rows whose favorite value is positive.
	 */
	public boolean isFavorite(String id){
		String sqlString="SELECT name FROM videos WHERE youtubeId like ? AND favorite >0";
		try {
			Cursor cursor=database.rawQuery(sqlString, new String[]{"%"+id+"%"});
			int count=cursor!=null?cursor.getCount(): 0 ;
			if(cursor!=null)
			cursor.close();
			return count>0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;		
	}
	/**
	 * Same substring match, limited to rows whose isSave value is positive.
	 */
	public boolean isSaved(String id){
		String sqlString="SELECT name FROM videos WHERE youtubeId like ? AND isSave >0";
		try {
			Cursor cursor=database.rawQuery(sqlString, new String[]{"%"+id+"%"});
			int count=cursor!=null?cursor.getCount(): 0 ;
			if(cursor!=null)
			cursor.close();
			return count>0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;		
	}
	/**
	 * SELECT * over the join returns the 15 videos columns first, then the SongAndPlaylist
	 * columns, so indexes 0 to 14 map the same as in the other readers. Rows come back in no set
	 * order.
	 */
	public ArrayList<UltimateVideoEntry> getPlaylistSongs(int id){
		ArrayList<UltimateVideoEntry>   videoEntries=new ArrayList<UltimateVideoEntry>();
		Cursor cursor = null;
		try {
			
			String sqlString="SELECT * FROM videos INNER JOIN SongAndPlaylist ON youtubeId = songId WHERE playlistId = "+id;
			cursor=database.rawQuery(sqlString, null);
			if(cursor.moveToFirst()){
				do{
					UltimateVideoEntry videoEntry=new UltimateVideoEntry();
					videoEntry.setType(cursor.getInt(0));
					videoEntry.setVideoId(cursor.getString(1));
					videoEntry.setTitle(cursor.getString(2));
					videoEntry.setThumbnailUrl(cursor.getString(3));			
					videoEntry.setAuthor(cursor.getString(4));
					videoEntry.setPosition(cursor.getInt(5));
					videoEntry.setTimestamp(cursor.getLong(6));				
					videoEntry.setFlag(cursor.getInt(7));
					videoEntry.setIndex(cursor.getInt(8));
					videoEntry.setVideoUrl(cursor.getString(9));
					videoEntry.setLikeCount(cursor.getInt(10));
					videoEntry.setDislikeCount(cursor.getInt(11));
					videoEntry.setRating(cursor.getInt(12));	
					videoEntry.setChannelName(cursor.getString(13));
					videoEntry.setSourceUrl(cursor.getString(14));
					// Index 15 is the first SongAndPlaylist column, which is stored through
					// setStatus.
					videoEntry.setStatus(cursor.getInt(15));
					videoEntries.add(videoEntry);					
				}while(cursor.moveToNext());
			}
		} catch (Exception e) {

		}
		finally{
			if(cursor!=null)
			cursor.close();
		}
		return videoEntries;
	}
	/**
	 * Writes history from getRating and isSave from getLikeCount. It returns the number of rows
	 * changed, which is 0 when no row has that key.
	 */
	public int updateHistory(UltimateVideoEntry videoEntry){
		ContentValues values= new ContentValues();						
		values.put("history", videoEntry.getRating());
		values.put("isSave",videoEntry.getLikeCount() );
		// Here the key is compared with =, not LIKE, so the stored youtubeId must match exactly,
		// unlike the lookup methods above.
		return database.update("videos", values, "youtubeId = ?", new String[]{String.valueOf(videoEntry.getAuthor())});
	}
	/**
	 * Writes linkSDc from getVideoUrl and isSave from getLikeCount on the row whose youtubeId
	 * equals getAuthor, and returns the count of rows changed.
	 */
	public int updateSave(UltimateVideoEntry videoEntry){
		ContentValues values= new ContentValues();						
		values.put("linkSDc", videoEntry.getVideoUrl());
		values.put("isSave",videoEntry.getLikeCount() );
		return database.update("videos", values, "youtubeId = ?", new String[]{String.valueOf(videoEntry.getAuthor())});
	}
	/**
	 * Sets only favorite from getDislikeCount. A larger value sorts the row earlier in
	 * getFavorites, and 0 removes it from favorites and from isFavorite.
	 */
	public int updateFavorite(UltimateVideoEntry videoEntry){
		ContentValues values=new ContentValues();
		values.put("favorite", videoEntry.getDislikeCount());
		return database.update("videos", values, "youtubeId = ?", new String[]{String.valueOf(videoEntry.getAuthor())});
	}
}
