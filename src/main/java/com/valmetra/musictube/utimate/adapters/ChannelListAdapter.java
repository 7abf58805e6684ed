/*
 * Shows a list of channel MediaInfo entries, each row with a thumbnail, names, video and
 * subscriber counts, and an options button. BaseViewAdapter's getView drives ChannelViewHolder,
 * which reads the shared channels list by position. setChannels and addChannels replace or extend
 * that list and call notifyDataSetChanged so the list redraws. The options button opens a dialog
 * whose choices either broadcast the row position or hand the channel to PlaylistActions.
 */
package com.valmetra.musictube.utimate.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmetra.musictube.ultimate.R;
import com.valmetra.musictube.utimate.model.MediaInfo;
import com.valmetra.musictube.utimate.utils.ImageLoader;
import com.valmetra.musictube.utimate.utils.PlaylistActions;
import com.valmetra.musictube.utimate.utils.TimeUtils;

import java.util.ArrayList;

public class ChannelListAdapter extends BaseViewAdapter {
	private ImageLoader imageLoader;
	private Context context;
	private ArrayList<MediaInfo> channels;

	public ChannelListAdapter(Context context) {
		this.context = context;
		this.imageLoader = new ImageLoader(context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter can be attached before setChannels is
		// called.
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

	private class ChannelViewHolder implements ViewHolder {

		public ImageView optionView;

		public ImageView thumbView;

		public TextView nameView;

		public TextView authorView;

		public TextView videoCountView;

		public TextView subscriberCountView;

		@Override
		public void initViews(View view) {
			optionView = (ImageView) view.findViewById(R.id.imgOption);
			thumbView = (ImageView) view.findViewById(R.id.imgThumb);
			nameView = (TextView) view.findViewById(R.id.tvName);
			authorView = (TextView) view.findViewById(R.id.tvAuthor);
			videoCountView = (TextView) view.findViewById(R.id.tvNumberVideo);
			subscriberCountView = (TextView) view.findViewById(R.id.tvViews);
		}

		@Override
		public void bind(final int position) {
			// position indexes the same list that getCount measured, so changes to that list need
			// notifyDataSetChanged before rows are bound again.
			final MediaInfo channel = getChannels().get(position);

			imageLoader.displayImage(channel.getThumbnailUrl(), thumbView);
			nameView.setText(channel.getTitle());
			// The author line falls back to the title when the channel title is null or empty.
			if (TextUtils.isEmpty(channel.getChannelTitle()))
				authorView.setText(channel.getTitle());
			else
				authorView.setText(channel.getChannelTitle());
			// Only counts above 1 get the plural, so 0 reads "0
			// video".
			if (channel.getVideoCount() > 1)
				videoCountView.setText(TimeUtils.formatCount(channel.getVideoCount()) + " videos");
			else
				videoCountView.setText(TimeUtils.formatCount(channel.getVideoCount()) + " video");
			// The subscriber label stays singular for every count.
			subscriberCountView.setText(TimeUtils.formatCount(channel.getSubscriberCount()) + " subscriber");
			
			// The listener is set again on every bind, so a recycled row opens options for the
			// channel it now shows rather than the one it showed before.
			optionView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showOptions(channel, position);
				}
			});
		}
	}

	public ArrayList<MediaInfo> getChannels() {
		return channels;
	}

	public void setChannels(ArrayList<MediaInfo> channels) {
		this.channels = channels;
		notifyDataSetChanged();
	}

	/**
	 * Requires setChannels to have stored a non-null list first; the new entries go on the end of
	 * that same list object.
	 */
	public void addChannels(ArrayList<MediaInfo> channels) {
		for (MediaInfo channel : channels) {
			this.channels.add(channel);
		}
		notifyDataSetChanged();
	}
	
	public void showOptions(final MediaInfo channel, final int position) {
		final CharSequence[] choices = new CharSequence[] { "View Details",
				"Add as Playlist", "Cancel" };
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(channel.getTitle());
		builder.setCancelable(true);
		builder.setItems(choices, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Index 2, Cancel, has no case and only reaches the dismiss below.
				switch (which) {
				case 0: {
					/**
					 * View channel details
					 */
					Intent intent1 = new Intent("anytube.intent.load.details");
					// Only the position goes into the broadcast; the channel object itself is not
					// attached.
					intent1.putExtra("this.Position", position);
					context.sendBroadcast(intent1);
				}
					break;
				case 1:
					/**
					 * Add channel as playlist
					 */
					PlaylistActions.addPlaylistFromEntry(context, channel);
					break;
				}

				dialog.dismiss();
			}
		});
		builder.show();
	}
}
