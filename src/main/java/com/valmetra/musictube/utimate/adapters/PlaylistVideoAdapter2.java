/*
 * Shows a playlist's videos as list rows and offers a per-row options menu whose actions run
 * either through PlaylistActions helpers or through broadcasts to other parts of the app.
 * setVideos stores the list and the playlist name that the whole adapter reads. VideoViewHolder
 * binds each row, sets the cache label from the activity that owns the context, and wires the
 * option button. The button picks one of four dialogs. The choice depends on whether the entry
 * counts as cached and on whether playlistName is one of four fixed names. Each dialog's item
 * index selects its action, so labels and switch cases must stay in step.
 */
package com.valmetra.musictube.utimate.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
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

public class PlaylistVideoAdapter2 extends BaseViewAdapter {
    /**
     * Starts as an empty string so the dialog labels and the equals checks in the option click
     * listener work before setVideos is first called.
     */
    private String playlistName = "";
    /**
     * Null until setVideos runs. The same list is appended to by addVideos and sent whole in every
     * Play broadcast.
     */
    private ArrayList<UltimateVideoEntry> videos;

    private Context context;
    private ImageLoader imageLoader;
    private VideoStore videoStore;
    private AppPreferences settings;

    /**
     * The context is used for dialogs and broadcasts, and bind casts it to an activity, so it must
     * be an activity context. The image loader, video store and preferences are each built once
     * per adapter and shared by all rows.
     */
    public PlaylistVideoAdapter2(Context context) {
        this.context = context;
        this.imageLoader = new ImageLoader(context);
        this.videoStore = new VideoStore(context);
        this.settings = new AppPreferences(context);
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so the adapter can be attached before any data is set.
        return getVideos() == null ? 0 : getVideos().size();
    }

    @Override
    public Object getItem(int i) {
        // Assumes setVideos has supplied a non-null list and that i is inside its bounds.
        return getVideos().get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the id, so ids change whenever the list is replaced or
        // reordered.
        return i;
    }

    @Override
    protected Context getContext() {
        return context;
    }

    @Override
    protected int getLayoutId() {
        // The view ids looked up in VideoViewHolder.initViews must exist in this layout.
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
     * Stores the caller's list reference rather than a copy, so the caller's later changes show up
     * after the next refresh. The name decides the delete label and whether the info dialogs or
     * the playlist dialogs are used.
     */
    public void setVideos(ArrayList<UltimateVideoEntry> videos, String name) {
        this.videos = videos;
        this.playlistName = name;

        notifyDataSetChanged();
    }

    /**
     * Requires an earlier setVideos call with a non-null list. Entries are appended in order, and
     * the list is refreshed once after the loop rather than once per item.
     */
    public void addVideos(ArrayList<UltimateVideoEntry> videos) {
        for (UltimateVideoEntry video : videos) {
            this.videos.add(video);
        }

        notifyDataSetChanged();
    }

    /**
     * Menu for an ordinary, uncached entry in a user playlist. The switch case number is the index
     * of the tapped label in items.
     */
    public void showPlaylistOptions(final UltimateVideoEntry entry, final int position) {
        // The delete label names the playlist when one is set. For example, "Rock" gives "Delete
        // from Rock", while a null or empty name gives "Delete from Playlist".
        final CharSequence[] items = {"Play","Add to Playlists","Add to Youtube Playlist","Add to Favorite", TextUtils.isEmpty(playlistName) ? "Delete from Playlist" : "Delete from " + playlistName, "Video info", "Share video","Download ringtone","Cancel"};

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setTitle(entry.getVideoId());
        builder.setCancelable(true);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        // The whole list plus the tapped position are sent, so the receiver can
                        // start playback at that row and continue through the rest of the list.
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
                        // Index 4 only broadcasts the entry. The adapter's own list is left
                        // unchanged, so any removal from the rows has to come back through
                        // setVideos.
                        Intent intent2 = new Intent("anytube.intent.remove.video.account");
                        intent2.putExtra("videoObject", entry);
                        context.sendBroadcast(intent2);
                        break;
                    case 5:
                        Intent intent3 = new Intent("anytube.intent.view.video.info");
                        intent3.putExtra("videoObject", entry);
                        context.sendBroadcast(intent3);
                        break;
                    case 6:
                        PlaylistActions.shareVideo(context, entry);
                        break;
                    case 7:
                        // Index 7 carries the label "Download ringtone" and calls openSongSearch.
                        // Index 8, "Cancel", falls to default and runs no action.
                        PlaylistActions.openSongSearch(context);
                        break;
                    default:
                        break;
                }

                // Every choice, Cancel included, closes the dialog after its action runs.
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Same as showPlaylistOptions, but "Delete cached file" is inserted at index 4, which shifts
     * every later label up by one. Here "Delete from …" is at 5 and "Download ringtone" at 8.
     */
    public void showCachedPlaylistOptions(final UltimateVideoEntry entry, final int position) {
        final CharSequence[] items = {"Play","Add to Playlists","Add to Youtube Playlist","Add to Favorite","Delete cached file", TextUtils.isEmpty(playlistName) ? "Delete from Playlist" : "Delete from " + playlistName, "Video info", "Share video","Download ringtone","Cancel"};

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
                        // The entry is wrapped in a one-item list because the remove-file
                        // broadcast carries a list extra named "listRemove".
                        ArrayList<UltimateVideoEntry> listRemove = new ArrayList<>();
                        listRemove.add(entry);
                        Intent intent2 = new Intent("anytube.intent.remove.file");
                        intent2.putParcelableArrayListExtra("listRemove", listRemove);
                        context.sendBroadcast(intent2);
                        break;
                    case 5:
                        Intent intent3 = new Intent("anytube.intent.remove.video.account");
                        intent3.putExtra("videoObject", entry);
                        context.sendBroadcast(intent3);
                        break;
                    case 6:
                        Intent intent4 = new Intent("anytube.intent.view.video.info");
                        intent4.putExtra("videoObject", entry);
                        context.sendBroadcast(intent4);
                        break;
                    case 7:
                        PlaylistActions.shareVideo(context, entry);
                        break;
                    case 8:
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

    /**
     * Used for the four fixed playlist names. This menu has no delete-from-playlist item, so
     * "Video info" moves to index 4 and Cancel is index 7.
     */
    public void showInfoOptions(final UltimateVideoEntry entry, final int position) {
        final CharSequence[] items = {"Play","Add to Playlists","Add to Youtube Playlist","Add to Favorite", "Video info", "Share video", "Download ringtone","Cancel"};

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
                        Intent intent3 = new Intent("anytube.intent.view.video.info");
                        intent3.putExtra("videoObject", entry);
                        context.sendBroadcast(intent3);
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

    /**
     * Cached form of showInfoOptions. "Delete cached file" sits at index 4, which pushes "Video
     * info" to 5 and Cancel to 8.
     */
    public void showCachedInfoOptions(final UltimateVideoEntry entry, final int position) {
        final CharSequence[] items = {"Play","Add to Playlists","Add to Youtube Playlist","Add to Favorite", "Delete cached file", "Video info", "Share video", "Download ringtone","Cancel"};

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
                        ArrayList<UltimateVideoEntry> listRemove = new ArrayList<>();
                        listRemove.add(entry);
                        Intent intent2 = new Intent("anytube.intent.remove.file");
                        intent2.putParcelableArrayListExtra("listRemove", listRemove);
                        context.sendBroadcast(intent2);
                        break;
                    case 5:
                        Intent intent3 = new Intent("anytube.intent.view.video.info");
                        intent3.putExtra("videoObject", entry);
                        context.sendBroadcast(intent3);
                        break;
                    case 6:
                        PlaylistActions.shareVideo(context, entry);
                        break;
                    case 7:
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

    /**
     * Holds one row's views. bind runs for each position the list shows.
     */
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
            // A missing id in item_videos leaves that field null, and bind then fails on it.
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
            // The entry is final because the option click listener below captures it.
            final UltimateVideoEntry entry = (UltimateVideoEntry) getItem(position);

            imageLoader.display(entry.getThumbnailUrl(), thumbView);
            nameView.setText(entry.getVideoId());
            authorView.setText(entry.getTitle());
            // This first "Cached" is always replaced by the branch below, which sets the label on
            // every path.
            cacheView.setText("Cached");
            durationView.setText(TimeUtils.formatSeconds(entry.getPosition()));
            viewCountView.setText("Views :"+TimeUtils.formatCount(entry.getTimestamp()));

            //check cache
            if (settings.getIsEnablePlayer() == 1 && settings.getIsDown()==1) {
                // With player mode 1 and getIsDown 1, the context must be an
                // UltimateStreamActivity or this cast throws. The label is "Cached" only when that
                // activity reports getAuthor as downloaded.
                if(((UltimateStreamActivity) context).isVideoDownloaded(entry.getAuthor())) {
                    cacheView.setText("Cached");
                } else {
                    cacheView.setText("");
                } } else if(settings.getIsEnablePlayer() == 2 && settings.getIsDown()==1){
                // With player mode 2 and getIsDown 1, the context must instead be an
                // UltimateSearchActivity. In every other combination the label is cleared without
                // any cast.
                if(((UltimateSearchActivity) context).isVideoDownloaded(entry.getAuthor())){
                    cacheView.setText("Cached");
                } else {
                    cacheView.setText("");
                }
            } else {
                cacheView.setText("");
            }

            // The animated marker shows only on the row whose getAuthor equals the stored playing
            // id. Visibility is set on both branches, so the result never depends on the view's
            // earlier state. getAuthor must be non-null here.
            if(entry.getAuthor().equals(settings.getIdPlaying())){
                gifView.setVisibility(View.VISIBLE);
            } else {
                gifView.setVisibility(View.GONE);
            }

            // A new listener is set on each bind. It captures this row's entry and position, so a
            // tap always refers to the row as last bound.
            optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //check cache

                    if (settings.getIsEnablePlayer() == 1 && ((UltimateStreamActivity) context).isVideoDownloaded(entry.getAuthor())
                            && settings.getIsDown() == 1) {
                        // no options menu for cached videos in the stream player
                    } else if (settings.getIsEnablePlayer() == 2 && ((UltimateSearchActivity) context).isVideoDownloaded(entry.getAuthor())
                            && settings.getIsDown() == 1) {
                        // Because && short-circuits, each activity cast runs only after its mode
                        // check passes. For example, "History" with a downloaded entry in mode 2
                        // opens showCachedInfoOptions, while "Rock" opens
                        // showCachedPlaylistOptions.
                        if (playlistName.equals("What To Watch") || playlistName.equals("Uploaded") || playlistName.equals("Watch Later") || playlistName.equals("History")) {
                            showCachedInfoOptions(entry, position);
                        } else {
                            showCachedPlaylistOptions(entry, position);
                        }
                    } else if (playlistName.equals("What To Watch") || playlistName.equals("Uploaded") || playlistName.equals("Watch Later") || playlistName.equals("History")) {
                        // For uncached entries, or when getIsDown is not 1, the same four names
                        // choose showInfoOptions. Any other name, including the initial empty one,
                        // chooses showPlaylistOptions.
                        showInfoOptions(entry, position);
                    } else {
                        showPlaylistOptions(entry, position);
                    }
                }
            });
        }
    }
}
