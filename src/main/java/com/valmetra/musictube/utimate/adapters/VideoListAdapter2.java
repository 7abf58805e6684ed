/*
 * Lists UltimateVideoEntry items as item_videos rows and opens an options dialog for each row. The
 * list can be replaced with setVideos or extended with addVideos. VideoViewHolder fills each row
 * from getItem, shows a cached label when downloads are on and the hosting activity reports the
 * video as downloaded, and shows an indicator on the entry whose author value matches the stored
 * playing id. The option icon opens a plain or a cached menu, whose choices call PlaylistActions
 * or send broadcast intents. The context must be an activity of the type that matches the player
 * mode, because the holder casts it.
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

public class VideoListAdapter2 extends BaseViewAdapter {

	/**
	 * Backing list, shared by the holders, the play action and addVideos; it stays null until
	 * setVideos is called.
	 */
	private ArrayList<UltimateVideoEntry> videos;
	private Context context;
	private ImageLoader imageLoader;
	private VideoStore videoStore;
	private AppPreferences settings;

	public VideoListAdapter2(Context context) {
		super();
		this.context = context;
		this.imageLoader = new ImageLoader(context);
		this.videoStore = new VideoStore(context);
		this.settings = new AppPreferences(context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter can be attached before any data arrives.
		return getVideos() == null ? 0 : getVideos().size();
	}

	@Override
	public Object getItem(int position) {
		// Throws if the list is null or the position is out of range; getCount keeps callers
		// within bounds.
		return getVideos().get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when items are replaced.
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
		// Keeps the caller's list itself, not a copy.
		this.videos = videos;
		notifyDataSetChanged();
	}

	/**
	 * Appends into the existing list, so setVideos must have been called first or this throws
	 * NullPointerException; the list passed to setVideos is modified in place. It notifies once
	 * after the whole batch rather than per item.
	 */
	public void addVideos(ArrayList<UltimateVideoEntry> videos) {
		for (UltimateVideoEntry video : videos) {
			this.videos.add(video);
		}
		
		notifyDataSetChanged();
	}

	/**
	 * Offers eight choices matched by array index; index 7, Cancel, falls to default. Unlike the
	 * cached menu, there is no delete choice.
	 */
	public void showVideoMenu(final UltimateVideoEntry entry, final int position) {
		final CharSequence[] menu = {"Play","Add to Playlists","Add to Youtube Playlist","Add to Favorite","Video info","Share video","Download ringtone", "Cancel"};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(entry.getVideoId());
		builder.setCancelable(true);
		builder.setItems(menu, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
         	    case 0:
         	    	Intent playIntent = new Intent("anytube.intent.item.clickplay");
         	    	// Sends the full current list plus the tapped index rather than the single
         	    	// entry.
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
         	    	Intent detailIntent = new Intent("anytube.intent.view.video.info");
         	    	detailIntent.putExtra("videoObject", entry);
         			context.sendBroadcast(detailIntent);
         	    	break;
         	    case 5:
         	    	PlaylistActions.shareVideo(context, entry);
        			break;
        			
         	    case 6:
         	    	PlaylistActions.downloadRingtone(context);
        			break;
 
        		default:
        			break;
        		}
        				
                 // Runs after every choice, including Cancel, so a tap always closes the dialog.
                 dialog.dismiss();
            }
         });
         
		builder.show();
		
	}
	
	
	/**
	 * Same as showVideoMenu but with Delete cached file inserted at index 4: Video info moves from
	 * case 4 to 5, Share from 5 to 6 and Download ringtone from 6 to 7.
	 */
	public void showCachedVideoMenu(final UltimateVideoEntry entry, final int position) {
		final CharSequence[] menu = {"Play","Add to Playlists","Add to Youtube Playlist","Add to Favorite", "Delete cached file", "Video info","Share video","Download ringtone", "Cancel"};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(entry.getVideoId());
		builder.setCancelable(true);
		builder.setItems(menu, new DialogInterface.OnClickListener() {
			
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
         	    	// The remove broadcast carries a list, so the entry is wrapped in a
         	    	// one-element list.
         	    	ArrayList<UltimateVideoEntry> listRemove = new ArrayList<UltimateVideoEntry>();
         	    	listRemove.add(entry);
         	    	Intent deleteIntent = new Intent("anytube.intent.remove.file");
         	    	deleteIntent.putParcelableArrayListExtra("listRemove", listRemove);
         			context.sendBroadcast(deleteIntent);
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
			gifView = (UltimateGifImageView)convertView.findViewById(R.id.imgGif);

		}

		@Override
		public void bind(final int position) {
			// Goes through getItem, so the list must be non-null for any position being bound.
			final UltimateVideoEntry entry = (UltimateVideoEntry) getItem(position);

			imageLoader.displayImage(entry.getThumbnailUrl(), thumbView);
			nameView.setText(entry.getVideoId());
			authorView.setText(entry.getTitle());
			// Only a default; every branch below overwrites it.
			cacheView.setText("Cached");
			// The duration and view-count texts come from the entry's position and timestamp
			// values formatted by TimeUtils.
			durationView.setText(TimeUtils.formatSeconds(entry.getPosition()));
			viewCountView.setText("Views :" + TimeUtils.formatCount(entry.getTimestamp()));
			
			// The hosting activity depends on the player mode: 1 is the stream activity, 2 the search activity
			if(settings.getIsEnablePlayer() == 1 && settings.getIsDown() == 1){
         	      
   	        	// Here the context must be an UltimateStreamActivity or the cast throws
   	        	// ClassCastException.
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
				// Any other mode, or downloads off, leaves the label empty.
				cacheView.setText("");
			}
			
			// getAuthor must not return null here or equals throws; only the matching row shows
			// the indicator.
			if(entry.getAuthor().equals(settings.getIdPlaying()) ){
				gifView.setVisibility(View.VISIBLE);
			}else{
				gifView.setVisibility(View.GONE);	
			}
			// Rebinding replaces the listener, so a recycled view acts on its current entry and
			// position.
			optionView.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// The cast and download check run before the getIsDown test, so in mode 1 the
					// context must be an UltimateStreamActivity even when downloads are off.
					if(settings.getIsEnablePlayer() == 1 && ((UltimateStreamActivity) context).isVideoDownloaded(entry.getAuthor()) && settings.getIsDown() == 1){
	         			
	         			showCachedVideoMenu(entry, position);
	         			
	         		}else if(settings.getIsEnablePlayer() == 2 && ((UltimateSearchActivity) context).isVideoDownloaded(entry.getAuthor()) && settings.getIsDown() == 1){
	         			
	         			showCachedVideoMenu(entry, position);
	         			
	         		}else{
	         			
	         			// Any other mode, or an entry that is not downloaded, gets the menu
	         			// without the cached-file choice.
	         			showVideoMenu(entry, position);
	         		}
					
				}

			});
			

		}

	}

}
