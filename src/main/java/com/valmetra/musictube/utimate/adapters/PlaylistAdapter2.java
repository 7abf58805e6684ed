/*
 * Binds a list of ItemInfo playlists to rows of item_playlist, each showing a thumbnail, title,
 * channel title and video count. The list starts null and is replaced by setItems or extended by
 * addItems, and both refresh the view. Each row's option button opens a dialog whose first three
 * choices become broadcasts.
 */
package com.valmetra.musictube.utimate.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmetra.musictube.ultimate.R;
import com.valmetra.musictube.utimate.model.ItemInfo;
import com.valmetra.musictube.utimate.utils.ImageLoader;
import com.valmetra.musictube.utimate.utils.TimeUtils;

import java.util.ArrayList;

/**
 * Adapter for the signed-in account's own YouTube playlists (selected = private). Its row menu does not change a
 * playlist itself: it broadcasts the row's index to PlaylistFragment2, which holds the account
 * helper.
 */
public class PlaylistAdapter2 extends BaseViewAdapter {
	private Context context;
	/**
	 * Null until setItems or addItems; getCount treats null as an empty list. setItems keeps the
	 * caller's list object, so addItems appends into that same list.
	 */
	private ArrayList<ItemInfo> items;
	private ImageLoader imageLoader;

	public PlaylistAdapter2(Context context) {
		this.context = context;
		imageLoader = new ImageLoader(context);
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		// Valid only for positions below getCount, and with no list set there are none.
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, so ids change whenever the list is replaced.
		return position;
	}

	@Override
	protected Context getContext() {
		return context;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.item_playlist;
	}

	@Override
	protected ViewHolder createViewHolder() {
		return new PlaylistViewHolder();
	}

	public void setItems(ArrayList<ItemInfo> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	/**
	 * Appends the next page to the list that was set.
	 */
	public void addItems(ArrayList<ItemInfo> moreItems) {
		if (items == null) {
			items = new ArrayList<ItemInfo>();
		}
		// moreItems must not be null, or addAll throws.
		items.addAll(moreItems);
		notifyDataSetChanged();
	}

	public void showPlaylistOptions(final ItemInfo playlist, final int position) {
		// The case numbers below match these option indices.
		CharSequence[] options = { "View Details", "Edit", "Delete", "Cancel" };

		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(playlist.getTitle());
		dialog.setCancelable(true);
		dialog.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Stays null for index 3 ("Cancel") and any other value, so those choices only
				// close the dialog.
				String action = null;
				switch (which) {
				case 0:
					action = "anytube.intent.load.details";
					break;
				case 1:
					action = "anytube.intent.edit.youtube.playlist";
					break;
				case 2:
					action = "anytube.intent.delete.youtube.playlist";
					break;
				default:
					break;
				}
				if (action != null) {
					Intent intent = new Intent(action);
					// The row position captured at bind time, an index into this adapter's list.
					intent.putExtra("this.Position", position);
					context.sendBroadcast(intent);
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private class PlaylistViewHolder implements ViewHolder {
		public TextView titleView;
		public TextView authorView;
		public TextView videoCountView;
		public ImageView optionButton, thumbnail;

		@Override
		public void initViews(View row) {
			optionButton = (ImageView) row.findViewById(R.id.imgOption);
			thumbnail = (ImageView) row.findViewById(R.id.imgThumb);
			titleView = (TextView) row.findViewById(R.id.tvName);
			authorView = (TextView) row.findViewById(R.id.tvAuthor);
			videoCountView = (TextView) row.findViewById(R.id.tvNumberVideo);
		}

		@Override
		public void bind(final int position) {
			final ItemInfo playlist = items.get(position);
			imageLoader.displayImage(playlist.getThumbnailUrl(), thumbnail);
			titleView.setText(playlist.getTitle());
			authorView.setText(playlist.getChannelTitle());
			// The word is plural only above one: 0 and 1 both take " video", while 3 gives the
			// formatted 3 followed by " videos".
			String count = TimeUtils.formatCount(playlist.getItemCount()) + (playlist.getItemCount() > 1 ? " videos" : " video");
			// Selected playlists get " - Private" after the count.
			videoCountView.setText(playlist.isSelected() ? count + " - Private" : count);

			// Replaced on each bind, so the listener holds the playlist and position from the
			// latest bind.
			optionButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showPlaylistOptions(playlist, position);
				}
			});
		}
	}

}
