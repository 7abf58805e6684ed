/*
 * Shows the user's video list, each row with a thumbnail, texts, duration, view count, a cached
 * label, a playing indicator and an options button. VideoViewHolder reads the videos list by
 * position and consults AppPreferences and the hosting activity to set the cached label and choose
 * the options dialog. The two dialogs map each choice index to a broadcast or a PlaylistActions
 * call. moveVideo reorders the list while writing the new order values through VideoStore. The
 * context must be the activity matching the player setting, since rows and clicks cast it.
 */
package com.valmetra.musictube.utimate.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmetra.musictube.ultimate.R;
import com.valmetra.musictube.utimate.AppPreferences;
import com.valmetra.musictube.utimate.UltimateSearchActivity;
import com.valmetra.musictube.utimate.UltimateStreamActivity;
import com.valmetra.musictube.utimate.UltimateVideoEntry;
import com.valmetra.musictube.utimate.storage.VideoStore;
import com.valmetra.musictube.utimate.utils.ImageLoader;
import com.valmetra.musictube.utimate.utils.PlaylistActions;
import com.valmetra.musictube.utimate.utils.TimeUtils;
import com.valmetra.musictube.utimate.utils.UltimateGifImageView;

import java.util.ArrayList;

public class VideoListAdapter extends BaseViewAdapter {
	private Context context;
	private ArrayList<UltimateVideoEntry> videos;
	/**
	 * VideoStore handle used by the playlist chooser and by moveVideo to save each changed entry.
	 */
	private VideoStore videoDatabase;
	private ImageLoader imageLoader;
	private AppPreferences settings;

	public VideoListAdapter(Context context) {
		this.context = context;

		this.imageLoader = new ImageLoader(context);
		this.videoDatabase = new VideoStore(context);
		this.settings = new AppPreferences(context);
	}

	@Override
	public int getCount() {
		return getVideos() == null ? 0 : getVideos().size();
	}

	@Override
	public Object getItem(int position) {
		return getVideos().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	protected Context getContext() {
		return context;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.item_videos;
	}

	@Override
	protected ViewHolder createViewHolder() {
		return new VideoViewHolder();
	}

	private class VideoViewHolder implements ViewHolder {

		public ImageView optionView;

		public ImageView thumbView;

		public TextView titleView;

		public TextView authorView;

		public TextView durationView;

		public TextView cacheView;

		public TextView viewCountView;
		public UltimateGifImageView gifView;

		@Override
		public void initViews(View view) {
			optionView = (ImageView) view.findViewById(R.id.imgOption);
			thumbView = (ImageView) view.findViewById(R.id.imgThumb);
			titleView = (TextView) view.findViewById(R.id.tvName);
			authorView = (TextView) view.findViewById(R.id.tvAuthor);
			durationView = (TextView) view.findViewById(R.id.tvDuration);
			cacheView = (TextView) view.findViewById(R.id.tvCache);
			viewCountView = (TextView) view.findViewById(R.id.tvViewcount);
			gifView = (UltimateGifImageView) view.findViewById(R.id.imgGif);
		}

		@Override
		public void bind(final int position) {
			final UltimateVideoEntry video = getVideos().get(position);

			imageLoader.displayImage(video.getThumbnailUrl(), thumbView);
			titleView.setText(video.getVideoId());
			authorView.setText(video.getTitle());
			durationView.setText(TimeUtils.formatSeconds(video
					.getPosition()));
			viewCountView
					.setText("Views :" + TimeUtils.formatCount(video.getTimestamp()));
			// This default is replaced in every branch below, so the label only reads Cached when
			// downloads are enabled and the matching activity reports the video as downloaded.
			cacheView.setText("Cached");

			// Player 1 is the stream activity, player 2 the search activity
			if (settings.getIsEnablePlayer() == 1
					&& settings.getIsDown() == 1) {
				// With player 1 the context is cast to UltimateStreamActivity; any other context
				// type throws ClassCastException here.
				if (((UltimateStreamActivity) context)
						.isVideoDownloaded(video.getAuthor()))
					cacheView.setText("Cached");
				else
					cacheView.setText("");
			} else if (settings.getIsEnablePlayer() == 2
					&& settings.getIsDown() == 1) {
				if (((UltimateSearchActivity) context).isVideoDownloaded(video
						.getAuthor()))
					cacheView.setText("Cached");
				else
					cacheView.setText("");
			} else
				cacheView.setText("");
			/*
			 * Find videoID which is playing
			 */

			if (video.getAuthor().equals(settings.getIdPlaying())) {
				// The indicator is shown only for the entry whose getAuthor() equals the stored
				// playing id and hidden otherwise, so a recycled row never keeps it by mistake.
				gifView.setVisibility(View.VISIBLE);
			} else {
				gifView.setVisibility(View.GONE);
			}
			optionView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Settings and the downloaded check are read again at click time, so the
					// dialog follows the state when tapped rather than when the row was bound;
					// both cached branches open the same dialog.
					if (settings.getIsEnablePlayer() == 1
							&& ((UltimateStreamActivity) context)
									.isVideoDownloaded(video.getAuthor())
							&& settings.getIsDown() == 1)
						showCachedVideoOptions(video, position);
					else if (settings.getIsEnablePlayer() == 2
							&& ((UltimateSearchActivity) context)
									.isVideoDownloaded(video.getAuthor())
							&& settings.getIsDown() == 1)
						showCachedVideoOptions(video, position);
					else
						showVideoOptions(video, position);
				}
			});
		}
	}

	public ArrayList<UltimateVideoEntry> getVideos() {
		return videos;
	}

	public void setVideos(ArrayList<UltimateVideoEntry> videos) {
		this.videos = videos;
		notifyDataSetChanged();
	}

	public void showVideoOptions(final UltimateVideoEntry video,
			final int position) {
		// The last two choices, Long Click to Change Order and Cancel at indices 7 and 8, have no
		// case and only close the dialog.
		final CharSequence[] choices = new CharSequence[] { "Play",
				"Add to Playlists", "Add to Youtube Playlist",
				"Remove from Favorite", "Video info", "Share video",
				"Download ringtone", "Long Click to Change Order", "Cancel" };
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(video.getVideoId());
		builder.setCancelable(true);
		builder.setItems(choices, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: {
					/**
					 * Play the list starting at this position
					 */
					Intent intent1 = new Intent("anytube.intent.item.clickplay");
					// The whole current list goes with the position, not just this video.
					intent1.putParcelableArrayListExtra("listPlay", videos);
					intent1.putExtra("this.Position", position);
					context.sendBroadcast(intent1);
				}
					break;
				case 1:
					/**
					 * Add video to playlist
					 */
					PlaylistActions.showPlaylistChooser(context, video,
							videoDatabase);
					break;
				case 2: {
					/**
					 * Add video to Youtubeplaylist
					 */
					Intent intent1 = new Intent("anytube.intent.add.video.account");
					intent1.putExtra("videoObject", video);
					context.sendBroadcast(intent1);
				}
					break;
				case 3: /**
						 * Remove video from Favorite
						 */
					PlaylistActions.removeFromFavorites(context, video);
					break;
				case 4: {
					/**
					 * View video details
					 */
					Intent intent1 = new Intent("anytube.intent.view.video.info");
					intent1.putExtra("videoObject", video);
					context.sendBroadcast(intent1);
				}
					break;
				case 5:
					/**
					 * Share video
					 */
					PlaylistActions.shareVideo(context, video);
					break;
				case 6:
					/**
					 * Download ringtone
					 */
					PlaylistActions.openSongSearch(context);
					break;
				}

				dialog.dismiss();
			}
		});
		builder.show();
	}

	public void showCachedVideoOptions(final UltimateVideoEntry video,
			final int position) {
		// Same menu with Delete cached file inserted at index 4, so every later choice sits one
		// index higher than in showVideoOptions; indices 8 and 9 have no case.
		final CharSequence[] choices = new CharSequence[] { "Play",
				"Add to Playlists", "Add to Youtube Playlist",
				"Remove from Favorite", "Delete cached file", "Video info",
				"Share video", "Download ringtone",
				"Long Click to Change Order", "Cancel" };
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(video.getVideoId());
		builder.setCancelable(true);
		builder.setItems(choices, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: {
					/**
					 * Play the list starting at this position
					 */
					Intent intent1 = new Intent("anytube.intent.item.clickplay");
					intent1.putParcelableArrayListExtra("listPlay", videos);
					intent1.putExtra("this.Position", position);
					context.sendBroadcast(intent1);
				}
					break;
				case 1:
					/**
					 * Add video to playlist
					 */
					PlaylistActions.showPlaylistChooser(context, video,
							videoDatabase);
					break;
				case 2: {
					/**
					 * Add video to Youtubeplaylist
					 */
					Intent intent1 = new Intent(
							"anytube.intent.add.video.account");
					intent1.putExtra("videoObject", video);
					context.sendBroadcast(intent1);
				}
					break;
				case 3: /**
						 * Remove video from Favorite
						 */
					PlaylistActions.removeFromFavorites(context, video);
					break;
				case 4: {
					/**
					 * Remove cached file
					 */
					ArrayList<UltimateVideoEntry> listRemove = new ArrayList<UltimateVideoEntry>();
					listRemove.add(video);
					Intent intent1 = new Intent("anytube.intent.remove.file");
					intent1.putParcelableArrayListExtra("listRemove", listRemove);
					context.sendBroadcast(intent1);

				}
					break;
				case 5: {
					/**
					 * View video details
					 */
					Intent intent1 = new Intent("anytube.intent.view.video.info");
					intent1.putExtra("videoObject", video);
					context.sendBroadcast(intent1);
				}
					break;
				case 6:
					/**
					 * Share video
					 */
					PlaylistActions.shareVideo(context, video);
					break;
				case 7:
					/**
					 * Download ringtone
					 */
					PlaylistActions.openSongSearch(context);
					break;

				}
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Moves one entry while keeping the getDislikeCount() values tied to list slots rather than to
	 * entries, so the stored order follows the new arrangement.
	 */
	public void moveVideo(int fromIndex, int toIndex) {
		if (videos != null) {
			// An empty list is left untouched; indices outside the list still throw from get.
			if (videos.size() > 0) {
				UltimateVideoEntry movingVideo = videos.get(fromIndex);
				UltimateVideoEntry currentVideo;
				int temporayValue;
				// Walks from the neighbour of fromIndex toward toIndex, swapping the moving
				// entry's value with each entry it passes. Example: slots 1, 2 and 3 hold values
				// a, b and c, and the entry at 3 moves to 1. After i=2 and i=1, old slot 1 holds
				// b, old slot 2 holds c and the moving entry holds a. These match slots 2, 3 and 1
				// once the list is reordered below.
				if (fromIndex > toIndex) {
					for (int i = fromIndex - 1; i >= toIndex; i--) {
						temporayValue = movingVideo.getDislikeCount();
						currentVideo = videos.get(i);
						movingVideo.setDislikeCount(currentVideo
								.getDislikeCount());
						currentVideo.setDislikeCount(temporayValue);
						// Each shifted entry is saved as soon as its value changes; the moving
						// entry is saved once after the loop with its final value.
						videoDatabase.updateFavorite(currentVideo);
					}
				} else {
					// The forward case mirrors it: moving from 1 to 3 with values a, b and c
					// leaves the moving entry with c and the two shifted entries with a and b.
					for (int i = fromIndex + 1; i <= toIndex; i++) {
						temporayValue = movingVideo.getDislikeCount();
						currentVideo = videos.get(i);
						movingVideo.setDislikeCount(currentVideo
								.getDislikeCount());
						currentVideo.setDislikeCount(temporayValue);
						videoDatabase.updateFavorite(currentVideo);
					}
				}
				videoDatabase.updateFavorite(movingVideo);
				// The bookmark refresh is broadcast before the in-memory list is reordered; the
				// local list then mirrors the move with a remove and an add at toIndex.
				context.sendBroadcast(new Intent("anytube.intent.refresh.bookmark"));
				videos.remove(movingVideo);
				videos.add(toIndex, movingVideo);
				notifyDataSetChanged();
			}
		}
	}
}
