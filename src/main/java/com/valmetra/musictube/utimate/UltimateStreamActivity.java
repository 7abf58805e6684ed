/*
 * Runs the app's main screen: a navigation drawer of account, collection and category entries
 * swaps list fragments into one container, while a player overlay on a SurfaceView shows either
 * full size or as a small draggable window. Playback runs in the UltimateMusicPlayer service,
 * which onStart starts and binds; the activity hands it the surface holder whenever both exist and
 * mirrors its state in buttons, the seek bar and the title. Most signals between components arrive
 * as broadcast actions in actionReceiver, and the activity also sends some of them to itself, such
 * as remove.file and play.this. Sign-in state lives in AppPreferences; tokens are refreshed on
 * background threads, and the result comes back to the UI through loginSuccessAction. Which ad
 * network loads, if any, is chosen by the getAdmobEnable setting.
 */
package com.valmetra.musictube.utimate;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.valmetra.musictube.ultimate.R;
import com.valmetra.musictube.utimate.auth.AuthConstants;
import com.valmetra.musictube.utimate.auth.TokenClient;
import com.valmetra.musictube.utimate.auth.YouTubeDataHelper;
import com.valmetra.musictube.utimate.adapters.DialogVideoListAdapter;
import com.valmetra.musictube.utimate.adapters.DrawerExpandableAdapter;
import com.valmetra.musictube.utimate.adapters.SearchSuggestionAdapter;
import com.valmetra.musictube.utimate.fragments.BookmarkFragment;
import com.valmetra.musictube.utimate.fragments.FragmentTransactionHelper;
import com.valmetra.musictube.utimate.fragments.HistoryFragment;
import com.valmetra.musictube.utimate.fragments.PlaylistFragment;
import com.valmetra.musictube.utimate.fragments.PlaylistFragment2;
import com.valmetra.musictube.utimate.fragments.SearchFragment;
import com.valmetra.musictube.utimate.fragments.SubscriptionFragment;
import com.valmetra.musictube.utimate.fragments.VideoListFragment2;
import com.valmetra.musictube.utimate.fragments.VideoListFragment4;
import com.valmetra.musictube.utimate.fragments.VideoTabsFragment;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.valmetra.musictube.utimate.model.ItemInfo;
import com.valmetra.musictube.utimate.model.KeyValue;
import com.valmetra.musictube.utimate.model.SongInfo;
import com.valmetra.musictube.utimate.storage.PlaylistRepository;
import com.valmetra.musictube.utimate.storage.VideoStore;
import com.valmetra.musictube.utimate.utils.AndroidUtils;
import com.valmetra.musictube.utimate.utils.PlaylistActions;
import com.valmetra.musictube.utimate.utils.TimeUtils;
import com.valmetra.musictube.utimate.youtube.helper.UltimateMusicPlayer;
import com.valmetra.musictube.utimate.youtube.helper.UltimateServicePlayerFloating;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class implements the listener interfaces itself, so one onClick, onTouch, onChildClick and
 * seek bar handler serve several views. onClick tells views apart by id; the volume bar gets its
 * own anonymous listener, so the seek bar callbacks here belong to playerSeekBar alone.
 */
@SuppressLint("NewApi")
public class UltimateStreamActivity extends ActionBarActivity implements OnShowListener, Callback, OnClickListener, OnTouchListener,
		OnItemClickListener, OnChildClickListener, OnSeekBarChangeListener {
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private CharSequence drawerTitle;
	private SearchView searchView;
	private InputMethodManager inputMethodManager;
	private PlaylistRepository playlistRepository;
	private VideoStore videoStore;
	private Context appContext;
	private AppPreferences settings;
	private MenuItem searchMenuItem;
	private MenuItem newMenuItem;
	/**
	 * Holds the three fixed "My Collection" entries built in initGroupItems. categoryItems is
	 * built from categoryNames and categoryIds.
	 */
	private ArrayList<KeyValue> collectionItems;
	private ArrayList<KeyValue> categoryItems;
	private ExpandableListView expandListView;
	private TextView videoNameView;
	private SeekBar playerSeekBar;
	private SeekBar volumeSeekBar;
	private Button nextButton;
	private Button backButton;
	private Button playPauseButton;
	private Button next15Button;
	private Button back15Button;
	private Button repeatButton;
	private Button randomButton;
	private Button infoButton;
	private Button sdHdButton;
	private Button lockScreenButton;
	private Button addPlaylistButton;
	private Button listVideoButton;
	private Button playSmallButton;
	private Button moreButton;
	private Button backMainButton;
	private ProgressBar loadingProgress;
	private View backgroundView;
	/**
	 * Gap between the finger and the mini player's top-left margins, taken on ACTION_DOWN in
	 * onTouch, so the window moves with the finger instead of jumping its corner to the touch
	 * point.
	 */
	private int dragOffsetX;
	private int dragOffsetY;
	private ViewGroup rootLayout;
	private LinearLayout playerContainer;
	private LinearLayout bottomBar;
	private LinearLayout topBar;
	private RelativeLayout topInfoLayout;
	private RelativeLayout titleInfoLayout;
	private LinearLayout dragLayout;
	private DrawerExpandableAdapter drawerAdapter;
	private List<String> groupNames;
	/**
	 * Drawer children keyed by group title. The first group's key is either "My Account" or the
	 * signed-in name, so refreshDrawerList rebuilds the map, and the lookup in onChildClick must
	 * go through groupNames.
	 */
	private HashMap<String, List<KeyValue>> groupChildren;
	private VideoListFragment2 categoryFragment;
	private BookmarkFragment favoritesFragment;
	private HistoryFragment historyFragment;
	private SearchFragment searchFragment;
	private PlaylistFragment playlistsFragment;
	private VideoListFragment4 accountVideosFragment;
	private PlaylistFragment2 myPlaylistsFragment;
	private SubscriptionFragment subscriptionsFragment;
	private FragmentTransactionHelper fragmentHelper;
	/**
	 * Paired by index with categoryIds: initCategories puts categoryNames[i] as key and
	 * categoryIds[i] as value, so "Comedy" at index 1 carries "23". Both arrays must keep the same
	 * length and order when either one changes.
	 */
	public String[] categoryNames = { "Autos & Vehicles", "Comedy", "Entertainment", "Film & Animation", "Music", "Gaming", "Howto & Style",
			"News & Politics", "People & Blogs", "Pets & Animals", "Science & Technology", "Sports", "Travel & Events", "Education" };
	public String[] categoryIds = { "2", "23", "24", "1", "10", "20", "26", "25", "22", "15", "28", "17", "19", "27" };
	/**
	 * Chooses which dialog the action_new menu item opens. It is true after the local "Playlists"
	 * entry is picked and false after "My Playlists", which creates an account playlist with
	 * privacy options.
	 */
	private boolean playlistsMode = false;
	/**
	 * When true, closing the player or the info panel leaves the drawer locked and the search item
	 * hidden.
	 */
	private boolean hideNav = false;
	/**
	 * Last buffer percentage received. It is reset to 0 when a new video's info arrives, so the
	 * secondary progress starts empty.
	 */
	private int bufferPercent = 0;
	/**
	 * True from the moment the search action view expands, which adds searchFragment, until back
	 * removes it. While true, closing the player or an info panel keeps the drawer locked.
	 */
	private boolean searchActive = false;
	/**
	 * Title shown before the full player opened. Back restores it. It is not overwritten while the
	 * video info panel is on screen, so the title of the list comes back instead of "Video
	 * infomation".
	 */
	String lastTitle = "";
	/**
	 * Title to restore when back leaves the search screen. It also decides whether the "new" menu
	 * item comes back, for either playlist screen.
	 */
	String searchRestoreTitle = "";
	private RelativeLayout playerLayout;
	public SurfaceView surfaceView;
	private UltimateMusicPlayer musicPlayer;
	public SurfaceHolder surfaceHolder;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private AudioManager audioManager;
	private DragSortListView queueListView;
	private MenuItem moreMenuItem;
	private MenuItem addFavoriteMenuItem;
	private MenuItem delCacheMenuItem;
	private MenuItem optionMenuItem;
	private YouTubeDataHelper youTubeDataHelper;
	private ProgressBar accountProgress;
	private StartAppAd startAppAd;
	private AdView bannerAd;
	private String bannerAdId = "";
	private String promoData = "";
	DisplayMetrics displayMetrics;
	DialogVideoListAdapter queueAdapter;
	PopupMenu popupMenu;
	private boolean fullScreen = false;
	private VideoTabsFragment videoInfoFragment;
	private ImageView maximizeImage;
	private ImageView closeImage;
	/**
	 * Handles every action listed in registerActionReceiver on the main thread, so it can touch
	 * views directly. Each branch compares the action string and reads extras under the keys the
	 * sender used, such as "this.Position", "percen" and "videoObject".
	 */
	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		public void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();
			// A list item was tapped: the player overlay opens full size with the sent queue and
			// start position, and the drawer and search are locked away until back.
			if (action.equals("anytube.intent.item.clickplay")) {
				playerLayout.setVisibility(View.VISIBLE);
				playlistItems = intent.getParcelableArrayListExtra("listPlay");
				playPosition = intent.getIntExtra("this.Position", 0);
				playerOpen = true;
				moreMenuItem.setVisible(true);
				getSupportActionBar().setDisplayShowHomeEnabled(false);
				lockDrawer();
				hideSearch();
				// Saves the title to return to, unless it is the info panel's own title, which
				// back must not restore.
				if(!infoOpened && !getActionBarTitle().equals("Video infomation")){
					lastTitle = getActionBarTitle();
				}
				
				// Must run after playerOpen is set, because updateLayoutMode picks full-size or
				// mini layout from that flag.
				updateLayoutMode();
				idleTime = 0;
				hideVideoInfo();
			} else {
				// Sent by this activity when a queue row is tapped. Here it only records the
				// position and reattaches a ready surface.
				if ("anytube.intent.play.this".equals(action)) {
					playPosition = intent.getIntExtra("this.Position", 0);
					// The surfaceReady check limits this to the window between surfaceChanged and
					// surfaceDestroyed, so the player is never given a holder whose surface is
					// gone.
					if (musicPlayer != null && surfaceHolder != null && surfaceReady){
						musicPlayer.setSurfaceHolder(surfaceHolder);
					}
				} else if ("anytube.intent.ready.play".equals(action)) {
					syncPlayState();
				} else if ("anytube.intent.play.loading".equals(action)) {
					loadingProgress.setVisibility(View.VISIBLE);
				} else if ("anytube.intent.update.seekbar".equals(action)) {
					updateProgress();
				} else if ("anytube.intent.send.infovideo".equals(action)) {
					// A new video has begun. The time labels, seek bar and buffer reset to zero
					// before history, quality and mode buttons are updated for the new entry.
					playerSeekBar.setSecondaryProgress(0);
					String nameVideo = intent.getStringExtra("name_video");
					totalTimeView.setText("00:00");
					currentTimeView.setText("00:00");
					videoNameView.setText(nameVideo);
					playerSeekBar.setProgress(0);
					bufferPercent = 0;
					// saveToHistory reads the player's current video, so it is skipped while no
					// service is bound.
					if (musicPlayer != null) {
						saveToHistory();
					}
					updateQualityButton();
					updateModeButtons();
					// The open queue's highlight follows the new current video. The queue being
					// open is tracked by controlsVisible.
					if (controlsVisible && queueAdapter != null) {
						queueAdapter.setHighlightId(getCurrentVideo().getAuthor());
					}
					if (playerOpen && !TextUtils.isEmpty(getCurrentVideo().getVideoId())) {
						setTitle(getCurrentVideo().getVideoId());
					}
					// Publishes the playing id in preferences; the image close button and
					// onDestroy set it back to "".
					settings.setIdPlaying(getCurrentVideo().getAuthor());
					sendBroadcast(new Intent("anytube.intent.play.started"));
					reloadInfo();
				} else if ("anytube.intent.seekbar.update".equals(action)) {
					// Two buffer actions are used. seekbar.update is applied only when getIsDown()
					// is 1, and buffer.update only when it is not, so at any time one of the two
					// is ignored.
					bufferPercent = intent.getIntExtra("percen", 0);
					if (bufferPercent > 0 && settings.getIsDown() == 1 && musicPlayer != null) {
						updateBuffer(bufferPercent);
					}
				} else if ("anytube.intent.buffer.update".equals(action)) {
					bufferPercent = intent.getIntExtra("percen", 0);
					if (bufferPercent > 0 && settings.getIsDown() != 1 && musicPlayer != null) {
						updateBuffer(bufferPercent);
					}
				} else if ("anytube.intent.screen.on".equals(action)) {
					loadingProgress.setVisibility(View.GONE);
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else if ("anytube.intent.screen.off".equals(action)) {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else if ("anytube.intent.remove.file".equals(action)) {
					// The list sent in listRemove replaces removeList, and only its first entry is
					// removed. onOptionsItemSelected and showPopup each send a one-item list of
					// the current video.
					removeList.clear();
					removeList = intent.getParcelableArrayListExtra("listRemove");
					removeVideo(removeList.get(0));
				} else if ("anytube.intent.message.show".equals(action)) {
					String show = intent.getStringExtra("show");
					String name = intent.getStringExtra("name");
					showToast(show + " " + name);
				} else if ("anytube.intent.send.pause.close".equals(action)) {
					// Tears playback down the same way onDestroy does, then finishes the activity.
					if (musicPlayer != null) {
						musicPlayer.hideNotification();
						musicPlayer.stopService();
						stopService(new Intent(UltimateStreamActivity.this, UltimateMusicPlayer.class));
						musicPlayer = null;
					}
					finish();
				} else if ("anytube.intent.feedback".equals(action)) {
					boolean isConnected = AndroidUtils.isNetworkConnected(arg0);
					if (isConnected) {
						showFeedback();
					} else {
						android.widget.Toast.makeText(arg0, "No Network Available. Please check your internet", Toast.LENGTH_SHORT).show();
					}
				} else if ("anytube.intent.video.successed".equals(action)) {
					// A stored copy became available. The entry goes into videoById, where
					// isVideoDownloaded looks it up, and the player switches to quality mode 1.
					UltimateVideoEntry entry = intent.getParcelableExtra("videoObject");
					videoById.put(entry.getAuthor(), entry);
					musicPlayer.setQualityMode(1);
					updateQualityButton();
				} else if ("anytube.intent.internet.error".equals(action)) {
					android.widget.Toast.makeText(arg0, "No Network Available. Please check your internet", Toast.LENGTH_SHORT).show();
				} else if ("anytube.intent.add.video.account".equals(action)) {
					// Adding to an account playlist needs sign-in. When signed out, the video is
					// parked in pendingVideo and loadYoutubePlaylist opens the picker for it after
					// the next successful login.
					pendingVideo = intent.getParcelableExtra("videoObject");
					if (settings.isConnected()) {
						PlaylistActions.showPlaylistPicker(arg0, pendingVideo, youTubeDataHelper, playlists);
					} else {
						pendingAddToAccount = true;
						loginYoutube();
					}
				} else if ("anytube.intent.start.video.account".equals(action)) {
					accountProgress.setVisibility(View.VISIBLE);
				} else if ("anytube.intent.end.video.account".equals(action)) {
					accountProgress.setVisibility(View.GONE);
				} else if ("anytube.intent.reload.video.account".equals(action)) {
					accountProgress.setVisibility(View.GONE);
				} else if (action.equals("anytube.intent.remove.video.account")) {
					UltimateVideoEntry entry = intent.getParcelableExtra("videoObject");
					PlaylistActions.confirmDeleteVideo(arg0, youTubeDataHelper, entry);
				} else if (AuthConstants.loginSuccessAction.equals(action)) {
					reloadAccount();
				} else if ("anytube.intent.signin.account".equals(action)) {
					loginYoutube();
				} else if("anytube.intent.view.video.info".equals(action)){
					UltimateVideoEntry entry = intent.getParcelableExtra("videoObject");
					showVideoInfoPanel(entry);
				} else if("anytube.intent.reload.youtube.playlist".equals(action)){
					loadYoutubePlaylist(youTubeDataHelper);
				}
			}
		}
	};
	/**
	 * Reused holder for the list carried by remove.file. The receiver clears it and then replaces
	 * it with the extra.
	 */
	ArrayList<UltimateVideoEntry> removeList = new ArrayList<UltimateVideoEntry>();
	/**
	 * Set when an add-to-account request had to start a login first. loadYoutubePlaylist clears it
	 * and shows the picker for pendingVideo.
	 */
	private boolean pendingAddToAccount = false;
	String lastSearchQuery = "";

	private UltimateVideoEntry pendingVideo = new UltimateVideoEntry();
	private boolean playerOpen = false;
	/**
	 * Index into playlistItems sent with clickplay and play.this. The extra defaults to 0 when it
	 * is missing.
	 */
	private int playPosition = 0;
	/**
	 * The current play queue. clickplay replaces it, a drag-sort drop replaces it, and toggleQueue
	 * feeds it to the queue adapter.
	 */
	private ArrayList<UltimateVideoEntry> playlistItems = new ArrayList<UltimateVideoEntry>();
	int x;
	int y;
	/**
	 * Mini player size in pixels. It stays 0 until updateLayoutMode reads the drag_width and
	 * drag_height dimensions.
	 */
	int dragWidth = 0;
	int dragHeight = 0;
	int w;
	/**
	 * Screen size taken from AndroidUtils in updateLayoutMode, used to place the mini player near
	 * the bottom-right corner.
	 */
	int screenHeight = 0;
	int screenWidth = 0;
	long startTime;
	long stopTime;
	long elapsedTime;
	/**
	 * Makes the "Drag item to Change Order" hint appear only on the first queue open in this
	 * activity instance.
	 */
	private boolean dragHintShown = false;
	/**
	 * Set while the queue or the popup menu is open. hideControls skips only when both this and
	 * queueVisible are true, and the queue highlight is refreshed only while this is set.
	 */
	private boolean controlsVisible = false;
	private boolean queueVisible = false;
	/**
	 * Step for the 15-second skip buttons, in milliseconds, the same unit as the player positions.
	 */
	private static int seekStepMs = 15000;
	/**
	 * After a drag-sort drop, the adapter's reordered list becomes the queue. The player gets it
	 * together with the new index of the still-playing video, so playback stays on the same item.
	 */
	private DragSortListView.DropListener onDropListener = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			if (from != to) {
				queueAdapter.moveVideo(from, to);
				playlistItems = queueAdapter.getVideos();
				if (musicPlayer != null) {
					musicPlayer.setPlaylist(playlistItems, queueAdapter.indexOfVideo(musicPlayer.getCurrentVideo().getAuthor()));
				}
			}
		}
	};
	/**
	 * Auto-scroll speed while dragging near the list edge. Up to 0.8 it rises linearly (0.5 gives
	 * 5). Above 0.8 it jumps to the item count times 1000, so 20 rows give 20000.
	 */
	private DragSortListView.DragScrollProfile dragScrollProfile = new DragSortListView.DragScrollProfile() {
		@Override
		public float getSpeed(float arg0, long arg1) {
			if (arg0 > 0.8f) {
				return queueAdapter.getCount() / 0.001f;
			} else {
				return 10.0f * arg0;
			}
		}
	};
	/**
	 * True only between surfaceChanged and surfaceDestroyed. The play.this branch checks it before
	 * handing over the holder.
	 */
	protected boolean surfaceReady = false;

	// Parses "version;package;name;description;image" and opens the promotion screen once per new version
	private void showPromotion() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!TextUtils.isEmpty(promoData)) {
					String[] parse = promoData.split(";");
					int versionNew = Integer.parseInt(parse[0]);
					String packageNew = parse[1];
					String nameApp = parse[2];
					String description = parse[3];
					String linkImage = parse[4];
					// The new version is stored before the screen opens. With 5 stored and promo
					// data starting "6;", 6 is stored and the screen opens; the next launch with
					// "6;" does nothing. A version of 0 never opens it.
					if (versionNew != 0 && settings.getCheckVersionApp() != versionNew) {
						settings.setCheckVersionApp(versionNew);
						Intent intent = new Intent(UltimateStreamActivity.this, UltimateMarkettingActivity.class);
						intent.putExtra("packageNew", packageNew);
						intent.putExtra("nameApp", nameApp);
						intent.putExtra("description", description);
						intent.putExtra("linkImage", linkImage);
						startActivity(intent);
					}
				}
			}
		}).start();
	}

	/**
	 * 1 while either exit dialog is open; reset to 0 by the dialog buttons and in onResume.
	 */
	private int exitDialogShowing = 0;

	/**
	 * When no StartApp ad is ready, this loads one and shows it on arrival. Either way, after
	 * showing, it starts loading the next ad so a later call finds one ready.
	 */
	public void showStartAppAd() {
		if (!startAppAd.isReady()) {
			startAppAd.loadAd(new AdEventListener() {
				@Override
				public void onReceiveAd(Ad arg0) {
					startAppAd.showAd();
					startAppAd.loadAd();
				}

				@Override
				public void onFailedToReceiveAd(Ad arg0) {
				}
			});
		} else {
			startAppAd.showAd();
			startAppAd.loadAd();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fragments are built anew below; saved ones, made with their entries, cannot be restored.
		super.onCreate(null);
		setContentView(R.layout.activity_main_boder);
		appContext = this;
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		settings = new AppPreferences(appContext);
		youTubeDataHelper = new YouTubeDataHelper(this);
		// Each launch starts signed out with no playing id. loadAccountState below marks the
		// account connected again only after a token refresh returns JSON.
		settings.setConnected(false);
		settings.setIdPlaying("");
		setMusicPlayer(musicPlayer);
		// The receiver must exist before the player service or fragments broadcast anything. It is
		// unregistered in onDestroy.
		registerActionReceiver();
		setupActionBar();
		// setupExpandList calls refreshDrawerList, which reads settings, so settings must be
		// created first.
		setupExpandList();
		initFragments();
		playlistRepository = new PlaylistRepository(appContext);
		videoStore = new VideoStore(appContext);
		// Guarantees at least one local playlist, named "Quick list", so the playlist screens and
		// choosers are never empty on first run.
		if (playlistRepository.getLocalPlaylists().size() <= 0) {
			playlistRepository.insert(new SongInfo(0, "Quick list", "", "", 0, ""));
		}
		// Pins the orientation the device is in now, through applyOrientation, which marks
		// orientationLocked.
		applyOrientation();
		initPlayerViews();
		initVolumeControl();
		setTitle("Autos & Vehicles");
		loadAccountState();
		// A value of 0 selects StartApp, 1 selects the Facebook banner and interstitial, and any
		// other value loads no ads. The exit dialogs later check for 0 before touching startAppAd.
		if (settings.getAdmobEnable() == 0) {
			startAppAd = new StartAppAd(this);
			StartAppAd.init(this, getResources().getString(R.string.startapp_publisher_id), getResources().getString(R.string.startapp_app_id));
			showStartAppAd();
		}else if (settings.getAdmobEnable() == 1) {
			loadInterstitialAd();
			loadBannerAd();
		}
		// promoData keeps "" unless the launching intent carries "strVersionApp". With "",
		// showPromotion does nothing.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			promoData = extras.getString("strVersionApp");
		}
		showPromotion();
		if (!AndroidUtils.isNetworkConnected(this)) {
			Toast.makeText(appContext, "No Network Available. Please check your internet", Toast.LENGTH_SHORT).show();
		}
		// Fills videoById in the background, so isVideoDownloaded may return false until that
		// thread finishes.
		loadSavedVideos();
		try
		{
			// Stops the floating player service when this screen is created. A failure is only
			// printed.
			Intent i = new Intent(this, UltimateServicePlayerFloating.class);
			stopService(i);
		}catch(Exception e)
		{e.printStackTrace();}
	}
	/**
	 * The banner is added to ad_container only once it has loaded; on error nothing is added and
	 * the container stays as it was. Large screens get the 90-pixel-high size and others the
	 * 50-pixel one.
	 */
	protected void loadBannerAd() {
		bannerAdId = getResources().getString(R.string.fb_ads_banner);
		bannerAd = new AdView(this, bannerAdId, isLargeScreen() ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50);
		bannerAd.setAdListener(new AdListener() {

			@Override
			public void onError(com.facebook.ads.Ad arg0, AdError arg1) {
			}

			@Override
			public void onAdLoaded(com.facebook.ads.Ad arg0) {
				((LinearLayout) findViewById(R.id.ad_container)).addView(bannerAd);
			}

			@Override
			public void onAdClicked(com.facebook.ads.Ad arg0) {
			}
		});
		bannerAd.loadAd();
	}

	/**
	 * Masks the size bits of screenLayout. Both the large and extra-large size classes compare at
	 * or above SCREENLAYOUT_SIZE_LARGE.
	 */
	public boolean isLargeScreen() {
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	InterstitialAd interstitialAd;

	/**
	 * The interstitial is shown as soon as it loads, so calling this shows a full-screen ad at
	 * that moment. On an error the ad object is destroyed and nothing is retried.
	 */
	public void loadInterstitialAd() {
		String ad_id = getResources().getString(R.string.fb_ads_interstitial);
		interstitialAd = new InterstitialAd(this, ad_id);
		interstitialAd.setAdListener(new InterstitialAdListener() {
			@Override
			public void onError(com.facebook.ads.Ad arg0, AdError arg1) {
				interstitialAd.destroy();
			}

			@Override
			public void onInterstitialDismissed(com.facebook.ads.Ad arg0) {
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

	/**
	 * Caches the menu items other methods toggle later. Those methods, and the receiver branches
	 * that use moreMenuItem, depend on this having run.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu
		getMenuInflater().inflate(R.menu.str_main, menu);
		searchMenuItem = menu.findItem(R.id.action_search);
		newMenuItem = menu.findItem(R.id.action_new);
		moreMenuItem = menu.findItem(R.id.actionMore);
		addFavoriteMenuItem = menu.findItem(R.id.actionAddFavorite);
		delCacheMenuItem = menu.findItem(R.id.actionDelCache);
		optionMenuItem = menu.findItem(R.id.actionOption);
		searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
		final SearchSuggestionAdapter suggestionAdapter = new SearchSuggestionAdapter(this);
		searchView.setSuggestionsAdapter(suggestionAdapter);
		// Submit runs the search in searchFragment and hides the keyboard. Returning true stops
		// SearchView's default submit handling.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			public boolean onQueryTextSubmit(String query) {
				searchFragment.search(query);
				hideKeyboard();
				return true;
			}

			// Returning false lets SearchView handle typing itself.
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
		searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

			@Override
			public boolean onSuggestionSelect(int arg0) {
				return false;
			}

			// Reads the "name" column of the tapped suggestion row, trims it, runs the search and
			// writes the text back into the box without submitting it again.
			@Override
			public boolean onSuggestionClick(int position) {
				Cursor cursor = suggestionAdapter.getCursor();
				if (cursor != null) {
					cursor.moveToPosition(position);
					String query = cursor.getString(cursor.getColumnIndex("name")).trim();
					searchFragment.search(query);
					hideKeyboard();
					searchView.setQuery(query, false);
					searchView.clearFocus();
				}
				return true;
			}
		});
		// Expanding the search box is what opens the search screen. The guard stops a second
		// expand from adding searchFragment twice while it is already showing.
		MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(MenuItem arg0) {
				if (!searchActive && searchFragment != null && !searchFragment.isVisible()) {
					fragmentHelper.addFragment(searchFragment, true);
					// Must be read before setTitle("Search") replaces it, so back can restore it.
					searchRestoreTitle = getActionBarTitle();
					lockDrawer();
					setTitle("Search");
					drawerLayout.closeDrawers();
					newMenuItem.setVisible(false);
					moreMenuItem.setVisible(false);
					setOptionVisible(true);
					searchActive = true;
				}
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem arg0) {
				return true;
			}
		});
		// All contextual items start hidden; drawer picks, the player and search show them later.
		newMenuItem.setVisible(false);
		moreMenuItem.setVisible(false);
		delCacheMenuItem.setVisible(false);
		optionMenuItem.setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * When nothing has focus, getCurrentFocus() is null and the exception is swallowed, so the
	 * call then does nothing.
	 */
	public void hideKeyboard() {
		try {
			if (inputMethodManager != null && inputMethodManager.isActive()) {
				inputMethodManager.hideSoftInputFromWindow(UltimateStreamActivity.this.getCurrentFocus().getWindowToken(), 0);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Collapses the search box before hiding it, so a half-typed query does not stay open behind
	 * the player.
	 */
	public void hideSearch() {
		searchMenuItem.collapseActionView();
		searchMenuItem.setVisible(false);
		searchView.setVisibility(View.GONE);
	}

	public void showSearch() {
		searchMenuItem.collapseActionView();
		searchMenuItem.setVisible(true);
		searchView.setVisibility(View.VISIBLE);
	}

	public void showNewMenu() {
		newMenuItem.setVisible(true);
	}

	public void hideNewMenu() {
		newMenuItem.setVisible(false);
	}

	/**
	 * Collapsing first ends any open search action view before the title changes.
	 */
	public void setActionTitle(String title) {
		searchMenuItem.collapseActionView();
		setTitle(title);
	}

	/**
	 * The favorite title and delete-cache visibility are refreshed for the current video before
	 * every item selection, including the drawer toggle's.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		updateFavoriteTitle();
		updateDelCacheVisibility();
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		// Handle your other action bar items...
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_new:
			if (playlistsMode) {
				PlaylistActions.showCreatePlaylistDialog(appContext, playlistRepository);
			} else {
				PlaylistActions.showCreatePlaylistWithPrivacyDialog(appContext, youTubeDataHelper);
			}
			break;
		case R.id.actionOption:
			if (searchFragment != null && searchFragment.isVisible()) {
				searchFragment.showOptionsDialog();
				hideKeyboard();
			}
			break;
		case R.id.actionAddFavorite:
			PlaylistActions.addToFavorites(appContext, getCurrentVideo());
			break;
		case R.id.actionShare:
			PlaylistActions.shareVideo(appContext, getCurrentVideo());
			break;
		case R.id.actionDownRingtone:
			PlaylistActions.openSongSearch(appContext);
			break;
		case R.id.actionDelCache:
			// Goes through the broadcast rather than calling removeVideo directly;
			// actionReceiver's remove.file branch performs the removal.
			ArrayList<UltimateVideoEntry> videoEntries = new ArrayList<UltimateVideoEntry>();
			videoEntries.add(getCurrentVideo());
			Intent intent = new Intent("anytube.intent.remove.file");
			intent.putParcelableArrayListExtra("listRemove", videoEntries);
			appContext.sendBroadcast(intent);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Both drawer callbacks are empty, so opening or closing the drawer changes no title or menu.
	 */
	private void setupActionBar() {
		// Enable ActionBar app icon to behave as action to toggle nav drawer
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.pink_color_app));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		drawerTitle = getTitle();
		// ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer, R.string.app_name, R.string.app_name) {

			public void onDrawerClosed(View view) {
			}

			public void onDrawerOpened(View drawerView) {
			}
		};
		drawerLayout.setDrawerListener(drawerToggle);
	}

	/**
	 * Disables the hamburger indicator and locks the drawer. unlockDrawer reverses both.
	 */
	public void lockDrawer() {
		drawerToggle.setDrawerIndicatorEnabled(false);
		drawerLayout.setDrawerLockMode(8);
	}

	public void unlockDrawer() {
		drawerToggle.setDrawerIndicatorEnabled(true);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	@Override
	public void setTitle(CharSequence title) {
		drawerTitle = title;
		getSupportActionBar().setTitle(Html.fromHtml("<font color='#FFFFFF'>" + title + "</font>"));
	}

	/**
	 * Returns the shown title as plain text. The back and player code compare it with fixed
	 * strings such as "Video infomation".
	 */
	public String getActionBarTitle() {
		return getSupportActionBar().getTitle().toString();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerToggle.syncState();
	}

	/**
	 * The group click listener returns true, which consumes the click, so groups expanded by
	 * refreshDrawerList cannot be collapsed.
	 */
	private void setupExpandList() {
		expandListView = (ExpandableListView) findViewById(R.id.expandListview);
		expandListView.setOnChildClickListener(this);
		expandListView.setOnGroupClickListener(new OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView expListView, View groupView, int groupPosition, long positionId) {
				return true;
			}
		});
		accountProgress = (ProgressBar) findViewById(R.id.progressMain);
		accountProgress.setVisibility(View.GONE);
		initGroups();
	}

	private void initGroups() {
		groupChildren = new HashMap<String, List<KeyValue>>();
		initGroupItems();
	}

	/**
	 * Collection entries carry an empty value. Only the category entries use their value, as an
	 * id.
	 */
	private void initGroupItems() {
		collectionItems = new ArrayList<KeyValue>();
		collectionItems.add(new KeyValue("Favorites", ""));
		collectionItems.add(new KeyValue("History", ""));
		collectionItems.add(new KeyValue("Playlists", ""));
		initCategories();
		refreshDrawerList();
	}

	/**
	 * The signed-out account group has one child, and any tap on it starts a login.
	 */
	private ArrayList<KeyValue> getLoginItems() {
		ArrayList<KeyValue> list = new ArrayList<KeyValue>();
		list.add(new KeyValue("Login Youtube", ""));
		return list;
	}

	private ArrayList<KeyValue> getAccountItems() {
		ArrayList<KeyValue> list = new ArrayList<KeyValue>();
		list.add(new KeyValue("What To Watch", ""));
		list.add(new KeyValue("Watch Later", ""));
		list.add(new KeyValue("Uploaded", ""));
		list.add(new KeyValue("Liked Videos", ""));
		list.add(new KeyValue("History", ""));
		list.add(new KeyValue("My Playlists", ""));
		list.add(new KeyValue("Subscriptions", ""));
		list.add(new KeyValue("Logout", ""));
		return list;
	}

	private void initCategories() {
		categoryItems = new ArrayList<KeyValue>();
		for (int i = 0; i < categoryNames.length; i++) {
			KeyValue item = new KeyValue();
			item.setKey(categoryNames[i]);
			item.setValue(categoryIds[i]);
			categoryItems.add(item);
		}
	}

	/**
	 * Rebuilds the group list, the map and the adapter on each call, so a login or logout shows
	 * the new first group at once. Every group is expanded after the adapter is set.
	 */
	private void refreshDrawerList() {
		groupNames = new ArrayList<String>(); 
		if (!settings.isConnected()) {
			groupNames.add("My Account"); 
		}else{
			groupNames.add(settings.getName()); 
		} 
		groupNames.add("My Collection");
		groupNames.add("Category");
		
		// The first group gets the login entry or the eight account entries, the same choice as
		// its title above.
		if (!settings.isConnected()) {
			groupChildren.put(groupNames.get(0), getLoginItems());
		} else {
			groupChildren.put(groupNames.get(0), getAccountItems());
		}
		groupChildren.put(groupNames.get(1), collectionItems);
		groupChildren.put(groupNames.get(2), categoryItems);
		drawerAdapter = new DrawerExpandableAdapter(appContext, groupNames, groupChildren);
		expandListView.setAdapter(drawerAdapter);
		expandListView.setGroupIndicator(null);
		for (int i = 0; i < groupNames.size(); i++) {
			expandListView.expandGroup(i);
		}
	}

	/**
	 * Children are found by position: group 0 is the account, 1 the collection, 2 the categories.
	 * This must match the order refreshDrawerList adds groups in.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
		KeyValue item = groupChildren.get(groupNames.get(groupPosition)).get(childPosition);
		switch (groupPosition) {
		// Every signed-in entry except Logout swaps a fragment into the container and sets the
		// title. Only My Playlists shows the "new" item and clears playlistsMode.
		case 0:
			drawerLayout.closeDrawers(); 
			if (settings.isConnected()) {
				if (item.getKey().toString().equals("What To Watch")) {
					fragmentHelper.replaceFragment(accountVideosFragment, false);
					accountVideosFragment.loadCategory("What To Watch", 0);
					setTitle("What To Watch");
					newMenuItem.setVisible(false);
					moreMenuItem.setVisible(false);
				} else if (item.getKey().toString().equals("Watch Later")) {
					fragmentHelper.replaceFragment(accountVideosFragment, false);
					accountVideosFragment.loadCategory("Watch Later", 0);
					setTitle("Watch Later");
					newMenuItem.setVisible(false);
					moreMenuItem.setVisible(false);
				} else if (item.getKey().toString().equals("Uploaded")) {
					fragmentHelper.replaceFragment(accountVideosFragment, false);
					accountVideosFragment.loadCategory("Uploaded", 0);
					setTitle("Uploaded");
					newMenuItem.setVisible(false);
					moreMenuItem.setVisible(false);
				} else if (item.getKey().toString().equals("Liked Videos")) {
					fragmentHelper.replaceFragment(accountVideosFragment, false);
					accountVideosFragment.loadCategory("Liked Videos", 0);
					setTitle("Liked Videos");
					newMenuItem.setVisible(false);
					moreMenuItem.setVisible(false);
				} else if (item.getKey().toString().equals("Favorites")) {
					fragmentHelper.replaceFragment(accountVideosFragment, false);
					accountVideosFragment.loadCategory("Favorites", 0);
					setTitle("Favorites");
					newMenuItem.setVisible(false);
					moreMenuItem.setVisible(false);
				} else if (item.getKey().toString().equals("History")) {
					fragmentHelper.replaceFragment(accountVideosFragment, false);
					accountVideosFragment.loadCategory("History", 0);
					setTitle("History");
					newMenuItem.setVisible(false);
					moreMenuItem.setVisible(false);
				} else if (item.getKey().toString().equals("My Playlists")) {
					fragmentHelper.replaceFragment(myPlaylistsFragment, false);
					myPlaylistsFragment.loadPlaylists();
					setTitle("My Playlists");
					moreMenuItem.setVisible(false);
					newMenuItem.setVisible(true);
					playlistsMode = false;
				} else if (item.getKey().toString().equals("Subscriptions")) {
					fragmentHelper.replaceFragment(subscriptionsFragment, false);
					subscriptionsFragment.loadSubscriptions();
					setTitle("Subscriptions");
					newMenuItem.setVisible(false);
					moreMenuItem.setVisible(false);
				} else if (item.getKey().toString().equals("Logout")) {
					confirmLogout();
				}
			} else {
				loginYoutube();
			}
			break;
		case 1:
			drawerLayout.closeDrawers();
			if (item.getKey().toString().equals("Favorites")) {
				fragmentHelper.replaceFragment(favoritesFragment, false);
				favoritesFragment.loadBookmarks(0);
				setTitle("Favorites");
				newMenuItem.setVisible(false);
				moreMenuItem.setVisible(false);
			} else if (item.getKey().toString().equals("History")) {
				fragmentHelper.replaceFragment(historyFragment, false);
				historyFragment.loadHistory(0);
				setTitle("History");
				newMenuItem.setVisible(false);
				moreMenuItem.setVisible(false);
			} else if (item.getKey().toString().equals("Playlists")) {
				fragmentHelper.replaceFragment(playlistsFragment, false);
				setTitle("Playlists");
				moreMenuItem.setVisible(false);
				newMenuItem.setVisible(true);
				playlistsMode = true;
			}
			break;
		// A category's value is its id from categoryIds, passed to the list fragment; its key
		// becomes the title.
		case 2:
			drawerLayout.closeDrawers();
			fragmentHelper.replaceFragment(categoryFragment, false);
			categoryFragment.loadVideos(item.getValue()); 
			newMenuItem.setVisible(false);
			moreMenuItem.setVisible(false);
			setTitle(item.getKey());
			break;
		}
		// Returning false leaves further handling of the click to the list view.
		return false;
	}

	/**
	 * Builds every fragment once, then swaps each into R.id.root in turn. The last is
	 * categoryFragment, which matches the "Autos & Vehicles" title set in onCreate.
	 */
	public void initFragments() {
		categoryFragment = new VideoListFragment2();
		favoritesFragment = new BookmarkFragment();
		historyFragment = new HistoryFragment();
		searchFragment = new SearchFragment();
		playlistsFragment = new PlaylistFragment();
		accountVideosFragment = new VideoListFragment4();
		myPlaylistsFragment = new PlaylistFragment2();
		subscriptionsFragment = new SubscriptionFragment();

		fragmentHelper = new FragmentTransactionHelper(this, R.id.root);
		fragmentHelper.replaceFragment(favoritesFragment, false);
		fragmentHelper.replaceFragment(historyFragment, false);
		fragmentHelper.replaceFragment(playlistsFragment, false);
		fragmentHelper.replaceFragment(accountVideosFragment, false);
		fragmentHelper.replaceFragment(myPlaylistsFragment, false);
		fragmentHelper.replaceFragment(subscriptionsFragment, false);
		fragmentHelper.replaceFragment(categoryFragment, false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	public void setHideNav(boolean hideNav) {
		this.hideNav = hideNav;
	}

	/**
	 * Back is tried in a fixed order: close the queue, shrink the full player, close the info
	 * panel, reopen the player left by the player's info button, then ask the fragments. Only when
	 * all of those decline does it leave search or offer to exit.
	 */
	@Override
	public void onBackPressed() {
		if (queueVisible) {
			hideQueue();
		}
		else if (playerOpen) {
			playerOpen = false;
			moreMenuItem.setVisible(false);
			if (!searchActive && !hideNav){
				unlockDrawer();
			}
			if (!hideNav){
				showSearch();
			}
			// The "new" item belongs only to the two playlist screens, so it comes back only when
			// one of them was showing before the player opened.
			if (lastTitle.equals("Playlists") || lastTitle.equals("My Playlists")) {
				newMenuItem.setVisible(true);
			}
			if (searchFragment != null && searchFragment.isVisible() && searchFragment.getInDetail()) {
				setOptionVisible(true);
			}
			updateLayoutMode();
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			setTitle(lastTitle);
		}else if(infoOpened){
			hideInfoPanel();
		}
		else if(infoMode){
			playerOpen = true;
			updateLayoutMode();
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			hideVideoInfo();
		}
		else if (searchFragment.handleBackPressed() && playlistsFragment.handleBack() && myPlaylistsFragment.handleBack()
				&& subscriptionsFragment.handleBack()) {
			if (searchActive) {
				unlockDrawer();
				fragmentHelper.goBack();
				setTitle(searchRestoreTitle);
				if (searchRestoreTitle.equals("Playlists") || searchRestoreTitle.equals("My Playlists")) {
					newMenuItem.setVisible(true);
				}
				searchActive = false;
			} else {
				confirmExit();
			}
		}
	}

	/**
	 * The subscription add and remove actions are in the filter, but actionReceiver has no branch
	 * for them.
	 */
	private void registerActionReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("anytube.intent.item.clickplay");
		filter.addAction("anytube.intent.play.this");
		filter.addAction("anytube.intent.internet.error");
		filter.addAction("anytube.intent.feedback");
		filter.addAction("anytube.intent.send.pause.close");
		filter.addAction("anytube.intent.message.show");
		filter.addAction("anytube.intent.remove.file");
		filter.addAction("anytube.intent.screen.off");
		filter.addAction("anytube.intent.screen.on");
		filter.addAction("anytube.intent.buffer.update");
		filter.addAction("anytube.intent.seekbar.update");
		filter.addAction("anytube.intent.send.infovideo");
		filter.addAction("anytube.intent.update.seekbar");
		filter.addAction("anytube.intent.play.loading");
		filter.addAction("anytube.intent.ready.play");
		filter.addAction("anytube.intent.video.successed");
		filter.addAction("anytube.intent.add.video.account");
		filter.addAction("anytube.intent.end.video.account");
		filter.addAction("anytube.intent.start.video.account");
		filter.addAction("anytube.intent.remove.video.account");
		filter.addAction("anytube.intent.reload.video.account");
		filter.addAction("anytube.intent.add.subscription.account");
		filter.addAction("anytube.intent.remove.subscription.account");
		filter.addAction(AuthConstants.loginSuccessAction);
		filter.addAction("anytube.intent.signin.account");
		filter.addAction("anytube.intent.view.video.info");
		filter.addAction("anytube.intent.reload.youtube.playlist");
		// Only this app's broadcasts reach it: one of them deletes the file it names.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(actionReceiver, filter);
	}

	/**
	 * Every resume checks again whether the surface is ready, clears the exit dialog flag and
	 * syncs the buttons with the player. A video still playing while the player is closed brings
	 * back the mini window.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		initSurface();
		exitDialogShowing = 0;
		if (musicPlayer != null) {
			musicPlayer.hideNotification();
			if (!playerOpen && musicPlayer.isPlaying()) {
				playerLayout.setVisibility(View.VISIBLE);
				playerOpen = false;
				updateLayoutMode();
			}
		}
		email = settings.getEmail();
		// Only refreshes when an email and an access token are both stored. The silent variant
		// sends no login broadcast, so the drawer is not rebuilt.
		if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(settings.getAccessToken())) {
			refreshTokenSilently();
		}
		syncPlayState();
	}

	/**
	 * In background mode (getIsHD() 1), a live video loses its surface and gains a notification
	 * when the screen leaves view. ERROR and END states, or no current video, are left alone.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (settings.getIsHD() == 1 && musicPlayer != null && musicPlayer.getState() != UltimateMusicPlayer.PlaybackState.ERROR
				&& musicPlayer.getState() != UltimateMusicPlayer.PlaybackState.END && musicPlayer.getCurrentVideo() != null) {
			musicPlayer.setSurfaceHolder(null);
			musicPlayer.setNotificationEnabled(true);
			musicPlayer.updateNotification();
		}
	}

	/**
	 * Stops and unbinds the player service and unregisters the receiver. Unbinding errors are
	 * swallowed, and playerConnection is cleared so a second unbind is skipped.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bannerAd != null) {
			bannerAd.destroy();
		}
		settings.setIdPlaying("");
		if (musicPlayer != null) {
			musicPlayer.hideNotification();
			musicPlayer.stopService();
			stopService(new Intent(this, UltimateMusicPlayer.class));
			musicPlayer = null;
		}
		unregisterReceiver(actionReceiver);
		try {
			if (playerConnection != null) {
				unbindService(playerConnection);
				playerConnection = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Finds and wires the player overlay views and hides the overlay. All buttons share this
	 * activity's onClick, which tells them apart by view id.
	 */
	private void initPlayerViews() {
		topInfoLayout = (RelativeLayout) findViewById(R.id.layout1);
		titleInfoLayout = (RelativeLayout) findViewById(R.id.layout2);
		videoNameView = (TextView) findViewById(R.id.tvNameVideo);
		videoNameView.setVisibility(View.GONE);
		topInfoLayout.setVisibility(View.GONE);
		titleInfoLayout.setVisibility(View.GONE);
		playerLayout = (RelativeLayout) findViewById(R.id.layout_include_player);
		playerLayout.setVisibility(View.GONE);
		surfaceView = (SurfaceView) findViewById(R.id.player_surface);
		surfaceView.setOnClickListener(this);
		loadingProgress = (ProgressBar) findViewById(R.id.pbLoading);
		loadingProgress.setVisibility(View.GONE);
		playerSeekBar = (SeekBar) findViewById(R.id.sbPlayer);
		playerSeekBar.setOnSeekBarChangeListener(this);
		playerSeekBar.setSecondaryProgress(0);
		currentTimeView = (TextView) findViewById(R.id.tvCurrentTime);
		totalTimeView = (TextView) findViewById(R.id.tvTotalTime);
		currentTimeView.setText("00:00");
		totalTimeView.setText("00:00");
		nextButton = (Button) findViewById(R.id.btNext);
		backButton = (Button) findViewById(R.id.btBack);
		playPauseButton = (Button) findViewById(R.id.btPlayPause);
		next15Button = (Button) findViewById(R.id.btNext15);
		back15Button = (Button) findViewById(R.id.btBack15);
		repeatButton = (Button) findViewById(R.id.btRepeat);
		randomButton = (Button) findViewById(R.id.btRandom);
		infoButton = (Button) findViewById(R.id.btInfo);
		sdHdButton = (Button) findViewById(R.id.btSDHD);
		lockScreenButton = (Button) findViewById(R.id.btLockScreen);
		addPlaylistButton = (Button) findViewById(R.id.btAddPlaylist);
		listVideoButton = (Button) findViewById(R.id.btListVideo);

		moreButton = (Button) findViewById(R.id.btMore);
		backMainButton = (Button) findViewById(R.id.btBackMain);

		playSmallButton = (Button) findViewById(R.id.btPlaySmall);
		playSmallButton.setVisibility(View.GONE);
		moreButton.setVisibility(View.GONE);
		backMainButton.setVisibility(View.GONE);
		backgroundView = findViewById(R.id.viewBG);
		backMainButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
		playSmallButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		playPauseButton.setOnClickListener(this);
		next15Button.setOnClickListener(this);
		back15Button.setOnClickListener(this);
		repeatButton.setOnClickListener(this);
		randomButton.setOnClickListener(this);
		infoButton.setOnClickListener(this);
		sdHdButton.setOnClickListener(this);
		lockScreenButton.setOnClickListener(this);
		addPlaylistButton.setOnClickListener(this);
		listVideoButton.setOnClickListener(this);
		backgroundView.setOnClickListener(this);
		bottomBar = (LinearLayout) findViewById(R.id.layout_bottom);
		topBar = (LinearLayout) findViewById(R.id.layout_top);
		playerContainer = (LinearLayout) findViewById(R.id.layout_root_player);
		playerContainer.setOnClickListener(this);
		dragLayout = (LinearLayout) findViewById(R.id.layout_dragview);
		initPlayerLayout();
		maximizeImage = (ImageView)findViewById(R.id.img_maximum);
		closeImage = (ImageView) findViewById(R.id.img_closes);
		maximizeImage.setOnClickListener(this);
		closeImage.setOnClickListener(this);
		// Rows are reordered by long-press drag, with removal enabled in the controller. Drops go
		// to onDropListener, and the list stays hidden until toggleQueue shows it.
		queueListView = (DragSortListView) findViewById(R.id.lvListVideos);
		DragSortController controller = new DragSortController(queueListView);
		controller.setRemoveEnabled(true);
		controller.setDragInitMode(DragSortController.ON_LONG_PRESS);
		queueListView.setDragEnabled(true);
		queueListView.setFloatViewManager(controller);
		queueListView.setOnTouchListener(controller);
		queueListView.setDropListener(onDropListener);
		queueListView.setDragScrollProfile(dragScrollProfile);
		queueListView.setVisibility(View.GONE);
	}

	/**
	 * At this point in onCreate, dragWidth, dragHeight and both screen fields still hold 0,
	 * because updateLayoutMode has not run. It later sets the real size and margins.
	 */
	private void initPlayerLayout() {
		rootLayout = (ViewGroup) findViewById(R.id.rootLayout);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) playerContainer.getLayoutParams();
		params.height = dragHeight;
		params.width = dragWidth;
		params.setMargins(screenWidth, screenHeight, 0, 0);
		playerContainer.setLayoutParams(params);
		playerContainer.setOnTouchListener(this);
	}

	/**
	 * Does nothing while no service is bound; the service picks the track.
	 */
	private void playPrevious() {
		if (musicPlayer != null) {
			musicPlayer.playPrevious();
		}
	}

	private void playNext() {
		if (musicPlayer != null) {
			musicPlayer.playNext();
		}
	}

	/**
	 * Skips ahead only when at least 17 s (15 s step plus 2 s) remain. At 80000 of 100000 ms it
	 * seeks to 95000. At 90000 it does nothing, since 107000 is past the end.
	 */
	private void seekForward() {
		if (musicPlayer != null && musicPlayer.getDuration() > musicPlayer.getCurrentPosition() + seekStepMs + 2000) {
			musicPlayer.seekTo(musicPlayer.getCurrentPosition() + seekStepMs);
			playerSeekBar.setProgress(musicPlayer.getCurrentPosition() + seekStepMs);
			currentTimeView.setText(TimeUtils.formatMillis(musicPlayer.getCurrentPosition() + seekStepMs));
		}
	}

	/**
	 * Goes back only when more than 15 s have played, so the position never goes below zero. At
	 * 20000 ms it seeks to 5000; at 12000 it does nothing.
	 */
	private void seekBack() {
		if (musicPlayer != null && musicPlayer.getCurrentPosition() > seekStepMs) {
			musicPlayer.seekTo(musicPlayer.getCurrentPosition() - seekStepMs);
			playerSeekBar.setProgress(musicPlayer.getCurrentPosition() - seekStepMs);
			currentTimeView.setText(TimeUtils.formatMillis(musicPlayer.getCurrentPosition() - seekStepMs));
		}
	}

	/**
	 * Returns a fresh empty entry while no service is bound, so callers can read fields without a
	 * null check. Writes to that entry are lost.
	 */
	public UltimateVideoEntry getCurrentVideo() {
		if (musicPlayer != null) {
			return musicPlayer.getCurrentVideo();
		}
		return new UltimateVideoEntry();
	}

	/**
	 * Stamps the current entry's rating with the running history counter, then inserts it or
	 * updates the stored copy, keyed by getAuthor(). The counter then goes up by one, so a later
	 * play gets a higher number.
	 */
	public void saveToHistory() {
		int count = settings.getCountHistory();
		getCurrentVideo().setRating(count);
		if (!videoStore.existsByYoutubeId(getCurrentVideo().getAuthor())) {
			videoStore.save(getCurrentVideo());
		} else {
			videoStore.updateHistory(getCurrentVideo());
		}
		settings.setCountHistory(count + 1);
	}

	/**
	 * Player overlay clicks, chosen by view id. The seek, track and play buttons do nothing while
	 * no player is bound.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btPlaySmall:
			togglePlayPause();
			break;
		case R.id.btBackMain:
			onBackPressed();
			break;
		case R.id.btListVideo:
			toggleQueue();
			if (!dragHintShown) {
				AndroidUtils.showToast(appContext, "Drag item to Change Order");
				dragHintShown = true;
			}
			break;
		case R.id.btRepeat:
			toggleRepeat();
			break;
		case R.id.btLockScreen:
			// The lock button flips between lockOrientation and unlockOrientation. Each one also
			// changes the button's icon.
			if (orientationLocked) {
				unlockOrientation();
			} else {
				lockOrientation();
			}
			break;
		case R.id.btAddPlaylist:
			hideQueue();
			showAddToPlaylistDialog(getCurrentVideo(), videoStore);
			break;
		case R.id.btRandom:
			toggleRandom();
			break;
		case R.id.btBack15:
			seekBack();
			break;
		case R.id.btBack:
			playPrevious();
			break;
		case R.id.btPlayPause:
			togglePlayPause();
			break;
		case R.id.btNext:
			playNext();
			break;
		case R.id.btNext15:
			seekForward();
			break;
		// Opens the mini player to full size. It does the same steps as the clickplay broadcast,
		// but keeps the current queue and sets the title to the current video's id.
		case R.id.img_maximum:
			playerOpen = true;
			moreMenuItem.setVisible(true);
			newMenuItem.setVisible(false);
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			lockDrawer();
			hideSearch();
			if(!infoOpened && !getActionBarTitle().equals("Video infomation")){
				lastTitle = getActionBarTitle();
			}
			hideVideoInfo();
			updateLayoutMode();
			setTitle(getCurrentVideo().getVideoId());
			break;
		// Closing the mini window resets and releases the player and clears the playing id. It
		// then sends play.started, the same action a new video sends, so its listeners see the
		// cleared id.
		case R.id.img_closes:
			playerLayout.setVisibility(View.GONE);
			playerOpen = false;
			if (musicPlayer != null) {
				musicPlayer.reset();
				musicPlayer.releasePlayer();
				settings.setIdPlaying("");
				sendBroadcast(new Intent("anytube.intent.play.started"));
			}
			break;
		// In the full player, a tap flips the top and bottom bars. In the mini window, it hides
		// the small play button only while a video plays. Showing resets idleTime, which restarts
		// the auto-hide count.
		case R.id.player_surface:
			if (playerOpen) {
				if (bottomBar.getVisibility() == View.VISIBLE) {
					controlsVisible = false;
					hideControls();
				} else {
					idleTime = 0;
					showControls();
				}
			} else {
				if (playSmallButton.getVisibility() == View.VISIBLE && musicPlayer.isPlaying()) {
					hideControls();
				} else {
					idleTime = 0;
					showControls();
				}
			}
			break;
		case R.id.btMore:
			showPopup(view);
			break;
		case R.id.btInfo:
			showVideoInfo();
			break;
		case R.id.btSDHD:
			toggleQuality();
			break;
		}
	}
	/**
	 * Option 0 adds the player's current video to a local playlist, and option 1 adds entry to an
	 * account playlist. When signed out, option 1 keeps entry as pendingVideo and starts a login.
	 */
	public void showAddToPlaylistDialog(final UltimateVideoEntry entry,final VideoStore videoStore) {
		CharSequence[] items = new CharSequence[] { "Add to Playlists", "Add to Youtube Playlist" };
		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		builder.setTitle("Choose Playlist");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					PlaylistActions.showPlaylistChooser(appContext, getCurrentVideo(), videoStore);
					break;
				case 1:
					if (settings.isConnected()) {
						PlaylistActions.showPlaylistPicker(appContext, entry, youTubeDataHelper, playlists);
					} else {
						pendingVideo = entry;
						pendingAddToAccount = true;
						loginYoutube();
					}
					break;
				}
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.create().show();
	}
	/**
	 * Each open builds a new adapter from playlistItems and highlights the current video. With an
	 * empty queue the list opens with no adapter set. Tapping a row broadcasts play.this with its
	 * position and closes the list.
	 */
	private void toggleQueue() {
		if (queueListView.getVisibility() == View.GONE) {
			queueListView.setVisibility(View.VISIBLE);
			listVideoButton.setSelected(true);
			Animation aniSlide = AnimationUtils.loadAnimation(UltimateStreamActivity.this, R.anim.animation_in_right_to_left);
			aniSlide.setDuration(300);
			queueListView.setAnimation(aniSlide);
			queueListView.animate();
			aniSlide.start();
			queueVisible = true;
			controlsVisible = true;
			if (playlistItems.size() > 0) {
				queueAdapter = new DialogVideoListAdapter(appContext);
				queueListView.setAdapter(queueAdapter);
				queueAdapter.setVideos(playlistItems);
				queueAdapter.setHighlightId(getCurrentVideo().getAuthor());
				queueListView.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Intent intent = new Intent("anytube.intent.play.this");
						intent.putExtra("this.Position", position);
						sendBroadcast(intent);
						hideQueue();
					}
				});
			}
		} else {
			hideQueue();
		}
	}

	/**
	 * Does nothing when the list is already hidden, which lets updateLayoutMode call it freely.
	 */
	public void hideQueue() {
		if (queueListView.getVisibility() == View.VISIBLE) {
			listVideoButton.setSelected(false);
			queueListView.setVisibility(View.GONE);
			queueVisible = false;
			controlsVisible = false;
			Animation aniSlide = AnimationUtils.loadAnimation(UltimateStreamActivity.this, R.anim.animation_out_right_to_left);
			aniSlide.setDuration(300);
			queueListView.setAnimation(aniSlide);
			queueListView.animate();
			aniSlide.start();
		}
	}

	/**
	 * A STARTED player pauses, and any other active state plays. Nothing happens when the player
	 * is missing or not active.
	 */
	private void togglePlayPause() {
		if (musicPlayer != null && musicPlayer.isActive()) {
			if (musicPlayer.getState() == UltimateMusicPlayer.PlaybackState.STARTED) {
				pause();
			} else {
				play();
			}
		}
	}

	// Cycles repeat mode: 1 (one) -> 2 (list) -> 0 (off)
	private void toggleRepeat() {
		// Any stored value other than 1 or 2 moves to 1, so an unknown value also enters the
		// cycle.
		int repeatMode = settings.getIsRepeat();
		if (repeatMode == 2) {
			settings.setIsRepeat(0);
		} else if (repeatMode == 1) {
			settings.setIsRepeat(2);
		} else {
			settings.setIsRepeat(1);
		}
		updateModeButtons();
	}

	private void toggleRandom() {
		if (settings.getIsRandom()) {
			settings.setIsRandom(false);
		} else {
			settings.setIsRandom(true);
		}
		updateModeButtons();
	}

	/**
	 * Shows repeat mode 2 with the list-repeat icon, 1 with the repeat-one icon, and anything else
	 * with the normal icon.
	 */
	private void updateModeButtons() {
		if (settings.getIsRandom()) {
			randomButton.setSelected(true);
		} else {
			randomButton.setSelected(false);
		}
		if (settings.getIsRepeat() == 2) {
			repeatButton.setBackgroundResource(R.drawable.ic_repeat_focus);
		} else if (settings.getIsRepeat() == 1) {
			repeatButton.setBackgroundResource(R.drawable.ic_repeat_one_focus);
		} else {
			repeatButton.setBackgroundResource(R.drawable.ic_repeat_normal);
		}
	}

	/**
	 * Uses the same favorite check as the popup menu, so both menus offer the same add or remove
	 * title.
	 */
	private void updateFavoriteTitle() {
		if (videoStore.isFavorite(getCurrentVideo().getAuthor())) {
			addFavoriteMenuItem.setTitle("Remove from Favorite");
		} else {
			addFavoriteMenuItem.setTitle("Add to Favorite");
		}
	}

	/**
	 * Delete-cache appears only when the store says the current video is saved.
	 */
	private void updateDelCacheVisibility() {
		if (videoStore.isSaved(getCurrentVideo().getAuthor())) {
			delCacheMenuItem.setVisible(true);
		} else {
			delCacheMenuItem.setVisible(false);
		}
	}

	/**
	 * Recomputes the overlay layout whenever the configuration changes, such as on rotation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateLayoutMode();
	}

	/**
	 * Plain exit unless background mode is on (getIsHD() 1) and a bound player has not reached
	 * END. In that case, the dialog offering background play opens.
	 */
	public void confirmExit() {
		if (settings.getIsHD() == 0) {
			confirmExitDialog();
		} else {
			if (musicPlayer != null) {
				if (musicPlayer.getState() == UltimateMusicPlayer.PlaybackState.END) {
					confirmExitDialog();
				} else {
					confirmExitInBackground();
				}
			} else {
				confirmExitDialog();
			}
		}
	}

	/**
	 * Yes stops the service and finishes. The neutral button goes to the home screen and keeps
	 * playing, swapping the surface for a notification unless the player is in ERROR or has no
	 * current video.
	 */
	public void confirmExitInBackground() {
		exitDialogShowing = 1;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Confirm exit").setMessage(appContext.getResources().getString(R.string.exit_app)).setCancelable(false)
				.setPositiveButton(appContext.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						exitDialogShowing = 0;
						if (musicPlayer != null) {
							musicPlayer.hideNotification();
							musicPlayer.stopService();
							stopService(new Intent(UltimateStreamActivity.this, UltimateMusicPlayer.class));
							musicPlayer = null;
						}
						if (settings.getAdmobEnable() == 0 && startAppAd.isReady()) {
							startAppAd.showAd();
							startAppAd.loadAd();
						}
						finish();
					}
				}).setNeutralButton("Play in backgroud", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent startMain = new Intent(Intent.ACTION_MAIN);
						startMain.addCategory(Intent.CATEGORY_HOME);
						startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(startMain);
						if (musicPlayer != null && musicPlayer.getState() != UltimateMusicPlayer.PlaybackState.ERROR && musicPlayer.getCurrentVideo() != null) {
							musicPlayer.setSurfaceHolder(null);
							musicPlayer.setNotificationEnabled(true);
							musicPlayer.updateNotification();
						}
					}

				}).setNegativeButton(appContext.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						exitDialogShowing = 0;
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * On yes, the notification is hidden only in background mode, then the service stops. A ready
	 * StartApp ad shows before finish when that network is selected.
	 */
	public void confirmExitDialog() {
		exitDialogShowing = 1;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Confirm exit").setMessage(appContext.getResources().getString(R.string.exit_app)).setCancelable(false)
				.setPositiveButton(appContext.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						exitDialogShowing = 0;
						if (musicPlayer != null) {
							if (settings.getIsHD() == 1) {
								musicPlayer.hideNotification();
							}
							musicPlayer.stopService();
							stopService(new Intent(UltimateStreamActivity.this, UltimateMusicPlayer.class));
							musicPlayer = null;
						}
						if (settings.getAdmobEnable() == 0 && startAppAd.isReady()) {
							startAppAd.showAd();
							startAppAd.loadAd();
						}
						finish();
					}
				}).setNegativeButton(appContext.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						exitDialogShowing = 0;
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Drags only the mini player. Once the player is full size it returns false and leaves the
	 * touch alone. Margins are kept on screen, using displayMetrics, which only updateLayoutMode
	 * fills.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (!playerOpen) {
			final int X = (int) event.getRawX();
			final int Y = (int) event.getRawY();
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) view.getLayoutParams();
				dragOffsetX = X - lParams.leftMargin;
				dragOffsetY = Y - lParams.topMargin;
				break;
			case MotionEvent.ACTION_MOVE:
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
				layoutParams.leftMargin = X - dragOffsetX;
				layoutParams.topMargin = Y - dragOffsetY;
				layoutParams.rightMargin = -250;
				layoutParams.bottomMargin = -250;
				if (layoutParams.leftMargin < 0) {
					layoutParams.leftMargin = 0;
				}
				// Keeps the whole window inside the screen width: at 1080 pixels wide with a
				// 400-pixel window, leftMargin stops at 680.
				if (layoutParams.leftMargin > displayMetrics.widthPixels - dragWidth) {
					layoutParams.leftMargin = displayMetrics.widthPixels - dragWidth;
				}
				if (layoutParams.topMargin < 0) {
					layoutParams.topMargin = 0;
				}
				// The bottom limit subtracts the action bar and status bar heights, so the window
				// cannot be dragged under the bottom edge.
				if (layoutParams.topMargin > displayMetrics.heightPixels - view.getHeight() - AndroidUtils.getActionBarHeight(appContext) - AndroidUtils.getStatusBarHeight(appContext)) {
					layoutParams.topMargin = displayMetrics.heightPixels - view.getHeight() - AndroidUtils.getActionBarHeight(appContext) - AndroidUtils.getStatusBarHeight(appContext);
				}
				view.setLayoutParams(layoutParams);
				break;
			}
			rootLayout.invalidate();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The volume bar is scaled 0 to the music stream maximum, and each change is written straight
	 * to the stream. onKeyDown moves the bar when hardware keys change the volume.
	 */
	public void initVolumeControl() {
		volumeSeekBar = (SeekBar) findViewById(R.id.sbVolume);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeSeekBar.setKeyProgressIncrement(1);
		volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		volumeSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}
		});
	}

	/**
	 * Back goes to onBackPressed. The volume keys change the music stream and keep the bar in
	 * step. The menu key is swallowed, and other keys return false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			return true;
		case KeyEvent.KEYCODE_VOLUME_UP:
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
			volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
			volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			return true;
		case KeyEvent.KEYCODE_MENU:
			return true;
		}
		return false;
	}

	/**
	 * Sets the overlay layout from playerOpen and the orientation. Each call first closes the
	 * queue, unlocks the orientation and resets idleTime.
	 */
	private void updateLayoutMode() {
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) playerContainer.getLayoutParams();
		dragWidth = getResources().getDimensionPixelSize(R.dimen.drag_width);
		dragHeight = getResources().getDimensionPixelSize(R.dimen.drag_height);
		screenHeight = AndroidUtils.getScreenHeight(this);
		screenWidth = AndroidUtils.getScreenWidth(this);
		hideQueue();
		unlockOrientation();
		idleTime = 0;
		if (playerOpen) {
			try {
				backgroundView.setVisibility(View.VISIBLE);
				playSmallButton.setVisibility(View.GONE);
				dragLayout.setVisibility(View.GONE);
				topBar.setVisibility(View.VISIBLE);
				bottomBar.setVisibility(View.VISIBLE);
				params.width = LinearLayout.LayoutParams.MATCH_PARENT;
				params.height = LinearLayout.LayoutParams.MATCH_PARENT;
				params.setMargins(0, 0, 0, 0);
				// Landscape full player hides the action bar, sets the full-screen window flag and
				// fills the screen with the surface. Portrait keeps the action bar and sizes the
				// surface height from screenWidth.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					videoNameView.setVisibility(View.VISIBLE);
					topInfoLayout.setVisibility(View.VISIBLE);
					titleInfoLayout.setVisibility(View.VISIBLE);
					moreButton.setVisibility(View.VISIBLE);
					backMainButton.setVisibility(View.VISIBLE);
					fullScreen = true;
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
					LayoutParams vParams = surfaceView.getLayoutParams();
					vParams.height = LayoutParams.MATCH_PARENT;
					vParams.width = LayoutParams.MATCH_PARENT;
					surfaceView.setLayoutParams(vParams);
					getSupportActionBar().hide();
				} else {
					moreButton.setVisibility(View.GONE);
					backMainButton.setVisibility(View.GONE);
					videoNameView.setVisibility(View.GONE);
					topInfoLayout.setVisibility(View.GONE);
					titleInfoLayout.setVisibility(View.GONE);
					fullScreen = false;
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					LayoutParams vParams = surfaceView.getLayoutParams();
					vParams.height = AndroidUtils.scaleFor720p(screenWidth);
					vParams.width = LayoutParams.MATCH_PARENT;
					surfaceView.setLayoutParams(vParams);
					getSupportActionBar().show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			backgroundView.setVisibility(View.GONE);
			videoNameView.setVisibility(View.GONE);
			topInfoLayout.setVisibility(View.GONE);
			titleInfoLayout.setVisibility(View.GONE);
			fullScreen = false;
			getSupportActionBar().show();
			playSmallButton.setVisibility(View.VISIBLE);
			dragLayout.setVisibility(View.VISIBLE);
			topBar.setVisibility(View.GONE);
			bottomBar.setVisibility(View.GONE);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			LayoutParams vParams = surfaceView.getLayoutParams();
			vParams.height = LayoutParams.MATCH_PARENT;
			vParams.width = LayoutParams.MATCH_PARENT;
			surfaceView.setLayoutParams(vParams);
			// A closed player in landscape forces portrait. In portrait, applyOrientation pins the
			// orientation.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				// The window's corner sits 5 pixels from the bottom-right. On a 1080x1920 screen
				// with a 400x225 window, a 168-pixel action bar and a 72-pixel status bar, top =
				// 1450 and left = 675.
				int marginTop = screenHeight - dragHeight - AndroidUtils.getActionBarHeight(appContext) - AndroidUtils.getStatusBarHeight(appContext) - 5;
				int marginLeft = screenWidth - dragWidth - 5;
				LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(dragWidth, dragHeight);
				params2.setMargins(marginLeft, marginTop, 0, 0);
				playerContainer.setLayoutParams(params2);
			} else {
				applyOrientation();
				int marginTop = screenHeight - dragHeight - AndroidUtils.getActionBarHeight(appContext) - AndroidUtils.getStatusBarHeight(appContext) - 5;
				int marginLeft = screenWidth - dragWidth - 5;
				LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(dragWidth, dragHeight);
				params2.setMargins(marginLeft, marginTop, 0, 0);
				playerContainer.setLayoutParams(params2);
			}
		}
	}

	/**
	 * The first call only registers this activity as the holder's callback, and the surface
	 * arrives later in surfaceCreated. Later calls re-give a still-valid surface to the player.
	 */
	public void initSurface() {
		if (surfaceHolder == null) {
			surfaceHolder = surfaceView.getHolder();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			}
			surfaceHolder.addCallback(this);
		} else if (surfaceHolder != null && surfaceHolder.getSurface().isValid() && musicPlayer != null) {
			musicPlayer.setSurfaceHolder(surfaceHolder);
		}
	}

	public void setMusicPlayer(UltimateMusicPlayer musicPlayer) {
		this.musicPlayer = musicPlayer;
	}

	/**
	 * startService keeps the player running after unbinding, and bindService delivers it to
	 * playerConnection. The binding is released in onDestroy.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Intent servicePlayer = new Intent(UltimateStreamActivity.this, UltimateMusicPlayer.class);
		startService(servicePlayer);
		bindService(servicePlayer, playerConnection, Context.BIND_IMPORTANT);
	}

	boolean serviceBound = false;
	/**
	 * Connecting gives musicPlayer the service's instance and, when a valid surface already
	 * exists, attaches it. Disconnecting clears the player, so later calls fall back to their null
	 * checks.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			musicPlayer = null;
			serviceBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			UltimateMusicPlayer.PlayerBinder binder = (UltimateMusicPlayer.PlayerBinder) service;
			musicPlayer = binder.getService();
			if (surfaceHolder != null && surfaceHolder.getSurface().isValid()) {
				if (musicPlayer != null){
					musicPlayer.setSurfaceHolder(surfaceHolder);
				}
			}
			serviceBound = true;
		}
	};

	/**
	 * Reads the duration each time so the seek bar's max and the total label match the current
	 * video. Position, max and duration are all in milliseconds.
	 */
	protected void play() {
		if (musicPlayer != null && musicPlayer.isActive()){
			musicPlayer.play();
			duration = musicPlayer.getDuration();
			playerSeekBar.setMax(duration);
			totalTimeView.setText(TimeUtils.formatMillis(duration));
			loadingProgress.setVisibility(View.GONE);
			playPauseButton.setBackgroundResource(R.drawable.icon_selector_ic_pause);
			playSmallButton.setBackgroundResource(R.drawable.icon_selector_ic_pause);
		}
	}

	/**
	 * The buttons switch to the play icon and the loading indicator shows even when the player is
	 * not active. The screen.on broadcast hides the indicator again.
	 */
	protected void pause() {
		if (musicPlayer != null && musicPlayer.isActive()){
			musicPlayer.pause();
		}
		loadingProgress.setVisibility(View.VISIBLE);
		playPauseButton.setBackgroundResource(R.drawable.selector_ic_play);
		playSmallButton.setBackgroundResource(R.drawable.selector_ic_play);
	}

	/**
	 * PAUSED maps to pause(), and any other active state maps to play().
	 */
	private void syncPlayState() {
		if (musicPlayer != null && musicPlayer.isActive()) {
			if (musicPlayer.getState() == UltimateMusicPlayer.PlaybackState.PAUSED) {
				pause();
			} else {
				play();
			}
		}
	}

	/**
	 * Controls hide once idleTime exceeds this.
	 */
	private int hideDelayMs = 4000;
	private int currentPosition = 0;
	/**
	 * Holds 1000 until play() reads the real duration, and updateBuffer scales against it.
	 */
	private int duration = 1000;
	private int idleTime = 0;
	private boolean seeking = false;


	/**
	 * Each seek bar update adds 1000 to idleTime. Starting from 0, the fifth call reaches 5000,
	 * passes the 4000 limit and hides the controls. Taps and showControls paths reset it.
	 */
	private void updateProgress() {
		if (musicPlayer != null && musicPlayer.isActive()) {
			currentPosition = musicPlayer.getCurrentPosition();
			currentTimeView.setText(TimeUtils.formatMillis(currentPosition));
			Intent intent = new Intent("anytube.intent.send.currenttime");
			intent.putExtra("currentTime", currentPosition);
			sendBroadcast(intent);
			playerSeekBar.setProgress(currentPosition);
			idleTime += 1000;
			if (idleTime > hideDelayMs) {
				hideControls();
			}
		}
	}

	/**
	 * Turns a percentage into the seek bar's millisecond scale, computed as duration * percen
	 * before dividing. For a 200000 ms video at 40 percent this is 80000.
	 */
	private void updateBuffer(int percen) {
		int maxBuffer = duration * percen / 100;
		playerSeekBar.setSecondaryProgress(maxBuffer);
	}

	/**
	 * Only updates the time label while the user is dragging. Playback updates set the bar through
	 * updateProgress.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (seeking) {
			currentTimeView.setText(TimeUtils.formatMillis(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		seeking = true;
	}

	/**
	 * On release, the player seeks to the chosen position and the loading indicator shows.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		currentTimeView.setText(TimeUtils.formatMillis(seekBar.getProgress()));
		currentPosition = seekBar.getProgress();
		musicPlayer.seekTo(seekBar.getProgress());
		playerSeekBar.setProgress(seekBar.getProgress());
		loadingProgress.setVisibility(View.VISIBLE);
	}

	/**
	 * Marks the surface ready, and from then on play.this may hand it over again.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		surfaceReady = true;
		if (musicPlayer != null && surfaceHolder != null) {
			musicPlayer.setSurfaceHolder(surfaceHolder);
		}
	}

	/**
	 * Keeps the new holder and hands it to the player only when its surface is valid.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		if (musicPlayer != null && holder.getSurface() != null && holder.getSurface().isValid()) {
			musicPlayer.setSurfaceHolder(surfaceHolder);
		}
	}

	/**
	 * Detaches only if the player still holds this holder, so another holder set meanwhile is not
	 * cleared.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		if (musicPlayer != null && musicPlayer.getSurfaceHolder() == surfaceHolder) {
			musicPlayer.setSurfaceHolder(null);
		}
		surfaceHolder = null;
		surfaceReady = false;
	}

	/**
	 * Runs the deletion on its own thread. A path that no longer exists is skipped.
	 */
	public void deleteFileAsync(final String path) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				File file = new File(path);
				if (file.exists()) {
					file.delete();
				}
			}
		}).start();
	}

	/**
	 * Runs on a background thread. It deletes the stored file, then zeroes likeCount and the URL
	 * and saves the entry, so isVideoDownloaded reports false from then on. The entry leaves
	 * videoById, and removedd.success is broadcast.
	 */
	public void removeVideo(final UltimateVideoEntry entry) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String path = findSavedPath(entry.getAuthor());
				if (!TextUtils.isEmpty(path)) {
					deleteFileAsync(path);
				}
				entry.setLikeCount(0);
				entry.setVideoUrl("");
				videoStore.updateSave(entry);
				videoById.remove(entry.getAuthor());
				sendBroadcast(new Intent("anytube.intent.removedd.success"));
			}
		}).start();
	}

	/**
	 * Scans play history for an entry whose getAuthor() equals id and returns its URL. Returns
	 * null when id is null or no entry matches.
	 */
	private String findSavedPath(String id) {
		if (id == null) {
			return null;
		}
		for (UltimateVideoEntry saved : videoStore.getPlayHistory()) {
			if (id.equals(saved.getAuthor())) {
				return saved.getVideoUrl();
			}
		}
		return null;
	}

	public void showFeedback() {
		showFeedbackDialog();
	}

	/**
	 * The dialog title uses the player's current video, so it needs a bound player. Any exception
	 * while building the dialog is printed, and no dialog appears.
	 */
	public void showFeedbackDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
					builder.setTitle("Feedback " + musicPlayer.getCurrentVideo().getVideoId());
					builder.setMessage(appContext.getString(R.string.text_feedback));
					builder.setNeutralButton(appContext.getString(R.string.cancel), null);
					builder.setPositiveButton(appContext.getString(R.string.send_email), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent2 = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@mail.example", null));
							intent2.putExtra(Intent.EXTRA_SUBJECT, "Feedback " + appContext.getString(R.string.app_name));
							startActivity(Intent.createChooser(intent2, "Send email..."));
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Colors the dialog's title divider, found by the framework id name "android:id/titleDivider".
	 */
	@Override
	public void onShow(DialogInterface dialog) {
		Dialog alert = (Dialog) dialog;
		int alertTitleId = alert.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
		View alertTitleDivider = alert.findViewById(alertTitleId);
		alertTitleDivider.setBackgroundColor(appContext.getResources().getColor(R.color.blue));
	}

	/**
	 * Toasts appear only when getIsEnablePlayer() is 1. Posting to the UI thread lets background
	 * work call this too.
	 */
	public void showToast(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (settings.getIsEnablePlayer() == 1) {
						Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Skips only when both controlsVisible and queueVisible are true. The bars slide away only in
	 * full-screen mode. Outside the full player, the small play button is also hidden.
	 */
	public void hideControls() {
		if (!controlsVisible || !queueVisible ) {
			if (fullScreen) {
				bottomBar.setVisibility(View.GONE);
				Animation aniSlideBottom = AnimationUtils.loadAnimation(UltimateStreamActivity.this, R.anim.animation_out_top_to_bottom);
				aniSlideBottom.setDuration(300);
				bottomBar.setAnimation(aniSlideBottom);
				bottomBar.animate();
				topBar.setVisibility(View.GONE);
				Animation aniSlideTop = AnimationUtils.loadAnimation(UltimateStreamActivity.this, R.anim.animation_out_bottom_to_top);
				aniSlideTop.setDuration(300);
				topBar.setAnimation(aniSlideTop);
				topBar.animate();
			}
			if (!playerOpen) {
				playSmallButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Brings back the bars in full-screen mode and, in the mini window, the small play button.
	 */
	public void showControls() {
		if (fullScreen) {
			bottomBar.setVisibility(View.VISIBLE);
			Animation aniSlide = AnimationUtils.loadAnimation(UltimateStreamActivity.this, R.anim.animation_in_bottom_to_top);
			aniSlide.setDuration(300);
			bottomBar.setAnimation(aniSlide);
			bottomBar.animate();
			aniSlide.start();
			topBar.setVisibility(View.VISIBLE);
			Animation aniSlideTop = AnimationUtils.loadAnimation(UltimateStreamActivity.this, R.anim.animation_in_top_to_bottom);
			aniSlideTop.setDuration(300);
			topBar.setAnimation(aniSlideTop);
			topBar.animate();
			aniSlideTop.start();
		}
		if (!playerOpen) {
			playSmallButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Set by lockOrientation and applyOrientation and cleared by unlockOrientation. While it is
	 * set, neither lock call changes the requested orientation.
	 */
	private boolean orientationLocked = false;

	/**
	 * Maps the current rotation and orientation to a fixed request. Rotations 0 and 90 give
	 * PORTRAIT or LANDSCAPE, and 180 and 270 give the reverse variants, so the screen stays as
	 * held now.
	 */
	@SuppressWarnings("deprecation")
	private void lockOrientation() {
		if (!orientationLocked) {
			int currentOrientation = getResources().getConfiguration().orientation;
			int rotation = getWindowManager().getDefaultDisplay().getOrientation();
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
				if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			} else if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270) {
				if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				} else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
			}
			lockScreenButton.setBackgroundResource(R.drawable.icon_selector_ic_lock_on);
			orientationLocked = true;
		}
	}

	/**
	 * The same mapping as lockOrientation, without changing the lock button's icon.
	 */
	@SuppressWarnings("deprecation")
	private void applyOrientation() {
		if (!orientationLocked) {
			int currentOrientation = getResources().getConfiguration().orientation;
			int rotation = getWindowManager().getDefaultDisplay().getOrientation();
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
				if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			} else if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270) {
				if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				} else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
			}
			orientationLocked = true;
		}
	}

	/**
	 * Returns orientation to the sensor and shows the unlocked icon. updateLayoutMode calls it on
	 * every layout pass.
	 */
	private void unlockOrientation() {
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		orientationLocked = false;
		lockScreenButton.setBackgroundResource(R.drawable.icon_selector_ic_lock_off);
	}
	/**
	 * Mode 1 asks for SD and any other mode asks for HD, each as a broadcast carrying the current
	 * position so playback can resume there. While isQualityLocked() holds, the button's state is
	 * left as it is.
	 */
	public void toggleQuality() {
		if (musicPlayer != null && musicPlayer.getQualityMode() == 1) {
			if (musicPlayer != null) {
				Intent intent = new Intent("anytube.intent.play.sd");
				intent.putExtra("currentTime", musicPlayer.getCurrentPosition());
				appContext.sendBroadcast(intent);
				if (!musicPlayer.isQualityLocked()) {
					sdHdButton.setSelected(true);
				}
			}
		} else {
			if (musicPlayer != null) {
				Intent intent = new Intent("anytube.intent.play.hd");
				intent.putExtra("currentTime", musicPlayer.getCurrentPosition());
				appContext.sendBroadcast(intent);
				if (!musicPlayer.isQualityLocked()) {
					sdHdButton.setSelected(false);
				}
			}
		}
	}

	/**
	 * Quality mode 1 shows the button unselected, and any other mode shows it selected.
	 */
	public void updateQualityButton() {
		if (musicPlayer.getQualityMode() == 1) {
			sdHdButton.setSelected(false);
		} else {
			sdHdButton.setSelected(true);
		}
	}

	/**
	 * The popup is shown first, and its items are adjusted right after. Delete-cache appears only
	 * for saved videos, and the favorite title follows isFavorite. controlsVisible is set while
	 * the popup is open.
	 */
	public void showPopup(View v) {
		ContextThemeWrapper ctw = new ContextThemeWrapper(appContext, R.style.NewStyle);
		popupMenu = new PopupMenu(ctw, v);
		MenuInflater inflater = popupMenu.getMenuInflater();
		inflater.inflate(R.menu.menu_main_2, popupMenu.getMenu());
		MenuItem itemDel = popupMenu.getMenu().findItem(R.id.actionDelCache);
		MenuItem itemAdd = popupMenu.getMenu().findItem(R.id.actionAddFavorite);
		popupMenu.show();
		controlsVisible = true;
		if (videoStore.isSaved(getCurrentVideo().getAuthor())) {
			itemDel.setVisible(true);
		} else {
			itemDel.setVisible(false);
		}
		if (videoStore.isFavorite(getCurrentVideo().getAuthor())) {
			itemAdd.setTitle("Remove from Favorite");
		} else {
			itemAdd.setTitle("Add to Favorite");
		}
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				boolean result = true;
				controlsVisible = false;
				idleTime = 0;
				switch (item.getItemId()) {
				case R.id.actionAddFavorite:
					PlaylistActions.addToFavorites(appContext, getCurrentVideo());
					break;
				case R.id.actionShare:
					PlaylistActions.shareVideo(appContext, getCurrentVideo());
					break;
				case R.id.actionDownRingtone:
					PlaylistActions.openSongSearch(appContext);
					break;
				case R.id.actionDelCache:
					ArrayList<UltimateVideoEntry> videoEntries = new ArrayList<UltimateVideoEntry>();
					videoEntries.add(getCurrentVideo());
					Intent intent = new Intent("anytube.intent.remove.file");
					intent.putParcelableArrayListExtra("listRemove", videoEntries);
					appContext.sendBroadcast(intent);
					break;
				default:
					result = false;
					break;
				}
				return result;
			}
		});
	}

	private String email = "";

	/**
	 * Stored email plus token triggers a refresh that ends in loginSuccessAction. Otherwise
	 * logoutLocal clears preferences and shows the login entry.
	 */
	private void loadAccountState() {
		email = settings.getEmail();
		if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(settings.getAccessToken())) {
			refreshTokenAsync();
		} else {
			logoutLocal();
		}
	}

	/**
	 * Opens the sign-in activity with request code 123.
	 */
	private void startOAuth() {
		Intent intent = new Intent(UltimateStreamActivity.this, UltimateOAuthActivity.class);
		startActivityForResult(intent, 123);
	}

	/**
	 * Requires network. Clearing local account state before the OAuth screen means a failed
	 * sign-in leaves the app signed out.
	 */
	private void loginYoutube() {
		if (!AndroidUtils.isNetworkConnected(getApplicationContext())) {
			android.widget.Toast.makeText(appContext, "You don't internet connection. Please try again!", Toast.LENGTH_SHORT).show();
			return;
		}
		logoutLocal();
		try {
			startOAuth();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The token is refreshed off the UI thread. Back on the UI thread, the account is marked
	 * connected only if JSON came back, and loginSuccessAction is sent in both cases, which makes
	 * reloadAccount run.
	 */
	private void refreshTokenAsync() {
		new Thread(new Runnable() {
			JSONObject jsonObject = null;

			@Override
			public void run() {
				TokenClient client = new TokenClient();
				try {
					jsonObject = client.refreshAccessToken(AppPreferences.serverUrl(UltimateStreamActivity.this, AuthConstants.TOKEN_URL), AuthConstants.CLIENT_ID, AuthConstants.CLIENT_SECRET, settings.getRefreshAccessToken());
					if (jsonObject != null) {
						settings.setAccessToken(jsonObject.getString("access_token"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (jsonObject != null) {
							settings.setConnected(true);
						} 
						sendBroadcast(new Intent(AuthConstants.loginSuccessAction));
					}
				});
			}
		}).start();
	}

	/**
	 * Like refreshTokenAsync, but it marks the account connected from the background thread and
	 * sends no broadcast, so the drawer and playlists are not reloaded.
	 */
	private void refreshTokenSilently() {
		new Thread(new Runnable() {
			JSONObject jsonObject = null;

			@Override
			public void run() {
				TokenClient client = new TokenClient();
				try {
					jsonObject = client.refreshAccessToken(AppPreferences.serverUrl(UltimateStreamActivity.this, AuthConstants.TOKEN_URL), AuthConstants.CLIENT_ID, AuthConstants.CLIENT_SECRET, settings.getRefreshAccessToken());
					if (jsonObject != null) {
						settings.setAccessToken(jsonObject.getString("access_token"));
						settings.setConnected(true);
					} 
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Rebuilds the drawer for the new sign-in state and reloads the account playlists, which also
	 * finishes a pending add-to-playlist request.
	 */
	private void reloadAccount() {
		refreshDrawerList();
		loadYoutubePlaylist(youTubeDataHelper);
	}

	/**
	 * connected is cleared before clearAll, and the drawer is rebuilt last so it shows the login
	 * entry.
	 */
	private void logoutLocal() {
		settings.setConnected(false);
		settings.clearAll();
		refreshDrawerList();
	}

	/**
	 * The token is read on the calling thread before the background request starts. A network
	 * error is ignored, and WebView cookies are cleared in either case.
	 */
	public void revokeGoogleAccess() {
		CookieSyncManager.createInstance(this);
		final CookieManager cookieManager = CookieManager.getInstance();
		final String token = settings.getAccessToken();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost(AppPreferences.serverUrl(UltimateStreamActivity.this, "https://accounts.google.com/o/oauth2/revoke?token=") + token);
					httpClient.execute(httpPost);
				} catch (IOException e) {
				}
				cookieManager.removeAllCookie();
			}
		}).start();
	}

	/**
	 * On yes, revokeGoogleAccess runs before logoutLocal. It has already read the token by the
	 * time logoutLocal clears the stored values.
	 */
	public void confirmLogout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Confirm logout").setMessage(getApplicationContext().getResources().getString(R.string.log_out)).setCancelable(false)
				.setPositiveButton(getApplicationContext().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						revokeGoogleAccess();
						logoutLocal();
					}
				}).setNegativeButton(getApplicationContext().getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The list is emptied at once and replaced when the background load returns. A picker opened
	 * before that sees the empty list. The pending add is handled on the UI thread after the load.
	 */
	private void loadYoutubePlaylist(final YouTubeDataHelper helper) {
		playlists = new ArrayList<ItemInfo>();
		new Thread(new Runnable() {
			@Override
			public void run() {
				playlists = helper.loadPlaylists();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (pendingAddToAccount) {
							pendingAddToAccount = false;
							PlaylistActions.showPlaylistPicker(appContext, pendingVideo, helper, playlists);
						}
					}
				});
			}
		}).start();
	}
	
	private ArrayList<ItemInfo> playlists = new ArrayList<ItemInfo>();
	/**
	 * True after the player's info button opened the info fragment. Back then reopens the player.
	 */
	private boolean infoMode = false;
	private String savedTitle = "";
	
	/**
	 * Saves the title, adds an info fragment for the current video, shrinks the player to the mini
	 * window and sets the info title. Back or hideVideoInfo undoes it.
	 */
	private void showVideoInfo(){
		savedTitle = getActionBarTitle();
		videoInfoFragment = new VideoTabsFragment(getCurrentVideo());
		fragmentHelper.addFragment(videoInfoFragment, true);
		infoMode = true;
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		moreMenuItem.setVisible(false);
		playerOpen = false;
		updateLayoutMode();
		setTitle("Video infomation");
	}
	/**
	 * True while the info panel opened from a list item is showing. Back closes it with
	 * hideInfoPanel.
	 */
	private boolean infoOpened = false;
	/**
	 * Does nothing unless the info fragment is visible. Otherwise it pops it, clears both info
	 * flags and restores the saved title.
	 */
	private void hideVideoInfo(){
		if (videoInfoFragment != null && videoInfoFragment.isVisible()) {
			fragmentHelper.goBack();
			infoMode = false;
			infoOpened = false;
			moreMenuItem.setVisible(true);
			setTitle(savedTitle);
		}
	}
	
	/**
	 * Opens the info panel for any entry, not only the playing one, and records both titles for
	 * later restoring. Search is hidden, and the drawer is locked unless search is active or
	 * hideNav is set.
	 */
	private void showVideoInfoPanel(UltimateVideoEntry entry){
		savedTitle = getActionBarTitle();
		lastTitle = getActionBarTitle();
		videoInfoFragment = new VideoTabsFragment(entry);
		fragmentHelper.addFragment(videoInfoFragment, true);
		if(!searchActive && !hideNav){
			lockDrawer();
			hideSearch();
		}
		if(searchActive && searchMenuItem.isVisible()){
			hideSearch();
		}
		setTitle("Video infomation");
		infoOpened = true;
	}
	
	/**
	 * Pops the panel and restores the drawer and search under the same hideNav and searchActive
	 * rules as closing the player. The title is restored only if the full player is not open.
	 */
	private void hideInfoPanel(){
		if (videoInfoFragment != null && videoInfoFragment.isVisible()) {
			fragmentHelper.goBack();
			infoOpened = false;
			if(!playerOpen){
				setTitle(savedTitle);
			}
			if(!searchActive && !hideNav){
				unlockDrawer();
			}
			if(!hideNav){
				showSearch();
			}
		}
	}
	
	/**
	 * Only when the info fragment is visible, the new current video is broadcast so the fragment
	 * can refresh.
	 */
	private void reloadInfo(){
		if (videoInfoFragment != null && videoInfoFragment.isVisible()) {
			Intent intent = new Intent("anytube.intent.reload.info.root");
			intent.putExtra("videoObject", getCurrentVideo());
			sendBroadcast(intent);
		}
	}
	
	public ArrayList<UltimateVideoEntry> savedVideos = new ArrayList<UltimateVideoEntry>();
	/**
	 * Runs in the background. It replaces savedVideos with play history and indexes every entry by
	 * getAuthor() in videoById.
	 */
	private void loadSavedVideos() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				savedVideos = videoStore.getPlayHistory();
				for(UltimateVideoEntry entry: savedVideos){
					videoById.put(entry.getAuthor(), entry);
				}
			}
		}).start();
	}
	
	/**
	 * True only when the id is indexed and its likeCount is above 0. removeVideo sets likeCount to
	 * 0, so a removed video reads as not downloaded.
	 */
	public boolean isVideoDownloaded(String id){
		if(videoById.size() > 0) {
			UltimateVideoEntry entry = videoById.get(id);
			return entry != null && entry.getLikeCount() > 0;
		}
		return false;
	}
	
	/**
	 * Synchronized because background threads in loadSavedVideos and removeVideo write it while UI
	 * code reads it. Keyed by getAuthor().
	 */
	public Map<String, UltimateVideoEntry> videoById = Collections.synchronizedMap(new HashMap<String, UltimateVideoEntry>());
	
	/**
	 * Needs onCreateOptionsMenu to have run, since optionMenuItem is set there.
	 */
	public void setOptionVisible(boolean show){
		optionMenuItem.setVisible(show);
	}
}
