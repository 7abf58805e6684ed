package com.valmetra.musictube.utimate.model;

/**
 * Carries one comment's author image URL, user name, comment text and published date through
 * getters and setters, plus a title that only toString reads. Unlike the other model classes,
 * fields have no initial value and start null, so toString prints the word null for anything not
 * set.
 */
public class YoutubeComment {
	private String authorImageUrl;
	private String userName;
	private String title;
	private String comment;
	private String publishedDate;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getPublishedDate() {
		return publishedDate;
	}

	public void setPublishedDate(String publishedDate) {
		this.publishedDate = publishedDate;
	}

	@Override
	public String toString() {
		// authorImageUrl is left out of this string; title is included even though it has no accessor
		// here.
		return "YoutubeComment [userName=" + userName + ", title=" + title + ", comment=" + comment + ", publishedDate=" + publishedDate + "]";
	}

	public String getAuthorImageUrl() {
		return authorImageUrl;
	}

	public void setAuthorImageUrl(String authorImageUrl) {
		this.authorImageUrl = authorImageUrl;
	}

}
