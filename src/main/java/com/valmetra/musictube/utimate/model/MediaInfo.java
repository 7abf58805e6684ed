package com.valmetra.musictube.utimate.model;

/**
 * Plain holder for media metadata. Strings default to "" and numbers to 0, so unset fields are
 * never null unless a setter is given null.
 */
public class MediaInfo {

	private String title = "";
	private String thumbnail = "";
	private String author = "";
	private String description = "";
	private int views = 0;
	private String tag = "";
	private long duration = 0;
	private long timestamp = 0;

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

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getViews() {
		return views;
	}

	public void setViews(int views) {
		this.views = views;
	}

	/**
	 * tag and duration have setters but no getters in this class, so these values are write-only
	 * from outside.
	 */
	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

}
