/*
 * Describes one song with an int id, a position, title, thumbnail, artist, video count and URL,
 * through plain getters and setters. Strings start empty and numbers at zero. Two constructors
 * fill every field at once, and they differ only in whether the id is given.
 */
package com.valmetra.musictube.utimate.model;

public class SongInfo {

	private int id = 0;
	private int position = 0;
	private String title = "";
	private String thumbnail = "";
	private String artist = "";
	private String url = "";
	private int videoCount = 0;

	public SongInfo() {

	}

	/**
	 * Parameter order puts videoCount before url, unlike the field order, so positional callers
	 * must follow this list and not the field declarations.
	 */
	public SongInfo(int id, int position, String title, String thumbnail, String artist, int videoCount, String url) {
		this.id = id;
		this.position = position;
		this.title = title;
		this.thumbnail = thumbnail;
		this.artist = artist;
		this.videoCount = videoCount;
		this.url = url;
	}

	/**
	 * Same as the seven-argument constructor except that id keeps its default of zero.
	 */
	public SongInfo(int position, String title, String thumbnail, String artist, int videoCount, String url) {
		this.position = position;
		this.title = title;
		this.thumbnail = thumbnail;
		this.artist = artist;
		this.videoCount = videoCount;
		this.url = url;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public int getVideoCount() {
		return videoCount;
	}

	public void setVideoCount(int videoCount) {
		this.videoCount = videoCount;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
