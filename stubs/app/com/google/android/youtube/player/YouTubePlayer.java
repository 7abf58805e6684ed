// Stand-in for the YouTube Android Player API's YouTubePlayer, not the real SDK; it holds only the
// members the app calls, and the player that YouTubePlayerFragment hands out plays nothing.
package com.google.android.youtube.player;

public interface YouTubePlayer {

	void play();

	void pause();

	boolean isPlaying();

	int getCurrentTimeMillis();

	int getDurationMillis();

	int getFullscreenControlFlags();

	void seekToMillis(int millis);

	void setFullscreenControlFlags(int flags);

	void addFullscreenControlFlag(int flag);

	void loadVideo(String videoId);

	void setFullscreen(boolean fullscreen);

	void setPlayerStyle(PlayerStyle style);

	void setOnFullscreenListener(OnFullscreenListener listener);

	void setPlayerStateChangeListener(PlayerStateChangeListener listener);

	void setPlaybackEventListener(PlaybackEventListener listener);

	interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}

	interface OnFullscreenListener {
		void onFullscreen(boolean fullscreen);
	}

	interface PlaybackEventListener {
		void onPlaying();

		void onPaused();

		void onStopped();

		void onBuffering(boolean buffering);

		void onSeekTo(int newPositionMillis);
	}

	interface PlayerStateChangeListener {
		void onLoading();

		void onAdStarted();

		void onVideoStarted();

		void onVideoEnded();

		void onLoaded(String videoId);

		void onError(ErrorReason reason);
	}

	/**
	 * This stub has two styles; the real PlayerStyle also has CHROMELESS.
	 */
	enum PlayerStyle {
		DEFAULT, MINIMAL
	}

	/**
	 * This stub has three reasons; the real ErrorReason has more, among them NOT_PLAYABLE and
	 * UNKNOWN.
	 */
	enum ErrorReason {
		PLAYER_VIEW_TOO_SMALL, NETWORK_ERROR, UNAUTHORIZED_OVERLAY
	}
}
