/*
 * Lists UltimateVideoEntry items for a dialog, numbering each row, showing a duration, and
 * colouring the row whose getAuthor() equals the highlight id. setHighlightId and setVideos both
 * trigger notifyDataSetChanged. indexOfVideo finds a row by that same getAuthor() key and
 * moveVideo reorders the list in memory.
 */
package com.valmetra.musictube.utimate.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.valmetra.musictube.ultimate.R;
import com.valmetra.musictube.utimate.UltimateVideoEntry;
import com.valmetra.musictube.utimate.utils.TimeUtils;

import java.util.ArrayList;

public class DialogVideoListAdapter extends BaseViewAdapter {
	private Context context;
	private ArrayList<UltimateVideoEntry> videos;
	/**
	 * Starts as an empty string so the equals check in bind works before any highlight is set;
	 * passing null to setHighlightId makes that check throw.
	 */
	private String highlightId = "";

	public void setHighlightId(String id) {
		this.highlightId = id;
		notifyDataSetChanged();
	}

	public DialogVideoListAdapter(Context context) {
		this.context = context;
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
		return R.layout.item_dialog_videos;
	}

	@Override
	protected ViewHolder createViewHolder() {
		return new DialogVideoViewHolder();
	}

	private class DialogVideoViewHolder implements ViewHolder {

		public TextView titleView;

		public TextView durationView;

		@Override
		public void initViews(View view) {
			titleView = (TextView) view.findViewById(R.id.tvName);
			durationView = (TextView) view.findViewById(R.id.tvDuration);
		}

		@Override
		public void bind(int position) {
			final UltimateVideoEntry video = getVideos().get(position);

			// Rows are numbered from 1, so position 0 reads "1. " followed by getVideoId().
			titleView.setText((position + 1) + ". " + video.getVideoId());
			durationView.setText(TimeUtils
					.formatSeconds(video.getPosition()));

			// Both colours are set in each branch because a recycled row would otherwise keep the
			// colours of an earlier item.
			if (highlightId.equals(video.getAuthor())) {
				titleView.setTextColor(context.getResources().getColor(
						R.color.hight_light));
				durationView.setTextColor(context.getResources().getColor(
						R.color.hight_light));
			} else {
				titleView.setTextColor(context.getResources()
						.getColor(R.color.white));
				durationView.setTextColor(context.getResources().getColor(
						R.color.dim_gray));
			}
		}
	}

	public ArrayList<UltimateVideoEntry> getVideos() {
		return videos;
	}

	public void setVideos(ArrayList<UltimateVideoEntry> videos) {
		this.videos = videos;
		notifyDataSetChanged();
	}

	public int indexOfVideo(String videoId) {
		for (int i = 0; i < getVideos().size(); i++) {
			if (getVideos().get(i).getAuthor().equals(videoId)) {
				return i;
			}
		}

		// When no entry matches, the result is 0, the same as a match on the first row.
		return 0;
	}

	public void moveVideo(int fromIndex, int toIndex) {
		if (videos != null) {
			if (videos.size() > 0) {
				UltimateVideoEntry movingVideo = videos.get(fromIndex);
				// Removes by object, then inserts at toIndex; with four entries, moving from 3 to
				// 0 puts the last entry first and shifts the others down by one.
				videos.remove(movingVideo);
				videos.add(toIndex, movingVideo);
				notifyDataSetChanged();
			}
		}
	}
}
