/*
 * Shows a paged list of YouTube videos for one category code, fetched through YouTubeHelper, and
 * plays a tapped video through a broadcast. loadVideos replaces the list with a first page. A page
 * of 20 or more sets hasMore, which lets a scroll that stops at the list end call loadMoreVideos
 * to append the next page. A load-more footer stays attached while more pages are expected. On a
 * connectivity broadcast, the first page is reloaded if the list is still empty after an earlier
 * load has finished.
 */
package com.valmetra.musictube.utimate.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import com.valmetra.musictube.utimate.adapters.VideoListAdapter2;
import com.valmetra.musictube.utimate.storage.VideoStore;
import com.valmetra.musictube.utimate.utils.BackgroundTask;
import com.valmetra.musictube.utimate.youtube.helper.YouTubeHelper;

import java.util.ArrayList;

public class VideoListFragment2 extends BaseListFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private ListView videoList;
    private ProgressBar progressBar;
    private TextView emptyText;
    private VideoListAdapter2 videoAdapter;

    private BackgroundTask loadTask;
    private View footerView;

    private AppPreferences settings;
    private VideoStore videoStore;
    private boolean initialized = false;
    private YouTubeHelper youtubeHelper;
    private ArrayList<UltimateVideoEntry> videos;
    private ArrayList<UltimateVideoEntry> moreVideos;

    /**
     * The category code for the first load and for reloads after the network returns; loadVideos
     * overwrites it with its argument.
     */
    private String sourceType = "2";
    private boolean scrolledToEnd = false;
    private boolean hasMore = false;
    /**
     * Becomes true when any first-page load finishes and is never cleared. The connectivity
     * handler reloads only once it is set.
     */
    private boolean networkRestored = false;

    @Override
    protected void initViews(View view) {

        videoAdapter = new VideoListAdapter2(activity);
        settings = new AppPreferences(activity);
        videoStore = new VideoStore(activity);
        youtubeHelper = new YouTubeHelper(activity);
        videoList = (ListView) view.findViewById(R.id.lvVideo);
        videoList.setOnItemClickListener(this);
        videoList.setOnScrollListener(this);
        // The footer is attached before setAdapter, then removed at the start of loadVideos, so
        // the list begins without one.
        showFooter();
        videoList.setAdapter(videoAdapter);
        emptyText = (TextView) view.findViewById(R.id.tvNodata);
        emptyText.setText("");
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        initialized = true;

        loadVideos(sourceType);

        registerReceivers();
    }

    // Initial load of videos, show progress indicator
    public void loadVideos(String sourceType) {
        // The old footer is removed and the adapter emptied before the initialized check, so the
        // list clears even when no fetch follows.
        hideFooter();

        // Kept in the field so that a network reload fetches the same category.
        this.sourceType = sourceType;
        videos = new ArrayList<UltimateVideoEntry>();
        videoAdapter.setVideos(videos);
        if (!initialized)
            return;
        progressBar.setVisibility(View.VISIBLE);
        emptyText.setText("");
        if (loadTask != null) {
            loadTask.cancel();
        }

        loadTask = new BackgroundTask(activity) {
            @Override
            protected void doInBackground() {
                videos = youtubeHelper
                        .searchByCategory(activity, sourceType,
                                settings.getYoutubeApiKey());
                // When getIsDown is above zero, each fetched entry with a like count above zero is
                // also saved to VideoStore, on the background thread.
                if (settings.getIsDown() > 0) {
                    for (UltimateVideoEntry vd : videos) {
                        if (vd.getLikeCount() > 0)
                            videoStore.save(vd);
                    }
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                progressBar.setVisibility(View.GONE);
                videoAdapter.setVideos(videos);
                // Paging is allowed only after a full first page arrives; loadMoreVideos clears this
                // flag while it runs.
                hasMore = videos.size() >= 20;

                if (videos.size() > 0) {
                    if (hasMore)
                        showFooter();
                    emptyText.setText("");
                } else
                    emptyText.setText("No data");

                // Set after every first-page load, including one that returned nothing, which lets
                // a later reconnect retry an empty list.
                networkRestored = true;
            }
        };
        loadTask.start();
    }

    public void loadMoreVideos() {
        // If the initialized check below returns, hasMore stays false and paging stays off until
        // loadVideos sets it again.
        hasMore = false;
        moreVideos = new ArrayList<>();

        if (!initialized)
            return;

        if (loadTask != null) {
            loadTask.cancel();
        }
        loadTask = new BackgroundTask(activity) {
            @Override
            protected void doInBackground() {
                moreVideos = youtubeHelper
                        .loadMoreByCategory(activity, settings.getYoutubeApiKey());

                if (settings.getIsDown() > 0) {
                    for (UltimateVideoEntry vd : moreVideos) {
                        if (vd.getLikeCount() > 0)
                            videoStore.save(vd);
                    }
                }

            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                videoAdapter.addVideos(moreVideos);
                // A full page of 20 keeps paging on and the footer in place. A page of 13 turns
                // hasMore off and removes the footer, which ends paging for this category.
                hasMore = moreVideos.size() >= 20;

                if (moreVideos.size() < 20)
                    hideFooter();
            }
        };
        loadTask.start();
    }

    /**
     * Each call inflates and attaches a new footer and keeps only the latest one in footerView,
     * which is the one hideFooter removes. Passing false for isSelectable keeps taps on the footer
     * away from onItemClick.
     */
    public void showFooter() {
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(R.layout.layout_load_more, null, false);
        videoList.addFooterView(footerView, null, false);
    }

    public void hideFooter() {
        // removeFooterView returns false for a view that is not attached, so hideFooter can run
        // when no footer is shown.
        videoList.removeFooterView(footerView);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.layout_main_fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        Intent intent = new Intent("anytube.intent.item.clickplay");
        intent.putParcelableArrayListExtra("listPlay", videoAdapter.getVideos());
        intent.putExtra("this.Position", position);
        getActivity().sendBroadcast(intent);
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True when the last row is visible. For example, first 15 plus visible 5 against total 20
        // gives 20 == 20. The list's total includes an attached footer.
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            scrolledToEnd = true;
        } else {
            scrolledToEnd = false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // All three must hold: the list has stopped at its end, scrolling is idle, and the last
        // page was full with no page pending.
        if (scrolledToEnd && scrollState == SCROLL_STATE_IDLE && hasMore)
            loadMoreVideos();
    }

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("anytube.intent.removedd.success")) {
                if (videoAdapter != null)
                    videoAdapter.notifyDataSetChanged();
            } else if (action.equals("anytube.intent.video.successed")) {
                if (videoAdapter != null)
                    videoAdapter.notifyDataSetChanged();
            } else if (action.equals("anytube.intent.play.started")) {
                if (videoAdapter != null)
                    videoAdapter.notifyDataSetChanged();
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (intent.getExtras() != null) {
                    // The network state comes from the broadcast's EXTRA_NETWORK_INFO extra;
                    // missing extras or a null value are skipped.
                    NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                        if (networkRestored && videoAdapter != null
                                && videoAdapter.getCount() <= 0) {
                            loadVideos(sourceType);
                        }
                    }
                }
            }
        }


    };

    private void registerReceivers() {
        IntentFilter contentFilter = new IntentFilter();
        contentFilter.addAction("anytube.intent.removedd.success");
        contentFilter.addAction("anytube.intent.video.successed");
        contentFilter.addAction("anytube.intent.play.started");
        contentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(networkReceiver, contentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered. The try keeps onDestroy going if initViews never ran.
            getActivity().unregisterReceiver(networkReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
