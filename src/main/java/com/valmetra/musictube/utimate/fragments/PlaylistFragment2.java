/*
 * Shows a paged list of playlists fetched through YouTubeDataHelper and opens a PlaylistFragment3
 * for the one picked. initViews must run first: it builds the views and the helper, registers the
 * receiver and sets ready, and loads started before then only clear the list. loadPlaylists
 * fetches the first page on a BackgroundTask, and each time scrolling stops at the end, loadMore
 * appends another page until the helper's total is reached. Broadcasts reload the list, show the
 * loading state, open edit or delete dialogs for a row, or open a row's details. handleBack undoes
 * the changes that opening a playlist made to the host activity.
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
import com.valmetra.musictube.utimate.adapters.PlaylistAdapter2;
import com.valmetra.musictube.utimate.model.ItemInfo;
import com.valmetra.musictube.utimate.utils.BackgroundTask;
import com.valmetra.musictube.utimate.utils.PlaylistActions;

import java.util.ArrayList;

/**
 * Only one BackgroundTask is kept in loadTask; starting a first-page load or a page load cancels
 * whichever task was there before.
 */
public class PlaylistFragment2 extends BaseListFragment implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	private ProgressBar progressBar;
	private ListView listView;
	private TextView emptyText;
	private PlaylistAdapter2 adapter;
	private View footerView;
	private BackgroundTask loadTask;
	private FragmentTransactionHelper fragmentHelper;

	/**
	 * Set at the end of initViews; until then loadPlaylists and loadMore touch no views.
	 */
	private boolean ready = false;
	/**
	 * Tracks whether footerView is attached, so hideFooter removes it at most once.
	 */
	private boolean footerShown = false;
	/**
	 * Set by onScroll when the last row, or the footer if shown, is on screen; read when scrolling
	 * stops.
	 */
	private boolean atEnd = false;
	/**
	 * True once a task has posted its results and cleared at the start of loadMore, so a second
	 * scroll stop cannot request a page while one is still loading.
	 */
	private boolean loadComplete = false;

	/**
	 * Row positions from taps and from broadcasts index into this list, so it must hold the rows
	 * the adapter shows.
	 */
	private ArrayList<ItemInfo> playlists;
	private YouTubeDataHelper youTubeDataHelper;
	/**
	 * The playlist last opened, either by a tap or by the load-details broadcast.
	 */
	public ItemInfo selected;
	/**
	 * Kept so handleBack can tell whether the details page is on screen.
	 */
	private PlaylistFragment3 detailsFragment;
	private AppPreferences settings;

	@Override
	protected void initViews(View root) {
		// Details fragments go into the R.id.root container, the same container the load-details
		// check compares against.
		fragmentHelper = new FragmentTransactionHelper(getActivity(), R.id.root);
		settings = new AppPreferences(activity);
		adapter = new PlaylistAdapter2(activity);
		progressBar = (ProgressBar) root.findViewById(R.id.progressBar);

		listView = (ListView) root.findViewById(R.id.lvVideo);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		listView.setAdapter(adapter);
		emptyText = (TextView) root.findViewById(R.id.tvNodata);
		emptyText.setText("");
		// The helper is created only once, so its paging state survives a second initViews.
		if (youTubeDataHelper == null) {
			youTubeDataHelper = new YouTubeDataHelper(activity);
		}

		// The receiver is registered on each initViews call and removed only in onDestroy.
		registerReceivers();
		ready = true;
	}

	public void loadPlaylists() {
		// The field is replaced even when not ready, so lookups find an empty list until a load
		// completes.
		playlists = new ArrayList<ItemInfo>();
		if (ready) {
			resetList();
			if (loadTask != null) {
				// Any earlier first-page or page task is cancelled before this one starts.
				loadTask.cancel();
			}

			loadTask = new BackgroundTask(activity) {
				@Override
				protected void doInBackground() {
					// Only the fetch happens here; every view update waits for onPostExecute.
					playlists = youTubeDataHelper.loadPlaylists();
				};

				@Override
				protected void onPostExecute() {
					super.onPostExecute();
					progressBar.setVisibility(View.GONE);
					adapter.setItems(playlists);
					loadComplete = true;

					if (playlists.size() > 0) {
						emptyText.setText("");
					} else {
						emptyText.setText("No data");
					}

					// A first page of 20 or more suggests more exist: 20 rows shows the loading
					// footer, 7 rows does not.
					if (playlists.size() >= 20) {
						showFooter();
					}
				};
			};
			loadTask.start();
		}
	}

	public void loadMore() {
		// Cleared before the checks, so when no page is requested here, later scroll stops do not
		// call loadMore again until a load finishes.
		loadComplete = false;
		if (ready && youTubeDataHelper != null) {
			// Paging continues while the helper reports more results than the adapter shows.
			// Nothing here checks the size of the last page.
			if (youTubeDataHelper.getTotalResults() > adapter.getCount()) {
				if (loadTask != null) {
					loadTask.cancel();
				}

				// Example: with a total of 45 and 20 rows shown, a page is fetched; once 45 are
				// shown, no task starts.
				loadTask = new BackgroundTask(activity) {
					private ArrayList<ItemInfo> morePlaylists = new ArrayList<ItemInfo>();

					@Override
					protected void doInBackground() {
						// The adapter appends them to the list it shares with playlists, so taps
						// and row menus reach them too.
						morePlaylists = youTubeDataHelper.loadNextPlaylists();
					};

					@Override
					protected void onPostExecute() {
						super.onPostExecute();
						adapter.addItems(morePlaylists);
						loadComplete = true;
						// Example: total 45 with 40 shown keeps the footer; when the next page
						// brings the count to 45, it is removed.
						if (youTubeDataHelper.getTotalResults() <= adapter
								.getCount())
							hideFooter();
					};
				};
				loadTask.start();
			}
		}
	}

	/**
	 * Puts the list in its loading state: spinner on, empty text cleared, no rows and no footer.
	 */
	private void resetList() {
		progressBar.setVisibility(View.VISIBLE);
		emptyText.setText("");
		// Adding a footer before setAdapter makes ListView wrap the adapter for footers, which
		// older Android releases need before addFooterView works later; it is removed again at the
		// end, so none shows while loading.
		showFooter();
		playlists = new ArrayList<ItemInfo>();
		if (adapter != null) {
			listView.setAdapter(adapter);
			adapter.setItems(playlists);
		}
		hideFooter();
	}

	public void showFooter() {
		// A footer already shown is taken off first, so the list never holds two.
		hideFooter();
		footerView = ((LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.layout_load_more, null, false);
		// Passing false makes the footer unselectable, so taps on it never reach onItemClick.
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
		// The footer sits after the rows, so a tapped row's position matches its index in
		// playlists.
		this.selected = playlists.get(position);
		detailsFragment = new PlaylistFragment3(selected);
		fragmentHelper.addFragment(detailsFragment, true);
		// getIsEnablePlayer picks the host activity type: 0 for the main activity, 1 for the
		// stream activity, any other value for the search activity; a host of another type makes
		// the cast throw ClassCastException.
		if (settings.getIsEnablePlayer() == 0) {
			((UltimateMainActivity) activity).lockDrawer();
			((UltimateMainActivity) activity).hideSearch();
			((UltimateMainActivity) activity).setTitle(selected.getTitle());
			((UltimateMainActivity) activity).hideNewButton();
			((UltimateMainActivity) activity).setKeepOpen(true);
		} else if (settings.getIsEnablePlayer() == 1) {
			((UltimateStreamActivity) activity).lockDrawer();
			((UltimateStreamActivity) activity).hideSearch();
			((UltimateStreamActivity) activity).setTitle(selected.getTitle());
			((UltimateStreamActivity) activity).hideNewMenu();
			((UltimateStreamActivity) activity).setHideNav(true);
		} else {
			((UltimateSearchActivity) activity).lockDrawer();
			((UltimateSearchActivity) activity).hideSearch();
			((UltimateSearchActivity) activity).setTitle(selected.getTitle());
			((UltimateSearchActivity) activity).hideNewButton();
			((UltimateSearchActivity) activity).setKeepOpen(true);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: first 15, 5 visible, total 20 gives true; the total counts a shown footer, so
		// seeing the footer counts as the end.
		atEnd = firstVisibleItem + visibleItemCount == totalItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A page loads only when scrolling has stopped at the end and no load is pending.
		if (atEnd && scrollState == SCROLL_STATE_IDLE && loadComplete) {
			loadMore();
		}
	}

	private void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("anytube.intent.delete.youtube.playlist");
		filter.addAction("anytube.intent.edit.youtube.playlist");
		filter.addAction("anytube.intent.reload.youtube.playlist");
		filter.addAction("anytube.intent.enable.youtube.progress");
		filter.addAction("anytube.intent.load.details");
		filter.addAction("anytube.intent.reload.video.account");
		// Registered on the activity, so broadcasts arrive even while another fragment covers this
		// list; only load.details checks for that.
		getActivity().registerReceiver(this.receiver, filter);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Reload and account-change broadcasts both refetch the first page from scratch.
			if (action.equals("anytube.intent.reload.youtube.playlist")) {
				loadPlaylists();
			} else if (action.equals("anytube.intent.edit.youtube.playlist")) {
				// A missing extra gives position 0, the first playlist.
				int position = intent.getIntExtra("this.Position", 0);
				if (!isValidPosition(position)) {
					return;
				}
				PlaylistActions.showEditPlaylistDialog(context, youTubeDataHelper,
						playlists.get(position));
			} else if (action.equals("anytube.intent.delete.youtube.playlist")) {
				int position = intent.getIntExtra("this.Position", 0);
				if (!isValidPosition(position)) {
					return;
				}
				PlaylistActions.confirmDeletePlaylist(context, youTubeDataHelper,
						playlists.get(position));
			} else if (action.equals("anytube.intent.reload.video.account")) {
				loadPlaylists();
			} else if (action.equals("anytube.intent.enable.youtube.progress")) {
				// Only shows the loading state and empties the list; no fetch starts.
				resetList();
			} else if (action.equals("anytube.intent.load.details")
					&& getFragmentManager().findFragmentById(R.id.root) == PlaylistFragment2.this) {
				// Answered only while this list is shown, with nothing opened above it.
				int position = intent.getIntExtra("this.Position", 0);
				if (!isValidPosition(position)) {
					return;
				}
				// This does the same as onItemClick, through the fragment's activity: the
				// broadcast's context is not the host.
				context = activity;
				selected = playlists.get(position);
				detailsFragment = new PlaylistFragment3(selected);
				fragmentHelper.addFragment(detailsFragment, true);
				if (settings.getIsEnablePlayer() == 0) {
					((UltimateMainActivity) context).lockDrawer();
					((UltimateMainActivity) context).hideSearch();
					((UltimateMainActivity) context).setTitle(selected.getTitle());
					((UltimateMainActivity) context).hideNewButton();
					((UltimateMainActivity) context).setKeepOpen(true);
				} else if (settings.getIsEnablePlayer() == 1) {
					((UltimateStreamActivity) context).lockDrawer();
					((UltimateStreamActivity) context).hideSearch();
					((UltimateStreamActivity) context).setTitle(selected.getTitle());
					((UltimateStreamActivity) context).hideNewMenu();
					((UltimateStreamActivity) context).setHideNav(true);
				} else {
					((UltimateSearchActivity) context).lockDrawer();
					((UltimateSearchActivity) context).hideSearch();
					((UltimateSearchActivity) context).setTitle(selected.getTitle());
					((UltimateSearchActivity) context).hideNewButton();
					((UltimateSearchActivity) context).setKeepOpen(true);
				}
			}
		}
	};

	private boolean isValidPosition(int position) {
		// Example: with 5 playlists, 0 to 4 pass while 5 and -1 fail, and every position fails
		// before the first load has set the list.
		return playlists != null && position >= 0 && position < playlists.size();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Unregistering throws if the receiver was never registered, as when initViews never
			// ran; the exception is only printed.
			getActivity().unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Returns false after closing an open details page, meaning back was handled here, and true
     * when nothing of its own is open, leaving back to the caller.
     */
    public boolean handleBack() {
		// isVisible separates a details page on screen from one already popped.
		if (detailsFragment != null && detailsFragment.isVisible()) {
			// Reverses what onItemClick did to the same host type and restores the list title.
			if (settings.getIsEnablePlayer() == 0) {
				((UltimateMainActivity) activity).showNewButton();
				((UltimateMainActivity) activity).showSearch();
				((UltimateMainActivity) activity).unlockDrawer();
				((UltimateMainActivity) activity).setKeepOpen(false);
				((UltimateMainActivity) activity).setTitle("My Playlists");
			} else if (settings.getIsEnablePlayer() == 1) {
				((UltimateStreamActivity) activity).showNewMenu();
				((UltimateStreamActivity) activity).showSearch();
				((UltimateStreamActivity) activity).unlockDrawer();
				((UltimateStreamActivity) activity).setHideNav(false);
				((UltimateStreamActivity) activity).setTitle("My Playlists");
			} else {
				((UltimateSearchActivity) activity).showNewButton();
				((UltimateSearchActivity) activity).showSearch();
				((UltimateSearchActivity) activity).unlockDrawer();
				((UltimateSearchActivity) activity).setKeepOpen(false);
				((UltimateSearchActivity) activity).setTitle("My Playlists");
			}
			fragmentHelper.goBack();
			return false;
		}
		return true;
	}

}
