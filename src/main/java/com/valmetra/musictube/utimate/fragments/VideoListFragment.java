/*
 * Lists the videos of a playlist, page by page; the playlist id is derived from the query by
 * AndroidUtils.toPlaylistId. reload empties the list and fetches the first page in a
 * BackgroundTask. Stopping a scroll at the bottom calls loadMore, which appends the next page
 * while YouTubeHelper's loaded count and video total show that more remain. With the isDown
 * preference above zero, fetched entries with positive like counts go to VideoStore. A reload
 * broadcast makes the carried video's channel name the new query.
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
import com.valmetra.musictube.utimate.adapters.VideoListAdapter3;
import com.valmetra.musictube.utimate.storage.VideoStore;
import com.valmetra.musictube.utimate.utils.AndroidUtils;
import com.valmetra.musictube.utimate.utils.BackgroundTask;
import com.valmetra.musictube.utimate.youtube.helper.YouTubeHelper;

import java.util.ArrayList;

public class VideoListFragment extends BaseListFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	private TextView emptyText;
	private ListView videoList;
	private ProgressBar progressBar;
	private VideoListAdapter3 adapter;
	private View footerView;
	private BackgroundTask loadTask;

	/**
	 * Becomes true only at the end of initViews. Before that, reload only resets entries and
	 * loadMore does nothing.
	 */
	private boolean viewReady = false;
	/**
	 * Guards addFooterView and removeFooterView, so the footer is added once and removed only
	 * while attached.
	 */
	private boolean footerShown = false;
	/**
	 * Recomputed on every onScroll and read when scrolling stops.
	 */
	private boolean atBottom = false;
	/**
	 * True once a task's onPostExecute has run. loadMore clears it before its checks, so no
	 * further page is requested until a task finishes.
	 */
	private boolean hasLoaded = false;

	private ArrayList<UltimateVideoEntry> entries;
	/**
	 * Survives across reload and loadMore, since its loaded count and video total decide paging.
	 * It is created only when not yet set.
	 */
	private YouTubeHelper videoHelper;

	private AppPreferences prefs;
	/**
	 * Initially empty, so setQuery("") starts nothing.
	 */
	private String query = "";
	private VideoStore historyStore;

	@Override
	protected void initViews(View rootView) {
		adapter = new VideoListAdapter3(activity);
		prefs = new AppPreferences(activity);
		if (videoHelper == null) {
			videoHelper = new YouTubeHelper(activity);
		}

		historyStore = new VideoStore(activity);

		videoList = (ListView) rootView.findViewById(R.id.lvVideo);
		videoList.setOnItemClickListener(this);
		videoList.setOnScrollListener(this);
		videoList.setAdapter(adapter);

		emptyText = (TextView) rootView.findViewById(R.id.tvNodata);
		emptyText.setText("");

		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);

		viewReady = true;

		registerReceivers();
	}

	public void setQuery(String query) {
		// The same query twice does not refetch the playlist.
		if (!this.query.equals(query)) {
			this.query = query;
			reload();
		}
	}

	public void reload() {

		entries = new ArrayList<UltimateVideoEntry>();
		if (viewReady) {
			this.resetList();
			if (loadTask != null) {
				// Any earlier task is asked to cancel before a new one replaces it.
				loadTask.cancel();
			}

			loadTask = new BackgroundTask(activity) {

				@Override
				protected void doInBackground() {
					// Load videos
					entries = videoHelper.getPlaylistVideos(activity, AndroidUtils.toPlaylistId(query),
							prefs.getYoutubeApiKey());
					// Save to the store
					if (prefs.getIsDown() > 0) {
						// Saving happens only when the isDown preference is above zero, and only
						// for entries liked more than zero times.
						for (UltimateVideoEntry entry : entries) {
							if (entry.getLikeCount() > 0) {
								historyStore.save(entry);
							}
						}
					}
				}

				@Override
				protected void onPostExecute() {
					super.onPostExecute();

					progressBar.setVisibility(View.GONE);
					adapter.setVideos(entries);
					hasLoaded = true;

					// For example, an empty playlist shows "No data", while a first page of 20
					// also adds the footer.
					if (entries.size() > 0) {
						emptyText.setText("");
					} else {
						emptyText.setText("No data");
					}

					if (entries.size() >= 20) {
						// If the entries size is equal or bigger than 20, we
						// show the footer
						// This means there may be more than just one page of
						// videos
						showFooter();
					}
				}
			};

			loadTask.start();
		}
	}

	public void loadMore() {
		hasLoaded = false;
		// For example, with 20 in the last page, a video total of 45 and 40 rows shown, another
		// page is fetched. At 45 rows it is not.
		if (viewReady && videoHelper != null) {
			// Only load more when a full page was loaded and more videos remain
			if (20 <= videoHelper.getLoadedCount()
					&& videoHelper.getVideoTotalCount() > adapter.getCount()) {
				if (loadTask != null) {
					loadTask.cancel();
				}

				loadTask = new BackgroundTask(activity) {
					// Holds only this page, so onPostExecute appends it without replacing the
					// adapter's list.
					private ArrayList<UltimateVideoEntry> newVideos = new ArrayList<UltimateVideoEntry>();

					@Override
					protected void doInBackground() {
						newVideos = videoHelper.loadMorePlaylistItemsCounted(activity, prefs.getYoutubeApiKey());
						// Save to the store
						if (prefs.getIsDown() > 0) {
							for (UltimateVideoEntry entry : newVideos) {
								if (entry.getLikeCount() > 0) {
									historyStore.save(entry);
								}
								entries.add(entry);
							}
						}
					}

					@Override
					protected void onPostExecute() {
						super.onPostExecute();

						adapter.addVideos(newVideos);
						hasLoaded = true;

						// For example, a last page of 5 hides the footer, as does a row count that
						// reaches the video total.
						if (20 > videoHelper.getLoadedCount()) {
							// If fewer than 20 videos were loaded, we remove
							// the footer
							hideFooter();
						}

						if (videoHelper.getVideoTotalCount() <= adapter
								.getCount()) {
							// We have reached to the end
							hideFooter();
						}
					}
				};

				loadTask.start();
			}

		}
	}

	private void resetList() {
		// Ends with the progress bar shown, empty text, an empty list and no footer. The
		// showFooter and hideFooter pair leaves footerShown false.
		progressBar.setVisibility(View.VISIBLE);
		emptyText.setText("");
		showFooter();
		entries = new ArrayList<UltimateVideoEntry>();
		if (adapter != null) {
			videoList.setAdapter(adapter);
			adapter.setVideos(entries);
		}
		hideFooter();
	}

	public void showFooter() {
		if (!footerShown) {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated anew on each show, so footerView always refers to the attached footer.
			footerView = inflater.inflate(R.layout.layout_load_more, null, false);
			// Passing false as the selectable flag keeps the footer row from being selectable.
			videoList.addFooterView(footerView, null, false);
			footerShown = true;
		}
	}

	public void hideFooter() {
		if (footerShown) {
			videoList.removeFooterView(footerView);
			footerShown = false;
		}
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.layout_main_fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Sends the adapter's full list and the clicked position to whichever receiver handles
		// this action.
		final Intent mIntent = new Intent("anytube.intent.item.clickplay");
		mIntent.putParcelableArrayListExtra("listPlay",
				adapter.getVideos());
		mIntent.putExtra("this.Position", position);
		getActivity().sendBroadcast(mIntent);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// For example, 5 rows visible from row 15 in a 20-row list give 15 + 5 == 20, which counts
		// as the bottom.
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			atBottom = true;
		} else {
			atBottom = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// loadMore runs only when scrolling stops at the bottom and the last load has finished.
		if (atBottom && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& hasLoaded) {
			loadMore();
		}
	}

	private void registerReceivers() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("anytube.intent.removedd.success");
		intentFilter.addAction("anytube.intent.video.successed");
		intentFilter.addAction("anytube.intent.reload.info.root");
		intentFilter.addAction("anytube.intent.play.started");
		// Registered on the host activity, so onDestroy unregisters it from that activity.
		getActivity().registerReceiver(actionReceiver, intentFilter);
	}

	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("anytube.intent.removedd.success")) {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if (intent.getAction().equals("anytube.intent.video.successed")) {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if (intent.getAction().equals("anytube.intent.play.started")) {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (intent.getAction().equals(
					"anytube.intent.reload.info.root")) {
				UltimateVideoEntry entry = intent.getParcelableExtra("videoObject");
				// The broadcast video's channel name becomes the query, which toPlaylistId turns
				// into the playlist to load on reload.
				setQuery(entry.getChannelName());
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering a receiver that was never registered throws, for instance if initViews
		// never ran. That exception is caught and printed here.
		try {
			getActivity().unregisterReceiver(actionReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
