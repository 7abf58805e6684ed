/*
 * Shows the videos of the playlist given to the constructor and pages through them with
 * YouTubeHelper, passing the key from AppPreferences. initViews builds the helpers and views, sets
 * ready, starts the first load at once and then registers the receiver. When getIsDown is
 * positive, each fetched video with a positive like count is saved to VideoStore in the background
 * step. A tap does not play anything here: it broadcasts the whole list with the tapped position,
 * and the three broadcasts this fragment hears only redraw the rows.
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
import com.valmetra.musictube.utimate.adapters.VideoListAdapter2;
import com.valmetra.musictube.utimate.model.ItemInfo;
import com.valmetra.musictube.utimate.storage.VideoStore;
import com.valmetra.musictube.utimate.utils.BackgroundTask;
import com.valmetra.musictube.utimate.youtube.helper.YouTubeHelper;

import java.util.ArrayList;

public class VideoListFragment3 extends BaseListFragment implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	/**
	 * Supplies the id for each first-page fetch; it must be set before initViews runs.
	 */
	private ItemInfo playlist;

	private ProgressBar progressBar;
	private ListView listView;
	private TextView emptyText;
	private VideoListAdapter2 adapter;
	private View footerView;
	private BackgroundTask loadTask;

	/**
	 * Set in initViews just before the first load, which needs it to run.
	 */
	private boolean ready = false;
	private boolean footerShown = false;
	private boolean atEnd = false;
	/**
	 * True once a task has posted its results; cleared when loadMore starts, so one page request
	 * is pending at a time.
	 */
	private boolean loadComplete = false;

	private ArrayList<UltimateVideoEntry> videos;
	private YouTubeHelper fetcher;
	private VideoStore cache;
	private AppPreferences settings;

	public VideoListFragment3(ItemInfo playlistItem) {
		this.playlist = playlistItem;
	}

	@Override
	protected void initViews(View root) {
		fetcher = new YouTubeHelper(activity);
		adapter = new VideoListAdapter2(activity);
		settings = new AppPreferences(activity);
		cache = new VideoStore(activity);

		listView = (ListView) root.findViewById(R.id.lvVideo);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		listView.setAdapter(adapter);
		emptyText = (TextView) root.findViewById(R.id.tvNodata);
		emptyText.setText("");
		progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
		// Hidden here, then shown again by resetList inside loadVideos.
		progressBar.setVisibility(View.GONE);

		ready = true;
		loadVideos();

		registerReceivers();
	}

	public void loadVideos() {
		// Replaced even when not ready, so the list is empty until a load completes.
		videos = new ArrayList<UltimateVideoEntry>();
		if (ready) {
			resetList();
			if (loadTask != null) {
				loadTask.cancel();
			}

			loadTask = new BackgroundTask(activity) {
				@Override
				protected void doInBackground() {
					// Only the fetch and any saves happen here; views change in onPostExecute.
					videos = fetcher.getPlaylistVideos(
							activity,
							playlist.getId(),settings.getYoutubeApiKey());
					// Saving runs on the same task, so rows appear only after every qualifying
					// video is stored.
					if (settings.getIsDown() > 0) {
						for (UltimateVideoEntry video : videos) {
							if (video.getLikeCount() > 0)
								cache.save(video);
						}
					}
				};

				@Override
				protected void onPostExecute() {
					super.onPostExecute();
					progressBar.setVisibility(View.GONE);
					adapter.setVideos(videos);
					loadComplete = true;

					if (videos.size() > 0) {
						emptyText.setText("");
					} else {
						emptyText.setText("No data");
					}

					// A first page of 20 or more shows the footer: 20 videos show it, 9 do not.
					if (videos.size() >= 20) {
						showFooter();
					}
				};
			};
			loadTask.start();
		}
	}

	public void loadMore() {
		// Cleared before the checks, so when no page is requested, later scroll stops do not call
		// loadMore again until loadVideos finishes.
		loadComplete = false;
		if (ready && fetcher != null) {
			// Paging needs the helper's loaded count at 20 or more and a total above the rows
			// shown.
			if (20 <= fetcher.getLoadedCount()) {
				if (fetcher.getVideoTotalCount() > adapter.getCount()) {
					if (loadTask != null) {
						loadTask.cancel();
					}
					loadTask = new BackgroundTask(activity) {
						private ArrayList<UltimateVideoEntry> moreVideos = new ArrayList<UltimateVideoEntry>();

						@Override
						protected void doInBackground() {
							moreVideos = fetcher
									.loadMorePlaylistItems(activity,settings.getYoutubeApiKey());
							if (settings.getIsDown() > 0) {
								for (UltimateVideoEntry video : moreVideos) {
									if (video.getLikeCount() > 0)
										cache.save(video);
								}
							}
						};

						@Override
						protected void onPostExecute() {
							super.onPostExecute();
							adapter.addVideos(moreVideos);
							loadComplete = true;

							// Either a short page or reaching the total removes the footer.
							// Example: a page of 12 hides it even when the total is higher.
							if (20 > fetcher.getLoadedCount())
								hideFooter();

							if (fetcher.getVideoTotalCount() <= adapter
									.getCount())
								hideFooter();
						};
					};
					loadTask.start();
				}
			}
		}
	}

	private void resetList() {
		progressBar.setVisibility(View.VISIBLE);
		emptyText.setText("");
		// A footer added before setAdapter makes ListView wrap the adapter for footers, which
		// older Android releases need for later addFooterView calls; it is removed again at the
		// end.
		showFooter();

		videos = new ArrayList<UltimateVideoEntry>();

		if (adapter != null) {
			listView.setAdapter(adapter);
			adapter.setVideos(videos);
		}

		hideFooter();
	}

	public void showFooter() {
		footerView = ((LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.layout_load_more, null, false);
		// A new footer is inflated on each call; the false flag keeps taps on it from reaching
		// onItemClick.
		listView.addFooterView(footerView, null, false);
		footerShown = true;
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
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent("anytube.intent.item.clickplay");
		// The adapter's whole list and the row position go out in one broadcast, so the receiver
		// of clickplay can play from that row onward.
		intent.putParcelableArrayListExtra("listPlay", adapter.getVideos());
		intent.putExtra("this.Position", position);
		getActivity().sendBroadcast(intent);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: first 15, 5 visible, total 20 gives true; a shown footer is counted in the
		// total.
		atEnd = firstVisibleItem + visibleItemCount == totalItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A page loads only when scrolling stops at the end with no load pending.
		if (atEnd && scrollState == SCROLL_STATE_IDLE && loadComplete) {
			loadMore();
		}
	}

	private void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		// Each of the three actions only redraws the rows from the adapter's current data.
		filter.addAction("anytube.intent.removedd.success");
		filter.addAction("anytube.intent.video.successed");
		filter.addAction("anytube.intent.play.started");
		getActivity().registerReceiver(this.receiver, filter);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("anytube.intent.removedd.success")) {
				if(adapter != null)
				adapter.notifyDataSetChanged();
			}else if (action.equals("anytube.intent.video.successed")) {
				if(adapter != null)
				adapter.notifyDataSetChanged();
			}else if (action.equals("anytube.intent.play.started")) {
				if(adapter != null)
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Unregistering throws if the receiver was never registered; the exception is only
			// printed.
			getActivity().unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
