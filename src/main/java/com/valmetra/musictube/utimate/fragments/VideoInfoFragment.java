/*
 * Shows a video's details, counts and rating state, and lets a signed-in user subscribe to its
 * channel, unsubscribe, like or dislike it. initViews builds the helpers and loaders, then
 * setupViews binds the views, registers the receiver and calls refresh, which fetches data on a
 * background task and draws it. The subscribing flag guards the subscribe button from the click
 * until the request ends, the user declines, or a broadcast clears it; a login-success broadcast
 * resumes a pending subscribe. Each network call runs on a BackgroundTask with the progress bar
 * shown, and updates the views in onPostExecute.
 */
package com.valmetra.musictube.utimate.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valmetra.musictube.ultimate.R;
import com.valmetra.musictube.utimate.AppPreferences;
import com.valmetra.musictube.utimate.UltimateVideoEntry;
import com.valmetra.musictube.utimate.auth.AuthConstants;
import com.valmetra.musictube.utimate.auth.YouTubeDataHelper;
import com.valmetra.musictube.utimate.utils.AndroidUtils;
import com.valmetra.musictube.utimate.utils.BackgroundTask;
import com.valmetra.musictube.utimate.utils.CircularImageLoader;
import com.valmetra.musictube.utimate.utils.ImageLoader;
import com.valmetra.musictube.utimate.utils.TimeUtils;
import com.valmetra.musictube.utimate.youtube.helper.YouTubeHelper;

public class VideoInfoFragment extends BaseListFragment implements OnClickListener{
	private UltimateVideoEntry videoEntry;
	private TextView nameText, viewsText, likesText,
	dislikesText, channelText, subscribedText, infoText,
	categoryText, dateAddedText;
	private ImageView likeButton, dislikeButton, thumbImage, circularImage;
	private Button subscribeButton;
	private ScrollView scrollView;
	private ProgressBar progressBar;
	private ImageLoader thumbLoader;
	private CircularImageLoader circularLoader;
	/**
	 * viewCreated gates showVideo. subscribing is set by a subscribe click and cleared when that
	 * request ends or is dropped. subscribed mirrors the state of the subscribe button.
	 */
	private boolean viewCreated = false, subscribing = false, subscribed = false;
	private AppPreferences settings;
	private YouTubeHelper videoHelper;
	private YouTubeDataHelper youTubeDataHelper;
	/**
	 * The entry given here is later replaced by the one refresh fills in, or by one sent with a
	 * reload broadcast.
	 */
	public VideoInfoFragment(UltimateVideoEntry videoEntry) {
		this.videoEntry = videoEntry;
	}

	private void setupViews(View v) {
		scrollView = (ScrollView) v.findViewById(R.id.scrollView);
		// Hidden until refresh has data to show; the progress bar is shown in its place.
		scrollView.setVisibility(View.GONE);

		nameText = (TextView) v.findViewById(R.id.tvNameVideo);
		viewsText = (TextView) v.findViewById(R.id.tvViews);
		likesText = (TextView) v.findViewById(R.id.tvLikes);
		dislikesText = (TextView) v.findViewById(R.id.tvDislikes);
		channelText = (TextView) v.findViewById(R.id.tvChannel);
		subscribedText = (TextView) v.findViewById(R.id.tvSubscribed);
		infoText = (TextView) v.findViewById(R.id.tvInfomation);
		categoryText = (TextView) v.findViewById(R.id.tvCategory);
		dateAddedText = (TextView) v.findViewById(R.id.tvDateAdded);

		likeButton = (ImageView) v.findViewById(R.id.btLike);
		dislikeButton = (ImageView) v.findViewById(R.id.btDislike);
		thumbImage = (ImageView) v.findViewById(R.id.imgThumb);
		circularImage = (ImageView) v.findViewById(R.id.circularImageView);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		subscribeButton = (Button) v.findViewById(R.id.btSubscribe);
		subscribeButton.setOnClickListener(this);
		likeButton.setOnClickListener(this);
		dislikeButton.setOnClickListener(this);
		settings = new AppPreferences(activity);
		// Registered before refresh so that subscription and reload broadcasts are caught while
		// the first load runs.
		registerReceivers();
		refresh();
	};
	/**
	 * Runs three calls in order on the worker thread: the subscription state for the entry, then
	 * fillVideoInfo, whose result replaces videoEntry, then loadRating on that new entry.
	 * onPostExecute then draws the entry and sets the subscribe button. The reload receiver calls
	 * it again with a new entry.
	 */
	public void refresh(){
		progressBar.setVisibility(View.VISIBLE);
		scrollView.setVisibility(View.GONE);

		new BackgroundTask(activity) {
			@Override
			protected void doInBackground() {
				subscribed = youTubeDataHelper.loadSubscriptionIds(videoEntry);
				videoEntry= videoHelper.fillVideoInfo(activity, videoEntry);
				youTubeDataHelper.loadRating(videoEntry);

			};
			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				showVideo(videoEntry);
				setSubscribed(subscribed);
			};
		}.start();
	}
	/**
	 * Does nothing until initViews has set viewCreated. The views take the entry's getters as they
	 * stand: the name from getVideoId, views from getTimestamp, likes from getFlag, dislikes from
	 * getIndex, the channel from getTitle, and the rating string from getExtraInfo. Appending ""
	 * turns a null value into the text "null".
	 */
	private void showVideo(UltimateVideoEntry m) {
		if(viewCreated){
			progressBar.setVisibility(View.GONE);
			scrollView.setVisibility(View.VISIBLE);

			thumbLoader.displayImage(m.getThumbnailUrl(), thumbImage);
			circularLoader.displayImage(m.getChannelThumbnailUrl(), circularImage);

			nameText.setText(m.getVideoId()+"");
			viewsText.setText("Views : " + TimeUtils.formatCount(m.getTimestamp()));
			likesText.setText(TimeUtils.formatCount(m.getFlag()) +"");
			dislikesText.setText(TimeUtils.formatCount(m.getIndex()) +"");
			channelText.setText(m.getTitle()+"");
			subscribedText.setText(TimeUtils.formatCount(m.getSubscriberCount())+" subscribers");
			infoText.setText(m.getDescription()+"");
			categoryText.setText(m.getCategory()+"");
			dateAddedText.setText(m.getPublishedDate()+"");
			setRatingState(m.getExtraInfo());
		}
	};
	/**
	 * Maps "none", "like" and "dislike" to the selection of the two buttons; any other string
	 * leaves both buttons as they were.
	 */
	private void setRatingState(String rating) {
		if (rating.equals("none")) {
			likeButton.setSelected(false);
			dislikeButton.setSelected(false);
		}
		else if (rating.equals("like")) {
			likeButton.setSelected(true);
			dislikeButton.setSelected(false);
		}
		else if (rating.equals("dislike")) {
			likeButton.setSelected(false);
			dislikeButton.setSelected(true);
		}
	}
	@Override
	protected void initViews(View v) {
		videoHelper = new YouTubeHelper(activity);
		// Built only once, so a second initViews keeps the existing helper.
		if(youTubeDataHelper==null){
			youTubeDataHelper = new YouTubeDataHelper(activity);
		}
		thumbLoader = new ImageLoader(activity);
		circularLoader = new CircularImageLoader(activity);
		// Must run after the helpers and loaders are built, because setupViews ends with
		// refresh(), which uses them on a background thread.
		setupViews(v);
		// Set after setupViews, so a load that finishes inside setupViews would find viewCreated
		// false and draw nothing.
		viewCreated = true;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.layout_child_info_fragment;
	}
	@Override
	public void onClick(View b) {
		// Subscribe clicks are ignored while one is pending. Like and dislike have no such guard
		// and never set subscribing, so signing in after a prompt from them resumes nothing.
		switch (b.getId()) {
		case R.id.btSubscribe:
			if(!subscribing){
				subscribing = true;
				if(settings.isSignedIn()){
					toggleSubscription();
				}else{
					// subscribing stays true here, so the login-success broadcast can resume the
					// subscribe once the user signs in.
					showSignInPrompt();
				}
			}
			break;
		case R.id.btLike:
			if(settings.isSignedIn()){
				like(videoEntry);
			}else{
				showSignInPrompt();
			}
			break;
		case R.id.btDislike:
			if(settings.isSignedIn()){
				dislike(videoEntry);
			}else{
				showSignInPrompt();
			}
			break;
		default:
			break;
		}
	}

	public void showSignInPrompt(){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Notification")
		.setMessage("Please signin google account!")
		.setCancelable(false)
		.setPositiveButton(getActivity().getResources().getString(R.string.yes),
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				// subscribing is left set; a cancel-signin or login-success broadcast later
				// resolves it.
				activity.sendBroadcast(new Intent("anytube.intent.signin.account"));
			}
		})
		.setNegativeButton(getActivity().getResources().getString(R.string.no),
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {							
				// Declining clears the flag so the subscribe button works again.
				subscribing = false;
				dialog.cancel();
			}
		});
		builder.create().show();			
	}
	private void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("anytube.intent.reload.subscription.account");
		filter.addAction("anytube.intent.reload.info.root");
		filter.addAction(AuthConstants.loginSuccessAction);
		filter.addAction("anytube.intent.canceel.signin.account");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(reloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(reloadReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			getActivity().unregisterReceiver(reloadReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * reload.subscription sets the button from the extra, which is false when missing. reload.info
	 * swaps in the sent entry and reloads. Cancel-signin only clears subscribing. Login success
	 * resumes a subscribe only if one was pending.
	 */
	private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("anytube.intent.reload.subscription.account")) {
				subscribed = intent.getBooleanExtra("isSubscribeKey", false);
				subscribing = false;
				setSubscribed(subscribed);
			}else if (action.equals("anytube.intent.reload.info.root")) {
				subscribing = false;
				// The entry from the extra replaces videoEntry before refresh fills it in.
				videoEntry = intent.getParcelableExtra("videoObject");
				refresh();
			}else if (action.equals("anytube.intent.canceel.signin.account")) {
				subscribing = false; 
			}else if(action.equals(AuthConstants.loginSuccessAction)){
				// resume the pending subscribe request after signing in
				if(subscribing)
					toggleSubscription();
			}
		}
	};

	private void toggleSubscription() {
		// Decides by the subscribed field, which refresh, the reload broadcast and setSubscribed
		// keep up to date.
		if (!subscribed) {
			subscribe(videoEntry);
		} else {
			// An unsubscribe asks for confirmation first.
			showUnsubscribeDialog(videoEntry);
		}
	}
	/**
	 * Keeps the field and the button background in step.
	 */
	private void setSubscribed(boolean value) {
		subscribed = value;
		if (value) {
			subscribeButton.setBackgroundResource(R.drawable.selector_ic_subscribe_ok);
		} else {
			subscribeButton.setBackgroundResource(R.drawable.selector_ic_subscribe_normal);
		}
	}
	/**
	 * On success the button switches to subscribed; on failure it keeps its state. Either way
	 * subscribing is cleared, which ends the guard the click set.
	 */
	private void subscribe(final UltimateVideoEntry entry) {
		progressBar.setVisibility(View.VISIBLE);
		new BackgroundTask(activity) {
			boolean success = false;
			@Override
			protected void doInBackground() {
				success = youTubeDataHelper.subscribeChannel(entry);
				try {
					// Waits one second on the worker thread before the progress bar is hidden.
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				progressBar.setVisibility(View.GONE);
				if (success) {
					AndroidUtils.showToast(activity, "Subscribed");
					setSubscribed(success);
				}else {
					AndroidUtils.showToast(activity, "Subscribe failed");
				}
				subscribing = false;
			}
		}.start();
	}
	/**
	 * Yes goes on to unsubscribe, which clears subscribing when it finishes; No clears it at once.
	 * The dialog cannot be cancelled, so the flag is cleared only through these two buttons.
	 */
	public void showUnsubscribeDialog(final UltimateVideoEntry entry) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Notification")
		.setMessage("You want Unsubscribe this channel?")
		.setCancelable(false)
		.setPositiveButton(
				getResources().getString(R.string.yes),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						unsubscribe(entry);
					}
				})
				.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						subscribing = false;
						dialog.cancel();
					}
				});
		builder.create().show();
	}
	private void unsubscribe(final UltimateVideoEntry entry) {
		progressBar.setVisibility(View.VISIBLE);
		new BackgroundTask(activity) {
			boolean success = false;
			@Override
			protected void doInBackground() {
				// The entry's subtitle is the value passed to unsubscribeChannel.
				success = youTubeDataHelper.unsubscribeChannel(entry.getSubtitle());
			}
			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				progressBar.setVisibility(View.GONE);
				if (success) {
					AndroidUtils.showToast(activity, "Unsubscribe");
					// A successful unsubscribe sets the button to not subscribed.
					setSubscribed(!success);
				}else {
					AndroidUtils.showToast(activity, "Fail. Please try again!");
				}
				subscribing = false;
			}
		}.start();
	}
	/**
	 * The progress bar is hidden on both outcomes. On failure no message is shown and the counts
	 * stay as they were.
	 */
	private void like(final UltimateVideoEntry entry) {
		progressBar.setVisibility(View.VISIBLE);
		new BackgroundTask(activity) {
			boolean success = false;
			@Override
			protected void doInBackground() {
				success = youTubeDataHelper.rateLike(entry);
			}
			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				progressBar.setVisibility(View.GONE);
				if (success) {
					// Refreshes from videoEntry, not from the entry passed in; the new counts show
					// only if rateLike updated that object.
					refreshCounts();
				}
			}
		}.start();
	}
	private void dislike(final UltimateVideoEntry entry) {
		progressBar.setVisibility(View.VISIBLE);
		new BackgroundTask(activity) {
			boolean success = false;
			@Override
			protected void doInBackground() {
				success = youTubeDataHelper.rateDislike(entry);
			}
			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				progressBar.setVisibility(View.GONE);
				if (success) {
					refreshCounts();
				}
			}
		}.start();
	}
	/**
	 * Redraws only the like and dislike counts and the button state from videoEntry, leaving the
	 * other views unchanged.
	 */
	private void refreshCounts() {
		likesText.setText(TimeUtils.formatCount(videoEntry.getFlag()) +"");
		dislikesText.setText(TimeUtils.formatCount(videoEntry.getIndex()) +"");
		setRatingState(videoEntry.getExtraInfo());
	}
}
