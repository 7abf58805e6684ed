/*
 * Shows a list of UltimateVideoEntry items as rows of the item_videos layout and opens an options
 * dialog for each row. setVideos replaces the backing list and refreshes the view. VideoViewHolder
 * reads entries through getItem, fills the thumbnail and text views, and marks each row as cached
 * or currently playing using AppPreferences. Tapping a row's option icon opens one of two menus;
 * the cached menu adds a delete-cached-file choice. Each choice either calls PlaylistActions or
 * sends a broadcast intent carrying the entry or the whole list. The context must be an activity
 * of the type that matches the player mode, because the holder casts it.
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

public class PlaylistVideoAdapter extends BaseViewAdapter {

	/**
	 * Backing list, shared by the row holders and the play action; it stays null until setVideos
	 * is called.
	 */
	private ArrayList<UltimateVideoEntry> videos;
	private Context context;
	/**
	 * The loader, store and preferences are created once per adapter from the constructor's
	 * context and reused for every row.
	 */
	private ImageLoader imageLoader;
	private VideoStore videoStore;
	private AppPreferences settings;

	public PlaylistVideoAdapter(Context context) {
		super();
		this.context = context;
		this.imageLoader = new ImageLoader(context);
		this.videoStore = new VideoStore(context);
		this.settings = new AppPreferences(context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view can be attached before setVideos is ever
		// called.
		return getVideos() == null ? 0 : getVideos().size();
	}

	@Override
	public Object getItem(int position) {
		// Throws if the list is null or the position is out of range; getCount keeps callers
		// within 0 to size-1.
		return getVideos().get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so an id refers to a different entry once the list is
		// replaced.
		return position;
	}

	@Override
	protected Context getContext() {
		return this.context;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.item_videos;
	}

	@Override
	protected ViewHolder createViewHolder() {
		return new VideoViewHolder();
	}

	public ArrayList<UltimateVideoEntry> getVideos() {
		return videos;
	}

	public void setVideos(ArrayList<UltimateVideoEntry> videos) {
		// Keeps a reference to the caller's list rather than a copy, and the notify that follows
		// makes the rows rebind against it.
		this.videos = videos;
		notifyDataSetChanged();
	}
	
	/**
	 * Offers nine choices whose array index is the switch case; index 8, Cancel, falls to default
	 * and only closes the dialog.
	 */
	public void showPlaylistMenu(final UltimateVideoEntry entry, final int position) {
		final CharSequence[] menu = {"Play","Add to Playlists","Add to Youtube Playlist", "Add to Favorite", "Delete from Playlist","Video info","Share video","Download ringtone",
         		"Cancel"};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(entry.getVideoId());
		builder.setCancelable(true);
		builder.setItems(menu, new DialogInterface.OnClickListener() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
         	    case 0:
         	    	// Sends the full current list plus the tapped index rather than the single
         	    	// entry.
         	    	Intent playIntent = new Intent("anytube.intent.item.clickplay");
         	    	playIntent.putParcelableArrayListExtra("listPlay", videos);
         	    	playIntent.putExtra("this.Position", position);
         			context.sendBroadcast(playIntent);
         	    	break;
         	    case 1:
         	    	PlaylistActions.addToPlaylist(context, entry, videoStore);
         	    	break;
         	    case 2:
         	    	Intent addAccountplaylist = new Intent("anytube.intent.add.video.account");
         	    	addAccountplaylist.putExtra("videoObject", entry);
         	    	context.sendBroadcast(addAccountplaylist);
         	    	break;
         	    case 3:
         	    	PlaylistActions.addToFavorite(context, entry);
         	    	break;
         	    case 4:
         	    	PlaylistActions.deleteFromPlaylist(context, entry);
         	    	break;
         	    case 5:
         	    	Intent detailIntent = new Intent("anytube.intent.view.video.info");
         	    	detailIntent.putExtra("videoObject", entry);
         			context.sendBroadcast(detailIntent);
         	    	break;
         	    case 6:
         	    	PlaylistActions.shareVideo(context, entry);
        			break;
        			
         	    case 7:
         	    	PlaylistActions.downloadRingtone(context);
        			break;
        		default:
        			break;
        		}
        				
                 // Runs after every choice, including Cancel and any unmatched index, so a tap
                 // always closes the dialog.
                 dialog.dismiss();
            }
         });
         
		builder.show();
		
	}
	
	/**
	 * Same as showPlaylistMenu but with Delete cached file inserted at index 4, which shifts every
	 * later item by one: Video info is case 6 here but case 5 in the plain menu, so labels and
	 * cases must be edited together.
	 */
	public void showCachedPlaylistMenu(final UltimateVideoEntry entry, final int position) {
		final CharSequence[] menu = {"Play","Add to Playlists","Add to Youtube Playlist","Add to Favorite", "Delete cached file", "Delete from Playlist","Video info","Share video","Download ringtone","Cancel"};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(entry.getVideoId());
		builder.setCancelable(true);
		builder.setItems(menu, new DialogInterface.OnClickListener() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
         	    case 0:
         	    	Intent playIntent = new Intent("anytube.intent.item.clickplay");
         	    	playIntent.putParcelableArrayListExtra("listPlay", videos);
         	    	playIntent.putExtra("this.Position", position);
         			context.sendBroadcast(playIntent);
         	    	break;
         	    case 1:
         	    	PlaylistActions.addToPlaylist(context, entry, videoStore);
         	    	break;
         	    case 2:
         	    	Intent addAccountplaylist = new Intent("anytube.intent.add.video.account");
         	    	addAccountplaylist.putExtra("videoObject", entry);
         	    	context.sendBroadcast(addAccountplaylist);
         	    	break;
         	    case 3:
         	    	PlaylistActions.addToFavorite(context, entry);
         	    	break;
         	    case 4:  	        	    	
         	    	// The remove broadcast carries a list, so the single entry is wrapped in a
         	    	// one-element list.
         	    	ArrayList<UltimateVideoEntry> listRemove = new ArrayList<UltimateVideoEntry>();
         	    	listRemove.add(entry);
         	    	Intent deleteIntent = new Intent("anytube.intent.remove.file");
         	    	deleteIntent.putParcelableArrayListExtra("listRemove", listRemove);
         			context.sendBroadcast(deleteIntent);
        			break;
         	    case 5:
         	    	PlaylistActions.deleteFromPlaylist(context, entry);
         	    	break;
         	    case 6:
         	    	Intent detailIntent = new Intent("anytube.intent.view.video.info");
         	    	detailIntent.putExtra("videoObject", entry);
         			context.sendBroadcast(detailIntent);
         	    	break;
         	    case 7:
         	    	PlaylistActions.shareVideo(context, entry);
        			break;
         	    case 8:
         	    	PlaylistActions.downloadRingtone(context);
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
	 * Holds the views of one row; initViews looks them up once and bind fills them for a given
	 * position.
	 */
	private class VideoViewHolder implements ViewHolder {

		public ImageView thumbView;
		public ImageView optionView;
		public TextView nameView;
		public TextView authorView;
		public TextView durationView;
		public TextView viewCountView;
		public TextView cacheView;
		public UltimateGifImageView gifView;

		@Override
		public void initViews(View convertView) {
			
			optionView = (ImageView) convertView.findViewById(R.id.imgOption);
			thumbView = (ImageView) convertView.findViewById(R.id.imgThumb);
			nameView = (TextView) convertView.findViewById(R.id.tvName);
			authorView = (TextView) convertView.findViewById(R.id.tvAuthor);
			durationView = (TextView) convertView.findViewById(R.id.tvDuration);
			cacheView = (TextView) convertView.findViewById(R.id.tvCache);
			viewCountView = (TextView) convertView.findViewById(R.id.tvViewcount);
			gifView = (UltimateGifImageView) convertView.findViewById(R.id.imgGif);

		}

		@Override
		public void bind(final int position) {
			// Goes through getItem, so the backing list must be non-null for any position being
			// bound.
			final UltimateVideoEntry entry = (UltimateVideoEntry) getItem(position);

			imageLoader.displayImage(entry.getThumbnailUrl(), thumbView);
			nameView.setText(entry.getVideoId());
			authorView.setText(entry.getTitle());
			// Only a default; every branch of the player-mode check below overwrites it.
			cacheView.setText("Cached");
			// The duration and view-count texts come from the entry's position and timestamp
			// values formatted by TimeUtils.
			durationView.setText(TimeUtils.formatSeconds(entry.getPosition()));
			viewCountView.setText("Views :" + TimeUtils.formatCount(entry.getTimestamp()));
			
			// The hosting activity depends on the player mode: 1 is the stream activity, 2 the search activity
			if(settings.getIsEnablePlayer() == 1 && settings.getIsDown() == 1){
         	      
   	        	// Here the context must be an UltimateStreamActivity or the cast throws
   	        	// ClassCastException; the entry's author value is the key for the download check.
   	        	if(((UltimateStreamActivity) context).isVideoDownloaded(entry.getAuthor())){
   	        		cacheView.setText("Cached");
   	        	}else{
   	        		cacheView.setText("");
   	        	}
			}else if(settings.getIsEnablePlayer() == 2 && settings.getIsDown() == 1){
         	      
   	        	if(((UltimateSearchActivity) context).isVideoDownloaded(entry.getAuthor())){
   	        		cacheView.setText("Cached");
   	        	}else{
   	        		cacheView.setText("");
   	        	}
			}else{
				// Any other player mode, or downloads switched off, leaves the cache label empty.
				cacheView.setText("");
			}
			
			// Shows the animated indicator only on the row whose author value equals the stored
			// playing id; getAuthor must not return null or equals throws.
			if(entry.getAuthor().equals(settings.getIdPlaying()) ){
				gifView.setVisibility(View.VISIBLE);
			}else{
				gifView.setVisibility(View.GONE);	
			}
			// A new listener is set on every bind, replacing the one left from the view's previous
			// row, so a recycled view opens the menu for its current entry.
			optionView.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					
					// The cast and download check run before the getIsDown test, so in mode 1 the
					// context must be an UltimateStreamActivity even when downloads are off.
					if(settings.getIsEnablePlayer() == 1 && ((UltimateStreamActivity) context).isVideoDownloaded(entry.getAuthor()) && settings.getIsDown() == 1){
	         			
	         			showCachedPlaylistMenu(entry, position);
	         			
	         		}else if(settings.getIsEnablePlayer() == 2 && ((UltimateSearchActivity) context).isVideoDownloaded(entry.getAuthor()) && settings.getIsDown() == 1){
	         			
	         			showCachedPlaylistMenu(entry, position);
	         			
	         		}else{
	         			
	         			// Any other mode, or an entry that is not downloaded, gets the menu
	         			// without the cached-file choice.
	         			showPlaylistMenu(entry, position);
	         		}
					
				}

			});
			

		}

	}

}
