/*
 * Shows ItemInfo playlists as rows with a thumbnail, title, channel title and item count, each
 * with an options button. It plugs into BaseViewAdapter with its context, the row layout and a
 * PlaylistViewHolder whose initViews caches views and whose bind fills them. The options dialog
 * either broadcasts a details request by row index or passes the playlist to
 * PlaylistActions.addPlaylist. setPlaylists replaces the held list and addPlaylists appends to it,
 * and each is followed by notifyDataSetChanged.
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
import com.valmetra.musictube.utimate.utils.PlaylistActions;
import com.valmetra.musictube.utimate.utils.TimeUtils;

import java.util.ArrayList;

public class PlaylistAdapter extends BaseViewAdapter {
	private Context context;
	private ArrayList<ItemInfo> playlists;
	private ImageLoader imageLoader;

	public PlaylistAdapter(Context context) {
		this.context = context;
		imageLoader = new ImageLoader(context);
	}

	@Override
	public int getCount() {
		// A null list reads as zero rows.
		return getPlaylists() == null ? 0 : getPlaylists().size();
	}

	@Override
	public Object getItem(int position) {
		return getPlaylists().get(position);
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
		return R.layout.item_playlist;
	}

	@Override
	protected ViewHolder createViewHolder() {
		return new PlaylistViewHolder();
	}

	public ArrayList<ItemInfo> getPlaylists() {
		return playlists;
	}

	public void setPlaylists(ArrayList<ItemInfo> playlists) {
		this.playlists = playlists;
		notifyDataSetChanged();
	}

	/**
	 * Needs a list already set by setPlaylists, since the items are added into that held list.
	 */
	public void addPlaylists(ArrayList<ItemInfo> playlists) {
		for (ItemInfo playlist : playlists) {
			this.playlists.add(playlist);
		}
		notifyDataSetChanged();
	}

	public void showPlaylistOptions(final ItemInfo playlist, final int position) {
		// These indices drive the switch below; "Cancel" falls to the default case and only
		// dismisses the dialog.
		CharSequence[] options = { "View Details", "Add as Playlist", "Cancel" };

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(playlist.getTitle());
		builder.setCancelable(true);
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					Intent intentGo = new Intent("anytube.intent.load.details");
					// Only the row index is sent here, with no playlist id or name.
					intentGo.putExtra("this.Position", position);
					context.sendBroadcast(intentGo);
					break;
				case 1:
					PlaylistActions.addPlaylist(context, playlist);
					break;

				default:
					break;
				}
				dialog.dismiss();
			}
		});
		builder.show();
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
		public void bind(int position) {
			// The playlist is captured here, so the options button acts on the item bound to this
			// row.
			final ItemInfo playlist = getPlaylists().get(position);
			imageLoader.displayImage(playlist.getThumbnailUrl(), thumbnail);
			titleView.setText(playlist.getTitle());
			authorView.setText(playlist.getChannelTitle());
			// After formatCount, a count of 0 or 1 reads as "video" and anything above reads as
			// "videos".
			if (playlist.getItemCount() > 1) {
				videoCountView.setText(TimeUtils.formatCount(playlist.getItemCount()) + " videos");
			} else {
				videoCountView.setText(TimeUtils.formatCount(playlist.getItemCount()) + " video");
			}

			optionButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showPlaylistOptions(playlist, position);
				}
			});
		}
	}

}
