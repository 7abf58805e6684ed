/*
 * Shows the videos of one playlist in a ListView, loading the first page on a background task once
 * the views exist and appending further pages when the user stops scrolling at the bottom.
 * initViews builds the helper, adapter, store and preferences, sets viewsReady, calls
 * loadPlaylist(0) and registers a broadcast receiver. loadMore depends on the paging state (last
 * page size, total results) that the helper keeps from the previous load. The flags viewsReady,
 * canLoadMore, atBottom and footerShown are shared by the scroll callbacks, both tasks and the
 * footer methods, and the receiver is unregistered in onDestroy.
 */
package com.valmetra.musictube.utimate.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valmetra.musictube.ultimate.R;
import com.valmetra.musictube.utimate.AppPreferences;
import com.valmetra.musictube.utimate.UltimateVideoEntry;
import com.valmetra.musictube.utimate.auth.YouTubeDataHelper;
import com.valmetra.musictube.utimate.adapters.PlaylistVideoAdapter2;
import com.valmetra.musictube.utimate.model.ItemInfo;
import com.valmetra.musictube.utimate.storage.VideoStore;
import com.valmetra.musictube.utimate.utils.BackgroundTask;

import java.util.ArrayList;

public class PlaylistFragment3 extends BaseListFragment implements
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    private ListView listView;
    private PlaylistVideoAdapter2 adapter;
    private TextView emptyText;
    private ProgressBar progressBar;
    private ArrayList<UltimateVideoEntry> videos;
    private BackgroundTask loadTask;
    private VideoStore videoStore;
    private AppPreferences prefs;

    /**
     * Set only at the end of initViews; loadPlaylist and loadMore return early while it is false,
     * so calls made before the views exist change no widget.
     */
    private boolean viewsReady = false;
    /**
     * Tracks whether footerView is attached, so repeated showFooter or hideFooter calls add or
     * remove it at most once.
     */
    private boolean footerShown = false;
    private boolean atBottom = false;
    /**
     * Paging gate: false until a load finishes, and cleared at the start of loadMore so further
     * idle scroll events do not start overlapping page loads.
     */
    private boolean canLoadMore = false;
    private View footerView;
    private ItemInfo playlist;
    private YouTubeDataHelper youTubeDataHelper;

    public PlaylistFragment3(ItemInfo playlist) {
        this.playlist = playlist;
    }

    @Override
    protected void initViews(View view) {
        // Created only when absent, so a second initViews keeps the same helper and its paging
        // state.
        if (youTubeDataHelper == null)
            youTubeDataHelper = new YouTubeDataHelper(activity);
        adapter = new PlaylistVideoAdapter2(activity);
        prefs = new AppPreferences(activity);
        videoStore = new VideoStore(activity);
        listView = (ListView) view.findViewById(R.id.lvVideo);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        listView.setAdapter(adapter);
        emptyText = (TextView) view.findViewById(R.id.tvNodata);
        emptyText.setText("");
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        viewsReady = true;
        // Must follow viewsReady = true, otherwise loadPlaylist returns without loading.
        loadPlaylist(0);
        registerReceivers();
    }

    public void loadPlaylist(int mode) {
        // Replaced even when the method returns early below, so videos is never left holding a
        // previous result.
        this.videos = new ArrayList<UltimateVideoEntry>();

        if (!viewsReady)
            return;
        progressBar.setVisibility(View.VISIBLE);

        if (mode == 0)
            resetList();

        // loadTask holds only the latest task; the previous one is cancelled before the field is
        // overwritten.
        if (loadTask != null)
            loadTask.cancel();

        loadTask = new BackgroundTask(activity) {
            @Override
            protected void doInBackground() {
                // playlist.getId() selects the playlist; a null playlist fails here on the
                // background thread.
                videos = youTubeDataHelper.loadPlaylistVideos(playlist.getId());

                // Entries are handed to videoStore only while the getIsDown preference is above
                // zero, and then only those with a like count above zero.
                if (prefs.getIsDown() > 0)
                    for (UltimateVideoEntry video : videos) {
                        if (video.getLikeCount() > 0) {
                            videoStore.save(video);
                        }
                    }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                progressBar.setVisibility(View.GONE);
                adapter.setVideos(videos, "");
                canLoadMore = true;
                if (videos.size() > 0) {
                    emptyText.setText("");
                } else {
                    emptyText.setText("No data");
                }

                // A full page suggests more may follow: 20 or more rows add the footer, 19 do not.
                if (videos.size() >= 20) {
                    showFooter();
                }
            }
        };

        loadTask.start();
    }

    public void loadMore() {
        canLoadMore = false;
        if (!viewsReady || youTubeDataHelper == null)
            return;

        // Paging stops when the last page held fewer than 20 items, e.g. 12, or when the adapter
        // already holds totalResults rows; canLoadMore then stays false until a later load
        // finishes.
        if (20 > youTubeDataHelper.getLastPageSize())
            return;

        if (youTubeDataHelper.getTotalResults() <= adapter.getCount())
            return;

        if (loadTask != null)
            loadTask.cancel();

        loadTask = new BackgroundTask(activity) {
            private ArrayList<UltimateVideoEntry> newVideos = new ArrayList<UltimateVideoEntry>();

            @Override
            protected void doInBackground() {
                // Continues from the position the helper kept after the previous playlist call, so
                // it only makes sense after loadPlaylist.
                newVideos = youTubeDataHelper.loadNextPlaylistVideos();
                if (prefs.getIsDown() > 0)
                    for (UltimateVideoEntry video : newVideos) {
                        if (video.getLikeCount() > 0) {
                            videoStore.save(video);
                        }
                    }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();

                adapter.addVideos(newVideos);
                canLoadMore = true;

                // Either a short page or reaching totalResults removes the footer, since no
                // further page will load.
                if (20 > youTubeDataHelper.getLastPageSize())
                    hideFooter();

                if (youTubeDataHelper.getTotalResults() <= adapter.getCount()) {
                    hideFooter();
                }
            }
        };

        loadTask.start();
    }

    /**
     * Empties the adapter; showFooter followed by hideFooter always ends with the footer detached
     * and footerShown false, whatever the state before.
     */
    private void resetList() {
        emptyText.setText("");
        showFooter();
        videos = new ArrayList<UltimateVideoEntry>();
        if (adapter != null) {
            listView.setAdapter(adapter);
            adapter.setVideos(videos, "");
        }
        hideFooter();
    }

    public void showFooter() {
        if (!footerShown) {
            footerView = ((LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.layout_load_more, null, false);
            // The footer is added as not selectable, so it does not count as a regular clickable
            // row.
            listView.addFooterView(footerView, null, false);
            footerShown = true;
        }
    }

    public void hideFooter() {
        if (footerShown) {
            listView.removeFooterView(footerView);
            footerShown = false;
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.layout_main_fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position,
                            long id) {
        Intent intent = new Intent("anytube.intent.item.clickplay");
        // this.adapter is the fragment's field, since the parameter of the same name is the
        // ListView; the whole list travels with the tapped position.
        intent.putParcelableArrayListExtra("listPlay", this.adapter.getVideos());
        intent.putExtra("this.Position", position);
        getActivity().sendBroadcast(intent);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Example: first visible 30, 10 visible, 40 total gives 30 + 10 = 40, so the last row, the
        // footer when attached, is on screen.
        if (firstVisibleItem + visibleItemCount == totalItemCount)
            atBottom = true;
        else {
            atBottom = false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A page loads only when scrolling has stopped at the bottom and no earlier load is still
        // pending.
        if (atBottom && scrollState == SCROLL_STATE_IDLE && canLoadMore) {
            loadMore();
        }
    }

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("anytube.intent.reload.video.account");
        filter.addAction("anytube.intent.play.started");
        filter.addAction("anytube.intent.removedd.success");
        filter.addAction("anytube.intent.video.successed");
        getActivity().registerReceiver(receiver, filter);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("anytube.intent.reload.video.account")) {
                // Mode 1 skips resetList, so current rows stay visible until the reloaded list
                // replaces them.
                loadPlaylist(1);
            } else if (action.equals("anytube.intent.play.started")) {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if (action.equals("anytube.intent.removedd.success")) {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if (action.equals("anytube.intent.video.successed")) {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, e.g. when initViews did not run, so the failure is caught and only logged.
        try {
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
