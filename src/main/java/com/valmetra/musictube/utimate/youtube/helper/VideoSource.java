/*
 * Holds a YouTubeHelper.Quality with its streaming URL, both set once in the constructor and read
 * through getters; toString prints both.
 */
package com.valmetra.musictube.utimate.youtube.helper;

public class VideoSource {

	private YouTubeHelper.Quality videoQuality;
	private String streamingUrl;

	public VideoSource(YouTubeHelper.Quality quality, String streamingUrl) {
		super();
		this.videoQuality = quality;
		this.streamingUrl = streamingUrl;
	}

	public YouTubeHelper.Quality getVideoQuality() {
		return videoQuality;
	}

	public String getStreamingUrl() {
		return streamingUrl;
	}

	@Override
	public String toString() {
		return "YoutubeVideo [videoQuality=" + videoQuality + ", streamingUrl=" + streamingUrl + "]";
	}
}
