/*
 * A search screen in which a segmented radio group switches between video, playlist and channel
 * results, all shown in one ListView by swapping its adapter. search() resets the list for the
 * current mode and starts a BackgroundTask that fills that mode's list field off the main thread;
 * onPostExecute hands the list to the adapter and adds a load-more footer when at least 20 rows
 * arrived. Stopping a scroll at the end of the list calls the matching loadMore method, which
 * pages on while the helper's running total exceeds the adapter count. Tapping a row broadcasts a
 * play request for videos or pushes a detail fragment for playlists and channels, which
 * handleBackPressed later pops. Every host call casts the activity to one of three types chosen by
 * getIsEnablePlayer (0, 1, anything else).
 */
package com.valmetra.musictube.utimate.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valmetra.musictube.ultimate.R;
import com.valmetra.musictube.utimate.AppPreferences;
import com.valmetra.musictube.utimate.SegmentedRadioGroup;
import com.valmetra.musictube.utimate.UltimateMainActivity;
import com.valmetra.musictube.utimate.UltimateSearchActivity;
import com.valmetra.musictube.utimate.UltimateStreamActivity;
import com.valmetra.musictube.utimate.UltimateVideoEntry;
import com.valmetra.musictube.utimate.adapters.ChannelListAdapter;
import com.valmetra.musictube.utimate.adapters.OrderSearchAdapter;
import com.valmetra.musictube.utimate.adapters.PlaylistAdapter;
import com.valmetra.musictube.utimate.adapters.SearchOption;
import com.valmetra.musictube.utimate.adapters.VideoListAdapter2;
import com.valmetra.musictube.utimate.model.ItemInfo;
import com.valmetra.musictube.utimate.model.MediaInfo;
import com.valmetra.musictube.utimate.storage.VideoStore;
import com.valmetra.musictube.utimate.utils.AndroidUtils;
import com.valmetra.musictube.utimate.utils.BackgroundTask;
import com.valmetra.musictube.utimate.youtube.helper.YouTubeHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for the segment group, list row clicks and list scrolling; initViews
 * wires these up.
 */
public class SearchFragment extends BaseListFragment implements
        View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        RadioGroup.OnCheckedChangeListener {

    /**
     * One task slot shared by searches and every kind of load-more: each new task first calls
     * cancel() on the one it replaces.
     */
    private BackgroundTask searchTask;

    /**
     * These three lists live inside the options dialog and are bound in setupOptionsDialog, not in
     * the fragment layout.
     */
    private ListView orderByListView;
    private ListView orderByDateListView;
    private ListView orderByDurationListView;

    /**
     * Each option pairs a label shown in the dialog with the value stored into orderBy, dateRange
     * or durationRange.
     */
    private List<SearchOption> orderByOptions;
    private List<SearchOption> dateOptions;
    private List<SearchOption> durationOptions;

    private OrderSearchAdapter orderByAdapter;
    private OrderSearchAdapter dateAdapter;
    private OrderSearchAdapter durationAdapter;

    /**
     * Built once by initViews through createOptionsDialog and reused by showOptionsDialog; null
     * until then.
     */
    Dialog optionsDialog;

    /**
     * Read for getIsEnablePlayer (which host activity class to cast to), the API key passed on
     * each fetch, and getIsDown (whether fetched videos are saved).
     */
    private AppPreferences sourceSettings;
    private YouTubeHelper youTubeHelper;

    /**
     * The same ListView serves all three modes; resetList decides which adapter it holds.
     */
    private ListView videoList;
    private ProgressBar progressBar;
    private SegmentedRadioGroup segmentGroup;
    private VideoListAdapter2 videoAdapter;
    private PlaylistAdapter playlistAdapter;
    private ChannelListAdapter channelAdapter;
    /**
     * Replaced by a newly inflated view on every showLoadMoreFooter; footerAdded records whether
     * the current one is attached.
     */
    private View loadMoreFooter;
    private FragmentTransactionHelper fragmentHelper;

    /**
     * Null until a playlist or channel row is first opened; their visibility tells the receiver
     * and handleBackPressed whether a detail screen sits above the list.
     */
    private ChannelDetailsFragment channelFragment;
    private VideoListFragment3 playlistFragment;

    /**
     * These public lists are replaced by a new object on every search for their mode, so outside
     * holders of an old reference do not see later results.
     */
    public ArrayList<UltimateVideoEntry> videos;
    public ArrayList<ItemInfo> playlists;
    public ArrayList<MediaInfo> channels;

    /**
     * Receives video entries from searchVideos and loadMoreVideos when getIsDown is above 0.
     */
    private VideoStore playHistory;

    /**
     * Starts equal to modeVideo (1) and is changed only by onCheckedChanged.
     */
    private int searchMode = 1;
    /**
     * Set last in initViews; until then search() returns at once, because it needs the views,
     * adapters and settings created there.
     */
    private boolean initialized = false;
    /**
     * The last query asked for; reused when the tab changes or the options dialog is closed, and
     * cleared by handleBackPressed when no detail screen is open.
     */
    private String query = "";
    private boolean footerAdded = false;

    private TextView emptyText;

    /**
     * Refreshes the list or opens details on download, playback and detail broadcasts
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The removed, finished and play-started actions only redraw the video adapter, and do
            // so even while a playlist or channel adapter is on screen.
            if (action.equals("anytube.intent.removedd.success")) {
                if (videoAdapter != null) {
                    videoAdapter.notifyDataSetChanged();
                }
            } else if (action.equals("anytube.intent.load.details")
                    && (playlistFragment == null || !playlistFragment.isVisible())
                    && (channelFragment == null || !channelFragment.isVisible())) {
                // The position defaults to 0 if the extra is missing. It indexes the current
                // mode's list, so it is answered only while nothing is opened above that list.
                // The host is the fragment's activity, not the broadcast's context.
                context = activity;
                int position = intent.getIntExtra("this.Position", 0);
                // Mirrors onItemClick: the position is read against the playlists or channels
                // field, whichever the current mode shows.
                if (searchMode == modePlaylist) {
                    ItemInfo info = playlists.get(position);
                    playlistFragment = new VideoListFragment3(info);
                    fragmentHelper.addFragment(playlistFragment, true);
                    // A preference of 0 casts to the main activity, 1 to the stream activity,
                    // where setHideNav takes the place of setKeepOpen, and any other value to the
                    // search activity.
                    if (sourceSettings.getIsEnablePlayer() == 0) {
                        ((UltimateMainActivity) context).lockDrawer();
                        ((UltimateMainActivity) context).hideSearch();
                        ((UltimateMainActivity) context).setTitle(info.getTitle());
                        ((UltimateMainActivity) context).setKeepOpen(true);
                    } else if (sourceSettings.getIsEnablePlayer() == 1) {
                        ((UltimateStreamActivity) context).lockDrawer();
                        ((UltimateStreamActivity) context).hideSearch();
                        ((UltimateStreamActivity) context).setTitle(info.getTitle());
                        ((UltimateStreamActivity) context).setHideNav(true);
                    } else {
                        ((UltimateSearchActivity) context).lockDrawer();
                        ((UltimateSearchActivity) context).hideSearch();
                        ((UltimateSearchActivity) context).setTitle(info.getTitle());
                        ((UltimateSearchActivity) context).setKeepOpen(true);
                    }

                } else if (searchMode == modeChannel) {
                    MediaInfo info = channels.get(position);
                    channelFragment = new ChannelDetailsFragment(info);
                    fragmentHelper.addFragment(channelFragment, true);
                    if (sourceSettings.getIsEnablePlayer() == 0) {
                        ((UltimateMainActivity) context).lockDrawer();
                        ((UltimateMainActivity) context).hideSearch();
                        ((UltimateMainActivity) context).setTitle(info.getTitle());
                        ((UltimateMainActivity) context).setKeepOpen(true);
                    } else if (sourceSettings.getIsEnablePlayer() == 1) {
                        ((UltimateStreamActivity) context).lockDrawer();
                        ((UltimateStreamActivity) context).hideSearch();
                        ((UltimateStreamActivity) context).setTitle(info.getTitle());
                        ((UltimateStreamActivity) context).setHideNav(true);
                    } else {
                        ((UltimateSearchActivity) context).lockDrawer();
                        ((UltimateSearchActivity) context).hideSearch();
                        ((UltimateSearchActivity) context).setTitle(info.getTitle());
                        ((UltimateSearchActivity) context).setKeepOpen(true);
                    }
                }
            } else if (action.equals("anytube.intent.video.successed")) {
                if (videoAdapter != null) {
                    videoAdapter.notifyDataSetChanged();
                }
            } else if (action.equals("anytube.intent.play.started")) {
                if (videoAdapter != null) {
                    videoAdapter.notifyDataSetChanged();
                }
            }

        }
    };

    /**
     * Order matters: sourceSettings must exist before checkModeRadio, because a checked-change
     * callback calls setActionBarVisible, which reads it; the search() that callback then makes
     * returns early since initialized is still false.
     */
    @Override
    protected void initViews(View view) {
        // Registering here ties the receiver to the view setup; onDestroy is where it is dropped.
        registerReceivers();
        fragmentHelper = new FragmentTransactionHelper(getActivity(), R.id.root);
        sourceSettings = new AppPreferences(getActivity());
        youTubeHelper = new YouTubeHelper(activity);
        playHistory = new VideoStore(activity);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        videoList = (ListView) view.findViewById(R.id.lvVideo);
        emptyText = (TextView) view.findViewById(R.id.tvNodata);
        // Cleared so the "No data" text only appears after a search has run.
        emptyText.setText("");

        segmentGroup = (SegmentedRadioGroup) view.findViewById(R.id.segment_text);
        segmentGroup.setOnCheckedChangeListener(this);

        // init adapters
        videos = new ArrayList<UltimateVideoEntry>();
        playlists = new ArrayList<ItemInfo>();
        channels = new ArrayList<MediaInfo>();

        videoAdapter = new VideoListAdapter2(getActivity());
        playlistAdapter = new PlaylistAdapter(getActivity());
        channelAdapter = new ChannelListAdapter(getActivity());
        // The video adapter goes in first to match the default mode of 1.
        videoList.setAdapter(videoAdapter);

        checkModeRadio();
        createOptionsDialog();
        videoList.setOnItemClickListener(this);
        videoList.setOnScrollListener(this);

        initialized = true;


    }

    // show load more footer
    public void showLoadMoreFooter() {
        // A new footer view is inflated on each call and addFooterView is passed false for
        // isSelectable, so taps on the footer do not reach onItemClick.
        loadMoreFooter = ((LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.layout_load_more, null, false);
        videoList.addFooterView(loadMoreFooter, null, false);
        footerAdded = true;
    }

    // hide load more footer
    public void hideLoadMoreFooter() {
        // The flag makes this safe to call when no footer is attached, as search() and resetList
        // both do.
        if (footerAdded) {
            videoList.removeFooterView(loadMoreFooter);
            footerAdded = false;
        }
    }

    /**
     * Called with an empty or null query, it still clears the list and then shows "No data"
     * without starting a task.
     */
    public void search(final String query) {
        if (!initialized)
            return;
        if (sourceSettings.getIsEnablePlayer() == 0) {
            ((UltimateMainActivity) activity).hideKeyboard();
        } else if (sourceSettings.getIsEnablePlayer() == 1) {
            ((UltimateStreamActivity) activity).hideKeyboard();
        } else {
            ((UltimateSearchActivity) activity).hideKeyboard();
        }

        this.query = query;
        // Cleared because search() replaces the page sequence; a flag left true by an earlier
        // load-more would otherwise block paging of the new results.
        loadingMore = false;
        hideLoadMoreFooter();
        resetList();

        if (!TextUtils.isEmpty(query)) {
            if (sourceSettings.getIsEnablePlayer() == 0) {
                ((UltimateMainActivity) activity).setActionTitle("Search for '" + query + "'");
            } else if (sourceSettings.getIsEnablePlayer() == 1) {
                ((UltimateStreamActivity) activity).setActionTitle("Search for '" + query + "'");
            } else {
                ((UltimateSearchActivity) activity).setActionTitle("Search for '" + query + "'");
            }

            // The mode picks the fetch method; each one ends with its own onPostExecute that hides
            // the progress bar set visible by resetList.
            if (searchMode == modeVideo) {
                searchVideos(query, searchMode);
            } else if (searchMode == modePlaylist) {
                searchPlaylists(query);
            } else if (searchMode == modeChannel) {
                searchChannels(query);
            }
        } else {
            progressBar.setVisibility(View.GONE);
            emptyText.setText("No data");
        }
    }

    /**
     * Register broadcast receivers here
     */
    private void registerReceivers() {
        // These four actions are the ones the receiver compares against; any other action reaching
        // it is ignored.
        IntentFilter filter = new IntentFilter();
        filter.addAction("anytube.intent.removedd.success");
        filter.addAction("anytube.intent.video.successed");
        filter.addAction("anytube.intent.load.details");
        filter.addAction("anytube.intent.play.started");

        getActivity().registerReceiver(receiver, filter);

    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered, so the call is wrapped to
        // let super.onDestroy run in every case.
        try {
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    private void checkModeRadio() {
        // Checking a button here can fire onCheckedChanged, which is why initViews calls this only
        // after the adapters exist.
        if (searchMode == modeVideo)
            segmentGroup.check(R.id.rb_video);
        else if (searchMode == modePlaylist)
            segmentGroup.check(R.id.rb_playlist);
        else if (searchMode == modeChannel)
            segmentGroup.check(R.id.rb_chennels);
    }

    /**
     * Shows the progress bar, then gives the current mode a new empty list and puts that mode's
     * adapter into the ListView.
     */
    private void resetList() {
        progressBar.setVisibility(View.VISIBLE);
        emptyText.setText("");
        // On older Android versions a footer can only be added later if one was present when
        // setAdapter ran, so a footer is attached around the adapter swap and removed again at the
        // end; after a reset the list has no footer until results arrive.
        showLoadMoreFooter();

        if (searchMode == modeVideo) {
            videos = new ArrayList<UltimateVideoEntry>();
            if (videoAdapter != null) {
                videoList.setAdapter(videoAdapter);
                videoAdapter.setVideos(videos);
            }
        }

        if (searchMode == modePlaylist) {
            if (playlistAdapter != null) {
                playlists = new ArrayList<ItemInfo>();
                videoList.setAdapter(playlistAdapter);
                playlistAdapter.setPlaylists(playlists);
            }
        }

        if (searchMode == modeChannel) {
            if (channelAdapter != null) {
                channels = new ArrayList<MediaInfo>();
                videoList.setAdapter(channelAdapter);
                channelAdapter.setChannels(channels);
            }
        }
        hideLoadMoreFooter();

    }

    public void searchPlaylists(final String query) {
        // Resets the paging total shared by playlists and channels before the first page is
        // requested.
        youTubeHelper.resetTotalCount();
        if (searchTask != null)
            searchTask.cancel();
        searchTask = new BackgroundTask(activity) {
            @Override
            protected void doInBackground() {
                // The fields are replaced wholesale off the main thread. onItemClick and the
                // detail broadcast index into these lists, so positions match what the adapter
                // shows only after onPostExecute has run.
                playlists = youTubeHelper.searchPlaylists(query, sourceSettings.getYoutubeApiKey());
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                // By this point the background step has replaced playlists, so the adapter and the
                // field refer to the same fetched list.
                playlistAdapter.setPlaylists(playlists);
                progressBar.setVisibility(View.GONE);
                if (playlists.size() > 0) {
                    emptyText.setText("");
                } else {
                    emptyText.setText("No data");
                }
                // Example: 20 rows shows the footer, 7 rows leaves none; the footer is only a cue,
                // since loadMorePlaylists decides on its own total check whether to fetch.
                if (playlists.size() >= 20) {
                    showLoadMoreFooter();
                }
            }
        };
        searchTask.start();

    }

    /**
     * True while a page is being fetched; onScrollStateChanged reads it so one stop at the end of
     * the list cannot start a second, overlapping page.
     */
    boolean loadingMore = false;

    /**
     * Load more playlists
     */
    public void loadMorePlaylists() {
        // Set before the total check, so when no more items remain the flag stays true and later
        // end-of-list stops do nothing until search() clears it.
        loadingMore = true;
        if (searchTask != null)
            searchTask.cancel();
        // Example: a total of 57 with 20 shown fetches a page; after 40 the footer stays, and once
        // the count reaches 57 it is removed.
        if (youTubeHelper.getTotalCount() > playlistAdapter.getCount()) {
            searchTask = new BackgroundTask(activity) {
                // Starts as an empty list so onPostExecute has something to add if the fetch step
                // leaves it unchanged.
                ArrayList<ItemInfo> results = new ArrayList<ItemInfo>();

                @Override
                protected void doInBackground() {
                    results = youTubeHelper.loadMorePlaylists(sourceSettings.getYoutubeApiKey());
                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    playlistAdapter.addPlaylists(results);
                    loadingMore = false;
                    // Compared after the new rows are added, so the footer goes away on the page
                    // that reaches the total.
                    if (youTubeHelper.getTotalCount() <= playlistAdapter.getCount()) {
                        hideLoadMoreFooter();
                    }
                }

            };
            searchTask.start();
        }
    }

    boolean pendingSearch = false;

    /**
     * Search channels
     */
    public void searchChannels(final String query) {
        // Channels use the same resettable total as playlists, so only the list searched last has
        // a meaningful total.
        youTubeHelper.resetTotalCount();
        if (searchTask != null)
            searchTask.cancel();
        searchTask = new BackgroundTask(activity) {
            @Override
            protected void doInBackground() {
                channels = youTubeHelper.searchChannels(query, sourceSettings.getYoutubeApiKey());
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                // Hands over the list the background step just stored in channels, keeping row
                // positions and the field in step.
                channelAdapter.setChannels(channels);
                progressBar.setVisibility(View.GONE);
                if (channels.size() > 0) {
                    emptyText.setText("");
                } else {
                    emptyText.setText("No data");
                }
                // Same 20-row rule as playlists; loadMoreChannels makes the real decision from the
                // helper total.
                if (channels.size() >= 20) {
                    showLoadMoreFooter();
                }
            }

        };
        searchTask.start();

    }

    /**
     * Load more channels
     */
    public void loadMoreChannels() {
        loadingMore = true;
        if (searchTask != null)
            searchTask.cancel();
        // Example: with a total of 35 and 20 channels shown one more page is fetched; at 35 or
        // more nothing is fetched.
        if (youTubeHelper.getTotalCount() > channelAdapter.getCount()) {
            searchTask = new BackgroundTask(activity) {
                ArrayList<MediaInfo> results = new ArrayList<MediaInfo>();

                @Override
                protected void doInBackground() {
                    results = youTubeHelper.loadMoreChannels(sourceSettings.getYoutubeApiKey());
                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    channelAdapter.addChannels(results);
                    // Checked after addChannels, so the count already includes the page just
                    // added.
                    if (youTubeHelper.getTotalCount() <= channelAdapter.getCount()) {
                        hideLoadMoreFooter();
                    }
                    loadingMore = false;
                }

            };
            searchTask.start();
        }
    }

    /**
     * Search videos using query
     */
    public void searchVideos(final String query, final int mode) {
        // Videos keep a separate total from playlists and channels, which is the one
        // loadMoreVideos compares against.
        youTubeHelper.resetVideoTotalCount();
        if (searchTask != null)
            searchTask.cancel();
        searchTask = new BackgroundTask(activity) {
            @Override
            protected void doInBackground() {
                // The three filters come from the options dialog and keep the values last tapped
                // there; they are empty until a row is tapped.
                videos = youTubeHelper.searchVideos(activity, sourceSettings.getYoutubeApiKey(), query,
                        orderBy, dateRange, durationRange);
                // This save runs on the background thread, before onPostExecute hands the list to the
                // adapter. Entries with a duration of 0 or less are not stored.
                if (sourceSettings.getIsDown() > 0) {
                    for (UltimateVideoEntry entry : videos) {
                        if (entry.getPosition() > 0) {
                            playHistory.save(entry);
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute() {

                super.onPostExecute();
                // Only the video adapter is updated, even if the user switched tabs while the task
                // ran.
                videoAdapter.setVideos(videos);
                progressBar.setVisibility(View.GONE);
                if (videos.size() > 0) {
                    emptyText.setText("");
                } else {
                    emptyText.setText("No data");
                }

                // Fewer than 20 videos leaves no footer, although scrolling to the end can still
                // ask loadMoreVideos for more.
                if (videos.size() >= 20) {
                    showLoadMoreFooter();
                }
            }

        };
        searchTask.start();
    }

    /**
     * Follows the same order as the playlist and channel versions: mark loading, cancel, check the
     * video total, then fetch on a background task.
     */
    private void loadMoreVideos() {
        loadingMore = true;
        if (searchTask != null) {
            searchTask.cancel();
        }
        // Example: a total of 100 with 60 rows shown starts a fetch; 100 rows or more starts
        // nothing.
        if (youTubeHelper.getVideoTotalCount() > videoAdapter.getCount()) {
            searchTask = new BackgroundTask(activity) {
                ArrayList<UltimateVideoEntry> results = new ArrayList<UltimateVideoEntry>();

                @Override
                protected void doInBackground() {
                    results = youTubeHelper.loadMoreVideos(activity, sourceSettings.getYoutubeApiKey());
                    // Each fetched page is saved under the same rule as the first page in
                    // searchVideos.
                    if (sourceSettings.getIsDown() > 0) {
                        for (UltimateVideoEntry entry : results) {
                            if (entry.getPosition() > 0) {
                                playHistory.save(entry);
                            }
                        }
                    }
                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    videoAdapter.addVideos(results);
                    // Hidden only once the adapter count reaches the video total, so a short page
                    // still leaves the footer while more remain.
                    if (youTubeHelper.getVideoTotalCount() <= videoAdapter.getCount()) {
                        hideLoadMoreFooter();
                    }
                    loadingMore = false;
                }
            };
            searchTask.start();
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * These values are only compared with searchMode, so they just have to differ from one
     * another.
     */
    private int modeVideo = 1;
    private int modePlaylist = 4;
    private int modeChannel = 5;

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getLayoutResId() {
        return R.layout.layout_search_fragment;
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {

        // The same handler could serve another group, so only segmentGroup changes are acted on.
        if (radioGroup == segmentGroup) {
            if (checkedId == R.id.rb_video) {
                searchMode = modeVideo;
                // The video tab shows the options button and sets inDetail true; the playlist and
                // channel tabs hide it and set inDetail false.
                setActionBarVisible(true);
                setInDetail(true);
                // The stored query reruns in the new mode; with an empty query the list is cleared
                // and shows "No data".
                search(query);

            } else if (checkedId == R.id.rb_playlist) {
                searchMode = modePlaylist;
                setActionBarVisible(false);
                setInDetail(false);
                search(query);
            } else if (checkedId == R.id.rb_chennels) {
                searchMode = modeChannel;
                setActionBarVisible(false);
                setInDetail(false);
                search(query);
            }

        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Example: first visible row 10 plus 8 visible rows equals 18 total, so the end is
        // reached; the footer counts as a row, and an empty list (0 + 0 == 0) also counts as at
        // the end.
        if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
            atListEnd = true;
        } else {
            atListEnd = false;
        }
    }

    private boolean atListEnd = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Paging starts only when a scroll comes to rest at the end, not on every scroll frame.
        if (atListEnd && scrollState == SCROLL_STATE_IDLE) {
            if (!loadingMore) {
                if (searchMode == modeVideo) {
                    loadMoreVideos();
                } else if (searchMode == modePlaylist) {
                    loadMorePlaylists();
                } else if (searchMode == modeChannel) {
                    loadMoreChannels();
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        // Get video id and play video

        if (searchMode == modeVideo) {
            // Hides the options button, then sends the whole shown video list with the tapped
            // index; the broadcast's receiver does the playback.
            setActionBarVisible(false);
            Intent intent = new Intent("anytube.intent.item.clickplay");
            intent.putParcelableArrayListExtra("listPlay", videoAdapter.getVideos());
            intent.putExtra("this.Position", position);
            getActivity().sendBroadcast(intent);
        } else if (searchMode == modePlaylist) {
            // The row position indexes the playlists field, the list the last search stored.
            ItemInfo info = playlists.get(position);
            playlistFragment = new VideoListFragment3(info);
            fragmentHelper.addFragment(playlistFragment, true);
            if (sourceSettings.getIsEnablePlayer() == 0) {
                ((UltimateMainActivity) activity).lockDrawer();
                ((UltimateMainActivity) activity).hideSearch();
                ((UltimateMainActivity) activity).setTitle(info.getTitle());
                ((UltimateMainActivity) activity).setKeepOpen(true);
            } else if (sourceSettings.getIsEnablePlayer() == 1) {
                ((UltimateStreamActivity) activity).lockDrawer();
                ((UltimateStreamActivity) activity).hideSearch();
                ((UltimateStreamActivity) activity).setTitle(info.getTitle());
                ((UltimateStreamActivity) activity).setHideNav(true);
            } else {
                ((UltimateSearchActivity) activity).lockDrawer();
                ((UltimateSearchActivity) activity).hideSearch();
                ((UltimateSearchActivity) activity).setTitle(info.getTitle());
                ((UltimateSearchActivity) activity).setKeepOpen(true);
            }

        } else if (searchMode == modeChannel) {
            // Same flow as playlists: open a detail fragment for the tapped channel and tell the
            // host to lock the drawer and hide search.
            MediaInfo info = channels.get(position);
            channelFragment = new ChannelDetailsFragment(info);
            fragmentHelper.addFragment(channelFragment, true);
            if (sourceSettings.getIsEnablePlayer() == 0) {
                ((UltimateMainActivity) activity).lockDrawer();
                ((UltimateMainActivity) activity).hideSearch();
                ((UltimateMainActivity) activity).setTitle(info.getTitle());
                ((UltimateMainActivity) activity).setKeepOpen(true);
            } else if (sourceSettings.getIsEnablePlayer() == 1) {
                ((UltimateStreamActivity) activity).lockDrawer();
                ((UltimateStreamActivity) activity).hideSearch();
                ((UltimateStreamActivity) activity).setTitle(info.getTitle());
                ((UltimateStreamActivity) activity).setHideNav(true);
            } else {
                ((UltimateSearchActivity) activity).lockDrawer();
                ((UltimateSearchActivity) activity).hideSearch();
                ((UltimateSearchActivity) activity).setTitle(info.getTitle());
                ((UltimateSearchActivity) activity).setKeepOpen(true);
            }

        }
    }


    /**
     * Returns false when this fragment handled back (a detail screen was closed or consumed it)
     * and true when nothing was popped, so the caller can carry on.
     */
    public boolean handleBackPressed() {

        boolean ret = true;
        if ((playlistFragment != null && playlistFragment.isVisible()) ||
                (channelFragment != null && channelFragment.isVisible())) {
            // A visible channel screen gets the first chance; if its handleBackPress returns true,
            // ret becomes false and nothing else happens here.
            if (channelFragment != null && channelFragment.isVisible()) {
                ret = !channelFragment.handleBackPress();
            }

            // Restores the host's search bar and title for the stored query before goBack removes
            // the detail fragment.
            if (ret) {
                if (sourceSettings.getIsEnablePlayer() == 0) {
                    ((UltimateMainActivity) activity).showSearch();
                    ((UltimateMainActivity) activity).setActionTitle("Search for '" + query + "'");
                    ((UltimateMainActivity) activity).setKeepOpen(false);
                } else if (sourceSettings.getIsEnablePlayer() == 1) {
                    ((UltimateStreamActivity) activity).showSearch();
                    ((UltimateStreamActivity) activity).setActionTitle("Search for '" + query + "'");
                    ((UltimateStreamActivity) activity).setHideNav(false);
                } else {
                    ((UltimateSearchActivity) activity).showSearch();
                    ((UltimateSearchActivity) activity).setActionTitle("Search for '" + query + "'");
                    ((UltimateSearchActivity) activity).setKeepOpen(false);
                }
                fragmentHelper.goBack();
                ret = false;
            }
        } else {
            // sourceSettings is null if back is pressed before initViews, so the host is then left
            // untouched.
            if (sourceSettings != null) {
                if (sourceSettings.getIsEnablePlayer() == 0) {
                    ((UltimateMainActivity) activity).setOptionVisible(false);
                } else if (sourceSettings.getIsEnablePlayer() == 1) {
                    ((UltimateStreamActivity) activity).setOptionVisible(false);
                } else {
                    ((UltimateSearchActivity) activity).setOptionVisible(false);
                }
                // Cleared so a later tab switch or options close does not rerun the old query.
                query = "";
            }
        }

        return ret;
    }

    ;

    /**
     * Public and set by onCheckedChanged; callers read it through getInDetail.
     */
    public boolean inDetail = false;

    public boolean getInDetail() {
        return inDetail;
    }

    public void setInDetail(boolean detail) {
        inDetail = detail;
    }

    /**
     * Stay empty until a row in the options dialog is tapped; the first rows are drawn as
     * selected, but their values are not copied here at setup.
     */
    private String orderBy = "";
    private String dateRange = "";
    private String durationRange = "";

    /**
     * Relies on the dialog's content view already being set, since all three lists and both
     * buttons are looked up on the dialog.
     */
    private void setupOptionsDialog(Dialog dialog) {
        orderByOptions = new ArrayList<SearchOption>();
        orderByOptions
                .add(new SearchOption("Relevance", "relevance"));
        orderByOptions.add(new SearchOption("Publish Date", "date"));
        orderByOptions.add(new SearchOption("View Count", "viewCount"));
        orderByOptions.add(new SearchOption("Rating", "rating"));

        dateOptions = new ArrayList<SearchOption>();
        dateOptions.add(new SearchOption("All Time", "all"));
        dateOptions.add(new SearchOption("Today", "today"));
        dateOptions.add(new SearchOption("This Week", "week"));
        dateOptions.add(new SearchOption("This Month", "month"));

        durationOptions = new ArrayList<SearchOption>();
        durationOptions.add(new SearchOption("All", ""));
        durationOptions.add(new SearchOption("<4 minutes", "short"));
        durationOptions.add(new SearchOption("4~20 minutes", "medium"));
        durationOptions.add(new SearchOption(">20 minutes", "long"));

        orderByListView = (ListView) dialog
                .findViewById(R.id.listviewOrderBy);
        orderByDateListView = (ListView) dialog
                .findViewById(R.id.listviewOrderByDate);
        orderByDurationListView = (ListView) dialog
                .findViewById(R.id.listviewOrderByDuration);

        orderByAdapter = new OrderSearchAdapter(activity);
        dateAdapter = new OrderSearchAdapter(activity);
        durationAdapter = new OrderSearchAdapter(activity);

        orderByAdapter.setItems(orderByOptions);
        // Position 0 is only the highlight shown at first; it does not write orderBy.
        orderByAdapter.setSelectedPosition(0);

        dateAdapter.setItems(dateOptions);
        dateAdapter.setSelectedPosition(0);

        durationAdapter.setItems(durationOptions);
        durationAdapter.setSelectedPosition(0);

        orderByListView.setAdapter(orderByAdapter);
        orderByDateListView.setAdapter(dateAdapter);
        orderByDurationListView.setAdapter(durationAdapter);

        AndroidUtils.fitListViewHeight(orderByListView);
        AndroidUtils.fitListViewHeight(orderByDateListView);
        AndroidUtils.fitListViewHeight(orderByDurationListView);

        orderByListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Updates the highlight and the stored value together; the new value takes effect
                // on the next video search.
                orderByAdapter.setSelectedPosition(position);
                orderBy = orderByAdapter.getOrderItem(position).getValue();
            }
        });
        orderByDateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                dateAdapter.setSelectedPosition(position);
                dateRange = dateAdapter.getOrderItem(position).getValue();
            }
        });
        orderByDurationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                durationAdapter.setSelectedPosition(position);
                durationRange = durationAdapter.getOrderItem(position)
                        .getValue();
            }
        });

        dialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Dismisses without searching, but any value picked before is kept for the next
                // search.
                optionsDialog.dismiss();
            }
        });

        dialog.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Closing reruns the stored query in the current mode so the new filters apply;
                // with no query it only dismisses.
                optionsDialog.dismiss();
                if (!TextUtils.isEmpty(query)) {
                    search(query);
                }
            }
        });

    }

    public void showOptionsDialog() {
        // Does nothing before initViews has built the dialog or while it is already showing.
        if (optionsDialog != null) {
            if (!optionsDialog.isShowing()) {
                optionsDialog.show();
            }
        }

    }

    /**
     * The same three-way cast as elsewhere, reduced to toggling the host's option control.
     */
    private void setActionBarVisible(boolean visible) {

        if (sourceSettings.getIsEnablePlayer() == 0) {
            ((UltimateMainActivity) activity).setOptionVisible(visible);
        } else if (sourceSettings.getIsEnablePlayer() == 1) {
            ((UltimateStreamActivity) activity).setOptionVisible(visible);
        } else {
            ((UltimateSearchActivity) activity).setOptionVisible(visible);
        }

    }

    /**
     * The dialog is full screen with an opaque white background and no title, built once per
     * initViews.
     */
    private Dialog createOptionsDialog() {
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View optionsView = inflater.inflate(
                R.layout.layout_option_search, null);

        optionsDialog = new Dialog(getActivity(),
                android.R.style.Theme_Translucent_NoTitleBar);
        // Requested before setContentView, because window features must be set before content is
        // added.
        optionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        optionsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xffffffff));
        optionsDialog.setContentView(optionsView);

        Window window = optionsDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.CENTER;
        // Clears only the blur flag and keeps the other window flags unchanged.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(wlp);
        optionsDialog.getWindow()
                .setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);

        // Run after setContentView so findViewById on the dialog finds the option lists and
        // buttons.
        setupOptionsDialog(optionsDialog);
        return optionsDialog;
    }

}
