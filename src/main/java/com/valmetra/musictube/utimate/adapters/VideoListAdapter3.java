/*
 * Shows a list of videos as rows and gives each row an options menu, in a flatter form than the
 * playlist adapter: no playlist name is kept and there is no delete-from-playlist action.
 * setVideos or addVideos fills the list. VideoViewHolder binds each row and sets the cache label
 * from the activity behind the context. The option button opens either a plain dialog or a cached
 * dialog that adds a delete-file item. Each dialog maps the tapped index to a broadcast or a
 * PlaylistActions call.
 */
package com.valmetra.musictube.utimate.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmetra.musictube.ultimate.R;
import com.valmetra.musictube.utimate.UltimateSearchActivity;
import com.valmetra.musictube.utimate.UltimateStreamActivity;
import com.valmetra.musictube.utimate.UltimateVideoEntry;
import com.valmetra.musictube.utimate.AppPreferences;
import com.valmetra.musictube.utimate.storage.VideoStore;
import com.valmetra.musictube.utimate.utils.ImageLoader;
import com.valmetra.musictube.utimate.utils.PlaylistActions;
import com.valmetra.musictube.utimate.utils.TimeUtils;
import com.valmetra.musictube.utimate.utils.UltimateGifImageView;

import java.util.ArrayList;

public class VideoListAdapter3 extends BaseViewAdapter {
    private Context context;
    /**
     * Null until setVideos runs. This list is the one addVideos appends to and the one sent in
     * Play broadcasts.
     */
    private ArrayList<UltimateVideoEntry> videos;

    private ImageLoader imageLoader;
    private VideoStore videoStore;
    private AppPreferences settings;

    /**
     * The context has to be an activity, since dialogs are built on it and bind casts it to an
     * activity type. The helpers are created once per adapter.
     */
    public VideoListAdapter3(Context context) {
        this.context = context;
        this.imageLoader = new ImageLoader(context);
        this.videoStore = new VideoStore(context);
        this.settings = new AppPreferences(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be attached before data arrives.
        return getVideos() == null ? 0 : getVideos().size();
    }

    @Override
    public Object getItem(int i) {
        return getVideos().get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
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
    protected BaseViewAdapter.ViewHolder createViewHolder() {
        return new VideoViewHolder();
    }


    public ArrayList<UltimateVideoEntry> getVideos() {
        return videos;
    }

    /**
     * Keeps the caller's list reference and refreshes the rows. Unlike the playlist adapter, no
     * name is stored.
     */
    public void setVideos(ArrayList<UltimateVideoEntry> videos) {
        this.videos = videos;

        notifyDataSetChanged();
    }

    /**
     * A non-null list must already be set through setVideos. Entries go on the end, followed by
     * one refresh.
     */
    public void addVideos(ArrayList<UltimateVideoEntry> videos) {
        for (UltimateVideoEntry video : videos) {
            this.videos.add(video);
        }

        notifyDataSetChanged();
    }

    /**
     * Menu for an entry not treated as cached. The index of the tapped label is the switch case.
     */
    public void showOptionsDialog(final UltimateVideoEntry entry, final int position) {
        final CharSequence[] items = {"Play","Add to Playlists","Add to Youtube Playlist", "Add to Favorite", "Share video","Download ringtone", "Cancel"};

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setTitle(entry.getVideoId());
        builder.setCancelable(true);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        // Sends the full current list and the tapped position, so playback can
                        // start at this row.
                        Intent intent = new Intent("anytube.intent.item.clickplay");
                        intent.putParcelableArrayListExtra("listPlay", videos);
                        intent.putExtra("this.Position", position);
                        context.sendBroadcast(intent);
                        break;
                    case 1:
                        PlaylistActions.showPlaylistChooser(context, entry, videoStore);
                        break;
                    case 2:
                        Intent intent1 = new Intent("anytube.intent.add.video.account");
                        intent1.putExtra("videoObject", entry);
                        context.sendBroadcast(intent1);
                        break;
                    case 3:
                        PlaylistActions.addToFavorites(context, entry);
                        break;
                    case 4:
                        PlaylistActions.shareVideo(context, entry);
                        break;
                    // Index 5 has the label "Download ringtone" and calls openSongSearch. Index 6,
                    // "Cancel", reaches default.
                    case 5:
                        PlaylistActions.openSongSearch(context);
                        break;
                    default:
                        break;
                }

                // The dialog is dismissed after any choice, Cancel included.
                dialog.dismiss();
            }
        });

        builder.show();
    }
    /**
     * Adds "Delete cached file" at index 4, which moves "Share video" to 5, "Download ringtone" to
     * 6 and "Cancel" to 7.
     */
    public void showCachedOptionsDialog(final UltimateVideoEntry entry, final int position) {
        final CharSequence[] items = {"Play","Add to Playlists","Add to Youtube Playlist", "Add to Favorite","Delete cached file", "Share video","Download ringtone", "Cancel"};

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setTitle(entry.getVideoId());
        builder.setCancelable(true);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        Intent intent = new Intent("anytube.intent.item.clickplay");
                        intent.putParcelableArrayListExtra("listPlay", videos);
                        intent.putExtra("this.Position", position);
                        context.sendBroadcast(intent);
                        break;
                    case 1:
                        PlaylistActions.showPlaylistChooser(context, entry, videoStore);
                        break;
                    case 2:
                        Intent intent1 = new Intent("anytube.intent.add.video.account");
                        intent1.putExtra("videoObject", entry);
                        context.sendBroadcast(intent1);
                        break;
                    case 3:
                        PlaylistActions.addToFavorites(context, entry);
                        break;
                    case 4:
                        // A single-item list is built because the remove-file broadcast carries
                        // its entries as a list extra.
                        ArrayList<UltimateVideoEntry> listRemove = new ArrayList<>();
                        listRemove.add(entry);
                        Intent intent2 = new Intent("anytube.intent.remove.file");
                        intent2.putParcelableArrayListExtra("listRemove", listRemove);
                        context.sendBroadcast(intent2);
                        break;
                    case 5:
                        PlaylistActions.shareVideo(context, entry);
                        break;
                    case 6:
                        PlaylistActions.openSongSearch(context);
                        break;
                    default:
                        break;
                }

                dialog.dismiss();
            }
        });

        builder.show();
    }

    private class VideoViewHolder implements BaseViewAdapter.ViewHolder {

        public ImageView optionButton;
        public ImageView thumbView;
        public TextView nameView;
        public TextView authorView;
        public TextView durationView;
        public TextView cacheView;
        public TextView viewCountView;
        public UltimateGifImageView gifView;

        @Override
        public void initViews(View view) {
            // Each id must be present in item_videos, otherwise bind works with a null view.
            optionButton = (ImageView) view.findViewById(R.id.imgOption);
            thumbView = (ImageView) view.findViewById(R.id.imgThumb);
            nameView = (TextView) view.findViewById(R.id.tvName);
            authorView = (TextView) view.findViewById(R.id.tvAuthor);
            durationView = (TextView) view.findViewById(R.id.tvDuration);
            cacheView = (TextView) view.findViewById(R.id.tvCache);
            viewCountView = (TextView) view.findViewById(R.id.tvViewcount);
            gifView = (UltimateGifImageView) view.findViewById(R.id.imgGif);
        }

        @Override
        public void bind(final int position) {
            // The entry is final so the click listener can capture it.
            final UltimateVideoEntry entry = (UltimateVideoEntry) getItem(position);

            imageLoader.display(entry.getThumbnailUrl(), thumbView);
            nameView.setText(entry.getVideoId());
            authorView.setText(entry.getTitle());
            // This placeholder is overwritten on every path of the cache check that follows.
            cacheView.setText("Cached");
            durationView.setText(TimeUtils.formatSeconds(entry.getPosition()));
            viewCountView.setText("Views :"+TimeUtils.formatCount(entry.getTimestamp()));

            //check cache
            if (settings.getIsEnablePlayer() == 1 && settings.getIsDown()==1) {
                // Mode 1 with getIsDown 1 requires the context to be an UltimateStreamActivity.
                // The label reads "Cached" only if that activity reports the entry's getAuthor as
                // downloaded.
                if(((UltimateStreamActivity) context).isVideoDownloaded(entry.getAuthor())) {
                    cacheView.setText("Cached");
                } else {
                    cacheView.setText("");
                } } else if(settings.getIsEnablePlayer() == 2 && settings.getIsDown()==1){
                // Mode 2 with getIsDown 1 requires an UltimateSearchActivity instead. Any other
                // setting clears the label without a cast.
                if(((UltimateSearchActivity) context).isVideoDownloaded(entry.getAuthor())){
                    cacheView.setText("Cached");
                } else {
                    cacheView.setText("");
                }
            } else {
                cacheView.setText("");
            }

            // The marker is visible only for the row whose getAuthor matches the stored playing
            // id. Both branches set visibility, so the previous state of the view does not matter.
            if(entry.getAuthor().equals(settings.getIdPlaying())){
                gifView.setVisibility(View.VISIBLE);
            } else {
                gifView.setVisibility(View.GONE);
            }

            // Replaced on each bind, so a tap uses the entry and position of the latest bind.
            optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //check cache

                    if (settings.getIsEnablePlayer() == 1 && ((UltimateStreamActivity) context).isVideoDownloaded(entry.getAuthor())
                            && settings.getIsDown() == 1) {
                        // Because && short-circuits, the activity cast runs only once the mode
                        // check passes. Both player modes open the same cached dialog.
                        showCachedOptionsDialog(entry, position);
                    } else if (settings.getIsEnablePlayer() == 2 && ((UltimateSearchActivity) context).isVideoDownloaded(entry.getAuthor())
                            && settings.getIsDown() == 1) {
                        showCachedOptionsDialog(entry, position);
                    }
                    else {
                        // Reached when the mode is neither 1 nor 2, when getIsDown is not 1, or
                        // when the entry is not downloaded.
                        showOptionsDialog(entry, position);
                    }
                }
            });
        }
    }
}
