/*
 * Holds a media entry's title, channel, id, thumbnail, video count, publish time and view and
 * subscriber counts through plain accessors. Strings default to empty and counts to zero. The view
 * and subscriber counts are longs, so values beyond the int range fit, while the video count stays
 * an int.
 */
package com.valmetra.musictube.utimate.model;

public class MediaInfo {

	private String title = "";
	private String channelTitle = "";
	private String id = "";
	private String thumbnailUrl = "";
	private int videoCount = 0;
	private String publishedAt = "";
	private long viewCount = 0;
	/**
	 * Readable through getSubscriberCount, unlike viewCount; a value of zero can mean either a
	 * real zero or that nothing was ever set.
	 */
	private long subscriberCount = 0;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getChannelTitle() {
		return channelTitle;
	}

	public void setChannelTitle(String channelTitle) {
		this.channelTitle = channelTitle;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public int getVideoCount() {
		return videoCount;
	}

	public void setVideoCount(int videoCount) {
		this.videoCount = videoCount;
	}

	/**
	 * publishedAt and viewCount have setters but no getters in this class, so these values are
	 * write-only from outside.
	 */
	public void setPublishedAt(String publishedAt) {
		this.publishedAt = publishedAt;
	}

	public void setViewCount(long viewCount) {
		this.viewCount = viewCount;
	}

	public long getSubscriberCount() {
		return subscriberCount;
	}

	public void setSubscriberCount(long subscriberCount) {
		this.subscriberCount = subscriberCount;
	}

}
