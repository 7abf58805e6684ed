/*
 * Shows the watch history from VideoStore in a drag-sortable list, loading it off the UI thread
 * and keeping it current through app broadcasts. initViews must run first, since loadHistory does
 * nothing but reset its list until initialized is set. The refresh-history broadcast reloads
 * without the progress bar; the other actions only redraw the rows. A drop reorders the adapter,
 * and a tap sends the shown list with the tapped index to this app's receivers.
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
import com.valmetra.musictube.utimate.adapters.VideoAdapter;
import com.valmetra.musictube.utimate.storage.VideoStore;
import com.valmetra.musictube.utimate.utils.BackgroundTask;

import java.util.ArrayList;

public class HistoryFragment extends BaseListFragment implements AdapterView.OnItemClickListener {

    private TextView            noDataView;
    private ProgressBar         progressBar;
    private DragSortListView    listView;
    private BackgroundTask      loadTask;
    /**
     * Set at the end of initViews and checked by loadHistory, so a load never runs before the
     * store, adapter and views exist.
     */
    private boolean             initialized = false;
    private VideoStore          videoDataSource;
    private VideoAdapter        adapter;
    private ArrayList<UltimateVideoEntry>  history;

    @Override
    protected void initViews(View rootView) {
        // Registered before the adapter exists, which is why onReceive checks the adapter for
        // null; getActivity() must return the host activity here.
        registerReceivers();
        adapter = new VideoAdapter(activity);
        videoDataSource = new VideoStore(activity);
        listView = (DragSortListView) rootView.findViewById(R.id.lvVideo);
        noDataView = (TextView) rootView.findViewById(R.id.tvNodata);
        noDataView.setText("");
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        DragSortController controller = new DragSortController(listView);
        controller.setSortEnabled(true);
        controller.setDragInitMode(2);

        listView.setDragEnabled(true);
        listView.setFloatViewManager(controller);
        listView.setOnTouchListener(controller);
        listView.setDropListener(dropListener);
        listView.setDragScrollProfile(dragScrollProfile);
        listView.setOnItemClickListener(this);

        // The adapter is attached after the drag controller and listeners, so the list is fully
        // set up before it shows rows.
        listView.setAdapter(adapter);
        initialized = true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.history_fragment;
    }

    /**
     * A mode of 0 shows the progress bar during the load; 1, used by the receiver, reloads
     * quietly.
     */
    public void loadHistory(final int mode) {
        // Reset even when not initialized, so an early call leaves an empty list rather than old
        // entries.
        history = new ArrayList<UltimateVideoEntry>();
        if (initialized) {
            if (mode == 0)
                progressBar.setVisibility(View.VISIBLE);
            // A new request replaces any pending load task before its own starts.
            if (loadTask != null)
                loadTask.cancel();
            loadTask = new BackgroundTask(activity) {

                @Override
                protected void doInBackground() {
                    // Runs off the UI thread; onPostExecute reads the field assigned here and
                    // passes it to the adapter.
                    history = videoDataSource.getHistory();
                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    progressBar.setVisibility(View.GONE);
                    adapter.setEntries(history);
                    // An empty history shows "No data", and any entry clears it.
                    if (history.size() > 0)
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
        filter.addAction("anytube.intent.refresh.history");
        filter.addAction("anytube.intent.removedd.success");
        filter.addAction("anytube.intent.video.successed");
        filter.addAction("anytube.intent.play.started");
        // On API 33 and later the receiver is not exported, so only broadcasts from this app
        // arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getActivity().registerReceiver(historyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            getActivity().registerReceiver(historyReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that was never registered throws; the exception is only
        // printed.
        try {
            getActivity().unregisterReceiver(historyReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // broadcast receiver to reload or refresh the history list
    private BroadcastReceiver historyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the refresh action reloads from the store; the other three only redraw the
            // current rows.
            if (action.equals("anytube.intent.refresh.history")) {
                loadHistory(1);
            } else if (action.equals("anytube.intent.video.successed")) {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }else if (action.equals("anytube.intent.removedd.success")) {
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
            // Dropping an item where it started is ignored, so the adapter only sees real moves.
            if (from != to)
            {
                adapter.moveEntry(from, to);
            }
        }
    };

    private DragSortListView.DragScrollProfile dragScrollProfile =new DragSortListView.DragScrollProfile()
    {
        @Override
        public float getSpeed(float w, long t)
        {
            // Above 0.8 the speed scales with the entry count, e.g. 15 entries give 15 / 0.001 =
            // 15000; otherwise it is linear, e.g. w = 0.4 gives 4.0.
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
        // Sends the list the adapter shows, with the tapped index as the starting position; only
        // this app's receivers get it.
        intent.setPackage(getActivity().getPackageName());
        intent.putParcelableArrayListExtra("listPlay", adapter.getEntries());
        intent.putExtra("this.Position", position);
        getActivity().sendBroadcast(intent);
    }

}
