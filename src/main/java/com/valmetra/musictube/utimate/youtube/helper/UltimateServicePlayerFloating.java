/*
 * Runs a floating video player as an Android service: it draws an overlay window through
 * WindowManager, owns one MediaPlayer and a playlist, and switches between a small draggable
 * collapsed view and an expanded full-width view. Playing an entry goes playVideoAt →
 * preparePlayer, which opens a saved local file, a stream URL already on the entry, or starts a
 * background thread (resolveStream, then retryResolve) that loads the URLs and calls preparePlayer
 * again. MediaPlayer callbacks move playbackState between IDLE, PREPARED, STARTED, PAUSED,
 * LOADING_MORE, ERROR and END, and most playback methods act only while isPlaybackActive holds.
 * Other components drive the service with broadcasts handled by playerReceiver and are told about
 * its progress through broadcasts it sends back. initialize has to run before anything that
 * touches views, preferences or the store, because it creates all of them.
 */
package com.valmetra.musictube.utimate.youtube.helper;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.valmetra.musictube.ultimate.R;
import com.valmetra.musictube.utimate.AppPreferences;
import com.valmetra.musictube.utimate.UltimateSearchActivity;
import com.valmetra.musictube.utimate.UltimateVideoEntry;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.valmetra.musictube.utimate.storage.VideoStore;
import com.valmetra.musictube.utimate.adapters.DialogVideoListAdapter;
import com.valmetra.musictube.utimate.utils.AndroidUtils;
import com.valmetra.musictube.utimate.utils.PlaylistActions;
import com.valmetra.musictube.utimate.utils.TimeUtils;
import com.valmetra.musictube.utimate.utils.WeakHandler;
import com.valmetra.musictube.utimate.youtube.helper.YouTubeHelper.Quality;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The service implements every MediaPlayer listener, the SurfaceHolder callback and the click,
 * touch and seek bar listeners itself, so the player, the surface and the views all register this
 * same object and each callback below is a method of the service.
 */
@SuppressLint({ "ClickableViewAccessibility", "InflateParams" })
public class UltimateServicePlayerFloating extends Service implements
		OnBufferingUpdateListener, OnCompletionListener, OnErrorListener,
		OnInfoListener, OnPreparedListener, OnSeekCompleteListener,
		OnVideoSizeChangedListener, Callback, OnClickListener,
		OnTouchListener, OnSeekBarChangeListener {

	// The surface the MediaPlayer draws into; preparePlayer takes its holder and attaches it with
	// setDisplay.
	public SurfaceView videoSurfaceView;
	public SurfaceHolder surfaceHolder;

	private WindowManager windowManager;
	private LayoutInflater layoutInflater; // su dung layoutInflater de doc view
											// tu xml sau do windowManager add
											// view vao.
	private ProgressBar loadingBar;
	// Cover view made visible at the start of each video and on stop; the progress loop hides it
	// again once playback is seen in its first 2000 ms.
	View blackView; // hien thi kho dang load video

	private SeekBar playerSeekBar, volumeSeekBar; // thanh phat va thanh thiet
													// lap am luong
	private TextView currentTimeView, totalTimeView, // thoi gian da phat va
													// thoi gian cua bai.
			videoNameView,// view hien thi ten video
			titleView; // view hien thi ten bai

	// All of these buttons register this service as their click listener, and onClick tells them
	// apart by view id.
	private Button playPauseButton, nextButton, backButton, next15Button,
			back15Button, playSmallButton, repeatButton, listVideoButton,
			randomButton, lockScreenButton, backMainButton, addPlaylistButton,
			ringtoneButton;

	// floatingRoot is the view added to WindowManager; resizeWindow and dragging both change the
	// window by updating its layout params.
	private RelativeLayout floatingRoot, // RelativeLayout bao quat ca windowLayout
			playerRoot, // player khi de rong
			infoLayout1,
			infoLayout2,
			surfaceLayout;

	private ImageView youtubeLogoView;
	private LinearLayout bottomLayout,
			topLayout; // thanh top
	private DragSortListView videoListView;
	private AudioManager audioManager; // dung de truy xuat den thong tin ve am
										// luong
	WindowManager.LayoutParams layoutParams;
	private MediaPlayer mediaPlayer;
	// false means the collapsed draggable bubble and true the expanded player; refreshLayout
	// builds the layout from this flag and onTouch reads it to decide between dragging and
	// tapping.
	private boolean isExpanded = false; // dung de khai bao luc bat dau
										// video ban dau khi khong co gi la false
	DialogVideoListAdapter playlistAdapter;
	InterstitialAd interstitialAd;
	private StartAppAd startAppAd;
	private VideoDownloader videoDownloader;
	private AppPreferences playerSettings;
	int attemptCount = 0;
	int errorCount = 0;
	// dragWidth and dragHeight come from dimension resources in refreshLayout and hold 0 until it
	// first runs.
	int dragWidth = 0;
	int dragHeight = 0;
	int lastSeekPosition = 0;
	// Display size in pixels, refreshed in refreshLayout; updatePlayerLayout also uses these
	// values as the player's top-left margins.
	int screenHeight = 0;
	int screenWidth = 0;
	int windowStartX, windowStartY; // dung cho xac dinh vi tri cua window
	float touchStartRawX, touchStartRawY; // dung cho cham va di chuyen. lay toa
											// do touch
	long startTime = 0;
	long lastTime = 0;

	long lastUpdateTime = 0;
	DisplayMetrics displayMetrics;
	private long lastTouchTime;

	// An ACTION_UP on the collapsed window less than this many milliseconds after its ACTION_DOWN
	// counts as a tap that expands the player.
	private static int tapTimeoutMs = 200; // tgian ngoai thoi gian nay khong
											// duoc coi la touch
	private static int seekStep = 1500 * 10; // thoi gian tua binh thuong
	// Counts expanding taps; on every fourth one a StartApp ad may be shown and the counter goes
	// back to 0.
	private int tapCount = 0;
	// Keeps the drag-to-reorder toast to one showing per service instance.
	private boolean isHintShown = false; // dung de xac dinh ban dau khong hien
											// thi.

	private PlayerBinder binder = new PlayerBinder(); // bind player service
														// voi activiti
	private boolean isInitialized = false; // xac minh da tao floating
	private boolean isScreenLocked = false; // kiem tra cho lock man hinh
	private boolean isSeeking = false; // kiem tra dang seeking

	public UltimateServicePlayerFloating() {
	}

	// Runs initialize, which onCreate has also run, then hands back the PlayerBinder; that binder
	// declares no methods, so a bound client gets only a connection.
	@Override
	public IBinder onBind(Intent intent) {

		initialize();
		return binder;

	}

	public Context getAppContext() {
		return getApplicationContext();
	}

	// The order matters: initHelpers creates playerSettings and the store used later, initWindow
	// inflates and binds every view that initVolumeControl and the receiver touch, and the
	// receiver is registered last so no broadcast is handled before the views exist. An
	// interstitial is shown only when a task has the search activity as its base.
	private void initialize() { // dung de khoi tao
		initHelpers();
		initWindow();
		initVolumeControl();
		registerPlayerReceiver();
		isInitialized = true;

		if (isActivityRunning(UltimateSearchActivity.class)) {
			showInterstitialAd();
		}

	}

	// An AdmobEnable value of 0 selects StartApp, initialised with the publisher and app ids from
	// resources, and 1 selects the Facebook interstitial; any other value shows no ad.
	public void showInterstitialAd() {
		if (playerSettings.getAdmobEnable() == 0) {
			startAppAd = new StartAppAd(this);
			StartAppAd.init(
					this,
					getResources()
							.getString(
									R.string.startapp_publisher_id),
					getResources()
							.getString(
									R.string.startapp_app_id));
			showStartAppAd();
		} else if (playerSettings.getAdmobEnable() == 1) {
			loadFacebookAd();
		}
	}

	// When no ad is ready it loads one and shows it as soon as it arrives; after showing, it loads
	// the next ad in advance so a later call can show it at once. startAppAd must already exist,
	// which onTouch checks before calling.
	public void showStartAppAd() {
		if (startAppAd.isReady() == false) {
			startAppAd.loadAd(new AdEventListener() {
				@Override
				public void onReceiveAd(com.startapp.android.publish.Ad arg0) {
					startAppAd.showAd();
					startAppAd.loadAd();
				}

				@Override
				public void onFailedToReceiveAd(
						com.startapp.android.publish.Ad arg0) {

				}
			});
		} else {
			startAppAd.showAd();
			startAppAd.loadAd();
		}
	}

	// Each call builds a new InterstitialAd for the placement id from resources and shows it from
	// onAdLoaded; a load error destroys that ad object and nothing is shown.
	public void loadFacebookAd() {
		String placementId = getResources().getString(
				R.string.fb_ads_interstitial);
		interstitialAd = new InterstitialAd(this, placementId);
		interstitialAd.setAdListener(new InterstitialAdListener() {
			@Override
			public void onError(com.facebook.ads.Ad arg0, AdError arg1) {
				interstitialAd.destroy();
			}

			@Override
			public void onInterstitialDismissed(
					com.facebook.ads.Ad arg0) {
			}

			@Override
			public void onInterstitialDisplayed(com.facebook.ads.Ad arg0) {
			}

			@Override
			public void onAdLoaded(com.facebook.ads.Ad arg0) {
				interstitialAd.show();
			}

			@Override
			public void onAdClicked(com.facebook.ads.Ad arg0) {
			}
		});
		interstitialAd.loadAd();
	}

	// Creates the notification helper, the preference store and the video store that the playback
	// methods rely on; it must run before any of them is used.
	private void initHelpers() {
		cacheNotifier = new CacheNotifier(this);
		playerSettings = new AppPreferences(this);
		videoStore = new VideoStore(this);

	}

	// Width and height may be pixel sizes or WRAP_CONTENT; the new size takes effect through
	// updateViewLayout on the already added root.
	private void resizeWindow(int width, int height) {
		layoutParams.width = width;
		layoutParams.height = height;
		windowManager.updateViewLayout(floatingRoot, layoutParams);
	}

	// TYPE_PHONE puts the player above other apps; FLAG_NOT_FOCUSABLE with FLAG_NOT_TOUCH_MODAL
	// keeps key input away from it and sends touches outside it to the windows below. The root is
	// added while GONE and only becomes visible when a clickplay broadcast arrives.
	private void initWindow() {

		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);

		floatingRoot = (RelativeLayout) layoutInflater.inflate(
				R.layout.floating_layout, null);

		playerRoot = (RelativeLayout) floatingRoot
				.findViewById(R.id.layout_root_player);

		playerRoot.setOnClickListener(this);

		floatingRoot.setVisibility(View.GONE);

		windowManager.addView(floatingRoot, layoutParams);

		bindViews(floatingRoot); // khoi tao cac view de dieu khien player


	}

	// Looks up every control under root, sets the collapsed defaults (info texts, loading bar,
	// small play button and playlist hidden, times at 00:00) and routes clicks, touches and seek
	// bar events to this service.
	private void bindViews(View root) {

		blackView = root.findViewById(R.id.view_black);

		surfaceLayout = (RelativeLayout) root
				.findViewById(R.id.layout_surface);

		infoLayout1 = (RelativeLayout) root.findViewById(R.id.layout1);

		infoLayout2 = (RelativeLayout) root.findViewById(R.id.layout2);

		videoNameView = (TextView) root.findViewById(R.id.tvNameVideo);

		titleView = (TextView) root.findViewById(R.id.txtTitle);

		youtubeLogoView = (ImageView) root.findViewById(R.id.img_youtube_logo);

		videoNameView.setVisibility(View.GONE);
		titleView.setVisibility(View.GONE);
		infoLayout1.setVisibility(View.GONE);
		infoLayout2.setVisibility(View.GONE);

		videoSurfaceView = (SurfaceView) root.findViewById(R.id.surfaceView);

		videoSurfaceView.setOnTouchListener(this);

		videoSurfaceView.setOnClickListener(this);

		loadingBar = (ProgressBar) root.findViewById(R.id.pbLoading);

		loadingBar.setVisibility(View.GONE);

		volumeSeekBar = (SeekBar) root.findViewById(R.id.sbVolume);

		playerSeekBar = (SeekBar) root.findViewById(R.id.sbPlayer);

		playerSeekBar.setOnSeekBarChangeListener(this);

		playerSeekBar.setSecondaryProgress(0);

		currentTimeView = (TextView) root.findViewById(R.id.tvCurrentTime);

		totalTimeView = (TextView) root.findViewById(R.id.tvTotalTime);

		currentTimeView.setText("00:00");

		totalTimeView.setText("00:00");

		nextButton = (Button) root.findViewById(R.id.btNext);

		backButton = (Button) root.findViewById(R.id.btBack);

		playPauseButton = (Button) root.findViewById(R.id.btPlayPause);

		next15Button = (Button) root.findViewById(R.id.btNext15);

		back15Button = (Button) root.findViewById(R.id.btBack15);

		repeatButton = (Button) root.findViewById(R.id.btRepeat);

		randomButton = (Button) root.findViewById(R.id.btRandom);

		lockScreenButton = (Button) root.findViewById(R.id.btLockScreen);

		addPlaylistButton = (Button) root.findViewById(R.id.btAddPlaylist);

		listVideoButton = (Button) root.findViewById(R.id.btListVideo);

		backMainButton = (Button) root.findViewById(R.id.btBackMain);

		ringtoneButton = (Button) root.findViewById(R.id.bt_ringtone);

		playSmallButton = (Button) root.findViewById(R.id.btPlaySmall);

		playSmallButton.setVisibility(View.GONE);

		backMainButton.setVisibility(View.VISIBLE);

		backMainButton.setOnClickListener(this);

		playSmallButton.setOnClickListener(this);

		nextButton.setOnClickListener(this);

		backButton.setOnClickListener(this);

		playPauseButton.setOnClickListener(this);

		next15Button.setOnClickListener(this);

		back15Button.setOnClickListener(this);

		repeatButton.setOnClickListener(this);

		randomButton.setOnClickListener(this);

		lockScreenButton.setOnClickListener(this);

		addPlaylistButton.setOnClickListener(this);

		listVideoButton.setOnClickListener(this);

		ringtoneButton.setOnClickListener(this);

		youtubeLogoView.setOnClickListener(this);

		bottomLayout = (LinearLayout) root.findViewById(R.id.layout_bottom);

		topLayout = (LinearLayout) root.findViewById(R.id.layout_top);
		// When it is called from here, the drag and screen fields still hold their initial value
		// of 0.
		updatePlayerLayout(root); // thu gan kich thuoc floating voi dragheight,
									// dragwidth, va vi tri tu playerRoot
									// (RelativeLayout)

		videoListView = (DragSortListView) root
				.findViewById(R.id.lvListVideos);
		// A long press starts dragging a row, and dropping it calls dropListener, which reorders
		// the adapter and rebuilds the playlist from it.
		DragSortController controller = new DragSortController(videoListView);
		controller.setSortEnabled(true);
		controller.setDragInitMode(DragSortController.ON_LONG_PRESS);
		videoListView.setDragEnabled(true);
		videoListView.setFloatViewManager(controller);
		videoListView.setOnTouchListener(controller);
		videoListView.setDropListener(dropListener);
		videoListView.setDragScrollProfile(dragScrollProfile);
		playlistAdapter = new DialogVideoListAdapter(getAppContext());
		videoListView.setAdapter(playlistAdapter);
		// The list position is used directly as a playlist index; this works because
		// toggleVideoList fills the adapter from getPlaylist.
		videoListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				playVideoAt(position);
			}
		});

		videoListView.setVisibility(View.GONE);

	}

	// Sizes playerRoot to the drag dimensions and uses the stored screen width and height as its
	// left and top margins.
	private void updatePlayerLayout(View root) {
		RelativeLayout.LayoutParams lparam = (RelativeLayout.LayoutParams) playerRoot
				.getLayoutParams();
		lparam.height = dragHeight;
		lparam.width = dragWidth;
		lparam.setMargins(screenWidth, screenHeight, 0, 0);
		playerRoot.setLayoutParams(lparam);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initialize();
	}

	// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context, and SINGLE_TOP
	// reuses the search activity when it is already on top.
	private void openSearchActivity() {
		Intent intent = new Intent(getApplicationContext(),
				UltimateSearchActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		getApplicationContext().startActivity(intent);
	}

	// The logo, back-main and ringtone buttons first collapse the player (hide the list, store the
	// collapsed mode, clear isExpanded, refreshLayout) and then do their own action. Clicks on ids
	// without a case, such as the surface or playerRoot, do nothing.
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btPlaySmall:
			togglePlayPause();
			break;
		case R.id.img_youtube_logo:
			// open youtube
			hideVideoList();
			playerSettings.setFloatingShow(modeCollapsed);
			isExpanded = false;
			refreshLayout();
			openYoutubeApp();
			break;
		case R.id.btBackMain:
			hideVideoList();
			playerSettings.setFloatingShow(modeCollapsed);
			isExpanded = false;
			refreshLayout();
			break;
		case R.id.btListVideo:
			toggleVideoList();
			// Cancels any pending auto-hide so the bars stay visible while the list is used.
			messageHandler.removeMessages(MSG_HIDE_CONTROLS);
			if (isHintShown == false) {
				AndroidUtils.showToast(getAppContext(),
						"Drag item to Change Order");
				isHintShown = true;
			}
			break;
		case R.id.btRepeat:
			toggleRepeat();
			break;
		case R.id.btLockScreen:
			// The same action is broadcast for locking and unlocking; only the local flag and the
			// button icon tell the two states apart.
			sendBroadcast(new Intent("intent.scr.lock.un"));
			if (isScreenLocked == false) {
				isScreenLocked = true;
				lockScreenButton
						.setBackgroundResource(R.drawable.icon_selector_ic_lock_on);
			} else {
				isScreenLocked = false;
				lockScreenButton
						.setBackgroundResource(R.drawable.icon_selector_ic_lock_off);
			}
			break;
		case R.id.btAddPlaylist:
			hideVideoList();
			Intent intent = new Intent("intent.ser.add.plist");
			// When the playlist is empty, getCurrentVideo returns a new empty entry, and that is
			// what gets sent.
			intent.putExtra("videoObject", getCurrentVideo());
			sendBroadcast(intent);
			break;
		case R.id.bt_ringtone:
			hideVideoList();
			playerSettings.setFloatingShow(modeCollapsed);
			isExpanded = false;
			refreshLayout();
			PlaylistActions.openSongSearch(getApplicationContext());
			break;
		case R.id.btRandom:
			 toggleShuffle();
			break;
		case R.id.btBack15:
			seekBackward();
			break;
		case R.id.btBack:
			skipToPrevious();
			break;
		case R.id.btPlayPause:
			togglePlayPause();
			break;
		case R.id.btNext:
			skipToNext();
			break;
		case R.id.btNext15:
			seekForward();
			break;
		}

	}

	// getAuthor is used as the YouTube video id, as it is throughout this class for store lookups
	// and highlighting. The app's vnd.youtube scheme is tried first; if no activity handles it,
	// the watch URL opens in a browser instead. Nothing happens when the playlist is empty.
	private void openYoutubeApp() {
		if (playlist.size() > 0) {
			String idVideo = getCurrentVideo().getAuthor();
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("vnd.youtube:" + idVideo));
			intent.putExtra("VIDEO_ID", idVideo);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://www.youtube.com/watch?v=" + idVideo))
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		}
	}

	// Cycles the stored mode 0 → 1 → 2 → 0. Mode 1 shows the repeat-one icon and makes
	// preparePlayer loop the next prepared video; the looping flag is only read in preparePlayer,
	// so the video already playing keeps its old setting.
	private void toggleRepeat() {
		if (playerSettings.getIsRepeat() == 2) {
			playerSettings.setIsRepeat(0);
		} else if (playerSettings.getIsRepeat() == 1) {
			playerSettings.setIsRepeat(2);
		} else {
			playerSettings.setIsRepeat(1);
		}
		updateModeButtons();
	}

	// Flips shuffle; while it is on, playNext and playPrevious both pick a random index.
	private void toggleShuffle() {
		if (playerSettings.getIsRandom() == true) {
			playerSettings.setIsRandom(false);
		} else {
			playerSettings.setIsRandom(true);
		}
		updateModeButtons();
	}

	// Brings both mode buttons in line with the stored preferences; call it after any change to
	// repeat or shuffle.
	private void updateModeButtons() {
		if (playerSettings.getIsRandom() == true) {
			randomButton.setSelected(true);
		} else {
			randomButton.setSelected(false);
		}
		if (playerSettings.getIsRepeat() == 2) {
			repeatButton.setBackgroundResource(R.drawable.ic_repeat_focus);
		} else if (playerSettings.getIsRepeat() == 1) {
			repeatButton.setBackgroundResource(R.drawable.ic_repeat_one_focus);
		} else {
			repeatButton.setBackgroundResource(R.drawable.ic_repeat_normal);
		}
	}

	private void skipToPrevious() {
		playPrevious();
	}

	private void skipToNext() {
		playNext();
	}

	// Seeks only when more than seekStep + 2000 ms would be left. For example, with duration
	// 200000 and position 180000, the check is 197000 < 200000, so it seeks to 195000; at position
	// 185000 the check gives 202000 and nothing happens. getDuration returns -1 when no prepared
	// player exists, so the button does nothing then.
	private void seekForward() {
		if (mediaPlayer != null
				&& getDuration() > getCurrentPosition() + seekStep + 2000) {
			seekTo(getCurrentPosition() + seekStep);
			// The bar and the label are set to the computed target at once, because seekTo runs
			// the real seek on another thread.
			playerSeekBar.setProgress(getCurrentPosition() + seekStep);
			currentTimeView.setText(TimeUtils
					.formatMillis(getCurrentPosition() + seekStep));
		}
	}

	// Needs more than 15000 ms already played; at 10000 ms the button does nothing instead of
	// jumping to 0.
	private void seekBackward() {
		if (mediaPlayer != null && getCurrentPosition() > seekStep) {
			seekTo(getCurrentPosition() - seekStep);
			playerSeekBar.setProgress(getCurrentPosition() - seekStep);
			currentTimeView.setText(TimeUtils
					.formatMillis(getCurrentPosition() - seekStep));
		}
	}

	// Updates the time label only while the user is dragging the bar; during playback
	// updateProgress sets the label itself.
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (isSeeking) {
			currentTimeView.setText(TimeUtils.formatMillis(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		isSeeking = true;
	}

	// Shows the loading bar after a user seek; onSeekComplete broadcasts ready.play, the receiver
	// then calls togglePlayback, and showPlayingState hides the bar again unless the player is
	// paused.
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		currentTimeView.setText(TimeUtils.formatMillis(seekBar.getProgress()));
		seekTo(seekBar.getProgress());
		playerSeekBar.setProgress(seekBar.getProgress());
		loadingBar.setVisibility(View.VISIBLE);
	}

	// onTouch sets this back to layoutParams on every event, so drags edit the same params object
	// that the window uses.
	WindowManager.LayoutParams touchLayoutParams = layoutParams;
	// True while the collapsed window has been dragged down to the dock line; releasing it there
	// stops playback.
	boolean isNearDock = false; // xac dinh neu check di gan dock

	// Returns false so the surface's click listener still gets its events after the move and tap
	// handling here.
	@Override
	public boolean onTouch(View view, MotionEvent rawEvent) {
		touchLayoutParams = layoutParams;

		switch (rawEvent.getAction()) {
		// Records where the window and the finger start, since moves are measured from these; only
		// the collapsed state also broadcasts show.delete.fl when the press begins.
		case MotionEvent.ACTION_DOWN:
			if (isExpanded == false) {
				lastTouchTime = System.currentTimeMillis();
				sendBroadcast(new Intent("anytube.intent.show.delete.fl"));
				windowStartX = touchLayoutParams.x;
				windowStartY = touchLayoutParams.y;
				touchStartRawX = rawEvent.getRawX();
				touchStartRawY = rawEvent.getRawY();
			} else {
				lastTouchTime = System.currentTimeMillis();
				windowStartX = touchLayoutParams.x;
				windowStartY = touchLayoutParams.y;
				touchStartRawX = rawEvent.getRawX();
				touchStartRawY = rawEvent.getRawY();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (isExpanded == false) {

				sendBroadcast(new Intent("anytube.intent.hidden.delete.fl"));
				// Released on the dock line while collapsed: playback stops, and the window is
				// only hidden if the search activity is running; otherwise the service shuts down.
				if (isNearDock) {
					boolean shouldOpenSearch = isActivityRunning(UltimateSearchActivity.class);
					stopPlayback(shouldOpenSearch);
					isNearDock = false;
				}
			}

			// A tap is judged by elapsed time only, not distance, so a quick drag that ends in
			// under 200 ms also expands the player and opens the search activity.
			if (isExpanded == false
					&& (System.currentTimeMillis() - lastTouchTime) < tapTimeoutMs) {

				isExpanded = true;

				refreshLayout();

				openSearchActivity();

				tapCount++;

				// On every fourth expanding tap, a StartApp ad is shown if that network is
				// selected and its ad object exists; the counter resets either way.
				if (tapCount >= 4) {
					if (playerSettings.getAdmobEnable() == 0 && startAppAd != null) {
						showStartAppAd();
					}
					tapCount = 0;
				}

			}

			// In landscape, every touch release toggles the top and bottom bars.
			if (getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (isControlsVisible == false) {
					showBarsAnimated();
				} else {
					hideBarsAnimated();
				}
			}
			break;

		case MotionEvent.ACTION_MOVE:
			// New position = start position + finger travel; e.g. window y 100 with the finger
			// going from 500 to 650 gives y 250.
			touchLayoutParams.x = windowStartX
					+ (int) (rawEvent.getRawX() - touchStartRawX);

			touchLayoutParams.y = windowStartY
					+ (int) (rawEvent.getRawY() - touchStartRawY);

			windowManager.updateViewLayout(floatingRoot, touchLayoutParams);

			// The dock line is half the screen height minus half the view height; e.g. 1920 px
			// high with a 300 px view gives 960 − 150 = 810. The clamp is applied after
			// updateViewLayout, so the clamped y reaches the window on the next update.
			int dockY = displayMetrics.heightPixels / 2 - view.getHeight() / 2;

			if (touchLayoutParams.y >= dockY) {
				touchLayoutParams.y = dockY;
				if (isExpanded == false) {
					sendBroadcast(new Intent("anytube.intent.move.to.fl"));
					isNearDock = true;
				}
			} else if (touchLayoutParams.y < dockY - 5) {
				if (isExpanded == false) {
					sendBroadcast(new Intent("anytube.intent.remove.to.fl"));
					isNearDock = false;
				}
			}
			break;

		}
		return false;
	}

	// Looks through the running tasks for one whose base activity class name equals the given
	// class's canonical name, ignoring case.
	protected boolean isActivityRunning(
			Class<UltimateSearchActivity>   cls) {
		ActivityManager activityManager = (ActivityManager) getBaseContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = activityManager
				.getRunningTasks(Integer.MAX_VALUE);

		for (ActivityManager.RunningTaskInfo task : tasks) {
			if (cls.getCanonicalName().equalsIgnoreCase(
					task.baseActivity.getClassName())) {
				return true;
			}

		}
		return false;
	}

	// Clears the stored playing id and broadcasts play.started so listeners see that nothing is
	// playing. It then stops downloading (which also releases the player) and cancels the
	// notification. With isOpenSearch true the service stays alive and only the window is hidden;
	// otherwise shutdown stops the service.
	private void stopPlayback(boolean isOpenSearch) {
		blackView.setVisibility(View.VISIBLE);
		playerSettings.setIdPlaying("");
		sendBroadcast(new Intent("anytube.intent.play.started"));
		stopDownloading();
		stopTracking();
		if (isOpenSearch == true) {
			floatingRoot.setVisibility(View.GONE);
		} else {
			shutdown();
		}
	}

	// Rebuilds the layout for the new orientation, but only once initialize has created the views.
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (isInitialized) {
			refreshLayout();
		}
	}

	// Tells listeners whether the player is expanded; refreshLayout calls it on every layout
	// change.
	private void sendScreenState(boolean isExpan) {
		Intent intent = new Intent("intent.is.screen");
		intent.putExtra("isScreen", isExpan);
		sendBroadcast(intent);
	}
	// The bar range is 0 to the music stream's maximum volume. Every progress change is written
	// back to the stream with flags 0 (no system volume UI), including the programmatic
	// setProgress calls from syncVolumeBar.
	public void initVolumeControl() {
		audioManager = (AudioManager) getSystemService(Service.AUDIO_SERVICE);

		volumeSeekBar.setMax(audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

		volumeSeekBar.setKeyProgressIncrement(1);

		volumeSeekBar.setProgress(audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC));

		volumeSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						progress, 0);
			}
		});
	}
	// Copies the current music stream volume into the bar; the receiver calls it on the volume up
	// and down broadcasts.
	private void syncVolumeBar() { // dung cho player
		volumeSeekBar.setProgress(audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
	// Builds one of three layouts from isExpanded and the orientation: expanded landscape fills
	// the whole display and auto-hides the bars after 5000 ms; expanded portrait is full width and
	// screen height minus the status bar, with the video area's height derived from the width;
	// collapsed is a wrap-content window holding playerRoot at drag size. It also saves the mode
	// to preferences and broadcasts it.
	private void refreshLayout() { // check refresh Layout theo player

		displayMetrics = getApplicationContext().getResources()
				.getDisplayMetrics();

		// Edited in place in the expanded branch; the collapsed branch replaces it with new params
		// instead.
		android.widget.RelativeLayout.LayoutParams rootParams = (android.widget.RelativeLayout.LayoutParams) playerRoot
				.getLayoutParams();

		dragWidth = getResources().getDimensionPixelSize(
				R.dimen.floating_drag_width);

		dragHeight = getResources().getDimensionPixelSize(
				R.dimen.floating_drag_height);

		screenHeight = displayMetrics.heightPixels;
		screenWidth = displayMetrics.widthPixels;
		syncVolumeBar();
		sendScreenState(isExpanded);

		if (isExpanded == true) { // true thi view full man hinh

			// If any step throws, the trace is printed and the rest of the expanded setup is
			// skipped.
			try {

				playSmallButton.setVisibility(View.GONE); // xoa bo nut play
															// live.

				topLayout.setVisibility(View.VISIBLE); // hien top

				bottomLayout.setVisibility(View.VISIBLE); // hien buttuon chuc
															// nang bottomm

				rootParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
				rootParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
				rootParams.setMargins(0, 0, 0, 0);
				playerSettings.setFloatingShow(modeExpanded);

				if (getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

					// The landscape window takes the full pixel size of the display, and the bars
					// hide 5000 ms later through MSG_HIDE_CONTROLS.
					resizeWindow(screenWidth, screenHeight);

					messageHandler.removeMessages(MSG_HIDE_CONTROLS);

					messageHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, 5000);

					videoNameView.setVisibility(View.VISIBLE);

					titleView.setVisibility(View.GONE);

					infoLayout1.setVisibility(View.VISIBLE);

					infoLayout2.setVisibility(View.VISIBLE);

					backMainButton.setVisibility(View.VISIBLE);

					android.view.ViewGroup.LayoutParams surfaceParam = surfaceLayout
							.getLayoutParams();

					surfaceParam.height = RelativeLayout.LayoutParams.MATCH_PARENT;

					surfaceParam.width = RelativeLayout.LayoutParams.MATCH_PARENT;

					surfaceLayout.setLayoutParams(surfaceParam);

				} else {
					showBars();

					// The status bar height is taken off the window height; e.g. 1080×1920 with a
					// 72 px bar gives a 1080×1848 window.
					resizeWindow(screenWidth, screenHeight
							- AndroidUtils.getStatusBarHeight(getAppContext()));

					backMainButton.setVisibility(View.VISIBLE);

					titleView.setVisibility(View.VISIBLE);

					videoNameView.setVisibility(View.GONE);

					infoLayout1.setVisibility(View.GONE);

					infoLayout2.setVisibility(View.GONE);

					android.view.ViewGroup.LayoutParams surfaceParam = surfaceLayout
							.getLayoutParams();

					// The video area's height comes from AndroidUtils.scaleFor720p applied to the
					// screen width, and the controls take the rest of the window.
					surfaceParam.height = AndroidUtils
							.scaleFor720p(screenWidth);

					surfaceParam.width = RelativeLayout.LayoutParams.MATCH_PARENT;

					surfaceLayout.setLayoutParams(surfaceParam);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			playerSettings.setFloatingShow(modeCollapsed);
			resizeWindow(WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT);

			titleView.setVisibility(View.GONE);

			videoNameView.setVisibility(View.GONE);

			infoLayout1.setVisibility(View.GONE);

			infoLayout2.setVisibility(View.GONE);

			playSmallButton.setVisibility(View.VISIBLE);

			topLayout.setVisibility(View.GONE);

			bottomLayout.setVisibility(View.GONE);

			android.view.ViewGroup.LayoutParams surfaceParam = surfaceLayout
					.getLayoutParams();

			surfaceParam.height = RelativeLayout.LayoutParams.MATCH_PARENT;

			surfaceParam.width = RelativeLayout.LayoutParams.MATCH_PARENT;

			surfaceLayout.setLayoutParams(surfaceParam);

			// Fresh params replace the expanded ones, so the MATCH_PARENT size and margins from
			// the expanded state do not carry over.
			RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(
					dragWidth, dragHeight);

			playerRoot.setLayoutParams(lparam);

		}
	}

	// Lists every action playerReceiver handles; an action not added here never reaches onReceive.
	public void registerPlayerReceiver() {

		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("anytube.intent.item.clickplay");

		intentFilter.addAction("anytube.intent.ready.play");

		intentFilter.addAction("intent.volume.up");

		intentFilter.addAction("intent.volume.down");

		intentFilter.addAction("anytube.intent.seekbar.update");

		intentFilter.addAction("anytube.intent.buffer.update");

		intentFilter.addAction("intent.change.view");

		intentFilter.addAction("intent.float.shower");

		intentFilter.addAction("anytube.intent.send.pause.close");

		intentFilter.addAction("anytube.intent.buffer.update");

		intentFilter.addAction("anytube.intent.video.successed");

		intentFilter.addAction("anytube.intent.null.rep");

		registerReceiver(playerReceiver, intentFilter);
	}

	// Stops playback and shuts down, then unregisters the receiver inside try because
	// unregistering a receiver that is not registered throws. Finally it removes the overlay and
	// stops the companion UltimateServiceFloating service.
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopPlayback(false);
		
		tapCount = 0;
		try {
			if (playerReceiver != null) {
				unregisterReceiver(playerReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (floatingRoot != null) {
			windowManager.removeView(floatingRoot);
		}
		stopService(new Intent(UltimateServicePlayerFloating.this,
				UltimateServiceFloating.class));
	}

	// Handles control broadcasts one action at a time. Several branches check getAppContext first,
	// and all of them touch fields that initialize has set.
	private BroadcastReceiver playerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Replaces the whole playlist with the listPlay extra, plays the item at this.Position
			// (0 if missing), shows the window and lays it out for the current mode.
			if (("anytube.intent.item.clickplay").equals(action)) {
				if (getAppContext() != null) {
					floatingRoot.setVisibility(View.VISIBLE);

					playlist = intent.getParcelableArrayListExtra("listPlay");

					int currentPosition = intent
							.getIntExtra("this.Position", 0);
					playVideoAt(currentPosition);
					refreshLayout();
				}

			} else if (("anytube.intent.ready.play").equals(action)) {
				if (getAppContext() != null) {
					togglePlayback();
				}

			} else if (("intent.volume.up").equals(action)) {
				syncVolumeBar();
			} else if (("intent.volume.down").equals(action)) {
				syncVolumeBar();
			} else if (("anytube.intent.seekbar.update").equals(action)) { // xu
																			// ly
																			// loading
																			// tren
																			// thanh
																			// seekbarr
				int percent = intent.getIntExtra("percen", 0);
				// With download mode 1, buffer progress comes from this action; in any other mode
				// it comes from buffer.update below. playVideoAt sends both with 100 for local
				// files, so exactly one of them fills the bar.
				if (percent > 0 && playerSettings.getIsDown() == 1) {
					updateBufferProgress(percent);
				}

			} else if (("anytube.intent.buffer.update").equals(action)) {
				int percent = intent.getIntExtra("percen", 0);
				if (percent > 0 && playerSettings.getIsDown() != 1) {
					updateBufferProgress(percent);
				}

			} else if (("anytube.intent.send.pause.close").equals(action)) {
				if (getAppContext() != null) {
					boolean shouldOpenSearch = isActivityRunning(UltimateSearchActivity.class);
					stopPlayback(shouldOpenSearch);
				}

			} else if (("intent.float.shower").equals(action)) {
				// Collapses only when the stored mode is above collapsed, meaning the player is
				// currently expanded.
				if (playerSettings.getFloatingShow() > modeCollapsed) {
					hideVideoList();
					playerSettings.setFloatingShow(modeCollapsed);
					isExpanded = false;
					refreshLayout();
				}

			} else if (("anytube.intent.null.rep").equals(action)) {
				if (mediaPlayer != null) {
					// null.rep is sent when stream lookup failed without a network; the check
					// waits 5 s and then skips the video if it is still the pending one.
					checkStalledPlayback();
				}

			} else if (("anytube.intent.video.successed").equals(action)) {
				// The position is read before preparePlayer releases the old player, because
				// afterwards getCurrentPosition would return 0. The entry then points at the saved
				// file and is prepared again from it.
				int pausePosition = getCurrentPosition();
				String linkSave = intent.getStringExtra("linkSave");
				currentVideo.setVideoUrl(linkSave);
				preparePlayer();
				seekTo(pausePosition);
				isLocalReady = true;

			}
		}
	};
	// Values saved with setFloatingShow; the receiver treats anything above modeCollapsed as
	// expanded.
	private int modeCollapsed = 0;
	private int modeExpanded = 1; // da mo

	// Runs the delayed hide messages on the service; a message is ignored once getReference
	// returns null.
	private static class PlayerHandler extends WeakHandler<UltimateServicePlayerFloating> {

		public PlayerHandler(UltimateServicePlayerFloating owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			UltimateServicePlayerFloating service = getReference();
			if (service != null) {
				switch (msg.what) {

				case MSG_HIDE_CONTROLS: {
					service.hideBarsAnimated();
				}
					break;

				// Hides the logo and unpins it, so togglePlayPause may show or hide the logo again
				// from then on.
				case MSG_HIDE_LOGO: {
					service.hideLogo();
					service.isLogoPinned = false;
				}
					break;
				}
			}
		}
	}

	private final Handler messageHandler = new PlayerHandler(
			this);

	private static final int MSG_HIDE_CONTROLS = 1;

	private static final int MSG_HIDE_LOGO = 2;

	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}

	// IDLE is set when a player is created or a video starts, PREPARED in onPrepared, STARTED by
	// play, a completed seek or the end of buffering, PAUSED by pause, LOADING_MORE by seeking or
	// the start of buffering, ERROR by onError, and END by releasePlayer.
	public static enum PlaybackState { // trang thai khoi tao player
		IDLE, PREPARED, STARTED, PAUSED, STOP, END, ERROR, LOADING_MORE
	}

	// currentIndex points into this list; dropListener replaces it with the adapter's order after
	// each reorder.
	private ArrayList<UltimateVideoEntry> playlist = new ArrayList<UltimateVideoEntry>();

	private int currentIndex = 0; // vi tri phat cua playlist
	// Starts as END, so getDuration returns -1 and getCurrentPosition returns 0 until a player has
	// been prepared.
	private PlaybackState playbackState = PlaybackState.END;
	// getUrlForQuality maps High to the stream URL and Medium or Low to the audio URL.
	private Quality videoQuality = Quality.High;
	private Random random = new Random();
	// May be the stored copy from videoStore instead of the playlist object; loader threads
	// compare against it by identity to drop results for videos the user has moved past.
	private UltimateVideoEntry currentVideo = new UltimateVideoEntry();
	private VideoStore videoStore; // lich su cac video
	String statusText = "";
	// Mode 1 plays the stream URL and requires it to contain "signature"; any other value uses the
	// audio URL for both.
	private int urlSourceMode = 1;

	private CacheNotifier cacheNotifier;
	// Set when stream lookup fails; checkStalledPlayback compares it with currentVideo to decide
	// whether to skip.
	private UltimateVideoEntry pendingVideo = new UltimateVideoEntry();
	// Counts unsigned lookup results inside retryResolve; playVideoAt resets it for each new
	// video.
	int retryCount = 0;
	// Background stream lookup for the current entry; preparePlayer interrupts it if the reference
	// is still set.
	private Thread loaderThread;

	// After 5000 ms, if the current video's id still equals the pending video's, it broadcasts an
	// internet error and moves on to the next video. new Handler() binds to the calling thread's
	// looper, which here is the thread the receiver runs on.
	private void checkStalledPlayback() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (currentVideo.getAuthor().equals(
						getPendingVideo().getAuthor())) {
					sendBroadcast(new Intent("anytube.intent.internet.error"));
					playNext();
				}
			}
		}, 5000);
	}

	// Releases the player first so that stopSelf ends the service without a live MediaPlayer.
	public void shutdown() {
		releasePlayer();
		stopSelf();
	}

	// Releases the player, stops the shared downloader and interrupts the lookup thread, if one is
	// set.
	public void stopDownloading() {
		releasePlayer();
		videoDownloader = VideoDownloader.getInstance(
				getApplicationContext());
		videoDownloader.setRunning(false);
		if (loaderThread != null) {
			loaderThread.interrupt();
		}
	}

	// Main-thread handler for the progress loop and for the posted start and pause calls;
	// stopProgressTracking clears every pending runnable on it, including those.
	private Handler uiHandler = new Handler();
	private boolean isProgressTracking = false; // kiem tra progressLoop
	// Position to return to after preparation; seekTo and the progress loop update it,
	// onPlayerReady seeks to it when it is above 0, and playVideoAt resets it to 0.
	private int resumePosition = 0; // lay lai vi tri
	private boolean isLocalReady = false;

	// Always releases the old player first. An entry without an id goes straight to onError, which
	// marks ERROR and broadcasts feedback. Otherwise a new player is set up and fed either the
	// saved file (download mode on, path containing /TubeVideo/ and the file present) or the URL
	// from chooseStreamUrl. With no URL, resolveStream loads one in the background and calls this
	// method again.
	private void preparePlayer() { // dong bo tham so, vi tri

		if (loaderThread != null) {
			loaderThread.interrupt();
		}

		releasePlayer();

		if (currentVideo != null) {

			if (TextUtils.isEmpty(currentVideo.getAuthor())) {
				onError(mediaPlayer, 0, 0);
				Toast.makeText(getApplicationContext(),
						"Link url is broken. Please, watch another video.",
						Toast.LENGTH_SHORT).show();

			} else {
				surfaceHolder = videoSurfaceView.getHolder();
				// Registering the callback lets surfaceCreated attach the display if the surface
				// appears after the player exists; the setDisplay below covers a surface that is
				// already there.
				surfaceHolder.addCallback(this);
				mediaPlayer = new MediaPlayer();
				playbackState = PlaybackState.IDLE;
				// Looping is on only for repeat-one without shuffle; a looping MediaPlayer
				// restarts by itself without calling onCompletion.
				if (playerSettings.getIsRepeat() == 1
						&& playerSettings.getIsRandom() == false) {
					mediaPlayer.setLooping(true);
				} else {
					mediaPlayer.setLooping(false);
				}
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnBufferingUpdateListener(this);
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnErrorListener(this);
				mediaPlayer.setOnInfoListener(this);
				mediaPlayer.setOnSeekCompleteListener(this);
				mediaPlayer.setOnVideoSizeChangedListener(this);
				if (this.surfaceHolder != null) {
					try {
						mediaPlayer.setDisplay(surfaceHolder);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				try {
					mediaPlayer
							.setAudioStreamType(AudioManager.STREAM_MUSIC);
					String linkPlay = currentVideo.getVideoUrl();
					if (playerSettings.getIsDown() > 0
							&& linkPlay.contains("/TubeVideo/")
							&& fileExists(linkPlay)) {

						mediaPlayer.setDataSource(linkPlay);

						mediaPlayer.prepareAsync();

					} else {
						String sourceUrl = chooseStreamUrl();
						if (TextUtils.isEmpty(sourceUrl)) {
							resolveStream(currentVideo);
						} else {
							mediaPlayer.setDataSource(this,
									Uri.parse(sourceUrl));
							mediaPlayer.prepareAsync();
						}
					}
					// play.loading is broadcast after either data source path, or after starting a
					// lookup, as long as nothing has thrown.
					sendBroadcast(new Intent("anytube.intent.play.loading"));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public boolean fileExists(String path) {
		File file = new File(path);
		return file.exists();
	}

	// Tries the URL for the current quality first. If it is empty, mode 1 takes the stream URL (or
	// the audio URL when the stream URL is empty) and switches quality to High, while other modes
	// take the audio URL and switch to Low. E.g. quality Medium, an empty audio URL, mode 1 and
	// stream URL "s" → returns "s" with quality High.
	private String chooseStreamUrl() {
		String playUrl = "";
		UltimateVideoEntry video = getCurrentVideo();
		if (video != null) {
			playUrl = getUrlForQuality(videoQuality);
			if (TextUtils.isEmpty(playUrl)) {
				if (getUrlSourceMode() == 1) {
					if (TextUtils.isEmpty(video.getStreamUrl())) {
						playUrl = video.getAudioUrl();
					} else {
						playUrl = video.getStreamUrl();
					}
					videoQuality = Quality.High;
					setVideoQuality(Quality.High);
				} else {
					if (TextUtils.isEmpty(video.getStreamUrl())) {
						playUrl = video.getAudioUrl();
					} else {
						playUrl = video.getAudioUrl();
					}
					videoQuality = Quality.Low;
					setVideoQuality(Quality.Low);
				}

			}
		}
		return playUrl;
	}

	private String getUrlForQuality(Quality quality) { // check quality file,
														// link datasource
		String value = "";
		UltimateVideoEntry video = getCurrentVideo();
		switch (videoQuality) {
		case High:
			value = video.getStreamUrl();
			break;
		case Medium:
			value = video.getAudioUrl();
			break;
		case Low:
			value = video.getAudioUrl();
			break;
		}
		return value;
	}

	// Runs AndroidUtils.loadVideoStreams off the main thread and discards the result if
	// currentVideo has changed meanwhile. On success, the URL for the current mode must contain
	// "signature" before preparePlayer runs, and otherwise retryResolve takes over. On failure it
	// retries when a network is present, and otherwise records the entry as pending and broadcasts
	// null.rep.
	private void resolveStream(final UltimateVideoEntry entry) { // luu tru
																	// stream url
		loaderThread = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean ok = AndroidUtils.loadVideoStreams(
						getApplicationContext(), entry);
				if (entry != currentVideo) {
					return;
				}
				if (ok) {
					// The reference is cleared before preparePlayer, which interrupts loaderThread
					// when it is set; keeping it would interrupt this same thread.
					if (loaderThread != null && !loaderThread.isInterrupted()) {
						loaderThread = null;
					}
					if (getUrlSourceMode() == 1) {
						if (entry.getStreamUrl().contains("signature")) {
							preparePlayer();
							// In download mode 1, the shared VideoDownloader also starts caching
							// this entry.
							if (playerSettings.getIsDown() == 1) {
								videoDownloader = VideoDownloader.getInstance(
										getApplicationContext());
								videoDownloader.startCaching(entry);
							}
						} else {
							retryResolve(entry);
						}
					} else {
						if (entry.getAudioUrl().contains("signature")) {
							preparePlayer();
							if (playerSettings.getIsDown() == 1) {
								videoDownloader = VideoDownloader.getInstance(
										getApplicationContext());
								videoDownloader.startCaching(entry);
							}
						} else {
							retryResolve(entry);
						}
					}

				} else {
					if (loaderThread != null && !loaderThread.isInterrupted()) {
						loaderThread = null;
					}
					if (AndroidUtils
							.isNetworkConnected(getApplicationContext()) == true) {
						retryResolve(entry);
					} else {
						setPendingVideo(entry);
						sendBroadcast(new Intent("anytube.intent.null.rep"));
					}
				}
			}
		});
		loaderThread.start();
	}

	public UltimateVideoEntry getPendingVideo() {
		return pendingVideo;
	}

	public void setPendingVideo(UltimateVideoEntry video) {
		this.pendingVideo = video;
	}

	// Clears both URLs, releases the player and stops the downloader, then looks the streams up
	// once more with loadVideoStreamsOnce. Each unsigned result adds to retryCount: the calls from
	// resolveStream plus retries at counts 1, 2 and 3 make at most four calls, and at count 4 it
	// broadcasts feedback and resets. A failed lookup does not retry; it marks the entry pending
	// and broadcasts null.rep.
	private void retryResolve(final UltimateVideoEntry entry) {
		releasePlayer();
		videoDownloader = VideoDownloader.getInstance(getApplicationContext());
		videoDownloader.setRunning(false);
		entry.setStreamUrl("");
		entry.setAudioUrl("");
		loaderThread = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean ok = AndroidUtils.loadVideoStreamsOnce(
						getApplicationContext(), entry);
				if (entry != currentVideo) {
					return;
				}
				if (ok) {
					if (loaderThread != null && !loaderThread.isInterrupted()) {
						loaderThread = null;
					}
					if (getUrlSourceMode() == 1) {
						if (entry.getStreamUrl().contains("signature")) {
							preparePlayer();
							if (playerSettings.getIsDown() == 1) {
								videoDownloader = VideoDownloader.getInstance(
										getApplicationContext());
								videoDownloader.startCaching(entry);
							}
						} else {
							retryCount++;
							if (retryCount <= 3) {
								retryResolve(entry);
							} else {
								sendBroadcast(new Intent("anytube.intent.feedback"));
								retryCount = 0;
							}
						}
					} else {
						if (entry.getAudioUrl().contains("signature")) {
							preparePlayer();
							if (playerSettings.getIsDown() == 1) {
								videoDownloader = VideoDownloader.getInstance(
										getApplicationContext());
								videoDownloader.startCaching(entry);
							}
						} else {
							retryCount++;
							if (retryCount <= 3) {
								retryResolve(entry);
							} else {
								sendBroadcast(new Intent("anytube.intent.feedback"));
								retryCount = 0;
							}
						}
					}
				} else {
					if (loaderThread != null && !loaderThread.isInterrupted()) {
						loaderThread = null;
					}
					setPendingVideo(entry);
					sendBroadcast(new Intent("anytube.intent.null.rep"));
				}
			}
		});
		loaderThread.start();
	}

	// Each tick, 1000 ms apart, reschedules the next one before updating the UI, and the chain
	// ends once the state leaves STARTED and LOADING_MORE or tracking is switched off.
	private void startProgressLoop() { // cap nhat tien trinh moi 1s
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getPlaybackState() == PlaybackState.STARTED
						|| getPlaybackState() == PlaybackState.LOADING_MORE) {
					if (isProgressTracking) {
						resumePosition = getCurrentPosition();
						// The black cover is removed on ticks that land in the first 2000 ms of
						// the video.
						if (resumePosition < 2000) {
							hideBlackView();
						}
						startProgressLoop();
						updateProgress();
					}
				}
			}
		}, 1000L);
	}

	// The flag keeps the tick chain to one; stopProgressTracking clears it, so the next call
	// starts a new chain.
	private void startProgressTracking() { // start progress ghi nho
		if (!isProgressTracking) {
			isProgressTracking = true;
			startProgressLoop();
		}
	}

	private void stopProgressTracking() { // skip qua ghi nho
		uiHandler.removeCallbacksAndMessages(null);
		isProgressTracking = false;
	}

	// Returns false, and changes nothing, without a player in an active state. The start itself is
	// posted to uiHandler, while the state becomes STARTED and tracking starts straight away.
	public boolean play() {
		sendBroadcast(new Intent("anytube.intent.screen.on"));
		if (mediaPlayer != null && isPlaybackActive()) { // check neu mediaplayer
															// khac null va
															// dang phat
			if (mediaPlayer.isPlaying() == false) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						mediaPlayer.start();
						sendBroadcast(new Intent("anytube.intent.reload.control"));
					}
				});
			}
			playbackState = PlaybackState.STARTED;
			startProgressTracking();
			return true;
		} else {
			return false;
		}
	}

	private void hideBlackView() {
		blackView.setVisibility(View.GONE);
	}

	// Tracking stops in every case; the player pauses and the method returns true only from
	// STARTED or LOADING_MORE.
	public boolean pause() {
		sendBroadcast(new Intent("anytube.intent.screen.off"));
		stopProgressTracking();
		if ((playbackState == PlaybackState.STARTED || playbackState == PlaybackState.LOADING_MORE)
				&& mediaPlayer != null) {
			playbackState = PlaybackState.PAUSED;
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					mediaPlayer.pause();
					sendBroadcast(new Intent("anytube.intent.reload.control"));
				}
			});

			return true;
		} else {
			return false;
		}
	}

	// Switches between the paused and playing UI by asking the player directly. The logo is shown
	// while paused and hidden while playing, except during the 4-second window after showLogo pins
	// it.
	public void togglePlayPause() {
		if (mediaPlayer != null && isPlaybackActive()) {
			if (mediaPlayer.isPlaying()) {
				showPausedState();
				if (isLogoPinned == false) {
					youtubeLogoView.setVisibility(View.VISIBLE);
				}
			} else {
				showPlayingState();
				if (isLogoPinned == false) {
					youtubeLogoView.setVisibility(View.GONE);
				}
			}
		}
	}

	// Calling this with no player only stops tracking; the state becomes END only when there was a
	// player to release.
	public void releasePlayer() {
		stopProgressTracking();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
			playbackState = PlaybackState.END;
		}
	}

	// Does nothing unless the player is active. The seek runs on a new thread, which sets
	// LOADING_MORE and stops tracking; onSeekComplete later sets STARTED and restarts tracking.
	public void seekTo(final int position) { // dung de tua video
		if (mediaPlayer != null && isPlaybackActive()) {
			resumePosition = position;

			new Thread(new Runnable() {
				@Override
				public void run() {
					playbackState = PlaybackState.LOADING_MORE;
					stopProgressTracking();
					mediaPlayer.seekTo(position);
				}
			}).start();
		}
	}

	// Returns -1 outside PAUSED, PREPARED, STARTED and LOADING_MORE; seekForward's length check
	// fails on that value, so it does nothing then.
	public int getDuration() { // dung de lay thoi gian tong cua
								// player_video
		if (mediaPlayer != null
				&& (playbackState == PlaybackState.PAUSED
						|| playbackState == PlaybackState.PREPARED
						|| playbackState == PlaybackState.STARTED || playbackState == PlaybackState.LOADING_MORE)) {
			return mediaPlayer.getDuration();
		}
		return -1;
	}

	// Unlike getDuration, PREPARED is not accepted here, so a player that is prepared but not yet
	// started reports 0.
	public int getCurrentPosition() { // dung de lay vi tri hien tai cua
										// player_video
		if (mediaPlayer != null
				&& (playbackState == PlaybackState.PAUSED
						|| playbackState == PlaybackState.STARTED || playbackState == PlaybackState.LOADING_MORE)) {

			return mediaPlayer.getCurrentPosition();
		}
		return 0;
	}

	// Index handling, e.g. with 5 items: index 6 → 0, index −1 → 4, index 5 → 0, and 0 to 4 play
	// as given. With an empty list and index 0 it only sets the index to 0 and plays nothing.
	public void playVideoAt(int index) {
		blackView.setVisibility(View.VISIBLE);
		loadAttempts = 0;
		isLocalReady = false;
		retryCount = 0;
		videoDownloader = VideoDownloader.getInstance(
				getApplicationContext());
		videoDownloader.setRunning(false);
		// Drops the old lookup thread without interrupting it; that thread returns on its own once
		// it sees that currentVideo is a different object.
		if (loaderThread != null && !loaderThread.isInterrupted()) {
			loaderThread = null;
		}
		if (index > playlist.size()) {
			currentIndex = 0;
			playVideoAt(currentIndex);
		} else if (index < 0) {
			currentIndex = playlist.size() - 1;
			playVideoAt(currentIndex);
		} else if (index == playlist.size()) {
			setCurrentIndex(0);
			if (index > 0) {
				playVideoAt(0);
			}
		} else {
			currentVideo = playlist.get(index);
			currentIndex = index;
			// A saved copy replaces the playlist entry, so its video URL, which may be a local
			// path, is what gets played.
			if (videoStore.existsByYoutubeId(currentVideo.getAuthor())) {
				currentVideo = videoStore.getByYoutubeId(currentVideo
						.getAuthor());
			}
			stopProgressTracking();

			resumePosition = 0; // vi tri bat dau la khong
			playbackState = PlaybackState.IDLE;

			// start video khi chon tu playlist.
			preparePlayer();
			showLogo();

			startVideo(currentVideo);
			// Local files need no buffering, so the bar is filled by broadcasting 100 on both
			// buffer actions and urlSourceMode is set to 1.
			if (currentVideo.getVideoUrl().contains("/TubeVideo/")) {
				setUrlSourceMode(1);
				Intent intent = new Intent("anytube.intent.seekbar.update");
				intent.putExtra("percen", 100);
				sendBroadcast(intent);
				Intent intent2 = new Intent("anytube.intent.buffer.update");
				intent2.putExtra("percen", 100);
				sendBroadcast(intent2);
				isLocalReady = true;
			}
		}
	}
	// Resets the time labels and bars, refreshes the notification, records history and shows the
	// loading bar with play icons until playback starts. It also stores the playing id, highlights
	// the row and broadcasts the entry; in landscape the bars auto-hide after 5000 ms.
	private void startVideo(UltimateVideoEntry video) {
		updateTracking();
		if (getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			messageHandler.removeMessages(MSG_HIDE_CONTROLS);
			messageHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, 5000);
		} else {
			messageHandler.removeMessages(MSG_HIDE_CONTROLS);
		}
		playerSeekBar.setSecondaryProgress(0);
		totalTimeView.setText("00:00");
		currentTimeView.setText("00:00");
		videoNameView.setText(video.getVideoId());
		titleView.setText(video.getVideoId());
		playerSeekBar.setProgress(0);
		saveVideoRecord();

		loadingBar.setVisibility(View.VISIBLE);
		playPauseButton.setBackgroundResource(R.drawable.selector_ic_play);
		playSmallButton.setBackgroundResource(R.drawable.selector_ic_play);
		playerSettings.setIdPlaying(video.getAuthor());
		sendBroadcast(new Intent("anytube.intent.play.started"));
		if (playlistAdapter != null) {
			playlistAdapter.setHighlightId(video.getAuthor());
			scrollToCurrent();
		}
		Intent intent = new Intent("anytube.intent.reload.info.root");
		intent.putExtra("videoObject", getCurrentVideo());
		sendBroadcast(intent);
	}

	// The rating field holds a running history counter, so later plays get higher values; e.g.
	// with counter 41, the video gets 41 and the counter becomes 42.
	public void saveVideoRecord() { // luu vao database lich su
		getCurrentVideo().setRating(
				playerSettings.getCountHistory());
		if (videoStore.existsByYoutubeId(getCurrentVideo().getAuthor())) {
			videoStore.updateHistory(getCurrentVideo());
		} else {
			videoStore.save(getCurrentVideo());
		}
		playerSettings.setCountHistory(playerSettings.getCountHistory() + 1);
	}

	// Shuffle may pick the current index again. Sequential play passes currentIndex + 1, which
	// playVideoAt wraps to 0 after the last item.
	public void playNext() { // click xu ly playnext
		if (playlist != null && playlist.size() > 0) {
			if (playerSettings.getIsRandom() == true) {
				currentIndex = random.nextInt(playlist.size());
				playVideoAt(currentIndex);
			} else {
				playVideoAt(currentIndex + 1);
			}
		}
	}

	// From index 0, this passes −1, which playVideoAt turns into the last index.
	public void playPrevious() { // click xu ly playprevious
		if (playlist != null && playlist.size() > 0) {
			if (playerSettings.getIsRandom() == true) { // neu true
				currentIndex = random.nextInt(playlist.size());
				playVideoAt(currentIndex);
			} else {
				playVideoAt(currentIndex - 1);
			}
		}

	}

	public ArrayList<UltimateVideoEntry> getPlaylist() { // lay playlist hien
															// tai
		return playlist;
	}

	public void setPlaylist(ArrayList<UltimateVideoEntry> playlist, int index) { // set
																					// vi
																					// tri
																					// cac
																					// playlist
		this.playlist = playlist;
		this.currentIndex = index;
	}

	// Returns a new empty entry when the list is empty or the index is past its end, so callers
	// can read fields without a null check.
	public UltimateVideoEntry getCurrentVideo() { // lay video hien tai

		if (playlist != null && playlist.size() > 0
				&& currentIndex < playlist.size()) {
			return currentVideo;
		} else {
			return new UltimateVideoEntry();
		}
	}

	public PlaybackState getPlaybackState() {
		return playbackState;
	}

	// True for the states where MediaPlayer may be started, paused, sought or queried.
	public boolean isPlaybackActive() { // trang thai dang phat
		return (playbackState == PlaybackState.PAUSED
				|| playbackState == PlaybackState.PREPARED
				|| playbackState == PlaybackState.STARTED || playbackState == PlaybackState.LOADING_MORE) ? true
				: false;
	}

	// Repeat-one replays the same index; this path runs when looping is off, such as with shuffle
	// on. Repeat modes 0 and 2 both broadcast completion and move to the next item, wrapping at
	// the end.
	@Override
	public void onCompletion(MediaPlayer mp) {
		playbackState = PlaybackState.STARTED;
		if (playerSettings.getIsRepeat() == 1) {
			playVideoAt(currentIndex);
		} else {
			sendBroadcast(new Intent("anytube.intent.play.complete"));
			playNext();
		}
	}

	// Returning true tells MediaPlayer that the error is handled, so it does not also call
	// onCompletion. An I/O error on a saved video deletes that local file; any other error
	// broadcasts feedback.
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		playbackState = PlaybackState.ERROR;
		stopProgressTracking();
		if (extra == MediaPlayer.MEDIA_ERROR_IO
				&& videoStore.isSaved(getCurrentVideo().getAuthor())) {
			AndroidUtils.deleteFile(getCurrentVideo().getVideoUrl());
		} else {
			sendBroadcast(new Intent("anytube.intent.feedback"));
		}
		return true;
	}

	// Seeks with the raw player call, which skips the LOADING_MORE and tracking changes in seekTo;
	// onSeekComplete still fires afterwards.
	private void onPlayerReady() {
		sendBroadcast(new Intent("anytube.intent.ready.play"));
		if (resumePosition > 0) {
			mediaPlayer.seekTo(resumePosition);
		}
	}

	// Together with onPrepared, this makes sure readiness is reported once a video height is
	// known: either onPrepared already has one, or the size arrives while the state is still
	// PREPARED.
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		if (playbackState == PlaybackState.PREPARED) {
			onPlayerReady();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		playbackState = PlaybackState.PREPARED;
		if (mediaPlayer.getVideoHeight() > 0) {
			onPlayerReady();
		}
	}

	// Only values from 1 to 99 are forwarded; 0 and 100 are dropped.
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (percent > 0 && percent < 100) {
			Intent intent = new Intent("anytube.intent.buffer.update");
			intent.putExtra("percen", percent);
			sendBroadcast(intent);
		}
	}

	private Object playLock = new Object();

	// Wakes every thread waiting on playLock; the notify runs on its own thread so the MediaPlayer
	// callback never waits to acquire the monitor.
	private void notifyPlayLock() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				synchronized (playLock) {
					playLock.notifyAll();
				}
			}
		}).start();

	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		sendBroadcast(new Intent("anytube.intent.ready.play"));
		playbackState = PlaybackState.STARTED;
		startProgressTracking();
		notifyPlayLock();
	}

	// The start and end of buffering map to LOADING_MORE and STARTED, and listeners get matching
	// loading and ready broadcasts.
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			sendBroadcast(new Intent("anytube.intent.play.loading"));
			playbackState = PlaybackState.LOADING_MORE;
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			sendBroadcast(new Intent("anytube.intent.ready.play"));
			playbackState = PlaybackState.STARTED;
			notifyPlayLock();
		}
		return true;
	}

	// Reset to 0 by playVideoAt for each new video.
	int loadAttempts = 0;

	public void setVideoQuality(Quality quality) {
		if (videoQuality != quality) {
			videoQuality = quality;
		}
	}

	public int getUrlSourceMode() {
		return urlSourceMode;
	}

	public void setUrlSourceMode(int i) {
		urlSourceMode = i;
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder sh) {
		if (mediaPlayer != null) {
			mediaPlayer.setDisplay(sh);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {

	}

	public boolean isWaiting = false;

	// Starts or pauses the UI according to the state: PAUSED keeps the paused look, and every
	// other active state goes to showPlayingState, which starts the player.
	private void togglePlayback() {
		if (isPlaybackActive()) {
			if (getPlaybackState() == PlaybackState.PAUSED) {
				showPausedState();
			} else {
				showPlayingState();
			}
		}
	}

	// The last duration seen, in ms, used to scale buffer percentages; it starts at 1000 so
	// percentages received before the first play map into 0–1000.
	private int mediaDuration = 1000;
	// The seek bar's max is set to the duration in milliseconds, so its progress and secondary
	// progress are both in milliseconds.
	protected void showPlayingState() { // goi playing state
		if (isPlaybackActive()) {
			play();
			playerSeekBar.setMax(getDuration());
			mediaDuration = getDuration();
			totalTimeView.setText(TimeUtils.formatMillis(getDuration()));
			loadingBar.setVisibility(View.GONE);
			playPauseButton
					.setBackgroundResource(R.drawable.icon_selector_ic_pause);
			playSmallButton
					.setBackgroundResource(R.drawable.icon_selector_ic_pause);
		}
	}

	// The loading bar stays visible while paused and is hidden again by showPlayingState.
	protected void showPausedState() { // goi tam ngung video
		if (isPlaybackActive()) {
			pause();
			loadingBar.setVisibility(View.VISIBLE);
			playPauseButton.setBackgroundResource(R.drawable.selector_ic_play);
			playSmallButton.setBackgroundResource(R.drawable.selector_ic_play);
		}
	}

	private void updateProgress() { // cap nhat tua tren seekbar
		if (mediaPlayer != null && isPlaybackActive()) {
			currentTimeView
					.setText(TimeUtils.formatMillis(getCurrentPosition()));
			playerSeekBar.setProgress(getCurrentPosition());
		}
	}

	// Percent of the duration in ms, e.g. 240000 × 50 / 100 = 120000. The int product stays in
	// range up to about 21,474,836 ms of duration at 100 percent.
	private void updateBufferProgress(int percent) {
		int secondaryProgress = mediaDuration * percent / 100;
		playerSeekBar.setSecondaryProgress(secondaryProgress);
	}

	public void stopTracking() {
		if (cacheNotifier != null) {
			cacheNotifier.cancel();
		}
	}

	// Shows or refreshes the notification for the current entry; cacheNotifier must exist, so
	// initHelpers has to have run.
	public void updateTracking() {
		cacheNotifier.showNotification(getCurrentVideo());
	}

	// Tracks whether the bars are shown; onTouch reads it to toggle them in landscape.
	private boolean isControlsVisible = true;
	// True for 4 s after a video starts; while set, togglePlayPause leaves the logo alone.
	private boolean isLogoPinned = false;

	// After a move, the playlist is rebuilt from the adapter and currentIndex is found again by
	// the current video's id; e.g. playing index 2 and dragging item 0 to 3 puts the current video
	// at index 1.
	private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			if (from != to) {
				playlistAdapter.moveVideo(from, to);
				setPlaylist(playlistAdapter.getVideos(),
						playlistAdapter.indexOfVideo(getCurrentVideo()
								.getAuthor()));
			}
		}
	};

	// Above 0.8 the speed is the item count × 1000 (20 items → 20000); below that it is 10 × w,
	// e.g. 0.5 → 5.
	private DragSortListView.DragScrollProfile dragScrollProfile = new DragSortListView.DragScrollProfile() {
		@Override
		public float getSpeed(float w, long t) {
			return w > 0.8f ? playlistAdapter.getCount() / 0.001f : 10.0f * w;
		}
	};
	// The adapter is refilled from the playlist on each opening, so it shows the current order and
	// highlights the playing item.
	private void toggleVideoList() { // show videolist
		if (videoListView.getVisibility() == View.GONE) {
			videoListView.setVisibility(View.VISIBLE);
			listVideoButton.setSelected(true);
			Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.animation_in_right_to_left);
			animation.setDuration(300);
			videoListView.setAnimation(animation);
			videoListView.animate();
			animation.start();
			if (getPlaylist().size() > 0) {
				playlistAdapter.setVideos(getPlaylist());
				playlistAdapter.setHighlightId(getCurrentVideo().getAuthor());
			}
		} else {
			hideVideoList();
		}
	}

	// Only hides if the list is visible, so calling it when already hidden plays no animation.
	public void hideVideoList() { // off videolist
		if (videoListView.getVisibility() == View.VISIBLE) {
			listVideoButton.setSelected(false);
			videoListView.setVisibility(View.GONE);
			Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.animation_out_left_to_right);
			animation.setDuration(300);
			videoListView.setAnimation(animation);
			videoListView.animate();
			animation.start();
		}
	}

	// Called by the 5-second auto-hide message and by landscape taps; it marks the bars hidden so
	// the next tap shows them again.
	public void hideBarsAnimated() { // hide control o day
		isControlsVisible = false;
		bottomLayout.setVisibility(View.GONE);
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.animation_out_top_to_bottom);
		animation.setDuration(300);
		bottomLayout.setAnimation(animation);
		bottomLayout.animate();
		topLayout.setVisibility(View.GONE);
		animation = AnimationUtils.loadAnimation(this,
				R.anim.animation_out_bottom_to_top);
		animation.setDuration(300);
		topLayout.setAnimation(animation);
		topLayout.animate();
	}

	// Shows the bars without animation and cancels the auto-hide, so in portrait the bars stay up.
	public void showBars() {
		isControlsVisible = true;

		messageHandler.removeMessages(MSG_HIDE_CONTROLS);

		bottomLayout.setVisibility(View.VISIBLE);

		topLayout.setVisibility(View.VISIBLE);
	}

	// Every showing restarts the 5-second auto-hide countdown.
	public void showBarsAnimated() {
		isControlsVisible = true;

		bottomLayout.setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.animation_in_bottom_to_top);
		animation.setDuration(300);
		bottomLayout.setAnimation(animation);
		bottomLayout.animate();
		animation.start();
		topLayout.setVisibility(View.VISIBLE);
		animation = AnimationUtils.loadAnimation(this,
				R.anim.animation_in_top_to_bottom);
		animation.setDuration(300);
		topLayout.setAnimation(animation);
		topLayout.animate();
		animation.start();
		messageHandler.removeMessages(MSG_HIDE_CONTROLS);
		messageHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, 5000);
	}

	// Replaces any earlier pending hide, so the logo stays for 4 s after the latest call.
	private void showLogo() {
		isLogoPinned = true;
		youtubeLogoView.setVisibility(View.VISIBLE);
		messageHandler.removeMessages(MSG_HIDE_LOGO);
		messageHandler.sendEmptyMessageDelayed(MSG_HIDE_LOGO, 4000);
	}

	private void hideLogo() {
		youtubeLogoView.setVisibility(View.GONE);
	}

	// Posted to the list so the selection is applied after the list has handled any pending
	// layout.
	private void scrollToCurrent() {
		videoListView.post(new Runnable() {
			@Override
			public void run() {
				videoListView.setSelection(currentIndex);
			}
		});
	}

	// Declares no methods; binding clients get a handle to the connection only.
	public class PlayerBinder extends Binder {
	}
}
