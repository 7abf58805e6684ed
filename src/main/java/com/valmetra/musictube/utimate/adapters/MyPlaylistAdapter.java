/*
 * Lists stored playlists as SongInfo rows, each with a title, a video count and an options button.
 * The button opens a dialog whose choices either broadcast a request to load the playlist's
 * details or pass the playlist and a PlaylistRepository to PlaylistActions to delete or rename it.
 * movePlaylist reorders the list in memory and saves the new order by swapping stored position
 * values through the repository, then broadcasts a playlist refresh. The list given to
 * setPlaylists is held by reference.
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
import com.valmetra.musictube.utimate.model.SongInfo;
import com.valmetra.musictube.utimate.storage.PlaylistRepository;
import com.valmetra.musictube.utimate.utils.PlaylistActions;

import java.util.ArrayList;

public class MyPlaylistAdapter extends BaseViewAdapter {
	private Context context;
	private ArrayList<SongInfo> playlists;
	/**
	 * One repository per adapter, shared by the dialog actions and movePlaylist.
	 */
	private PlaylistRepository playlistDb;

	public MyPlaylistAdapter(Context context) {
		this.context = context;
		playlistDb = new PlaylistRepository(context);
	}

	@Override
	public int getCount() {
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
		return R.layout.item_myplaylist;
	}

	@Override
	protected ViewHolder createViewHolder() {
		return new MyPlaylistViewHolder();
	}

	public ArrayList<SongInfo> getPlaylists() {
		return playlists;
	}

	public void setPlaylists(ArrayList<SongInfo> playlists) {
		this.playlists = playlists;
		notifyDataSetChanged();
	}

	public void showPlaylistOptions(final SongInfo playlist, final int position) {
		// The switch below matches these entries by index, so reordering or inserting an option
		// means changing the case numbers too; the last two entries only close the dialog.
		CharSequence[] options = { "View Details", "Delete", "Rename", "Long Click to Change Order", "Cancel" };

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(true);
		builder.setTitle(playlist.getTitle());
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					Intent intentGo = new Intent("anytube.intent.load.details");
					intentGo.putExtra("this.Position", position);
					// Two positions travel in the intent: the row index as this.Position and the
					// playlist's own stored position as PlaylistId.
					intentGo.putExtra("PlaylistId", playlist.getPosition());
					intentGo.putExtra("PlaylistName", playlist.getTitle());
					context.sendBroadcast(intentGo);
					break;
				case 1:
					PlaylistActions.showDeletePlaylistDialog(context, playlistDb, playlist);
					break;
				case 2:
					PlaylistActions.showRenamePlaylistDialog(context, playlist, playlistDb);
					break;
				case 3:
					break;
				case 4:
					break;
				default:
					break;
				}
				// Every choice, including the ones that do nothing, ends by dismissing the dialog.
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Both positions must be valid indices. Each playlist passed over is saved as it moves, the moved one
	 * is saved once after the loop, and then the list is refreshed.
	 */
	public void movePlaylist(int oldPosition, int newPosition) {
		if (playlists != null && playlists.size() > 0) {
			// Example of moving index 0 to 2, with rows A, B, C holding stored positions 10, 20,
			// 30: A swaps with B (A=20, B=10), then with C (A=30, C=20). After reinsertion the
			// list reads B, C, A with positions 10, 20, 30, so stored order matches list order.
			SongInfo movingPlaylist = playlists.get(oldPosition);
			// Swap stored positions with every playlist passed over
			if (oldPosition > newPosition) {
				for (int i = oldPosition - 1; i >= newPosition; i--) {
					int temp = movingPlaylist.getPosition();
					SongInfo passedPlaylist = playlists.get(i);
					movingPlaylist.setPosition(passedPlaylist.getPosition());
					passedPlaylist.setPosition(temp);
					playlistDb.updateIdByAutoId(passedPlaylist);
				}
			}
			else {
				for (int i = oldPosition + 1; i <= newPosition; i++) {
					int temp = movingPlaylist.getPosition();
					SongInfo passedPlaylist = playlists.get(i);
					movingPlaylist.setPosition(passedPlaylist.getPosition());
					passedPlaylist.setPosition(temp);
					playlistDb.updateIdByAutoId(passedPlaylist);
				}
			}
			playlistDb.updateIdByAutoId(movingPlaylist);
			context.sendBroadcast(new Intent("anytube.intent.refresh.playlist"));
			// The in-memory list is reordered only after every position is saved and the refresh
			// is sent.
			playlists.remove(movingPlaylist);
			playlists.add(newPosition, movingPlaylist);
			notifyDataSetChanged();
		}
	}

	private class MyPlaylistViewHolder implements ViewHolder {
		public TextView titleView;
		public TextView countView;
		public ImageView optionButton;

		@Override
		public void initViews(View row) {
			titleView = (TextView) row.findViewById(R.id.tvName);
			countView = (TextView) row.findViewById(R.id.tvNumberVideo);
			optionButton = (ImageView) row.findViewById(R.id.imgOption);
		}

		@Override
		public void bind(final int position) {

			titleView.setText(playlists.get(position).getTitle());

			// The count is shown without formatting, and 0 or 1 takes the singular.
			if(playlists.get(position).getVideoCount() > 1){
				countView.setText(playlists.get(position).getVideoCount()+" videos");
			}else{
				countView.setText(playlists.get(position).getVideoCount()+" video");
			}


			optionButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The playlist is read from the list when the button is tapped, not captured
					// at bind time.
					showPlaylistOptions(playlists.get(position), position);
				}
			});
		}
	}

}
