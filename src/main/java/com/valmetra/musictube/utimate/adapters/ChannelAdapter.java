/*
 * Shows a list of MediaInfo channels as rows, each with a thumbnail, title, author, video count
 * and subscriber count. The adapter gives BaseViewAdapter its context, the channel row layout and
 * a ChannelViewHolder factory. The holder's initViews caches the row's child views, and bind fills
 * them from the channel at a given position. The list is held by reference: setChannels replaces
 * it and addChannels appends to it, and both then call notifyDataSetChanged.
 */
package com.valmetra.musictube.utimate.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmetra.musictube.ultimate.R;
import com.valmetra.musictube.utimate.model.MediaInfo;
import com.valmetra.musictube.utimate.utils.ImageLoader;
import com.valmetra.musictube.utimate.utils.TimeUtils;

import java.util.ArrayList;

public class ChannelAdapter extends BaseViewAdapter {
	private Context context;
	private ArrayList<MediaInfo> channels;
	private ImageLoader imageLoader;

	public ChannelAdapter(Context context) {
		this.context = context;
		imageLoader = new ImageLoader(context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no rows show before setChannels is first called.
		return getChannels() == null ? 0 : getChannels().size();
	}

	@Override
	public Object getItem(int position) {
		return getChannels().get(position);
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
		return R.layout.item_channel;
	}

	@Override
	protected ViewHolder createViewHolder() {
		return new ChannelViewHolder();
	}

	public ArrayList<MediaInfo> getChannels() {
		return channels;
	}

	public void setChannels(ArrayList<MediaInfo> channels) {
		this.channels = channels;
		notifyDataSetChanged();
	}

	/**
	 * Appends into the list already held, so setChannels must have supplied a non-null list first.
	 */
	public void addChannels(ArrayList<MediaInfo> channels) {
		for (MediaInfo channel : channels) {
			this.channels.add(channel);
		}
		notifyDataSetChanged();
	}

	private class ChannelViewHolder implements ViewHolder {
		public TextView titleView;
		public TextView authorView;
		public TextView videoCountView;
		public TextView subscriberCountView;
		public ImageView optionButton, thumbnail;

		@Override
		public void initViews(View row) {
			optionButton = (ImageView) row.findViewById(R.id.imgOption);
			thumbnail = (ImageView) row.findViewById(R.id.imgThumb);
			titleView = (TextView) row.findViewById(R.id.tvName);
			authorView = (TextView) row.findViewById(R.id.tvAuthor);
			videoCountView = (TextView) row.findViewById(R.id.tvNumberVideo);
			subscriberCountView = (TextView) row.findViewById(R.id.tvViews);
		}

		@Override
		public void bind(int position) {
			final MediaInfo channel = getChannels().get(position);

			imageLoader.displayImage(channel.getThumbnailUrl(), thumbnail);
			titleView.setText(channel.getTitle());
			// TextUtils.isEmpty is true for null or a zero-length string, so a channel with no
			// channel title shows its own title as the author.
			if (TextUtils.isEmpty(channel.getChannelTitle())) {
				authorView.setText(channel.getTitle());
			}
			else {
				authorView.setText(channel.getChannelTitle());
			}
			// Only counts above one take the plural, so 0 and 1 both read as "video".
			if (channel.getVideoCount() > 1) {
				videoCountView.setText(TimeUtils.formatCount(channel.getVideoCount()) + " videos");
			}
			else {
				videoCountView.setText(TimeUtils.formatCount(channel.getVideoCount()) + " video");
			}
			subscriberCountView.setText(TimeUtils
					.formatCount(channel.getSubscriberCount()) + " subscriber");

			// Channel rows never show the options button.
			optionButton.setVisibility(View.GONE);
		}
	}

}
