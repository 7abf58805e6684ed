// Stand-in for the YouTube Android Player API's YouTubePlayer, not the real SDK; it keeps the short
// member names the app calls (the meaning of each is noted beside it) and plays nothing.
package com.google.android.youtube.player;

public interface YouTubePlayer {

	void a(); // play

	void b(); // pause

	boolean c(); // is playing

	int d(); // current time in ms

	int e(); // duration in ms

	int f(); // fullscreen control flags

	void a(int millis); // seek to ms

	void b(int flags); // set fullscreen control flags

	void c(int flag); // add a fullscreen control flag

	void a(String videoId); // load a video and play it

	void a(boolean fullscreen); // set fullscreen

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
		void a(); // playing

		void b(); // paused

		void c(); // stopped

		void onBuffering(boolean buffering);

		void onSeekTo(int newPositionMillis);
	}

	interface PlayerStateChangeListener {
		void a(); // loading

		void b(); // ad started

		void c(); // video started

		void d(); // video ended

		void onLoaded(String videoId);

		void onError(ErrorReason reason);
	}

	enum PlayerStyle {
		DEFAULT, MINIMAL
	}

	enum ErrorReason {
		PLAYER_VIEW_TOO_SMALL, NETWORK_ERROR, UNAUTHORIZED_OVERLAY
	}
}
