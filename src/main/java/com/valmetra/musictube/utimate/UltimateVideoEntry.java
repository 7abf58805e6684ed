/*
 * Holds one video's metadata, stream addresses, channel details and list bookkeeping as plain
 * fields with getters and setters. It moves them between components through Android's Parcelable
 * mechanism. writeToParcel writes the 35 fields in a fixed order, and the Parcel constructor,
 * reached through CREATOR, reads them back in that same order. Those two sequences are the whole
 * contract between sender and receiver. No field is derived from another, so setters have no side
 * effects.
 */
package com.valmetra.musictube.utimate;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One video as the lists, the players, the intents and the "videos" table carry it. Strings
 * default to "" and numbers to 0; every field travels in the Parcel.
 */
public class UltimateVideoEntry implements Parcelable {

	/**
	 * The 20 string fields start as "", so a freshly built entry hands out no null. Setters still
	 * accept null, and a null string travels through the Parcel and comes back as null.
	 */
	private String author = "";
	private String videoId = "";
	private String title = "";
	private String thumbnailUrl = "";
	/**
	 * The 12 int fields default to 0, and nothing in this class checks their range.
	 */
	private int position;
	/**
	 * timestamp, subscriberCount and viewCount are the only long fields and must go through
	 * writeLong and readLong; every other number is an int.
	 */
	private long timestamp;
	private int flag;
	private int index;
	private String videoUrl = "";
	private int likeCount;
	private int dislikeCount;
	private int rating;
	private String channelName = "";
	private String sourceUrl = "";
	private int type;
	private int status;
	private String streamUrl = "";
	private String audioUrl = "";
	private String extraInfo = "";
	private String subtitle = "";
	private String channelId = "";
	private String channelTitle = "";
	private String channelThumbnailUrl = "";
	private String description = "";
	private String category = "";
	private long subscriberCount;
	private long viewCount;
	private int duration;
	private int publishedAt;
	private String publishedDate = "";
	private String dateAdded = "";
	private String playlistItemId = "";
	private String localPath = "";
	private int downloaded;
	private int playOrder;

	/**
	 * Leaves every field at its declared default; callers fill it in through the setters.
	 */
	public UltimateVideoEntry() {
	}

	/**
	 * Reached through CREATOR. Each read must match the write at the same step of writeToParcel in
	 * both order and type. For example, reading timestamp with readInt instead of readLong would
	 * take only part of its 8 bytes and shift every field read after it, while author through
	 * position would still come out right.
	 */
	protected UltimateVideoEntry(Parcel in) {
		// These reads overwrite the "" defaults with whatever was written, including null.
		author = in.readString();
		videoId = in.readString();
		title = in.readString();
		thumbnailUrl = in.readString();
		position = in.readInt();
		timestamp = in.readLong();
		flag = in.readInt();
		index = in.readInt();
		videoUrl = in.readString();
		likeCount = in.readInt();
		dislikeCount = in.readInt();
		rating = in.readInt();
		channelName = in.readString();
		sourceUrl = in.readString();
		type = in.readInt();
		status = in.readInt();
		streamUrl = in.readString();
		audioUrl = in.readString();
		extraInfo = in.readString();
		subtitle = in.readString();
		channelId = in.readString();
		channelTitle = in.readString();
		channelThumbnailUrl = in.readString();
		description = in.readString();
		category = in.readString();
		// These two are longs, matching writeLong, while the neighbouring duration and publishedAt
		// are ints.
		subscriberCount = in.readLong();
		viewCount = in.readLong();
		duration = in.readInt();
		publishedAt = in.readInt();
		publishedDate = in.readString();
		dateAdded = in.readString();
		playlistItemId = in.readString();
		localPath = in.readString();
		downloaded = in.readInt();
		playOrder = in.readInt();
	}

	/**
	 * Adding a field means adding a write here and a read at the same step in the Parcel
	 * constructor; appending both at the end keeps the existing order intact. The flags argument
	 * is not consulted.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(author);
		dest.writeString(videoId);
		dest.writeString(title);
		dest.writeString(thumbnailUrl);
		dest.writeInt(position);
		dest.writeLong(timestamp);
		dest.writeInt(flag);
		dest.writeInt(index);
		dest.writeString(videoUrl);
		dest.writeInt(likeCount);
		dest.writeInt(dislikeCount);
		dest.writeInt(rating);
		dest.writeString(channelName);
		dest.writeString(sourceUrl);
		dest.writeInt(type);
		dest.writeInt(status);
		dest.writeString(streamUrl);
		dest.writeString(audioUrl);
		dest.writeString(extraInfo);
		dest.writeString(subtitle);
		dest.writeString(channelId);
		dest.writeString(channelTitle);
		dest.writeString(channelThumbnailUrl);
		dest.writeString(description);
		dest.writeString(category);
		dest.writeLong(subscriberCount);
		dest.writeLong(viewCount);
		dest.writeInt(duration);
		dest.writeInt(publishedAt);
		dest.writeString(publishedDate);
		dest.writeString(dateAdded);
		dest.writeString(playlistItemId);
		dest.writeString(localPath);
		dest.writeInt(downloaded);
		dest.writeInt(playOrder);
	}

	@Override
	public int describeContents() {
		// 0 because every field is a string or a primitive, and none is a file descriptor.
		return 0;
	}

	/**
	 * Parcelable requires this static field; Android looks it up by name to rebuild entries from
	 * intents and bundles, and uses newArray for arrays of them.
	 */
	public static final Creator<UltimateVideoEntry> CREATOR = new Creator<UltimateVideoEntry>() {
		@Override
		public UltimateVideoEntry createFromParcel(Parcel in) {
			return new UltimateVideoEntry(in);
		}

		@Override
		public UltimateVideoEntry[] newArray(int size) {
			// Only allocates; the slots stay null until they are filled with createFromParcel
			// results.
			return new UltimateVideoEntry[size];
		}
	};

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getVideoId() {
		return videoId;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	public int getDislikeCount() {
		return dislikeCount;
	}

	public void setDislikeCount(int dislikeCount) {
		this.dislikeCount = dislikeCount;
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public String getSourceUrl() {
		return sourceUrl;
	}

	public void setSourceUrl(String sourceUrl) {
		this.sourceUrl = sourceUrl;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getStreamUrl() {
		return streamUrl;
	}

	public void setStreamUrl(String streamUrl) {
		this.streamUrl = streamUrl;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public String getChannelTitle() {
		return channelTitle;
	}

	public void setChannelTitle(String channelTitle) {
		this.channelTitle = channelTitle;
	}

	public String getChannelThumbnailUrl() {
		return channelThumbnailUrl;
	}

	public void setChannelThumbnailUrl(String channelThumbnailUrl) {
		this.channelThumbnailUrl = channelThumbnailUrl;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public long getSubscriberCount() {
		return subscriberCount;
	}

	public void setSubscriberCount(long subscriberCount) {
		this.subscriberCount = subscriberCount;
	}

	public long getViewCount() {
		return viewCount;
	}

	public void setViewCount(long viewCount) {
		this.viewCount = viewCount;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setPublishedAt(int publishedAt) {
		this.publishedAt = publishedAt;
	}

	public String getPublishedDate() {
		return publishedDate;
	}

	public void setPublishedDate(String publishedDate) {
		this.publishedDate = publishedDate;
	}

	/**
	 * dateAdded is kept as text beside publishedDate, and neither is parsed in this class.
	 */
	public String getDateAdded() {
		return dateAdded;
	}

	public void setPlaylistItemId(String playlistItemId) {
		this.playlistItemId = playlistItemId;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public void setDownloaded(int downloaded) {
		this.downloaded = downloaded;
	}

	/**
	 * playOrder is the last value written and read in the Parcel, so it is the natural place to
	 * append a new field after.
	 */
	public void setPlayOrder(int playOrder) {
		this.playOrder = playOrder;
	}
}
