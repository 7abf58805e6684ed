package com.valmetra.musictube.utimate.model;

/**
 * Holder for a listed item. selected starts false and can be toggled with setSelected.
 */
public class ItemInfo {

	private String name = "";
	private String url = "";
	private String author = "";
	private String thumbnail = "";
	private int views = 0;
	private String tag = "";
	private boolean selected=false;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public int getViews() {
		return views;
	}

	public void setViews(int views) {
		this.views = views;
	}

	/**
	 * tag can be set but has no getter in this class.
	 */
	public void setTag(String tag) {
		this.tag = tag;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	
}
