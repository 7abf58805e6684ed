/*
 * Lists the songs of one locally stored playlist, read from VideoStore by the playlist's position,
 * and plays a tapped song through a broadcast. initViews registers the receiver, builds the list
 * and starts a load that shows the spinner. A refresh.playlist broadcast reloads without the
 * spinner; the other actions only redraw the rows. Each load cancels the running task before
 * starting its own.
 */
package com.valmetra.musictube.utimate.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valmetra.musictube.ultimate.R;
import com.valmetra.musictube.utimate.UltimateVideoEntry;
import com.valmetra.musictube.utimate.adapters.PlaylistVideoAdapter;
import com.valmetra.musictube.utimate.model.SongInfo;
import com.valmetra.musictube.utimate.storage.VideoStore;
import com.valmetra.musictube.utimate.utils.BackgroundTask;

import java.util.ArrayList;

public class PlaylistVideosFragment extends BaseListFragment implements
		AdapterView.OnItemClickListener {

	private SongInfo playlistInfo;

	private ListView videoList;
	private ProgressBar progressBar;
	private TextView emptyText;
	private PlaylistVideoAdapter videoAdapter;

	private BackgroundTask loadTask;

	private boolean initialized = false;
	private ArrayList<UltimateVideoEntry> videos;
	private VideoStore videoStore;

	/**
	 * The playlist's getPosition value is the key passed to getPlaylistSongs.
	 */
	public PlaylistVideosFragment(SongInfo info) {
		playlistInfo = info;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent("anytube.intent.item.clickplay");
		// Sends the list the adapter shows, also while a reload is under way.
		intent.putParcelableArrayListExtra("listPlay", videoAdapter.getVideos());
		intent.putExtra("this.Position", position);
		getActivity().sendBroadcast(intent);
	}

	@Override
	protected void initViews(View view) {

		// The receiver is live before initialized becomes true. A refresh arriving that early
		// returns from loadPlaylistVideos without loading.
		registerReceivers();

		videoAdapter = new PlaylistVideoAdapter(activity);
		videoStore = new VideoStore(activity);
		videoList = (ListView) view.findViewById(R.id.lvVideo);
		videoList.setOnItemClickListener(this);
		videoList.setAdapter(videoAdapter);
		emptyText = (TextView) view.findViewById(R.id.tvNodata);
		emptyText.setText("");
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
		initialized = true;

		loadPlaylistVideos(0);

	}

	@Override
	protected int getLayoutResId() {
		return R.layout.layout_main_fragment;
	}

	/**
	 * mode == 0 is a user-visible load with the spinner; any other value refreshes quietly in the
	 * background, for example after a playlist-changed broadcast.
	 */
	public void loadPlaylistVideos(int mode) {
		// videos is reset even when the method returns early; the task later replaces it with the
		// stored songs.
		videos = new ArrayList<UltimateVideoEntry>();
		if (!initialized)
			return;
		if (mode == 0)
			progressBar.setVisibility(View.VISIBLE);

		if (loadTask != null) {
			loadTask.cancel();
		}

		loadTask = new BackgroundTask(activity) {
			@Override
			protected void doInBackground() {
				videos = videoStore.getPlaylistSongs(playlistInfo
						.getPosition());
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				// The spinner is hidden whichever mode started the load.
				progressBar.setVisibility(View.GONE);
				videoAdapter.setVideos(videos);

				// An empty playlist shows "No data" instead of a blank list.
				if (videos.size() > 0)
					emptyText.setText("");
				else
					emptyText.setText("No data");
			}
		};
		loadTask.start();
	}

	private void registerReceivers() {
		IntentFilter contentFilter = new IntentFilter();
		contentFilter.addAction("anytube.intent.removedd.success");
		contentFilter.addAction("anytube.intent.play.started");
		contentFilter.addAction("anytube.intent.video.successed");
		contentFilter.addAction("anytube.intent.refresh.playlist");
		getActivity().registerReceiver(receiver, contentFilter);
	}

	/**
	 * Three actions redraw rows so they reflect changes made elsewhere; refresh.playlist reads the
	 * playlist again with mode 1.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action.equals("anytube.intent.removedd.success")) {
				if (videoAdapter != null)
					videoAdapter.notifyDataSetChanged();
			} else if (action.equals("anytube.intent.play.started")) {
				if (videoAdapter != null)
					videoAdapter.notifyDataSetChanged();
			} else if (action.equals("anytube.intent.video.successed")) {
				if (videoAdapter != null)
					videoAdapter.notifyDataSetChanged();
			} else if (action.equals("anytube.intent.refresh.playlist")) {
				loadPlaylistVideos(1);
			}

		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that was never
			// registered, for example if initViews never ran. The try keeps onDestroy going.
			getActivity().unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
