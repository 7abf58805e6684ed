/*
 * Gives callers holding only an Android Context access to the videos table. Each method fetches
 * the database from DatabaseManager with that context, builds a new VideoTable over it and
 * forwards one call, returning its result unchanged. Apart from the context, no state is kept
 * between calls.
 */
package com.valmetra.musictube.utimate.storage;

import android.content.Context;

import com.valmetra.musictube.utimate.UltimateVideoEntry;

import java.util.ArrayList;

public class VideoStore {
	/**
	 * Held for the store's whole lifetime, because every call needs it to look up the database
	 * again.
	 */
	private Context context;	
	public VideoStore(Context context) {		
		this.context=context;
	}
	/**
	 * The insert skips a row whose youtubeId already exists, so saving the same entry twice keeps
	 * the first copy's columns; the update methods change stored values.
	 */
	public void save(UltimateVideoEntry videoEntry){
		VideoTable videoTable=new VideoTable(DatabaseManager.getDatabase(context));
		videoTable.insert(videoEntry);
	}
	public ArrayList<UltimateVideoEntry> getFavorites(){
		VideoTable videoTable=new VideoTable(DatabaseManager.getDatabase(context));
		return videoTable.getFavorites();
	}
	public ArrayList<UltimateVideoEntry> getHistory(){
		VideoTable videoTable=new VideoTable(DatabaseManager.getDatabase(context));
		return videoTable.getHistory();
	}
	/**
	 * Gives the same result as getHistory, since both call VideoTable.getHistory.
	 */
	public ArrayList<UltimateVideoEntry> getPlayHistory(){
		VideoTable videoTable=new VideoTable(DatabaseManager.getDatabase(context));
		return videoTable.getHistory();
	}
	/**
	 * Matching is a substring LIKE test on youtubeId, not an exact comparison.
	 */
	public boolean existsByYoutubeId(String id){
		VideoTable videoTable=new VideoTable(DatabaseManager.getDatabase(context));
		return videoTable.existsByYoutubeId(id);
	}
	public boolean isFavorite(String id){
		VideoTable videoTable=new VideoTable(DatabaseManager.getDatabase(context));
		return videoTable.isFavorite(id);
	}
	public boolean isSaved(String id){
		VideoTable videoTable=new VideoTable(DatabaseManager.getDatabase(context));
		return videoTable.isSaved(id);
	}
	public UltimateVideoEntry getByYoutubeId(String id){
		VideoTable videoTable=new VideoTable(DatabaseManager.getDatabase(context));
		return videoTable.getByYoutubeId(id);
	}
	public ArrayList<UltimateVideoEntry> getPlaylistSongs(int id){
		VideoTable videoTable=new VideoTable(DatabaseManager.getDatabase(context));
		return videoTable.getPlaylistSongs(id);
	}
	/**
	 * Changes only the columns that VideoTable.updateHistory names, on an existing row; when no
	 * row has the entry's key, nothing is written or inserted.
	 */
	public void updateHistory(UltimateVideoEntry videoEntry){
		VideoTable videoTable=new VideoTable(DatabaseManager.getDatabase(context));
		videoTable.updateHistory(videoEntry);
	}
	public void updateSave(UltimateVideoEntry videoEntry){
		VideoTable videoTable=new VideoTable(DatabaseManager.getDatabase(context));
		videoTable.updateSave(videoEntry);
	}
	public void updateFavorite(UltimateVideoEntry videoEntry){
		VideoTable videoTable=new VideoTable(DatabaseManager.getDatabase(context));
		videoTable.updateFavorite(videoEntry);
	}
}
