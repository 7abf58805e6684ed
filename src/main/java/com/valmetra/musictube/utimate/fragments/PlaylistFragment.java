/*
 * Shows the stored playlists in a drag-sortable list and opens the chosen entry in a child
 * fragment stacked over it. reloadPlaylists loads the list from PlaylistRepository on a background
 * task and hands it to the adapter. A tap, or a load.details broadcast, goes through openItem,
 * which picks one of three detail fragments by which fields of the entry are empty. Opening a
 * child and handleBack both change the host activity's chrome, casting the activity to one of
 * three classes chosen by the player setting. The receiver registered in initViews is removed in
 * onDestroy.
 */
package com.valmetra.musictube.utimate.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valmetra.musictube.ultimate.R;
import com.valmetra.musictube.utimate.AppPreferences;
import com.valmetra.musictube.utimate.UltimateMainActivity;
import com.valmetra.musictube.utimate.UltimateSearchActivity;
import com.valmetra.musictube.utimate.UltimateStreamActivity;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.DragSortListView.DragScrollProfile;
import com.mobeta.android.dslv.DragSortListView.DropListener;
import com.valmetra.musictube.utimate.adapters.MyPlaylistAdapter;
import com.valmetra.musictube.utimate.model.ItemInfo;
import com.valmetra.musictube.utimate.model.MediaInfo;
import com.valmetra.musictube.utimate.model.SongInfo;
import com.valmetra.musictube.utimate.storage.PlaylistRepository;
import com.valmetra.musictube.utimate.utils.BackgroundTask;

import java.util.ArrayList;

public class PlaylistFragment extends BaseListFragment implements
		AdapterView.OnItemClickListener {
	private ProgressBar progressBar;
	private TextView noDataText;
	private DragSortListView listView;
	private MyPlaylistAdapter playlistAdapter;
	/**
	 * Replaced by an empty list at the start of each reload and by the repository's list when the
	 * load finishes; openItem reads it, so a tap during a load finds nothing to open.
	 */
	private ArrayList<SongInfo> playlists;
	private PlaylistRepository playlistRepository;
	/**
	 * The last load started, kept so a new reload can cancel it before starting another.
	 */
	private BackgroundTask loadTask;
	private AppPreferences settings;
	private FragmentTransactionHelper fragmentHelper;
	/**
	 * The last opened child of each kind is kept so handleBack can ask whether one of them is on
	 * screen.
	 */
	private ChannelDetailsFragment channelFragment;
	private VideoListFragment3 videoListFragment;
	private PlaylistVideosFragment playlistFragment;
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A refresh broadcast reloads the whole list from storage.
			if (action.equals("anytube.intent.refresh.playlist")) {
				reloadPlaylists();
			} else if (action.equals("anytube.intent.load.details")
					&& getFragmentManager().findFragmentById(R.id.root) == PlaylistFragment.this) {
				// Answered only while this list is shown, with nothing opened above it.
				int position = intent.getIntExtra("this.Position", 0);
				// Without the extra, position 0 is used and the first playlist opens.
				openItem(position);
			}
		}
	};
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		openItem(position);
	}

	/**
	 * Chooses the detail screen from the entry's fields, checked in order. With both artist and
	 * url empty it opens PlaylistVideosFragment; otherwise a non-empty artist opens
	 * VideoListFragment3; otherwise the url opens ChannelDetailsFragment. An entry with both
	 * artist and url set goes to the artist branch. A null list or an out-of-range position
	 * returns with no effect.
	 */
	private void openItem(int position) {
		if (playlists == null || position < 0 || position >= playlists.size()) {
			return;
		}
		SongInfo song = playlists.get(position);
		if (TextUtils.isEmpty(song.getArtist())
				&& TextUtils.isEmpty(song.getUrl())) {
			playlistFragment = new PlaylistVideosFragment(song);
			fragmentHelper.addFragment(playlistFragment, true);
			// The player setting decides the activity class: 0 is UltimateMainActivity, 1 is
			// UltimateStreamActivity, and any other value is UltimateSearchActivity. Each branch
			// locks the drawer, hides search and the new button or menu, and shows the entry's
			// title; handleBack reverses these steps.
			if (settings.getIsEnablePlayer() == 0){
				((UltimateMainActivity) activity).lockDrawer();
				((UltimateMainActivity) activity).hideSearch();
				((UltimateMainActivity) activity).setTitle(song
						.getTitle());
				((UltimateMainActivity) activity).hideNewButton();
				((UltimateMainActivity) activity).setKeepOpen(true);
			}else if(settings.getIsEnablePlayer() == 1) {
				((UltimateStreamActivity) activity).lockDrawer();
				((UltimateStreamActivity) activity).hideSearch();
				((UltimateStreamActivity) activity).setTitle(song
						.getTitle());
				((UltimateStreamActivity) activity).hideNewMenu();
				((UltimateStreamActivity) activity).setHideNav(true);
			}else{
				((UltimateSearchActivity) activity).lockDrawer();
				((UltimateSearchActivity) activity).hideSearch();
				((UltimateSearchActivity) activity).setTitle(song
						.getTitle());
				((UltimateSearchActivity) activity).hideNewButton();
				((UltimateSearchActivity) activity).setKeepOpen(true);
			}
		} else if (!TextUtils.isEmpty(song.getArtist())) {
			ItemInfo item = new ItemInfo();
			// The artist string becomes the id of the ItemInfo that VideoListFragment3 is built
			// from.
			item.setId(song.getArtist());
			item.setTitle(song.getTitle());
			videoListFragment = new VideoListFragment3(item);
			fragmentHelper.addFragment(videoListFragment, true);
			if (settings.getIsEnablePlayer() == 0){
				((UltimateMainActivity) activity).lockDrawer();
				((UltimateMainActivity) activity).hideSearch();
				((UltimateMainActivity) activity).setTitle(item.getTitle());
				((UltimateMainActivity) activity).hideNewButton();
				((UltimateMainActivity) activity).setKeepOpen(true);
			}else if(settings.getIsEnablePlayer() == 1) {
				((UltimateStreamActivity) activity).lockDrawer();
				((UltimateStreamActivity) activity).hideSearch();
				((UltimateStreamActivity) activity).setTitle(item.getTitle());
				((UltimateStreamActivity) activity).hideNewMenu();
				((UltimateStreamActivity) activity).setHideNav(true);
			}else{
				((UltimateSearchActivity) activity).lockDrawer();
				((UltimateSearchActivity) activity).hideSearch();
				((UltimateSearchActivity) activity).setTitle(item.getTitle());
				((UltimateSearchActivity) activity).hideNewButton();
				((UltimateSearchActivity) activity).setKeepOpen(true);
			}
		} else if (!TextUtils.isEmpty(song.getUrl())) {
			MediaInfo channelInfo = new MediaInfo();
			// The url is stored as the id of the MediaInfo passed to ChannelDetailsFragment.
			channelInfo.setId(song.getUrl());
			channelInfo.setTitle(song.getTitle());
			channelFragment = new ChannelDetailsFragment(channelInfo);
			fragmentHelper.addFragment(channelFragment, true);
			if (settings.getIsEnablePlayer() == 0){
				((UltimateMainActivity) activity).lockDrawer();
				((UltimateMainActivity) activity).hideSearch();
				((UltimateMainActivity) activity).setTitle(channelInfo
						.getTitle());
				((UltimateMainActivity) activity).hideNewButton();
				((UltimateMainActivity) activity).setKeepOpen(true);
			}else if(settings.getIsEnablePlayer() == 1) {
				((UltimateStreamActivity) activity).lockDrawer();
				((UltimateStreamActivity) activity).hideSearch();
				((UltimateStreamActivity) activity).setTitle(channelInfo
						.getTitle());
				((UltimateStreamActivity) activity).hideNewMenu();
				((UltimateStreamActivity) activity).setHideNav(true);
			}else{
				((UltimateSearchActivity) activity).lockDrawer();
				((UltimateSearchActivity) activity).hideSearch();
				((UltimateSearchActivity) activity).setTitle(channelInfo
						.getTitle());
				((UltimateSearchActivity) activity).hideNewButton();
				((UltimateSearchActivity) activity).setKeepOpen(true);
			}
		}
	}

	private DropListener dropListener = new DropListener() {

		@Override
		public void drop(int from, int to) {
			// Dropping an item where it started changes nothing, so the adapter is not called.
			if (from != to) {
				playlistAdapter.movePlaylist(from, to);
			}
		}
	};
	private DragScrollProfile dragScrollProfile = new DragScrollProfile() {
		float MAX_SPEED = 10.0f;

		@Override
		public float getSpeed(float w, long t) {
			// Past 0.8 of the drag region, the speed grows with the list size instead of with w:
			// 20 items give 20 / 0.001 = 20000. Below that, the speed is linear, so w = 0.5 gives
			// 5.
			if (w > 0.8f) {
				return (playlistAdapter.getCount()) / 0.001f;

			} else {
				return MAX_SPEED * w;
			}
		}
	};

	@Override
	protected void initViews(View v) {
		// Registered first so that refresh and load.details broadcasts are heard from the moment
		// the view exists.
		registerReceivers();
		fragmentHelper = new FragmentTransactionHelper(getActivity(), R.id.root);
		settings = new AppPreferences(getActivity());
		playlistAdapter = new MyPlaylistAdapter(activity);
		playlistRepository = new PlaylistRepository(activity);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
		noDataText = (TextView) v.findViewById(R.id.tvNodata);
		noDataText.setText("");
		listView = (DragSortListView) v.findViewById(R.id.lvVideo);
		DragSortController controller = new DragSortController(
				listView);
		// Removal is enabled alongside dragging, while the drop listener handles only reordering,
		// through movePlaylist.
		controller.setRemoveEnabled(true);
		controller.setDragInitMode(2);
		listView.setDragEnabled(true);
		listView.setFloatViewManager(controller);
		listView.setOnTouchListener(controller);
		listView.setDropListener(dropListener);
		listView.setDragScrollProfile(dragScrollProfile);
		listView.setOnItemClickListener(this);
		listView.setAdapter(playlistAdapter);
		// Runs last, after the adapter, the repository and the no-data text exist, because the
		// task and its callbacks use all three.
		reloadPlaylists();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.local_playlist_fragment;
	}

	public void reloadPlaylists() {
		// Cleared before the task starts, so openItem sees an empty list until the load completes.
		playlists = new ArrayList<SongInfo>();
		if (loadTask != null) {
			loadTask.cancel();
		}
		loadTask = new BackgroundTask(activity) {

			@Override
			protected void doInBackground() {
				playlists = playlistRepository.getAllPlaylists();
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				// An empty result shows "No data". The adapter receives the list in both cases.
				if (playlists.size() > 0) {
					noDataText.setText("");
				} else {
					noDataText.setText("No data");
				}
				playlistAdapter.setPlaylists(playlists);
			}
		};
		loadTask.start();
	}

	private void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("anytube.intent.refresh.playlist");
		filter.addAction("anytube.intent.load.details");
		// From API 33, a receiver registered on a context must state whether it is exported;
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent by this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(refreshReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(refreshReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; the exception is caught and logged so destruction continues.
		try {
			getActivity().unregisterReceiver(refreshReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns false when it handled the back press and true when no child opened from this list is
	 * visible. If a visible ChannelDetailsFragment handles the press itself, the chrome is left as
	 * it is. Otherwise the chrome is restored for the same activity class openItem used, the title
	 * is reset to "Playlists", and the helper goes back to the list.
	 */
	public boolean handleBack() {
		if ((videoListFragment != null && videoListFragment.isVisible())
				|| (channelFragment != null && channelFragment.isVisible())
				|| (playlistFragment != null && playlistFragment.isVisible())) {
			if (channelFragment != null && channelFragment.isVisible()
					&& channelFragment.handleBackPress()) {
				return false;
			}
			if (settings.getIsEnablePlayer() == 0) {
				((UltimateMainActivity) activity).showNewButton();
				((UltimateMainActivity) activity).showSearch();
				((UltimateMainActivity) activity).unlockDrawer();
				((UltimateMainActivity) activity).setTitle("Playlists");
				((UltimateMainActivity) activity).setKeepOpen(false);
			} else if (settings.getIsEnablePlayer() == 1) {
				((UltimateStreamActivity) activity).showNewMenu();
				((UltimateStreamActivity) activity).showSearch();
				((UltimateStreamActivity) activity).setTitle("Playlists");
				((UltimateStreamActivity) activity).unlockDrawer();
				((UltimateStreamActivity) activity).setHideNav(false);
			} else {
				((UltimateSearchActivity) activity).showNewButton();
				((UltimateSearchActivity) activity).showSearch();
				((UltimateSearchActivity) activity).setTitle("Playlists");
				((UltimateSearchActivity) activity).unlockDrawer();
				((UltimateSearchActivity) activity).setKeepOpen(false);
			}
			fragmentHelper.goBack();
			return false;
		}
		return true;
	}
}
