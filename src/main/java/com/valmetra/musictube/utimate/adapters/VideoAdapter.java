/*
 * Shows UltimateVideoEntry rows, each with a thumbnail, two text lines, duration, view count, a
 * cached mark and an animated marker on the entry now playing. Each row's options button opens one
 * of two dialogs, chosen by the player setting and by whether the hosting activity reports the
 * entry as downloaded. Their actions send broadcasts, call PlaylistActions or write entries
 * through VideoStore. The entry rating serves as both the stored order and the history flag:
 * moveEntry swaps ratings to reorder entries and saves each one it touches, and the delete actions
 * set the rating to zero. The context must be the activity type the player setting names, because
 * bind and the option button cast it.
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

public class VideoAdapter extends BaseViewAdapter implements OnClickListener
{
	private Context context;
	private ArrayList<UltimateVideoEntry> entries;
	/**
	 * The store is shared by the history delete actions, the playlist chooser and moveEntry.
	 */
	private VideoStore historyDb;
	private ImageLoader imageLoader;
	/**
	 * Queried on every bind and every options tap for the player mode, the download flag and the
	 * playing id.
	 */
	private AppPreferences settings;
	@Override
	public Object getItem(int position) {
		return getEntry(position);
	}

	public VideoAdapter(Context context)
	{
		this.context = context;
		imageLoader = new ImageLoader(context);
		historyDb = new VideoStore(context);
		settings = new AppPreferences(context);
	}

	@Override
	public int getCount() {
		// A null list reads as zero rows.
		return getEntries() == null ? 0 : getEntries().size();
	}

	public UltimateVideoEntry getEntry(int position) {
		return getEntries().get(position);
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

	public ArrayList<UltimateVideoEntry> getEntries() {
		return entries;
	}

	public void setEntries(ArrayList<UltimateVideoEntry> entries) {
		this.entries = entries;
		notifyDataSetChanged();
	}

	public void showOptionsDialog(final UltimateVideoEntry entry, final int position) {
		// The switch case numbers follow this order. The cache dialog inserts "Delete cached file"
		// at 6 and shifts every later case by one, so each list must stay matched with its own
		// switch.
		CharSequence[] items = { "Play", "Add to Playlists", "Add to Youtube Playlist", "Add to Favorite", "Delete from History",
				"Delete all from History", "Video info", "Share video", "Download ringtone", "Long Click to Change Order", "Cancel" };

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(entry.getVideoId());
		builder.setCancelable(true);
		builder.setItems(items, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				switch (which) {
				case 0:
					Intent play = new Intent("anytube.intent.item.clickplay");
					// Play sends the full entry list and the tapped index rather than the single
					// entry.
					play.putParcelableArrayListExtra("listPlay", entries);
					play.putExtra("this.Position", position);
					context.sendBroadcast(play);
					break;
				case 1:
					PlaylistActions.showPlaylistChooser(context, entry, historyDb);
					break;
				case 2:
					Intent addYoutubeVideo = new Intent("anytube.intent.add.video.account");
					addYoutubeVideo.putExtra("videoObject", entry);
					context.sendBroadcast(addYoutubeVideo);
					break;
				case 3:
					PlaylistActions.addToFavorites(context, entry);
					break;
				case 4:
					// Resetting the rating changes the entry held in the list too.
					// A rating of zero is what this adapter writes to mark an entry as removed
					// from history.
					entry.setRating(0);
					historyDb.updateHistory(entry);
					context.sendBroadcast(new Intent("anytube.intent.refresh.history"));
					break;
				case 5:
					// Every entry now in the adapter gets rating zero and is saved one at a time;
					// a single refresh broadcast follows the loop.
					for (UltimateVideoEntry shownEntry : getEntries()) {
						shownEntry.setRating(0);
						historyDb.updateHistory(shownEntry);
					}
					context.sendBroadcast(new Intent("anytube.intent.refresh.history"));
					break;
				case 6:
					Intent videoInfo = new Intent("anytube.intent.view.video.info");
					videoInfo.putExtra("videoObject", entry);
					context.sendBroadcast(videoInfo);
					break;
				case 7:
					PlaylistActions.shareVideo(context, entry);
					break;
				case 8:
					// The ringtone option passes only the context, not the entry.
					PlaylistActions.openSongSearch(context);
					break;
				case 9:
					break;
				case 10:
					break;
				default:
					break;
				}
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	public void showOptionsDialogWithCache(final UltimateVideoEntry entry, final int position) {
		// Offers the same actions as showOptionsDialog plus cached-file removal at index 6, so
		// options 7 to 9 here match 6 to 8 there.
		CharSequence[] items = { "Play", "Add to Playlists","Add to Youtube Playlist", "Add to Favorite", "Delete from History",
				"Delete all from History","Delete cached file", "Video info", "Share video", "Download ringtone", "Long Click to Change Order", "Cancel" };

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(entry.getVideoId());
		builder.setCancelable(true);
		builder.setItems(items, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				switch (which) {
				case 0:
					Intent play = new Intent("anytube.intent.item.clickplay");
					play.putParcelableArrayListExtra("listPlay", entries);
					play.putExtra("this.Position", position);
					context.sendBroadcast(play);
					break;
				case 1:
					PlaylistActions.showPlaylistChooser(context, entry, historyDb);
					break;
				case 2:
					Intent addYoutubeVideo = new Intent("anytube.intent.add.video.account");
					addYoutubeVideo.putExtra("videoObject", entry);
					context.sendBroadcast(addYoutubeVideo);
					break;
				case 3:
					PlaylistActions.addToFavorites(context, entry);
					break;
				case 4:
					entry.setRating(0);
					historyDb.updateHistory(entry);
					context.sendBroadcast(new Intent("anytube.intent.refresh.history"));
					break;
				case 5:
					for (UltimateVideoEntry shownEntry : getEntries()) {
						shownEntry.setRating(0);
						historyDb.updateHistory(shownEntry);
					}
					context.sendBroadcast(new Intent("anytube.intent.refresh.history"));
					break;
				case 6:
					// The removal broadcast carries a list, so the single entry is wrapped in a
					// one-element list.
					ArrayList<UltimateVideoEntry> listEntry = new ArrayList<UltimateVideoEntry>();
					listEntry.add(entry);
					Intent removeFile = new Intent("anytube.intent.remove.file");
					removeFile.putParcelableArrayListExtra("listRemove", listEntry);
					context.sendBroadcast(removeFile);
					break;
				case 7:
					Intent videoInfo = new Intent("anytube.intent.view.video.info");
					videoInfo.putExtra("videoObject", entry);
					context.sendBroadcast(videoInfo);
					break;
				case 8:
					PlaylistActions.shareVideo(context, entry);
					break;
				case 9:
					PlaylistActions.openSongSearch(context);
					break;
				case 10:
					break;
				default:
					break;
				}
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Both positions must be valid indices into entries; a null or empty list does nothing.
	 */
	public void moveEntry(int oldPosition, int newPosition) {
		if (entries != null && entries.size() > 0) {
			UltimateVideoEntry movingEntry = entries.get(oldPosition);
			// The rating holds the stored order: swap it with every entry passed over
			if (oldPosition > newPosition) {
				// Bubbles movingEntry's rating step by step. Moving from 3 to 1 swaps with index 2 and
				// then index 1, so movingEntry ends with index 1's old rating and each passed entry
				// shifts by one slot.
				for (int i = oldPosition - 1; i >= newPosition; i--) {
					int temp = movingEntry.getRating();
					UltimateVideoEntry passedEntry = entries.get(i);
					movingEntry.setRating(passedEntry.getRating());
					passedEntry.setRating(temp);
					historyDb.updateHistory(passedEntry);
				}
			}
			else {
				// Moving down mirrors the loop above: moving 1 to 3 swaps with index 2 and then
				// index 3, so movingEntry ends with index 3's old rating.
				for (int i = oldPosition + 1; i <= newPosition; i++) {
					int temp = movingEntry.getRating();
					UltimateVideoEntry passedEntry = entries.get(i);
					movingEntry.setRating(passedEntry.getRating());
					passedEntry.setRating(temp);
					historyDb.updateHistory(passedEntry);
				}
			}
			// Written last, after all the swaps, because movingEntry's final rating is only known once
			// the loop ends.
			historyDb.updateHistory(movingEntry);
			// The refresh broadcast goes out before the in-memory list is reordered and redrawn.
			context.sendBroadcast(new Intent("anytube.intent.refresh.history"));
			// remove(Object) takes out the first element equal to movingEntry, then reinserts it at
			// newPosition.
			entries.remove(movingEntry);
			entries.add(newPosition, movingEntry);
			notifyDataSetChanged();
		}
	}
	private class VideoViewHolder implements ViewHolder {
		public TextView titleView;
		public TextView authorView;
		public TextView durationView;
		public TextView cacheView;
		public TextView viewCountView;
		/**
		 * The animated marker shows only on the row whose getAuthor value equals the playing id.
		 */
		public UltimateGifImageView gifView;
		public ImageView optionButton, thumbnail;

		@Override
		public void initViews(View row) {
			optionButton = (ImageView) row.findViewById(R.id.imgOption);
			thumbnail = (ImageView) row.findViewById(R.id.imgThumb);
			titleView = (TextView) row.findViewById(R.id.tvName);
			authorView = (TextView) row.findViewById(R.id.tvAuthor);
			durationView = (TextView) row.findViewById(R.id.tvDuration);
			cacheView = (TextView) row.findViewById(R.id.tvCache);
			viewCountView = (TextView) row.findViewById(R.id.tvViewcount);
			gifView = (UltimateGifImageView) row.findViewById(R.id.imgGif);
		}

		@Override
		public void bind(int position) {

			final UltimateVideoEntry entry = getEntries().get(position);

			imageLoader.displayImage(entry.getThumbnailUrl(), thumbnail);
			titleView.setText(entry.getVideoId());
			authorView.setText(entry.getTitle());
			// getPosition is formatted as seconds for the duration, and getTimestamp as a count
			// for the views label.
			durationView.setText(TimeUtils.formatSeconds(entry.getPosition()));
			viewCountView.setText("Views :"+TimeUtils.formatCount(entry.getTimestamp()));
			// This default text is overwritten by every branch below.
			cacheView.setText("Cached");
			// The cached mark depends on which player activity hosts the list
			if(settings.getIsEnablePlayer() == 1){
				// In mode 1 the mark needs the download flag at 1 and UltimateStreamActivity
				// reporting the getAuthor value as downloaded. Mode 2 below does the same with
				// UltimateSearchActivity, and any other mode leaves the mark empty.
				if(settings.getIsDown() == 1){
					if(((UltimateStreamActivity) context).isVideoDownloaded(entry.getAuthor())){
						cacheView.setText("Cached");
					}else{
						cacheView.setText("");
					}
					
				}else{
					cacheView.setText("");
				}
			}else if(settings.getIsEnablePlayer() == 2){
				if(settings.getIsDown() == 1){
					if(((UltimateSearchActivity) context).isVideoDownloaded(entry.getAuthor())){
						cacheView.setText("Cached");
					}else{
						cacheView.setText("");
					}
				}else{
					cacheView.setText("");
				}
			}else{
				cacheView.setText("");
			}
			
			
			// getAuthor must be non-null here, since equals is called on it.
			if(entry.getAuthor().equals(settings.getIdPlaying())){
				gifView.setVisibility(View.VISIBLE);
			}else{
				gifView.setVisibility(View.GONE);
			}
			optionButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(settings.getIsEnablePlayer() == 1){
						// The cache dialog needs both a downloaded file and a download flag of 1,
						// so with the flag at 0 even a downloaded entry opens the plain dialog.
						// The downloaded check runs first, so the cast happens whatever the flag
						// is.
						if(((UltimateStreamActivity) context).isVideoDownloaded(entry.getAuthor()) && settings.getIsDown()==1){
							
							showOptionsDialogWithCache(entry, position);
							
						}else{
							
							showOptionsDialog(entry, position);
						}
						
					}else if(settings.getIsEnablePlayer() == 2){
						if(((UltimateSearchActivity) context).isVideoDownloaded(entry.getAuthor()) && settings.getIsDown()==1){
							
							showOptionsDialogWithCache(entry, position);
							
						}else{
							
							showOptionsDialog(entry, position);
						}
						
					}else{
						// Modes other than 1 and 2 never offer the cached-file option.
						showOptionsDialog(entry, position);
					}
					
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		
	}

}
