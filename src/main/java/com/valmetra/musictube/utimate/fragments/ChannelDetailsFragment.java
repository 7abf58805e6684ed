/*
 * Shows one channel as two tabs, videos and playlists, each with its own ListView, adapter, footer
 * and BackgroundTask. Picking a tab sets currentTab, swaps which list is visible, and loads that
 * tab's first page only while its adapter is empty. A load whose result arrives after the user has
 * moved to the other tab drops it. A first page of 20 or more adds a load-more footer. Scrolling
 * to the end while idle fetches the next page through the shared YouTubeHelper, which holds the
 * paging counts. Tapping a video sends a play broadcast; tapping a playlist opens a child
 * fragment, which handleBackPress later pops.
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
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valmetra.musictube.ultimate.R;
import com.valmetra.musictube.utimate.AppPreferences;
import com.valmetra.musictube.utimate.SegmentedRadioGroup;
import com.valmetra.musictube.utimate.UltimateMainActivity;
import com.valmetra.musictube.utimate.UltimateSearchActivity;
import com.valmetra.musictube.utimate.UltimateStreamActivity;
import com.valmetra.musictube.utimate.UltimateVideoEntry;
import com.valmetra.musictube.utimate.adapters.PlaylistAdapter;
import com.valmetra.musictube.utimate.adapters.VideoListAdapter2;
import com.valmetra.musictube.utimate.model.ItemInfo;
import com.valmetra.musictube.utimate.model.MediaInfo;
import com.valmetra.musictube.utimate.storage.VideoStore;
import com.valmetra.musictube.utimate.utils.AndroidUtils;
import com.valmetra.musictube.utimate.utils.BackgroundTask;
import com.valmetra.musictube.utimate.youtube.helper.YouTubeHelper;

import java.util.ArrayList;

public class ChannelDetailsFragment extends BaseListFragment implements View.OnClickListener, AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {

	private ListView videoList, playlistList;
	private ProgressBar progressBar;
	private TextView emptyText;
	private VideoListAdapter2 videoAdapter;

	private BackgroundTask loadTask;
	private View footerView, playlistFooterView;
	private RelativeLayout rootLayout;
	private MediaInfo channelInfo;

	private boolean initialized = false;
	private AppPreferences settings;
	private YouTubeHelper youtubeHelper;
	private VideoStore videoStore;
	private ArrayList<UltimateVideoEntry> videos;

	private SegmentedRadioGroup tabGroup;
	// playlist
	private PlaylistAdapter playlistAdapter;
	private BackgroundTask playlistLoadTask;
	private FragmentTransactionHelper fragmentHelper;
	private VideoListFragment3 playlistFragment;
	public ArrayList<ItemInfo> playlistEntries;
	/**
	 * Holds videosTab (1) or playlistsTab (2). The 0 set in initViews matches neither, so
	 * updateTabSelection ignores it and resetListsForTab clears neither list until a real tab is
	 * assigned.
	 */
	private int currentTab = 1;
	private int videosTab = 1;
	private int playlistsTab = 2;
	// footer
	private boolean videoFooterShown = false;
	private boolean playlistFooterShown = false;
	/**
	 * atListEnd is recomputed on every scroll and read when scrolling stops. dataLoaded keeps
	 * scroll paging off until a first page has arrived, and again while a further page is pending.
	 */
	private boolean atListEnd = false;
	private boolean dataLoaded = false;

	/**
	 * The channel's id drives both queries, and its title is restored when a playlist is closed.
	 */
	public ChannelDetailsFragment(MediaInfo info) {
		channelInfo = info;
	}

	@Override
	protected void initViews(View view) {

		fragmentHelper = new FragmentTransactionHelper(getActivity(), R.id.root);

		videoAdapter = new VideoListAdapter2(activity);
		settings = new AppPreferences(activity);
		youtubeHelper = new YouTubeHelper(activity);
		videoStore = new VideoStore(activity);

		rootLayout = (RelativeLayout) view.findViewById(R.id.root);
		rootLayout.setOnClickListener(this);

		videoList = (ListView) view.findViewById(R.id.lvVideo);
		videoList.setOnItemClickListener(this);
		videoList.setOnScrollListener(this);
		videoList.setAdapter(videoAdapter);
		emptyText = (TextView) view.findViewById(R.id.tvNodata);
		emptyText.setText("");
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);

		// category
		tabGroup = (SegmentedRadioGroup) view.findViewById(R.id.segment_text);
		tabGroup.setOnCheckedChangeListener(this);

		// playlist
		videos = new ArrayList<UltimateVideoEntry>();
		playlistEntries = new ArrayList<ItemInfo>();
		playlistAdapter = new PlaylistAdapter(activity);
		playlistList = (ListView) view.findViewById(R.id.lvPlaylist);
		playlistList.setOnItemClickListener(this);
		playlistList.setOnScrollListener(this);
		playlistList.setAdapter(playlistAdapter);

		currentTab = 0;
		// If this changes the checked button, onCheckedChanged runs and may call loadVideos. That
		// call returns at once because initialized is still false, so the loadVideos call below
		// does the real fetch.
		tabGroup.check(R.id.rb_videos);

		updateTabSelection();
		updateListVisibility();
		// Every load method returns early until this is set, so it is set only after views,
		// adapters and tab state exist.
		initialized = true;

		loadVideos();
		// Registered here and unregistered in onDestroy.
		registerReceivers();
	}

	/**
	 * Mirrors currentTab onto the radio buttons; any value other than the two tab numbers leaves
	 * the group as it is.
	 */
	private void updateTabSelection() {
		if (currentTab == videosTab) {
			tabGroup.check(R.id.rb_videos);
		} else if (currentTab == playlistsTab) {
			tabGroup.check(R.id.rb_playlists);
		}
	}

	/**
	 * Replaces the video list with the channel's first page. It resets the list and shows the
	 * spinner, cancels any running video task, then fetches with getPlaylistVideos using the
	 * channel id as it is.
	 */
	public void loadVideos() {
		videos = new ArrayList<UltimateVideoEntry>();
		if (!initialized)
			return;
		resetListsForTab();

		if (loadTask != null) {
			loadTask.cancel();
		}

		loadTask = new BackgroundTask(activity) {
			@Override
			protected void doInBackground() {

				videos = youtubeHelper.getPlaylistVideos(activity, channelInfo.getId(), settings.getYoutubeApiKey());

				// When the getIsDown setting is above zero, each fetched entry with a like count
				// above zero is also saved to VideoStore, on the same background thread as the
				// fetch.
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
				// A result that arrives after the user switched to playlists is dropped, so it
				// cannot overwrite the playlist tab's spinner or empty text.
				if (currentTab != videosTab)
					return;
				progressBar.setVisibility(View.GONE);
				videoAdapter.setVideos(videos);
				
				dataLoaded = true;

				if (videos.size() > 0)
					emptyText.setText("");
				else
					emptyText.setText("No data");

				// Twenty or more entries count as a full page, so the footer is added. With 19 or
				// fewer it stays off.
				if (videos.size() >= 20) {
					showVideoFooter();
				}
			}
		};
		loadTask.start();
	}

	/**
	 * Appends the next page of channel videos. It fetches only when getLoadedCount is at least 20
	 * and getVideoTotalCount exceeds the adapter's count. For example, a total of 45 with 40 shown
	 * fetches; 40 with 40 shown stops.
	 */
	public void loadMoreVideos() {
		// Clearing this first stops onScrollStateChanged from starting another page while this one
		// is pending.
		dataLoaded = false;
		
		if (!initialized)
			return;
		if (youtubeHelper == null)
			return;
		if (20 <= youtubeHelper.getLoadedCount()) {
			if (youtubeHelper.getVideoTotalCount() <= videoAdapter.getCount()) {
				return;
			}

			if (loadTask != null) {
				loadTask.cancel();
			}
			// The task keeps its own loadedVideos, so only this page is appended to the adapter.
			loadTask = new BackgroundTask(activity) {
				private ArrayList<UltimateVideoEntry> loadedVideos = new ArrayList<UltimateVideoEntry>();

				@Override
				protected void doInBackground() {
					loadedVideos = youtubeHelper.loadMorePlaylistItemsCounted(activity, settings.getYoutubeApiKey());

					if (settings.getIsDown() > 0) {
						for (UltimateVideoEntry vd : loadedVideos) {
							if (vd.getLikeCount() > 0) {
								videoStore.save(vd);
							}
						}
					}

				}

				@Override
				protected void onPostExecute() {
					super.onPostExecute();
					videoAdapter.addVideos(loadedVideos);
					
					dataLoaded = true;
					
					// The footer goes away on either a short page (loaded count under 20) or the
					// adapter reaching the total. A second hide is ignored because
					// hideVideoFooter's flag is already false.
					if (20 > youtubeHelper.getLoadedCount()) {
						hideVideoFooter();
					};
					
					if (youtubeHelper.getVideoTotalCount() <= videoAdapter.getCount())
						hideVideoFooter();
				}
			};
			loadTask.start();
		}
	}

	/**
	 * Loads the first page of the channel's playlists in the same way as loadVideos, but with its
	 * own task, list and footer.
	 */
	private void loadPlaylists() {
		if (!initialized)
			return;
		playlistEntries = new ArrayList<ItemInfo>();
		resetListsForTab();

		if (playlistLoadTask != null) {
			playlistLoadTask.cancel();
		}

		playlistLoadTask = new BackgroundTask(activity) {
			@Override
			protected void doInBackground() {
				// The playlist query uses a channel id derived from the id; the video query uses
				// the id as it is.
				playlistEntries = youtubeHelper.searchChannelPlaylists(
						AndroidUtils.toChannelId(channelInfo.getId()),
						settings.getYoutubeApiKey());
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				// Same rule as for videos: a result for a tab no longer shown is dropped.
				if (currentTab != playlistsTab)
					return;

				progressBar.setVisibility(View.GONE);
				playlistAdapter.setPlaylists(playlistEntries);
				dataLoaded = true;
				
				if (playlistEntries.size() > 0)
					emptyText.setText("");
				else
					emptyText.setText("No data");

				if (playlistEntries.size() >= 20) {
					showPlaylistFooter();
				}
			}
		};
		playlistLoadTask.start();
	}

	/**
	 * Appends the next page of playlists while getTotalCount exceeds the adapter's count. For
	 * example, 50 total and 40 shown fetches; 40 and 40 stops. Both the video task and any
	 * playlist task are cancelled before the new task starts.
	 */
	private void loadMorePlaylists() {
		if (!initialized)
			return;
		dataLoaded = false;
		
		if (youtubeHelper != null) {
			if (youtubeHelper.getTotalCount() <= playlistAdapter.getCount()) {
				return;
			}

			if (loadTask != null) {
				loadTask.cancel();
			}
			if (playlistLoadTask != null) {
				playlistLoadTask.cancel();
			}

			playlistLoadTask = new BackgroundTask(activity) {
				ArrayList<ItemInfo> loadedPlaylists = new ArrayList<ItemInfo>();

				@Override
				protected void doInBackground() {
					loadedPlaylists = youtubeHelper.loadMoreChannelPlaylists(settings.getYoutubeApiKey());
				}

				@Override
				protected void onPostExecute() {
					super.onPostExecute();
					playlistAdapter.addPlaylists(loadedPlaylists);
					dataLoaded = true;
					
					// Here the footer is removed only when the total is reached; a short page
					// alone does not hide it.
					if (youtubeHelper.getTotalCount() <= playlistAdapter.getCount())
						hidePlaylistFooter();
				}
			};
			playlistLoadTask.start();
		}
	}

	/**
	 * Any tab other than playlists, including the initial 0, shows the video list.
	 */
	private void updateListVisibility() {
		if (currentTab == playlistsTab) {
			videoList.setVisibility(View.GONE);
			playlistList.setVisibility(View.VISIBLE);
		} else {
			videoList.setVisibility(View.VISIBLE);
			playlistList.setVisibility(View.GONE);
		}
	}

	/**
	 * Prepares the current tab for a fresh load: spinner on, empty text cleared, the matching list
	 * shown, and that tab's data emptied. A footer is attached while setAdapter runs and removed
	 * afterwards, so the list starts the load with no footer.
	 */
	private void resetListsForTab() {
		progressBar.setVisibility(View.VISIBLE);
		emptyText.setText("");
		updateListVisibility();
		if (currentTab == videosTab && videoAdapter != null) {
			showVideoFooter();
			videos = new ArrayList<UltimateVideoEntry>();
			videoList.setAdapter(videoAdapter);
			videoAdapter.setVideos(videos);
			hideVideoFooter();
		}
		if (currentTab == playlistsTab && playlistAdapter != null) {
			showPlaylistFooter();
			playlistEntries = new ArrayList<ItemInfo>();
			playlistList.setAdapter(playlistAdapter);
			playlistAdapter.setPlaylists(playlistEntries);
			hidePlaylistFooter();
		}
	}

	/**
	 * Each call inflates a new footer and keeps it in footerView, which hideVideoFooter needs in
	 * order to remove it. The flag records whether it is attached.
	 */
	public void showVideoFooter() {
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each list keeps its own footer; one already shown is taken off first.
		hideVideoFooter();
		footerView = inflater.inflate(R.layout.layout_load_more, null, false);
		// Passing false for isSelectable makes the footer unclickable, so onItemClick only
		// receives real rows.
		videoList.addFooterView(footerView, null, false);
		videoFooterShown = true;
	}

	/**
	 * Removing only while the flag is set means this can be called at any time, even with no
	 * footer attached.
	 */
	public void hideVideoFooter() {
		if (videoFooterShown) {
			videoList.removeFooterView(footerView);
			videoFooterShown = false;
		}
	}

	public void showPlaylistFooter() {
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		hidePlaylistFooter();
		playlistFooterView = inflater.inflate(R.layout.layout_load_more, null, false);
		playlistList.addFooterView(playlistFooterView, null, false);
		playlistFooterShown = true;
	}

	public void hidePlaylistFooter() {
		if (playlistFooterShown) {
			playlistList.removeFooterView(playlistFooterView);
			playlistFooterShown = false;
		}
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	protected int getLayoutResId() {
		return R.layout.layout_details_channel;
	}

	/**
	 * On the videos tab, the adapter's full list and the tapped position go out in an
	 * item.clickplay broadcast. On the playlists tab, the tapped playlist opens in a
	 * VideoListFragment3 through fragmentHelper, and the host's title changes to it.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (currentTab == videosTab) {

			Intent intent = new Intent("anytube.intent.item.clickplay");
			intent.putParcelableArrayListExtra("listPlay",
					videoAdapter.getVideos());
			intent.putExtra("this.Position", position);
			getActivity().sendBroadcast(intent);
		} else if (currentTab == playlistsTab) {
			ItemInfo playlistInfo = playlistEntries.get(position);
			playlistFragment = new VideoListFragment3(playlistInfo);
			fragmentHelper.addFragment(playlistFragment, true);

			// getIsEnablePlayer selects the host type to cast to: 0 for the main activity, 1 for
			// the stream activity, any other value for the search activity. The setting must match
			// the actual host for the cast to succeed.
			if (settings.getIsEnablePlayer() == 0)
				((UltimateMainActivity) activity).setTitle(playlistInfo.getTitle());
			else if (settings.getIsEnablePlayer() == 1)
				((UltimateStreamActivity) activity).setTitle(playlistInfo
						.getTitle());
			else
				((UltimateSearchActivity) activity).setTitle(playlistInfo.getTitle());

		}
	}

	@Override
	public void onScroll(AbsListView arg0, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// True when the last row is visible. For example, first 15 plus visible 5 against total 20
		// gives 20 == 20. The total comes from the list, so an attached footer counts as a row.
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			atListEnd = true;
		} else {
			atListEnd = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int scrollState) {
		// Paging starts only when the list has come to rest at its end and no page is pending. The
		// current tab decides which kind of page is fetched.
		if (atListEnd && scrollState == SCROLL_STATE_IDLE && dataLoaded)
			if (currentTab == videosTab)
				loadMoreVideos();
			else if (currentTab == playlistsTab)
				loadMorePlaylists();
	}

	/**
	 * The first three actions only redraw the video list, so rows reflect changes made elsewhere.
	 * The details action opens a playlist by index, just as a tap on the playlists tab would.
	 */
	private BroadcastReceiver contentReceiver = new BroadcastReceiver() {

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
			} 
			else if(action.equals("anytube.intent.load.details")
					&& getFragmentManager().findFragmentById(R.id.root) == ChannelDetailsFragment.this){
				// Answered only while this channel is shown, with nothing opened above it.
				int position = intent.getIntExtra("this.Position", 0);
				// The position defaults to 0 when missing. Out-of-range positions, and any
				// position while the videos tab is shown, are ignored.
				if (currentTab == playlistsTab && playlistEntries != null
						&& position >= 0 && position < playlistEntries.size()) {
					ItemInfo playlistInfo = playlistEntries.get(position);
					// The incoming context is replaced with the fragment's activity, so the casts
					// below target the host.
					context = activity;
					playlistFragment = new VideoListFragment3(playlistInfo);
					fragmentHelper.addFragment(playlistFragment, true);

					if (settings.getIsEnablePlayer() == 0)
						((UltimateMainActivity) context).setTitle(playlistInfo.getTitle());
					else if (settings.getIsEnablePlayer() == 1)
						((UltimateStreamActivity) context).setTitle(playlistInfo
								.getTitle());
					else
						((UltimateSearchActivity) context).setTitle(playlistInfo.getTitle());
				}
			}
			

		}
	};

	private void registerReceivers() {

		IntentFilter contentFilter = new IntentFilter();
		contentFilter.addAction("anytube.intent.removedd.success");
		contentFilter.addAction("anytube.intent.video.successed");
		contentFilter.addAction("anytube.intent.play.started");
		contentFilter.addAction("anytube.intent.load.details");
		getActivity().registerReceiver(contentReceiver, contentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException for a receiver that was never
		// registered, for example when initViews did not run. The try keeps that from ending
		// onDestroy.
		try {
			getActivity().unregisterReceiver(contentReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the tab group is handled. A tab loads its first page only while its adapter is empty,
	 * so switching back keeps data already fetched.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		if (group == tabGroup) {
			if (checkedId == R.id.rb_videos) {
				currentTab = videosTab;
				updateListVisibility();
				if (videoAdapter.getCount() <= 0)
					loadVideos();
			} else if (checkedId == R.id.rb_playlists) {
				currentTab = playlistsTab;
				updateListVisibility();
				if (playlistAdapter.getCount() <= 0)
					loadPlaylists();

			}
		}

	}
	
	
	/**
	 * Returns true after popping the open playlist fragment and restoring the channel title on the
	 * host, so the caller can tell the press was used. Returns false when no playlist is visible.
	 */
	public boolean handleBackPress()
	{
		if (playlistFragment != null && playlistFragment.isVisible()) {

			fragmentHelper.goBack();
			if (settings.getIsEnablePlayer() == 0)
				((UltimateMainActivity) activity).setTitle(channelInfo.getTitle());
			else if (settings.getIsEnablePlayer() == 1)
				((UltimateStreamActivity) activity).setTitle(channelInfo
						.getTitle());
			else
				((UltimateSearchActivity) activity).setTitle(channelInfo.getTitle());
			return true;
		}
		
		
		return false;
	}

}
