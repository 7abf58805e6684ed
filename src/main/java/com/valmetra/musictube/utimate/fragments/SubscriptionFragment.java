/*
 * Shows a paged list of subscribed channels as MediaInfo rows and opens a ChannelDetailsFragment
 * for a row that is tapped or named by a broadcast. initViews builds the views and the
 * YouTubeDataHelper, sets ready and registers the receiver; loadSubscriptions then fetches the
 * first page on a BackgroundTask. When scrolling stops at the end, loadMore appends a page, but
 * only while the last page was full and the helper's total exceeds the rows shown. handleBack lets
 * the open channel page handle back first, then pops it and restores the host activity.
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
import com.valmetra.musictube.utimate.UltimateMainActivity;
import com.valmetra.musictube.utimate.UltimateSearchActivity;
import com.valmetra.musictube.utimate.UltimateStreamActivity;
import com.valmetra.musictube.utimate.auth.YouTubeDataHelper;
import com.valmetra.musictube.utimate.adapters.ChannelAdapter;
import com.valmetra.musictube.utimate.model.MediaInfo;
import com.valmetra.musictube.utimate.utils.BackgroundTask;

import java.util.ArrayList;

public class SubscriptionFragment extends BaseListFragment implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	private ProgressBar progressBar;
	private ListView listView;
	private TextView emptyText;
	private ChannelAdapter adapter;
	private View footerView;
	/**
	 * Holds the current load; each new first-page load or page load cancels the one before.
	 */
	private BackgroundTask loadTask;
	private FragmentTransactionHelper fragmentHelper;

	/**
	 * Until true, loads only clear the subscriptions field.
	 */
	private boolean ready = false;
	/**
	 * Tracks whether footerView is attached, so hideFooter removes it at most once.
	 */
	private boolean footerShown = false;
	/**
	 * Set by onScroll when the last row, or the footer if shown, is on screen.
	 */
	private boolean atEnd = false;
	/**
	 * True once a task has posted its results; cleared when loadMore starts, so only one page
	 * request is pending at a time.
	 */
	private boolean loadComplete = false;

	/**
	 * Positions from taps and the load-details broadcast index into this list.
	 */
	private ArrayList<MediaInfo> subscriptions;
	private YouTubeDataHelper youTubeDataHelper;
	/**
	 * Kept so handleBack can check whether the channel page is on screen and pass back to it.
	 */
	private ChannelDetailsFragment channelFragment;
	private AppPreferences settings;

	@Override
	protected void initViews(View root) {
		fragmentHelper = new FragmentTransactionHelper(getActivity(), R.id.root);
		settings = new AppPreferences(activity);
		adapter = new ChannelAdapter(activity);
		progressBar = (ProgressBar) root.findViewById(R.id.progressBar);

		listView = (ListView) root.findViewById(R.id.lvVideo);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		listView.setAdapter(adapter);
		emptyText = (TextView) root.findViewById(R.id.tvNodata);
		emptyText.setText("");
		if (youTubeDataHelper == null) {
			youTubeDataHelper = new YouTubeDataHelper(activity);
		}
		// The ready flag is set before the receiver is registered, so the helper and views already
		// exist when the first broadcast arrives.
		ready = true;
		registerReceivers();
	}

	public void loadSubscriptions() {
		// Replaced even when not ready, so lookups find no rows until a load completes.
		subscriptions = new ArrayList<MediaInfo>();
		if (ready) {
			resetList();
			if (loadTask != null) {
				loadTask.cancel();
			}

			loadTask = new BackgroundTask(activity) {
				@Override
				protected void doInBackground() {
					// Only the fetch happens here; views change in onPostExecute.
					subscriptions = youTubeDataHelper.loadSubscriptions();
				};

				@Override
				protected void onPostExecute() {
					super.onPostExecute();
					progressBar.setVisibility(View.GONE);
					adapter.setChannels(subscriptions);
					loadComplete = true;

					if (subscriptions.size() > 0) {
						emptyText.setText("");
					} else {
						emptyText.setText("No data");
					}

					// A first page of 20 or more shows the footer as a hint that more exist: 20
					// shows it, 12 does not.
					if (subscriptions.size() >= 20) {
						showFooter();
					}
				};
			};
			loadTask.start();
		}
	}

	public void loadMore() {
		// Cleared before the checks, so when no page is requested, later scroll stops do not call
		// loadMore again until loadSubscriptions finishes.
		loadComplete = false;
		if (ready && youTubeDataHelper != null) {
			// Both checks must pass. Example: last page 20, total 100, 40 shown fetches a page; a
			// last page of 13 ends paging even when the total is higher.
			if (20 <= youTubeDataHelper.getLastPageSize()) {
				if (youTubeDataHelper.getTotalResults() > adapter.getCount()) {
					if (loadTask != null) {
						loadTask.cancel();
					}

					loadTask = new BackgroundTask(activity) {
						private ArrayList<MediaInfo> moreSubscriptions = new ArrayList<MediaInfo>();

						@Override
						protected void doInBackground() {
							// The adapter appends them to the list it shares with subscriptions,
							// so onItemClick reaches them too.
							moreSubscriptions = youTubeDataHelper
									.loadNextSubscriptions();
						};

						@Override
						protected void onPostExecute() {
							super.onPostExecute();
							adapter.addChannels(moreSubscriptions);
							loadComplete = true;
							// Example: total 60 with 60 shown after this page removes the footer;
							// 40 shown keeps it.
							if (youTubeDataHelper.getTotalResults() <= adapter
									.getCount()) {
								hideFooter();
							}
						};
					};
					loadTask.start();
				}
			}
		}
	}

	/**
	 * Shows the spinner and an empty list with no footer while a first page loads.
	 */
	private void resetList() {
		progressBar.setVisibility(View.VISIBLE);
		emptyText.setText("");
		// A footer added before setAdapter makes ListView wrap the adapter for footers, which
		// older Android releases need for later addFooterView calls; it is removed again at the
		// end.
		showFooter();
		subscriptions = new ArrayList<MediaInfo>();
		if (adapter != null) {
			listView.setAdapter(adapter);
			adapter.setChannels(subscriptions);
		}
		hideFooter();
	}

	public void showFooter() {
		// A footer already shown is taken off first, so the list never holds two.
		hideFooter();
		footerView = ((LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.layout_load_more, null, false);
		// The false flag keeps taps on the footer from reaching onItemClick.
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
		// The footer follows the rows, so a tapped row's position matches its index in
		// subscriptions.
		MediaInfo subscription = subscriptions.get(position);
		this.channelFragment = new ChannelDetailsFragment(subscription);
		fragmentHelper.addFragment(channelFragment, true);
		// getIsEnablePlayer picks the host type: 0 main, 1 stream, any other value search; a host
		// of another type makes the cast throw ClassCastException.
		if (settings.getIsEnablePlayer() == 0) {
			((UltimateMainActivity) activity).lockDrawer();
			((UltimateMainActivity) activity).hideSearch();
			((UltimateMainActivity) activity).setTitle(subscription.getTitle());
			((UltimateMainActivity) activity).setKeepOpen(true);
		} else if (settings.getIsEnablePlayer() == 1) {
			((UltimateStreamActivity) activity).lockDrawer();
			((UltimateStreamActivity) activity).hideSearch();
			((UltimateStreamActivity) activity).setTitle(subscription.getTitle());
			((UltimateStreamActivity) activity).setHideNav(true);
		} else {
			((UltimateSearchActivity) activity).lockDrawer();
			((UltimateSearchActivity) activity).hideSearch();
			((UltimateSearchActivity) activity).setTitle(subscription.getTitle());
			((UltimateSearchActivity) activity).setKeepOpen(true);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The total counts a shown footer, so reaching the footer counts as the end; example:
		// first 16, 5 visible, total 21 gives true.
		atEnd = firstVisibleItem + visibleItemCount == totalItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A page loads only once scrolling stops at the end with no load pending.
		if (atEnd && scrollState == SCROLL_STATE_IDLE && loadComplete) {
			loadMore();
		}
	}

	private void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		// Only load.details is registered, so this receiver hears nothing else.
		filter.addAction("anytube.intent.load.details");
		getActivity().registerReceiver(this.receiver, filter);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("anytube.intent.load.details")
					&& getFragmentManager().findFragmentById(R.id.root) == SubscriptionFragment.this) {
				// Answered only while this list is shown, with nothing opened above it.
				int position = intent.getIntExtra("this.Position", 0);
				// A list not loaded yet or a position out of range is ignored; a missing extra
				// means position 0.
				if (subscriptions == null || position < 0
						|| position >= subscriptions.size()) {
					return;
				}
				final MediaInfo subscription = subscriptions.get(position);
				// The broadcast's context is swapped for the fragment's activity, the host that
				// the casts below expect.
				context = activity;
				channelFragment = new ChannelDetailsFragment(subscription);
				fragmentHelper.addFragment(channelFragment, true);
				// Makes the same host changes as onItemClick for the same getIsEnablePlayer value.
				if (settings.getIsEnablePlayer() == 0) {
					((UltimateMainActivity) context).lockDrawer();
					((UltimateMainActivity) context).hideSearch();
					((UltimateMainActivity) context).setTitle(subscription
							.getTitle());
					((UltimateMainActivity) context).setKeepOpen(true);
				} else if (settings.getIsEnablePlayer() == 1) {
					((UltimateStreamActivity) context).lockDrawer();
					((UltimateStreamActivity) context).hideSearch();
					((UltimateStreamActivity) context).setTitle(subscription
							.getTitle());
					((UltimateStreamActivity) context).setHideNav(true);
				} else {
					((UltimateSearchActivity) context).lockDrawer();
					((UltimateSearchActivity) context).hideSearch();
					((UltimateSearchActivity) context).setTitle(subscription
							.getTitle());
					((UltimateSearchActivity) context).setKeepOpen(true);
				}
			}
		}
	};

    /**
     * Returns false when back was handled here, either by the channel page or by closing it, and
     * true when no channel page is on screen.
     */
    public boolean handleBack() {
		if (channelFragment != null && channelFragment.isVisible()) {
			// When handleBackPress returns true, the channel page has handled back and stays open.
			if (channelFragment.handleBackPress()) {
				return false;
			} else {
				// Reverses the host changes made on opening and restores the list title.
				if (settings.getIsEnablePlayer() == 0) {
					((UltimateMainActivity) activity).showSearch();
					((UltimateMainActivity) activity).unlockDrawer();
					((UltimateMainActivity) activity).setKeepOpen(false);
					((UltimateMainActivity) activity).setTitle("Subscriptions");
				} else if (settings.getIsEnablePlayer() == 1) {
					((UltimateStreamActivity) activity).showSearch();
					((UltimateStreamActivity) activity).unlockDrawer();
					((UltimateStreamActivity) activity).setTitle("Subscriptions");
					((UltimateStreamActivity) activity).setHideNav(false);
				} else {
					((UltimateSearchActivity) activity).showSearch();
					((UltimateSearchActivity) activity).unlockDrawer();
					((UltimateSearchActivity) activity).setTitle("Subscriptions");
					((UltimateSearchActivity) activity).setKeepOpen(false);
				}
				fragmentHelper.goBack();
				return false;
			}
		}
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Unregistering throws if the receiver was never registered; any failure is only
			// printed.
			activity.unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
