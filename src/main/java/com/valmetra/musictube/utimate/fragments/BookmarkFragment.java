/*
 * Shows the user's favorites from VideoStore in a drag-sortable list and keeps that list current
 * through app broadcasts. initViews must run first. It registers the receiver, builds the adapter
 * and store, and sets initialized; before that, loadBookmarks only resets its list. Bookmark add,
 * remove and refresh broadcasts trigger a reload without the progress bar, while the other
 * registered actions only redraw the rows. A drop reorders the adapter, and a tap broadcasts the
 * shown list with the tapped index.
 */
package com.valmetra.musictube.utimate.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valmetra.musictube.ultimate.R;
import com.valmetra.musictube.utimate.UltimateVideoEntry;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.valmetra.musictube.utimate.adapters.VideoListAdapter;
import com.valmetra.musictube.utimate.storage.VideoStore;
import com.valmetra.musictube.utimate.utils.BackgroundTask;

import java.util.ArrayList;

public class BookmarkFragment extends BaseListFragment implements AdapterView.OnItemClickListener {

    private TextView                    noDataView;
    private ProgressBar                 progressBar;
    private DragSortListView            listView;
    private VideoListAdapter    adapter;
    private BackgroundTask              loadTask;
    /**
     * Set only at the end of initViews; it stops loadBookmarks from touching views, adapter or
     * store before they exist.
     */
    private boolean                     initialized = false;
    private VideoStore                  videoDataSource;
    private ArrayList<UltimateVideoEntry>  bookmarks;

    @Override
    protected void initViews(View rootView) {
        // The receiver is registered before the adapter is created, which is why onReceive checks
        // the adapter for null; getActivity() must already return the host activity here.
        registerReceivers();
        adapter = new VideoListAdapter(activity);
        videoDataSource = new VideoStore(activity);
        listView = (DragSortListView) rootView.findViewById(R.id.lvVideo);
        DragSortController controller = new DragSortController(listView);
        controller.setSortEnabled(true);
        controller.setDragInitMode(2);
        listView.setDragEnabled(true);
        listView.setFloatViewManager(controller);
        listView.setOnTouchListener(controller);
        // The drop listener and scroll profile are fields initialized with the instance, so they
        // already exist when initViews runs.
        listView.setDropListener(dropListener);
        listView.setDragScrollProfile(dragScrollProfile);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        noDataView = (TextView) rootView.findViewById(R.id.tvNodata);
        noDataView.setText("");
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        initialized = true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.history_fragment;
    }

    /**
     * A mode of 0 shows the progress bar during the load; any other value, such as the 1 sent from
     * the receiver, reloads without it.
     */
    public void loadBookmarks(final int mode) {
        // The reset happens even when not initialized, so an early call leaves an empty list
        // instead of stale entries.
        bookmarks = new ArrayList<UltimateVideoEntry>();
        if (initialized) {
            if (mode == 0)
                progressBar.setVisibility(View.VISIBLE);
            // A new request replaces any pending load task before starting its own.
            if (loadTask != null)
                loadTask.cancel();
            loadTask = new BackgroundTask(activity) {

                @Override
                protected void doInBackground() {
                    // Runs off the UI thread and stores the result in the field that onPostExecute
                    // then hands to the adapter.
                    bookmarks = videoDataSource.getFavorites();
                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    progressBar.setVisibility(View.GONE);
                    adapter.setVideos(bookmarks);
                    // An empty result shows "No data", and any entry clears that text.
                    if (bookmarks.size() > 0)
                        noDataView.setText("");
                    else
                        noDataView.setText("No data");
                }
            };
            loadTask.start();
        }
    }

    private void registerReceivers() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("anytube.intent.removed.bookmark");
        filter.addAction("anytube.intent.added.bookmark");
        filter.addAction("anytube.intent.removedd.success");
        filter.addAction("anytube.intent.refresh.bookmark");
        filter.addAction("anytube.intent.video.successed");
        filter.addAction("anytube.intent.play.started");
        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // reach it; older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getActivity().registerReceiver(bookmarkReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            getActivity().registerReceiver(bookmarkReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that was never registered, for example when initViews did not
        // run, throws; the exception is only printed.
        try {
            getActivity().unregisterReceiver(bookmarkReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // broadcast receiver to handle item added / removed
    private BroadcastReceiver bookmarkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The three bookmark actions change which videos are listed, so they reload with mode
            // 1, while the last three actions only redraw the existing rows.
            if (action.equals("anytube.intent.removed.bookmark")) {
                loadBookmarks(1);
            } else if (action.equals("anytube.intent.added.bookmark")) {
                loadBookmarks(1);
            }else if (action.equals("anytube.intent.refresh.bookmark")) {
                loadBookmarks(1);
            } else if (action.equals("anytube.intent.removedd.success")) {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }else if (action.equals("anytube.intent.video.successed")) {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }else if (action.equals("anytube.intent.play.started")) {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    };

    private DragSortListView.DropListener dropListener =new DragSortListView.DropListener()
    {
        @Override
        public void drop(int from, int to)
        {
            // A drop on its own position changes nothing, so the adapter is not called.
            if (from != to)
            {
                adapter.moveVideo(from, to);
            }
        }
    };

    private DragSortListView.DragScrollProfile dragScrollProfile =new DragSortListView.DragScrollProfile()
    {
        @Override
        public float getSpeed(float w, long t)
        {
            // Above 0.8 the speed grows with the list size, e.g. 20 items give 20 / 0.001 = 20000;
            // otherwise it is linear, e.g. w = 0.5 gives 5.0.
            if (w > 0.8f)
            {
                return adapter.getCount() / 0.001f;
            } else
            {
                return 10.0f * w;
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent("anytube.intent.item.clickplay");
        // Sends the list the adapter shows, also while a reload is under way.
        intent.putParcelableArrayListExtra("listPlay", adapter.getVideos());
        intent.putExtra("this.Position", position);
        getActivity().sendBroadcast(intent);
    }

}
