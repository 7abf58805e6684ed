// Stand-in for the YouTube Android Player API's YouTubePlayerFragment, not the real SDK; it shows a
// black view and hands out a player that plays nothing: it keeps the loaded video id, the playing
// state and the position (every video lasts DURATION_MS, 3 minutes) and calls the listeners in the
// order a player does.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {

	/**
	 * Every video lasts this long in this stub, so getDurationMillis gives 3 minutes for any
	 * loaded video. The real player reports each video's own length.
	 */
	public static final int DURATION_MS = 3 * 60 * 1000;

	private final Player player = new Player();

	@Override
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		// Any non-empty key succeeds at once, on the caller's thread, without being checked. The
		// real fragment first connects to the YouTube app's player service and reports back later.
		if (TextUtils.isEmpty(developerKey))
			listener.onInitializationFailure(this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
		else
			listener.onInitializationSuccess(this, player, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only a black frame is drawn here; the real fragment's view shows the video.
		FrameLayout view = new FrameLayout(getActivity());
		view.setBackgroundColor(Color.BLACK);
		return view;
	}

	@Override
	public void onDestroy() {
		player.handler.removeCallbacksAndMessages(null);
		player.playing = false;
		super.onDestroy();
	}

	private static final class Player implements YouTubePlayer {
		final Handler handler = new Handler(Looper.getMainLooper());
		String videoId;
		boolean playing;
		boolean fullscreen;
		int position;
		long startedAt;
		int flags;
		PlayerStyle style = PlayerStyle.DEFAULT;
		OnFullscreenListener fullscreenListener;
		PlayerStateChangeListener stateListener;
		PlaybackEventListener playbackListener;

		private final Runnable start = new Runnable() {
			public void run() {
				if (stateListener != null) {
					stateListener.onLoading();
					stateListener.onLoaded(videoId);
				}
				playing = true;
				startedAt = SystemClock.uptimeMillis();
				if (stateListener != null)
					stateListener.onVideoStarted();
				if (playbackListener != null)
					playbackListener.onPlaying();
				scheduleEnd();
			}
		};

		private final Runnable end = new Runnable() {
			public void run() {
				if (!playing)
					return;
				if (getCurrentTimeMillis() < DURATION_MS) {
					scheduleEnd();
					return;
				}
				playing = false;
				position = DURATION_MS;
				if (playbackListener != null)
					playbackListener.onStopped();
				if (stateListener != null)
					stateListener.onVideoEnded();
			}
		};

		private void scheduleEnd() {
			handler.removeCallbacks(end);
			if (playing)
				handler.postDelayed(end, DURATION_MS - getCurrentTimeMillis());
		}

		@Override
		public void play() {
			if (videoId == null || playing)
				return;
			if (position >= DURATION_MS)
				position = 0;
			playing = true;
			startedAt = SystemClock.uptimeMillis();
			if (playbackListener != null)
				playbackListener.onPlaying();
			scheduleEnd();
		}

		@Override
		public void pause() {
			if (!playing)
				return;
			position = getCurrentTimeMillis();
			playing = false;
			handler.removeCallbacks(end);
			if (playbackListener != null)
				playbackListener.onPaused();
		}

		@Override
		public boolean isPlaying() {
			return playing;
		}

		@Override
		public int getCurrentTimeMillis() {
			if (!playing)
				return position;
			return (int) Math.min(DURATION_MS, position + SystemClock.uptimeMillis() - startedAt);
		}

		@Override
		public int getDurationMillis() {
			return videoId == null ? 0 : DURATION_MS;
		}

		@Override
		public int getFullscreenControlFlags() {
			return flags;
		}

		@Override
		public void seekToMillis(int millis) {
			if (videoId == null)
				return;
			position = Math.max(0, Math.min(DURATION_MS, millis));
			startedAt = SystemClock.uptimeMillis();
			if (playbackListener != null)
				playbackListener.onSeekTo(position);
			scheduleEnd();
		}

		@Override
		public void setFullscreenControlFlags(int flags) {
			this.flags = flags;
		}

		@Override
		public void addFullscreenControlFlag(int flag) {
			flags |= flag;
		}

		@Override
		public void loadVideo(String videoId) {
			handler.removeCallbacks(start);
			handler.removeCallbacks(end);
			this.videoId = videoId;
			playing = false;
			position = 0;
			handler.post(start);
		}

		@Override
		public void setFullscreen(boolean fullscreen) {
			if (this.fullscreen == fullscreen)
				return;
			this.fullscreen = fullscreen;
			if (fullscreenListener != null)
				fullscreenListener.onFullscreen(fullscreen);
		}

		@Override
		public void setPlayerStyle(PlayerStyle style) {
			this.style = style;
		}

		@Override
		public void setOnFullscreenListener(OnFullscreenListener listener) {
			fullscreenListener = listener;
		}

		@Override
		public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
			stateListener = listener;
		}

		@Override
		public void setPlaybackEventListener(PlaybackEventListener listener) {
			playbackListener = listener;
		}
	}
}
