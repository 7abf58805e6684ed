/*
 * Shows one of several account video lists, chosen by a category label, loading it on a background
 * task and appending further pages when the user stops scrolling at the bottom. initViews only
 * prepares an empty list and registers a broadcast receiver; nothing loads until loadCategory is
 * called. loadCategory stores the label, and loadMore and the reload broadcast reuse it to pick
 * the matching helper method, whose paging state the next-page calls continue from. The flags
 * viewsReady, canLoadMore, atBottom and footerShown are shared by the scroll callbacks, both tasks
 * and the footer methods, and a tap broadcasts the whole list with its position.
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
import com.valmetra.musictube.utimate.storage.VideoStore;
import com.valmetra.musictube.utimate.utils.BackgroundTask;

import java.util.ArrayList;

public class VideoListFragment4 extends BaseListFragment implements
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    private ListView listView;
    private PlaylistVideoAdapter2 adapter;
    private TextView emptyText;
    private ProgressBar progressBar;

    /**
     * Set by each loadCategory call; loadMore and the reload broadcast call equals on it, so it
     * must be set before either runs.
     */
    private String category;

    private BackgroundTask loadTask;
    private VideoStore videoStore;
    AppPreferences prefs;

    /**
     * Set only at the end of initViews; loadCategory and loadMore return early while it is false.
     */
    private boolean viewsReady = false;
    private boolean footerShown = false;
    private boolean atBottom = false;
    /**
     * Paging gate: false until a load finishes, and cleared at the start of loadMore so further
     * idle scroll events do not start overlapping page loads.
     */
    private boolean canLoadMore = false;
    private View footerView;
    private YouTubeDataHelper youTubeDataHelper;
    private ArrayList<UltimateVideoEntry> videos;

    @Override
    protected void initViews(View view) {
        prefs = new AppPreferences(activity);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        adapter = new PlaylistVideoAdapter2(activity);
        videoStore = new VideoStore(activity);
        listView = (ListView) view.findViewById(R.id.lvVideo);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        listView.setAdapter(adapter);
        emptyText = (TextView) view.findViewById(R.id.tvNodata);
        emptyText.setText("");

        // Created only when absent, so the helper and its paging state survive a second initViews.
        if (youTubeDataHelper == null)
            youTubeDataHelper = new YouTubeDataHelper(activity);
        viewsReady = true;
        // Starts with an empty list and a detached footer; the first rows come only from a later
        // loadCategory call.
        resetList();
        registerReceivers();
    }

    /**
     * A mode of 0 clears the list before loading; any other value keeps the current rows shown until
     * the new result replaces them.
     */
    public void loadCategory(String newCategory, int mode) {
        this.category = newCategory;
        // The category is stored and videos replaced before the viewsReady check, so a call made
        // before initViews still records the label.
        this.videos = new ArrayList<UltimateVideoEntry>();

        if (!viewsReady)
            return;
        progressBar.setVisibility(View.VISIBLE);

        if (mode == 0)
            resetList();

        if (loadTask != null)
            loadTask.cancel();

        loadTask = new BackgroundTask(activity) {
            @Override
            protected void doInBackground() {

                // Only these six labels pick a loader; any other string leaves videos as the empty
                // list made in loadCategory, so the rows clear and "No data" is shown.
                if (category.equals("What To Watch")) {
                    videos = youTubeDataHelper.loadActivities();

                } else if (category.equals("Watch Later")) {
                    videos = youTubeDataHelper.loadWatchLater();

                } else if (category.equals("Uploaded")) {
                    videos = youTubeDataHelper.loadUploads();

                } else if (category.equals("Liked Videos")) {
                    videos = youTubeDataHelper.loadLikes();

                } else if (category.equals("Favorites")) {
                    videos = youTubeDataHelper.loadFavorites();

                } else if (category.equals("History")) {
                    videos = youTubeDataHelper.loadWatchHistory();
                }

                // Only when the getIsDown preference is above zero are entries with a like count
                // above zero passed to videoStore.save.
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
                // The category label goes to the adapter with the rows, while resetList passes an
                // empty label.
                adapter.setVideos(videos, category);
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
                // Each next-page call pairs with the first-page call of the same label and
                // continues from the helper's state after it; an unmatched label leaves newVideos
                // empty, so nothing is appended.
                if (category.equals("What To Watch")) {
                    newVideos = youTubeDataHelper.loadNextActivities();

                } else if (category.equals("Watch Later")) {
                    newVideos = youTubeDataHelper.loadNextWatchLater();

                } else if (category.equals("Uploaded")) {
                    newVideos = youTubeDataHelper.loadNextUploads();

                } else if (category.equals("Liked Videos")) {
                    newVideos = youTubeDataHelper.loadNextLikes();

                } else if (category.equals("Favorites")) {
                    newVideos = youTubeDataHelper.loadNextFavorites();

                } else if (category.equals("History")) {
                    newVideos = youTubeDataHelper.loadNextWatchHistory();
                }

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
                // Only reaching totalResults removes the footer here; after a short page the
                // footer stays, and the next loadMore returns at its page-size check.
                if (youTubeDataHelper.getTotalResults() <= adapter.getCount()) {
                    hideFooter();
                }
            }
        };

        loadTask.start();
    }

    /**
     * Empties the adapter; showFooter followed by hideFooter always ends with the footer detached
     * and footerShown false.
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
        filter.addAction("anytube.intent.removedd.success");
        filter.addAction("anytube.intent.video.successed");
        filter.addAction("anytube.intent.play.started");
        filter.addAction("anytube.intent.reload.video.account");
        getActivity().registerReceiver(receiver, filter);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The first three actions only redraw the current rows and load nothing.
            if (action.equals("anytube.intent.removedd.success")) {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if (action.equals("anytube.intent.video.successed")) {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if (action.equals("anytube.intent.play.started")) {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }else if (action.equals("anytube.intent.reload.video.account")) {
                // "What To Watch" is left as it is on this broadcast; any other label reloads with
                // mode 1, keeping current rows until the new result arrives.
                if(!category.equals("What To Watch"))
                loadCategory(category,1);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, so the failure is caught and only logged.
        try {
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
