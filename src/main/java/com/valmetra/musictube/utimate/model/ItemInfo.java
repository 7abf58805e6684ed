/*
 * Holds one listed item's display fields (title, channel title, id, thumbnail URL, item count,
 * publish time) plus a selected flag, all through plain getters and setters that do no checking.
 * Strings start empty rather than null and the count starts at zero, so a new instance returns no
 * nulls until a setter stores one.
 */
package com.valmetra.musictube.utimate.model;

public class ItemInfo {

	private String title = "";
	private String channelTitle = "";
	private String id = "";
	private String thumbnailUrl = "";
	private int itemCount = 0;
	private String publishedAt = "";
	/**
	 * Selection state is kept on the item next to its data and is false until setSelected changes
	 * it.
	 */
	private boolean selected=false;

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

	public int getItemCount() {
		return itemCount;
	}

	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
	}

	/**
	 * publishedAt can be set but has no getter in this class.
	 */
	public void setPublishedAt(String publishedAt) {
		this.publishedAt = publishedAt;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	
}
