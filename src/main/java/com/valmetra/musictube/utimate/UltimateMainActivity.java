/*
 * The activity is the app's main screen. A side drawer lists account, collection and category
 * entries that swap reusable fragments into one container. A YouTube player panel switches between
 * a maximized player and a small floating window the user can drag. Broadcasts from other screens
 * arrive in one receiver, which drives the play queue, bookmarks, account actions and the
 * video-info screen. The shared queue (playList and currentIndex) and the flags playing,
 * searchActive, infoOpen and keepOpen decide how the player is laid out and what Back does.
 * onCreate must set up preferences and register the receiver before building the drawer and
 * restoring the saved account.
 */
package com.valmetra.musictube.utimate;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.OnQueryTextListener;
import android.support.v7.widget.SearchView.OnSuggestionListener;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.valmetra.musictube.ultimate.R;
import com.valmetra.musictube.utimate.auth.AuthConstants;
import com.valmetra.musictube.utimate.auth.TokenClient;
import com.valmetra.musictube.utimate.auth.YouTubeDataHelper;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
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
import com.valmetra.musictube.utimate.adapters.DialogVideoListAdapter;
import com.valmetra.musictube.utimate.adapters.DrawerExpandableAdapter;
import com.valmetra.musictube.utimate.adapters.SearchSuggestionAdapter;
import com.valmetra.musictube.utimate.model.ItemInfo;
import com.valmetra.musictube.utimate.model.KeyValue;
import com.valmetra.musictube.utimate.model.SongInfo;
import com.valmetra.musictube.utimate.storage.PlaylistRepository;
import com.valmetra.musictube.utimate.storage.VideoStore;
import com.valmetra.musictube.utimate.utils.AndroidUtils;
import com.valmetra.musictube.utimate.utils.PlaylistActions;
import com.valmetra.musictube.utimate.utils.TimeUtils;
import com.valmetra.musictube.utimate.youtube.helper.UltimateServicePlayerFloating;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself implements the click, touch, drawer, seek-bar and fullscreen callbacks.
 * Every view registers `this`, and each handler branches on the view or group that fired it.
 */
@SuppressLint({ "NewApi" })
public class UltimateMainActivity extends YouTubeFailureRecoveryActivity implements OnClickListener, OnTouchListener,
		OnItemClickListener, OnChildClickListener, OnGroupClickListener, OnSeekBarChangeListener,
		YouTubePlayer.OnFullscreenListener {

	// Drawer list view. Group positions 0, 1 and 2 follow the order of groupTitles, and
	// onChildClick switches on that position.
	private ExpandableListView groupListView;
	private DrawerExpandableAdapter groupAdapter;
	// Maps each group title to its child list. Lookups always go through groupTitles, because the
	// first group's title changes between "My Account" and the account name.
	private HashMap<String, List<KeyValue>> groupChildren;
	private List<String> groupTitles;

	// Created anew on every showVideoInfo call and null until then, so every use first checks for
	// null and visibility.
	private VideoTabsFragment videoInfoFragment;
	private BookmarkFragment favoritesFragment;
	private HistoryFragment historyFragment;
	private SearchFragment searchFragment;
	private PlaylistFragment playlistsFragment;
	private VideoListFragment2 categoryFragment;
	private VideoListFragment4 accountVideosFragment;
	private PlaylistFragment2 myPlaylistsFragment;
	private SubscriptionFragment subscriptionsFragment;
	// Runs all fragment swaps into the R.id.root container; built in initFragments.
	private FragmentTransactionHelper fragmentHelper;

	private SearchView mSearchView;
	private YouTubePlayerFragment extPlayerFragment;
	// Stays null until onInitializationSuccess stores the player, so most player calls check it
	// first.
	private YouTubePlayer ytPlayer;
	private PlaybackListener playbackListener;
	private PlayerStateListener stateListener;
	private TextView currentTimeText, totalTimeText;
	private SeekBar playerSeekBar, volumeSeekBar;
    
	// Step in milliseconds for the forward and back skip buttons: 15 * 1000 = 15000, i.e. fifteen
	// seconds per press.
	private static int seekStepMs = 15 * 1000;
	private Button playPauseButton, nextButton, backButton, next15Button, back15Button;
	private Button randomButton, repeatButton, favoriteButton, addPlaylistButton, listVideoButton, shareButton, ringtoneButton;
	private LinearLayout topLayout, bottomLayout, dragLayout, playerRootLayout;
	private ViewGroup rootLayout;
	private ProgressBar loadingBar;
	private ImageView maximizeButton, closeButton;
	private RelativeLayout playerLayout;
	private View backgroundView;

	// At ACTION_DOWN, holds the offset between the touch point and the floating player's left/top
	// margins, so the grab point stays under the finger during ACTION_MOVE.
	private int dragOffsetX;
	private int dragOffsetY;
	// Filled only by applyPlayerLayout and delayedPositionPlayer; onTouch reads its width and
	// height to clamp the drag.
	DisplayMetrics displayMetrics;

	private ActionBarDrawerToggle drawerToggle;

	private Context context;
	private InputMethodManager inputMethodManager;
	private DrawerLayout drawerLayout;
	private CharSequence savedTitle;
	private AudioManager audioManager;
	
	// libraryGroups holds "Favorites", "History" and "Playlists", which onChildClick matches by
	// exact key. categoryItems pairs each category name with its id.
	private ArrayList<KeyValue> libraryGroups, categoryItems;
	// The play queue. The item.clickplay broadcast replaces it wholesale, and the drag-sort drop
	// listener reorders it; currentIndex always indexes into it.
	private ArrayList<UltimateVideoEntry> playList = new ArrayList<UltimateVideoEntry>();
	private YouTubeDataHelper youTubeDataHelper;
	private AppPreferences appPrefs;
	private VideoStore videoStore;
	private PlaylistRepository playlistRepository;
	private MenuItem searchMenuItem, newMenuItem, optionMenuItem;
	// appVersion carries the semicolon-separated promotion data from the launch extras.
	// bannerAdUnit keeps the banner placement id once it is loaded.
	private String titleBeforePlayer = "", appVersion = "", bannerAdUnit = "";
	private String titleBeforeSearch = "";
	// Title to restore when the video-info screen closes; captured in showVideoInfo.
	String pendingTitle = "";
	private int currentIndex = 0;
	// searchActive: the search fragment was pushed by expanding the search item. playerReady gates
	// the progress updater. keepOpen stops Back and info-close from unlocking the drawer or
	// showing search again.
	private boolean searchActive = false, playerReady = false, keepOpen = false;
	// playing means the player is maximized, not that audio is running. playlistsSelected picks
	// which create-playlist dialog the "new" item opens.
	private boolean playing = false, playlistsSelected = false;

	// Paired by index with categoryIds. buildCategoryItems walks both arrays together, so they
	// must keep the same length and order.
	public String[] categoryNames = new String[] { "Autos & Vehicles",
			"Comedy", "Entertainment", "Film & Animation", "Music", "Gaming",
			"Howto & Style", "News & Politics", "People & Blogs",
			"Pets & Animals", "Science & Technology", "Sports",
			"Travel & Events", "Education" };

	// Index 4 pairs "Music" with "10"; that id string is what categoryFragment.loadVideos receives
	// when the item is tapped.
	public String[] categoryIds = new String[] { "2", "23", "24", "1", "10",
			"20", "26", "25", "22", "15", "28", "17", "19", "27" };

	// Created only when the ad preference is 0; otherwise it stays null.
	private StartAppAd startAppAd;

	// If no ad is ready, the method starts a load whose callback shows the ad and at once preloads
	// the next one. A failed load is ignored. If an ad is already ready, it is shown straight away
	// and a new load begins.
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

	/**** FACEBOOK ADS ****/

	private AdView facebookBanner;

	// The banner size comes from isLargeScreen. The view is added to ad_container only inside
	// onAdLoaded, so a failed load leaves the container empty.
	protected void loadFacebookBanner() {
		bannerAdUnit = getResources().getString(R.string.fb_ads_banner);
		facebookBanner = new AdView(this, bannerAdUnit,
				isLargeScreen() ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50);
		facebookBanner.setAdListener(new AdListener() {

			@Override
			public void onError(com.facebook.ads.Ad ad, AdError error) {
			}

			@Override
			public void onAdLoaded(com.facebook.ads.Ad ad) {
				LinearLayout adContent = (LinearLayout) findViewById(R.id.ad_container);
				adContent.addView(facebookBanner);
			}

			@Override
			public void onAdClicked(com.facebook.ads.Ad ad) {
			}
		});
		facebookBanner.loadAd();
	}

	public boolean isLargeScreen() {
		// Masks screenLayout down to its size bits; only large and xlarge layouts compare at or
		// above SCREENLAYOUT_SIZE_LARGE.
		return ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
	}

	InterstitialAd interstitialAd;

	// The interstitial shows itself as soon as it loads. On error it is destroyed and the message
	// is logged, so no retry happens.
	public void loadInterstitialAd() {
		final String id = getResources().getString(R.string.fb_ads_interstitial);
		interstitialAd = new InterstitialAd(this, id);
		interstitialAd.setAdListener(new InterstitialAdListener() {

			@Override
			public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
			}

			@Override
			public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {
			}

			@Override
			public void onError(com.facebook.ads.Ad ad, AdError error) {
				interstitialAd.destroy();
				Log.e("interstitialAd", "onError: " + error.getErrorMessage());
			}

			@Override
			public void onAdLoaded(com.facebook.ads.Ad ad) {
				interstitialAd.show();
			}

			@Override
			public void onAdClicked(com.facebook.ads.Ad ad) {
			}
		});
		interstitialAd.loadAd();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fragments are built anew below; saved ones, made with their entries, cannot be restored.
		super.onCreate(null);
		// The content view must be set before any findViewById call made by the setup methods
		// below.
		setContentView(R.layout.activity_main);
		context = this;

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		appPrefs = new AppPreferences(context);
		// Startup begins disconnected with no playing id. refreshAccessToken sets connected back
		// to true only after a successful refresh.
		appPrefs.setConnected(false);
		appPrefs.setIdPlaying("");

		youTubeDataHelper = new YouTubeDataHelper(this);
		// Registered before loadSavedAccount, because the token refresh that call may start ends
		// by broadcasting the login-success action, which this receiver handles.
		registerIntentFilters();
		setupActionBar();
		// Depends on appPrefs already existing: refreshGroupAdapter reads the login state to
		// decide the first group's title and children.
		setupExpandList();
		initFragments();
		playlistRepository = new PlaylistRepository(context);
		videoStore = new VideoStore(context);

		// Guarantees there is at least one local playlist by inserting "Quick list" when the
		// repository has none.
		if (playlistRepository.getLocalPlaylists().size() <= 0)
			playlistRepository.insert(new SongInfo(0, "Quick list", "", "", 0,
					""));

		// findPlayerViews must run before setupDragLayout, which reads playerRootLayout's layout
		// params. At this point dragWidth, dragHeight and the screen sizes are still 0, so the
		// floating panel starts with zero size and margins until applyPlayerLayout fills them in.
		findPlayerViews();
		setupDragLayout();
		setupVolume();
		// May rebuild the drawer: if either token is missing it signs out locally; otherwise it
		// starts a background refresh.
		loadSavedAccount();
		// Fixes the requested orientation to the current one; later, applyPlayerLayout releases it
		// through unlockOrientation.
		applyOrientation();

		// The ad preference chooses the network: 0 uses StartApp, 1 uses Facebook interstitial
		// plus banner, and any other value loads no ads.
		if (appPrefs.getAdmobEnable() == 0) { // startapp
			startAppAd = new StartAppAd(this);
			StartAppAd.init(
					this,
					this.getResources().getString(R.string.startapp_publisher_id),
					this.getResources().getString(R.string.startapp_app_id)); // id
																				// dev
																				// &
																				// app
			showStartAppAd();

		} else if (appPrefs.getAdmobEnable() == 1) { // facebook ads
			loadInterstitialAd();
			loadFacebookBanner();
		}

		// The "strVersionApp" extra is read before checkPromoUpdate, which parses it on a worker
		// thread.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			appVersion = extras.getString("strVersionApp");
		}

		// The first title is the first category name. categoryFragment is the last fragment that
		// initFragments passed through the helper.
		setTitle("Autos & Vehicles");
		checkPromoUpdate();

		if (!AndroidUtils.isNetworkConnected(this)) {
			Toast.makeText(context,
					"No Network Available. Please check your internet",
					Toast.LENGTH_SHORT).show();
		}

		// Stops the floating player service on launch; any failure is only printed.
		try {
			stopService(new Intent(this, UltimateServicePlayerFloating.class));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**** SEARCH AND OPTION MENU ****/

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The three menu items are stored in fields that other methods use, so those methods need
		// the menu to exist first.
		getMenuInflater().inflate(R.menu.main, menu);

		searchMenuItem = menu.findItem(R.id.action_search);
		newMenuItem = menu.findItem(R.id.action_new);
		optionMenuItem = menu.findItem(R.id.actionOption);

		mSearchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

		// The suggestions adapter's cursor must expose a "name" column; onSuggestionClick reads
		// it.
		final SearchSuggestionAdapter adapter = new SearchSuggestionAdapter(
				this);
		mSearchView.setSuggestionsAdapter(adapter);
		mSearchView.setOnQueryTextListener(new OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submitting sends the query to searchFragment and hides the keyboard. Returning
				// true tells SearchView the submit was handled.
				searchFragment.search(query);
				hideKeyboard();

				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Returning false leaves text changes to SearchView's default handling.
				return false;
			}
		});
		mSearchView.setOnSuggestionListener(new OnSuggestionListener() {
			@Override
			public boolean onSuggestionSelect(int position) {
				return false;
			}

			@Override
			public boolean onSuggestionClick(int position) {
				// The cursor may be null before any suggestions load. The click is then consumed
				// and does nothing.
				Cursor c = adapter.getCursor();
				if (c != null) {
					c.moveToPosition(position);
					String s = c.getString(c.getColumnIndex("name")).trim();
					searchFragment.search(s);
					hideKeyboard();
					// Passing false fills in the chosen text without firing onQueryTextSubmit,
					// which would run the search a second time.
					mSearchView.setQuery(s, false);
					mSearchView.clearFocus();
				}

				return true;
			}

		});
		MenuItemCompat
				.setOnActionExpandListener(
						searchMenuItem,
						new MenuItemCompat.OnActionExpandListener() {

							@Override
							public boolean onMenuItemActionExpand(MenuItem item) {
								// The search fragment is pushed only once: not while search is
								// active and not while it is already visible. The title saved here
								// is what onBackPressed restores when search closes.
								if (!searchActive
										&& searchFragment != null
										&& !searchFragment.isVisible()) {
									fragmentHelper.addFragment(searchFragment, true);
									titleBeforeSearch = getActionBarTitle();
									lockDrawer();
									setTitle("Search");
									drawerLayout.closeDrawers();
									newMenuItem.setVisible(false);
									searchActive = true;
									setOptionVisible(true);
								}
								return true;
							}

							@Override
							public boolean onMenuItemActionCollapse(MenuItem item) {
								// Collapsing is always allowed; the search state is reset in
								// onBackPressed, not here.
								return true;
							}
						});
		// Both items start hidden. Drawer choices, search and the player turn them on or off
		// later.
		newMenuItem.setVisible(false);
		optionMenuItem.setVisible(false);

		return super.onCreateOptionsMenu(menu);
	}

	// getCurrentFocus may return null; the resulting exception is swallowed, so the keyboard
	// simply stays as it is.
	public void hideKeyboard() {
		try {
			if (inputMethodManager != null && inputMethodManager.isActive()) {
				inputMethodManager.hideSoftInputFromWindow(
						getCurrentFocus().getWindowToken(), 0);
			}
		} catch (Exception ex) {
			// ignore
		}
	}

	public void hideSearch() {
		// Collapses before hiding, so an expanded search view does not stay open under a hidden
		// item.
		searchMenuItem.collapseActionView();
		searchMenuItem.setVisible(false);
		mSearchView.setVisibility(View.GONE);
	}

	public void showSearch() {
		searchMenuItem.collapseActionView();
		searchMenuItem.setVisible(true);
		mSearchView.setVisibility(View.VISIBLE);
	}

	public void setActionTitle(String title) {
		// Collapses search first, so the new title is not left behind an expanded search field.
		searchMenuItem.collapseActionView();
		setTitle(title);
	}

	public void showNewButton() {
		newMenuItem.setVisible(true);
	}

	public void hideNewButton() {
		newMenuItem.setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (drawerToggle.onOptionsItemSelected(item)) {
			// The drawer toggle gets first chance at the item; when it opens or closes the drawer,
			// nothing else runs.
			return true;
		}

		switch (item.getItemId()) {
		// When lockDrawer has turned off the drawer indicator, home shows as an up arrow, and
		// tapping it acts like Back.
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_new:
			// Local playlist screens create a local playlist. The account playlist screen creates
			// a YouTube playlist with a privacy choice.
			if (playlistsSelected) {
				PlaylistActions.showCreatePlaylistDialog(context, playlistRepository);
			} else {
				PlaylistActions.showCreatePlaylistWithPrivacyDialog(context, youTubeDataHelper);
			}
			break;
		case R.id.actionOption:
			// The options dialog applies only while searchFragment is on screen.
			if (searchFragment != null && searchFragment.isVisible()) {
				searchFragment.showOptionsDialog();
				hideKeyboard();
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**** ACTION BAR ****/

	private void setupActionBar() {
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.color.pink_color_app));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		savedTitle = getTitle();
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The open and close callbacks are empty; the toggle is used only for the indicator and
		// drawer sync.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
				R.drawable.ic_drawer, R.string.app_name, R.string.app_name) {

			@Override
			public void onDrawerClosed(View view) {

			}

			@Override
			public void onDrawerOpened(View view) {

			}
		};

		drawerLayout.setDrawerListener(drawerToggle);
	}

	public void lockDrawer() {
		// With the indicator off, home shows the up arrow that onOptionsItemSelected routes to
		// onBackPressed. The lock mode value is passed as given.
		drawerToggle.setDrawerIndicatorEnabled(false);
		drawerLayout.setDrawerLockMode(8);
	}

	public void unlockDrawer() {
		drawerToggle.setDrawerIndicatorEnabled(true);
		// Restores the indicator and lets the drawer be swiped again.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	@Override
	public void setTitle(CharSequence actionBarTitle) {
		// Stores the plain title and shows it in white through an HTML font tag. Html.fromHtml
		// removes the tag, so getActionBarTitle returns the plain text that Back and the receiver
		// compare against.
		savedTitle = actionBarTitle;
		getSupportActionBar().setTitle(
				Html.fromHtml("<font color='#FFFFFF'>" + actionBarTitle
						+ "</font>"));
	}

	public String getActionBarTitle() {
		// Converts the displayed Spanned back to plain text, for example "Search" or "Video
		// infomation".
		return getSupportActionBar().getTitle().toString();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The toggle's indicator is synced only after the activity state is restored.
		drawerToggle.syncState();
	}

	/**** ACTION BAR SIDE DRAWER ****/

	private void setupExpandList() {
		groupListView = (ExpandableListView) findViewById(R.id.expandListview);
		groupListView.setOnChildClickListener(this);
		groupListView.setOnGroupClickListener(this);

		loadingBar = (ProgressBar) findViewById(R.id.progressMain);
		// The main loading bar starts hidden. The start/end account broadcasts show and hide it.
		loadingBar.setVisibility(View.GONE);

		initGroupMap();
	}

	private void initGroupMap() {
		groupChildren = new HashMap<String, List<KeyValue>>();
		// The map must exist before buildGroups, whose refreshGroupAdapter call fills it.
		buildGroups();
	}

	private void buildGroups() {
		// The keys here must match the strings compared in onChildClick case 1.
		libraryGroups = new ArrayList<KeyValue>();
		libraryGroups.add(new KeyValue("Favorites", ""));
		libraryGroups.add(new KeyValue("History", ""));
		libraryGroups.add(new KeyValue("Playlists", ""));

		buildCategoryItems();
		refreshGroupAdapter();
	}

	private ArrayList<KeyValue> loginItems() {
		// The single logged-out child. While logged out, any tap in group 0 starts sign-in,
		// whatever the key.
		ArrayList<KeyValue> loginItems = new ArrayList<KeyValue>();
		loginItems.add(new KeyValue("Login Youtube", ""));
		return loginItems;
	}

	private ArrayList<KeyValue> accountItems() {
		// Shown under group 0 when logged in. Each key is matched by exact string in onChildClick,
		// so renaming one requires the matching comparison to change too.
		ArrayList<KeyValue> items = new ArrayList<KeyValue>();
		items.add(new KeyValue("What To Watch", ""));
		items.add(new KeyValue("Watch Later", ""));
		items.add(new KeyValue("Uploaded", ""));
		items.add(new KeyValue("Liked Videos", ""));
		items.add(new KeyValue("History", ""));
		items.add(new KeyValue("My Playlists", ""));
		items.add(new KeyValue("Subscriptions", ""));
		items.add(new KeyValue("Logout", ""));
		return items;
	}

	private void buildCategoryItems() {
		categoryItems = new ArrayList<KeyValue>();
		// Walks both category arrays by the same index, producing pairs such as key "Comedy" with
		// value "23".
		for (int i = 0; i < categoryNames.length; ++i) {
			KeyValue item = new KeyValue();
			item.setKey(categoryNames[i]);
			item.setValue(categoryIds[i]);
			categoryItems.add(item);
		}
	}

	private void refreshGroupAdapter() {
		// Titles and the adapter are rebuilt on every call, so login and logout update the drawer
		// just by calling this again.
		groupTitles = new ArrayList<String>();

		// Group 0's title is "My Account" when logged out and the account name when logged in; its
		// children switch the same way below.
		if (!appPrefs.isLoggedIn())
			groupTitles.add("My Account");
		else
			groupTitles.add(appPrefs.getAccountName());

		groupTitles.add("My Collection");
		groupTitles.add("Category");

		if (!appPrefs.isLoggedIn())
			groupChildren.put(groupTitles.get(0), loginItems());
		else
			groupChildren.put(groupTitles.get(0), accountItems());

		groupChildren.put(groupTitles.get(1), libraryGroups);
		groupChildren.put(groupTitles.get(2), categoryItems);

		groupAdapter = new DrawerExpandableAdapter(context, groupTitles,
				groupChildren);
		groupListView.setAdapter(groupAdapter);
		// No group arrows are drawn, and together with onGroupClick consuming clicks, every group
		// stays expanded.
		groupListView.setGroupIndicator(null);
		// Expands every group so all children are visible at once.
		for (int i = 0; i < groupTitles.size(); i++) {
			groupListView.expandGroup(i);
		}

	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		switch (groupPosition) {
		case 0:
			// The child is looked up through the current group title, since group 0's title varies
			// with the login state.
			KeyValue itemChild = groupChildren.get(groupTitles.get(groupPosition)).get(childPosition);
			drawerLayout.closeDrawers();
			if (appPrefs.isLoggedIn()) {
				if (itemChild.getKey().toString().equals("What To Watch")) {
					// Each account video list reuses the same fragment and reloads it by name,
					// starting from 0.
					fragmentHelper.replaceFragment(accountVideosFragment, false);
					accountVideosFragment.loadCategory("What To Watch", 0);
					setTitle("What To Watch");
					newMenuItem.setVisible(false);

				} else if (itemChild.getKey().toString().equals("Watch Later")) {
					fragmentHelper.replaceFragment(accountVideosFragment, false);
					accountVideosFragment.loadCategory("Watch Later", 0);
					setTitle("Watch Later");
					newMenuItem.setVisible(false);
				} else if (itemChild.getKey().toString().equals("Uploaded")) {

					fragmentHelper.replaceFragment(accountVideosFragment, false);
					accountVideosFragment.loadCategory("Uploaded", 0);
					setTitle("Uploaded");
					newMenuItem.setVisible(false);
				} else if (itemChild.getKey().toString().equals("Liked Videos")) {
					fragmentHelper.replaceFragment(accountVideosFragment, false);
					accountVideosFragment.loadCategory("Liked Videos", 0);
					setTitle("Liked Videos");
					newMenuItem.setVisible(false);
				} else if (itemChild.getKey().toString().equals("Favorites")) {
					fragmentHelper.replaceFragment(accountVideosFragment, false);
					accountVideosFragment.loadCategory("Favorites", 0);
					setTitle("Favorites");
					newMenuItem.setVisible(false);
				} else if (itemChild.getKey().toString().equals("History")) {
					fragmentHelper.replaceFragment(accountVideosFragment, false);
					accountVideosFragment.loadCategory("History", 0);
					setTitle("History");
					newMenuItem.setVisible(false);
				} else if (itemChild.getKey().toString().equals("My Playlists")) {
					fragmentHelper.replaceFragment(myPlaylistsFragment, false);
					myPlaylistsFragment.loadPlaylists();
					setTitle("My Playlists");
					newMenuItem.setVisible(true);
					// Cleared so the "new" item creates a YouTube playlist rather than a local
					// one.
					playlistsSelected = false;
				} else if (itemChild.getKey().toString().equals("Subscriptions")) {
					fragmentHelper.replaceFragment(subscriptionsFragment, false);
					subscriptionsFragment.loadSubscriptions();
					setTitle("Subscriptions");
					newMenuItem.setVisible(false);
				} else if (itemChild.getKey().toString().equals("Logout")) {
					// Logout asks for confirmation first; the revoke and local sign-out run only
					// on "yes".
					confirmLogout();
				}
			} else {
				// Logged out: the only child is the login entry, so any tap opens the OAuth flow.
				startSignIn();
			}
			break;

		case 1:
			KeyValue favItem = groupChildren.get(groupTitles.get(groupPosition)).get(childPosition);
			drawerLayout.closeDrawers();
			if (favItem.getKey().toString().equals("Favorites")) {
				fragmentHelper.replaceFragment(favoritesFragment, false);
				favoritesFragment.loadBookmarks(0);
				setTitle("Favorites");
				newMenuItem.setVisible(false);

			} else if (favItem.getKey().toString().equals("History")) {
				fragmentHelper.replaceFragment(historyFragment, false);
				historyFragment.loadHistory(0);
				setTitle("History");
				newMenuItem.setVisible(false);
			} else if (favItem.getKey().toString().equals("Playlists")) {
				fragmentHelper.replaceFragment(playlistsFragment, false);
				setTitle("Playlists");
				newMenuItem.setVisible(true);
				// Set so the "new" item creates a local playlist.
				playlistsSelected = true;
			}
			break;

		case 2:
			KeyValue categoryItem = groupChildren.get(groupTitles.get(groupPosition)).get(childPosition);
			drawerLayout.closeDrawers();
			fragmentHelper.replaceFragment(categoryFragment, false);
			// The value is the category id string taken from categoryIds.
			categoryFragment.loadVideos(categoryItem.getValue());
			newMenuItem.setVisible(false);
			setTitle(categoryItem.getKey());
			break;

		}

		return false;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {

		// Consuming every group click keeps groups from collapsing.
		return true;
	}

	/*************************************************************************************************/

	/**** FRAGMENT CONTROLLER ****/

	public void initFragments() {
		// Every fragment is created once here and reused by the drawer for the life of the
		// activity.
		categoryFragment = new VideoListFragment2();
		favoritesFragment = new BookmarkFragment();
		historyFragment = new HistoryFragment();
		searchFragment = new SearchFragment();
		playlistsFragment = new PlaylistFragment();
		accountVideosFragment = new VideoListFragment4();
		myPlaylistsFragment = new PlaylistFragment2();
		subscriptionsFragment = new SubscriptionFragment();

		// Each fragment passes through the helper in turn, ending with categoryFragment.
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

	/*************************************************************************************************/

	public void setKeepOpen(boolean b) {
		// When set, Back and closing the info screen leave the drawer locked and the search item
		// hidden.
		keepOpen = b;
	}

	/**** BACK BUTTON HANDLER ****/

	@Override
	public void onBackPressed() {
		if (playing) {
			// While keepOpen is set, the drawer and search stay as they were before the player
			// opened.
			if (!searchActive && !keepOpen) {
				unlockDrawer();
			}
			if (!keepOpen)
				showSearch();
			// These two screens show the create button, so it is shown again when returning to
			// them.
			if (titleBeforePlayer.equals("Playlists")
					|| titleBeforePlayer.equals("My Playlists"))
				newMenuItem.setVisible(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			setTitle(titleBeforePlayer);
			if (searchFragment != null && searchFragment.isVisible()
					&& searchFragment.getInDetail()) {
				setOptionVisible(true);
			}
			// Clearing playing before applyPlayerLayout shrinks the player to the floating window
			// instead of keeping it maximized.
			playing = false;
			applyPlayerLayout();

			if (ytPlayer != null) {
				// Minimizing also pauses playback, clears the stored playing id and broadcasts
				// play.started so other screens refresh their playing marker.
				ytPlayer.pause();
				appPrefs.setIdPlaying("");
				sendBroadcast(new Intent("anytube.intent.play.started"));
			}

		} else if (infoOpen) {
			// Pops the info screen but keeps the player state, and the title when the player is
			// maximized.
			closeVideoInfoKeepState();
		} else if (returnFromInfo) {
			playing = true;
			applyPlayerLayout();
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			closeVideoInfo();
		} else if (searchFragment.handleBackPressed() && playlistsFragment.handleBack()
				&& myPlaylistsFragment.handleBack() && subscriptionsFragment.handleBack()) {
			// Active search closes by popping its fragment and restoring the title saved when it
			// opened.
			if (searchActive) {
				unlockDrawer();
				fragmentHelper.goBack();
				setTitle(titleBeforeSearch);
				if (titleBeforeSearch.equals("Playlists")
						|| titleBeforeSearch.equals("My Playlists"))
					newMenuItem.setVisible(true);
				searchActive = false;
			} else {
				// At the root, Back asks before finishing.
				confirmExit();
			}
		}
	}

	/*************************************************************************************************/

	private BroadcastReceiver intentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("anytube.intent.item.clickplay")) {
				playerLayout.setVisibility(View.VISIBLE);

				// The sender supplies the whole queue and the tapped position. This method
				// replaces playList, then rebroadcasts play.this, so queue taps and list taps
				// share one play path.
				playList = intent.getParcelableArrayListExtra("listPlay");
				currentIndex = intent.getIntExtra("this.Position", 0);

				Intent iPlay = new Intent("anytube.intent.play.this");
				iPlay.putExtra("this.Position", currentIndex);
				sendBroadcast(iPlay);

				playing = true;
				getSupportActionBar().setDisplayShowHomeEnabled(false);
				lockDrawer();
				hideSearch();
				// The title is saved only when it is not the info screen's title, so closing the
				// player returns to the screen that came before. The string must match the one set
				// in showVideoInfo exactly.
				if (!infoOpen && !getActionBarTitle().equals("Video infomation"))
					titleBeforePlayer = getActionBarTitle();
				applyPlayerLayout();
				closeVideoInfo();

			} else if ("anytube.intent.play.this".equals(action)) {
				// The index is always updated. Playback starts only when the player is
				// initialized.
				currentIndex = intent.getIntExtra("this.Position", 0);
				if (ytPlayer != null) {
					playIndex(currentIndex);
				}
			} else if ("anytube.intent.removed.bookmark".equals(action)) {
				updateFavoriteButton();
			} else if ("anytube.intent.added.bookmark".equals(action)) {
				updateFavoriteButton();
			} else if ("anytube.intent.add.video.account".equals(action)) {
				// With an account, this opens the YouTube playlist picker using the cached
				// playlists. Without one, it keeps the video and starts sign-in;
				// loadYouTubePlaylists then opens the picker once login succeeds.
				pendingVideo = intent
						.getParcelableExtra("videoObject");
				if (appPrefs.isLoggedIn())
					PlaylistActions.showPlaylistPicker(context, pendingVideo,
							youTubeDataHelper, playlists);
				else {
					pendingAddVideo = true;
					startSignIn();
				}
			} else if ("anytube.intent.start.video.account".equals(action)) {
				// The start, end and reload broadcasts only show or hide the main loading bar.
				loadingBar.setVisibility(View.VISIBLE);
			} else if ("anytube.intent.end.video.account".equals(action)) {
				loadingBar.setVisibility(View.GONE);
			} else if ("anytube.intent.reload.video.account".equals(action)) {
				loadingBar.setVisibility(View.GONE);
			} else if (action.equals("anytube.intent.remove.video.account")) {
				UltimateVideoEntry entry = intent
						.getParcelableExtra("videoObject");
				PlaylistActions.confirmDeleteVideo(context, youTubeDataHelper, entry);
			} else if (AuthConstants.loginSuccessAction.equals(action)) {
				// Login success rebuilds the drawer and fetches the account's playlists.
				onAccountSignedIn();
			} else if ("anytube.intent.signin.account".equals(action)) {
				startSignIn();
			} else if ("anytube.intent.view.video.info".equals(action)) {
				UltimateVideoEntry entry = intent
						.getParcelableExtra("videoObject");
				// Opens the info screen for the video carried in the extra.
				showVideoInfo(entry);
			} else if ("anytube.intent.reload.youtube.playlist".equals(action)) {
				loadYouTubePlaylists(youTubeDataHelper);
			}
		}
	};

	private void registerIntentFilters() {
		// Every action the receiver checks is listed here; the receiver is removed in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("anytube.intent.item.clickplay");
		filter.addAction("anytube.intent.play.this");
		filter.addAction("anytube.intent.removed.bookmark");
		filter.addAction("anytube.intent.added.bookmark");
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
		registerReceiver(intentReceiver, filter);
	}

	// Opens the promotion screen once for each new version code passed in the launch extras
	private void checkPromoUpdate() {
		// Runs on a worker thread. It expects at least five ';' fields with an integer first. For
		// "12;a.b;Name;Text;img", the code is 12; if the stored check version is not 12, it stores
		// 12 and opens the marketing activity with the other four fields. A later launch with 12
		// does nothing, and a code of 0 never opens it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!TextUtils.isEmpty(appVersion)) {
					String[] arstr = appVersion.split(";");

					int codeVersion = Integer.parseInt(arstr[0]);
					String packageNew = arstr[1];
					String nameApp = arstr[2];
					String description = arstr[3];
					String linkImage = arstr[4];

					if (codeVersion != 0
							&& appPrefs.getCheckVersionApp() != codeVersion) {
						appPrefs.setCheckVersionApp(codeVersion);
						Intent intent = new Intent(UltimateMainActivity.this,
								UltimateMarkettingActivity.class);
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

	@Override
	protected void onDestroy() {
		// Destroys the banner and unregisters the receiver. unregisterReceiver throws for a
		// receiver that is not registered, which the catch absorbs. The playing id is cleared so
		// no stale id remains.
		super.onDestroy();
		if (facebookBanner != null) {
			facebookBanner.destroy();
		}

		try {
			unregisterReceiver(intentReceiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		appPrefs.setIdPlaying("");
	}

	/*************************************************************************************************/

	/**** EXTERNAL PLAYER FRAGMENT ****/

	private void findPlayerViews() {
		// The listeners are created before initialize, so they exist when onInitializationSuccess
		// attaches them.
		stateListener = new PlayerStateListener();
		playbackListener = new PlaybackListener();

		playerSeekBar = (SeekBar) findViewById(R.id.sbPlayer);
		playerSeekBar.setOnSeekBarChangeListener(this);

		currentTimeText = (TextView) findViewById(R.id.tvCurrentTime);
		totalTimeText = (TextView) findViewById(R.id.tvTotalTime);
		currentTimeText.setText("00:00");
		totalTimeText.setText("00:00");

		extPlayerFragment = (YouTubePlayerFragment) getFragmentManager()
				.findFragmentById(R.id.youtube_player_fragment);
		// Initializes with the developer key from preferences; the activity receives the result in
		// onInitializationSuccess.
		extPlayerFragment.initialize(appPrefs.getDeveloperKey(), this);

		nextButton = (Button) findViewById(R.id.btNext);
		backButton = (Button) findViewById(R.id.btBack);
		playPauseButton = (Button) findViewById(R.id.btPlayPause);
		next15Button = (Button) findViewById(R.id.btNext15);
		back15Button = (Button) findViewById(R.id.btBack15);
		repeatButton = (Button) findViewById(R.id.btRepeat);
		randomButton = (Button) findViewById(R.id.btRandom);
		shareButton = (Button) findViewById(R.id.btShare);
		favoriteButton = (Button) findViewById(R.id.btFavorite);
		ringtoneButton = (Button) findViewById(R.id.btRingTone);
		addPlaylistButton = (Button) findViewById(R.id.btAddPlaylist);
		listVideoButton = (Button) findViewById(R.id.btListVideo);
		backgroundView = findViewById(R.id.viewBG);

		nextButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		playPauseButton.setOnClickListener(this);
		next15Button.setOnClickListener(this);
		back15Button.setOnClickListener(this);
		repeatButton.setOnClickListener(this);
		randomButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		favoriteButton.setOnClickListener(this);
		ringtoneButton.setOnClickListener(this);
		addPlaylistButton.setOnClickListener(this);
		listVideoButton.setOnClickListener(this);
		backgroundView.setOnClickListener(this);

		dragLayout = (LinearLayout) findViewById(R.id.layout_dragview);
		bottomLayout = (LinearLayout) findViewById(R.id.layout_bottom);
		topLayout = (LinearLayout) findViewById(R.id.layout_top);
		playerLayout = (RelativeLayout) findViewById(R.id.layout_include_player);
		playerRootLayout = (LinearLayout) findViewById(R.id.layout_root_player);
		// The floating panel root takes clicks here and drag touches in setupDragLayout.
		playerRootLayout.setOnClickListener(this);
		maximizeButton = (ImageView) findViewById(R.id.img_maximum);
		closeButton = (ImageView) findViewById(R.id.img_closes);
		maximizeButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
	}

	/*************************************************************************************************/

	/**** DRAG DROP VIEW ****/

	int dragWidth = 0, dragHeight = 0, scrollCount = 0;
	int screenHeight = 0, screenWidth = 0;

	private void setupDragLayout() {
		// Applies the current drag size and screen margins, which are 0 when called from onCreate,
		// and makes the panel draggable through onTouch.
		rootLayout = (ViewGroup) findViewById(R.id.rootLayout);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) playerRootLayout
				.getLayoutParams();
		lp.height = dragHeight;
		lp.width = dragWidth;
		lp.setMargins(screenWidth, screenHeight, 0, 0);
		playerRootLayout.setLayoutParams(lp);
		playerRootLayout.setOnTouchListener(this);
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
		// The player is stored and its listeners attached only on a fresh, non-restored
		// initialization. The fullscreen flag values are passed as given.
		if (!wasRestored) {
			ytPlayer = player;

			player.addFullscreenControlFlag(8);

			player.setPlayerStateChangeListener(stateListener);
			player.setPlaybackEventListener(playbackListener);
			player.setOnFullscreenListener(this);
			player.setFullscreenControlFlags(player.getFullscreenControlFlags() | 2);
		}
	}

	@Override
	protected YouTubePlayer.Provider getPlayer() {
		// Gives the base recovery activity the player provider to retry initialization with.
		return extPlayerFragment;
	}

	private void playPrevious() {
		// Shuffle picks any index in [0, size-1]. Otherwise the index steps back by one and
		// playIndex wraps -1 to the last item.
		if (appPrefs.isShuffle()) {
			currentIndex = randomIndex(0, playList.size() - 1);
		} else {
			currentIndex = currentIndex - 1;
		}
		playIndex(currentIndex);
	}

	private void playNext() {
		// Shuffle picks any index in [0, size-1]. Otherwise the index steps forward by one and
		// playIndex wraps past the end to 0.
		if (appPrefs.isShuffle()) {
			currentIndex = randomIndex(0, playList.size() - 1);
		} else {
			currentIndex = currentIndex + 1;
		}
		playIndex(currentIndex);
	}

	private void seekForward() {
		if (ytPlayer != null)
			ytPlayer.seekToMillis(ytPlayer.getCurrentTimeMillis() + seekStepMs);
	}

	private void seekBack() {
		if (ytPlayer != null)
			ytPlayer.seekToMillis(ytPlayer.getCurrentTimeMillis() - seekStepMs);
	}

	private void playIndex(int index) {
		// Wraps at both ends: with 5 entries, index 5 becomes 0 and -1 becomes 4.
		if (index >= playList.size()) {
			index = 0;
		} else if (index < 0) {
			index = playList.size() - 1;
		}
		currentIndex = index;
		playerReady = false;
		// The entry's getAuthor() value is what loadVideo receives as the id; onLoading stores the
		// same value as the playing id.
		String id = playList.get(index).getAuthor();
		if (ytPlayer != null) {
			ytPlayer.loadVideo(id);
			// playerReady is set as soon as the load is requested; onStopped, onPaused and onError
			// clear it again.
			playerReady = true;
		}
		if (!AndroidUtils.isNetworkConnected(this)) {
			Toast.makeText(context,
					"No Network Available. Please check your internet",
					Toast.LENGTH_SHORT).show();
		}
	}

	int retryCount = 0;
	final Handler handler = new Handler();

	// Posts a runnable that reposts itself every second while the player exists, playerReady is
	// true and the position has not passed the duration. Each tick moves the seek bar and the time
	// label. Once playerReady is false nothing is reposted, so the updates stop until the next
	// onPlaying.
	private void startProgressUpdates() {
		try {
			handler.postDelayed(new Runnable() {
				public void run() {
					if (ytPlayer != null && playerReady) {
						if (ytPlayer.getCurrentTimeMillis() <= ytPlayer.getDurationMillis()) {
							handler.postDelayed(this, 1000);
							playerSeekBar.setProgress(ytPlayer.getCurrentTimeMillis());
							currentTimeText.setText(TimeUtils.formatMillis(ytPlayer.getCurrentTimeMillis()));
						} else {
							handler.removeCallbacks(this);
							ytPlayer.pause();
						}
					}
				};
			}, 1000);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	int loadCount = 0;

	private int randomIndex(int min, int max) {
		// Inclusive on both ends: min 0, max 4 gives nextInt(5), a value from 0 to 4.
		Random rand = new Random();
		return rand.nextInt((max - min) + 1) + min;
	}

	public UltimateVideoEntry currentVideo() {
		// Returns a fresh empty entry when the queue is empty or the player is absent, so callers
		// always get a non-null entry.
		UltimateVideoEntry empty = new UltimateVideoEntry();
		if (playList.size() > 0 && ytPlayer != null) {
			return playList.get(currentIndex);
		}
		return empty;
	}

	public void saveCurrentVideo() {
		// The entry's rating carries the play-order counter. Existing ids get their history
		// updated and new ones are saved. The counter is then incremented, so each start gets a
		// higher order.
		currentVideo().setRating(appPrefs.getPlayOrder());
		if (videoStore.existsByYoutubeId(currentVideo().getAuthor()))
			videoStore.updateHistory(currentVideo());
		else
			videoStore.save(currentVideo());
		appPrefs.setPlayOrder((appPrefs.getPlayOrder() + 1));
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Seeks only when the user releases the thumb. Progress is in milliseconds because
		// onPlaying sets the bar's max to the duration.
		switch (seekBar.getId()) {
		case R.id.sbPlayer:
			ytPlayer.seekToMillis(seekBar.getProgress());
			break;
		}
	}

	@Override
	public void onClick(View view) {
		// All player buttons and the floating panel's maximize and close icons are handled here,
		// by view id.
		switch (view.getId()) {
		case R.id.btPlayPause:
			togglePlayPause();
			break;
		case R.id.btNext:
			playNext();
			break;
		case R.id.btBack:
			playPrevious();
			break;
		case R.id.btNext15:
			seekForward();
			break;
		case R.id.btBack15:
			seekBack();
			break;
		case R.id.btListVideo:
			showQueueDialog();
			// The drag hint toast appears once per activity instance.
			if (!hintShown) {
				AndroidUtils.showToast(context, "Drag item to Change Order");
				hintShown = true;
			}
			break;
		case R.id.btRepeat:
			cycleRepeat();
			break;
		case R.id.btRandom:
			toggleShuffle();
			break;
		case R.id.btAddPlaylist:
			showAddToPlaylistDialog(currentVideo(), videoStore);
			break;
		case R.id.img_closes:
			// Closing hides the whole player panel, pauses playback, clears the playing id and
			// broadcasts play.started.
			playing = false;
			playerLayout.setVisibility(View.GONE);
			if (ytPlayer != null) {
				ytPlayer.pause();
				appPrefs.setIdPlaying("");
				sendBroadcast(new Intent("anytube.intent.play.started"));
			}
			break;
		case R.id.btShare:
			PlaylistActions.shareVideo(context, currentVideo());
			break;
		case R.id.btFavorite:
			PlaylistActions.toggleFavorite(context, currentVideo());
			break;
		case R.id.btRingTone:
			PlaylistActions.openSongSearch(context);
			break;
		case R.id.img_maximum:
			// Maximizes the current video without changing the queue, following the same steps as
			// the item.clickplay branch. The title comes from the entry's getVideoId().
			playing = true;
			newMenuItem.setVisible(false);
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			lockDrawer();
			hideSearch();
			if (!infoOpen
					&& !getActionBarTitle().equals("Video infomation"))
				titleBeforePlayer = getActionBarTitle();
			closeVideoInfo();
			applyPlayerLayout();
			setTitle(currentVideo().getVideoId());
			break;
		}
	}

	// Option 0 adds to a local playlist through the video store. Option 1 adds to a YouTube
	// playlist when logged in; otherwise it keeps the entry and starts sign-in, and the picker
	// opens after login.
	public void showAddToPlaylistDialog(final UltimateVideoEntry entry,
			final VideoStore store) {
		final CharSequence[] items = { "Add to Playlists",
				"Add to Youtube Playlist" };
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Choose Playlist");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					PlaylistActions.showPlaylistChooser(context,
							currentVideo(), store);
					break;
				case 1:
					if (appPrefs.isLoggedIn()) {
						PlaylistActions.showPlaylistPicker(context,
								entry, youTubeDataHelper, playlists);
					} else {
						pendingVideo = entry;
						pendingAddVideo = true;
						startSignIn();
					}
					break;
				}
			}
		});
		builder.setNegativeButton("Cancel", null);
		AlertDialog alert = builder.create();
		alert.show();
	}

	// Created only when showQueueDialog has a non-empty queue; the drop listener and scroll
	// profile read it.
	DialogVideoListAdapter listAdapter;
	// Lets onLoading move the highlight in the open queue dialog to the new current video.
	private boolean queueDialogOpen = false;

	private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
		@Override
		public void drop(int fromPosition, int toPosition) {
			// Remembers the playing id, moves the row, adopts the adapter's list as the queue and
			// finds the id again. With A, B, C playing B at index 1, dragging B to 0 gives B, A, C
			// with currentIndex 0.
			if (fromPosition != toPosition) {
				String playing = currentVideo().getAuthor();
				listAdapter.moveVideo(fromPosition, toPosition);
				playList = listAdapter.getVideos();
				currentIndex = listAdapter.indexOfVideo(playing);
			}
		}
	};

	private void showQueueDialog() {
		// The list and its close button are wired only when the queue has entries. Rows start
		// dragging on long press.
		View view = getLayoutInflater().inflate(R.layout.dialog_list_play,
				null);
		final Dialog dialog = new Dialog(this, R.style.CustomDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setContentView(view);

		DragSortListView resultsList = (DragSortListView) dialog
				.findViewById(R.id.lvVideos);

		DragSortController controller = new DragSortController(resultsList);
		controller.setSortEnabled(true);
		controller.setDragInitMode(DragSortController.ON_LONG_PRESS);
		resultsList.setDragEnabled(true);
		resultsList.setFloatViewManager(controller);
		resultsList.setOnTouchListener(controller);
		resultsList.setDropListener(dropListener);
		resultsList.setDragScrollProfile(scrollProfile);

		ImageView closeButton = (ImageView) dialog.findViewById(R.id.img_close);
		queueDialogOpen = true;

		if (playList.size() > 0) {
			listAdapter = new DialogVideoListAdapter(context);
			resultsList.setAdapter(listAdapter);
			listAdapter.setVideos(playList);
			// Highlights the row whose id matches the current video.
			listAdapter.setHighlightId(currentVideo().getAuthor());
			resultsList
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long rowId) {
							// A row tap broadcasts play.this with the row position, so playback
							// goes through the receiver just like a list tap.
							Intent intent = new Intent(
									"anytube.intent.play.this");
							intent.putExtra("this.Position", position);
							sendBroadcast(intent);
							dialog.dismiss();
							queueDialogOpen = false;
						}
					});
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					queueDialogOpen = false;
				}
			});
		}
		// The dialog window type is set to TYPE_SYSTEM_ALERT before it is shown.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
	}

	DragSortListView.DragScrollProfile scrollProfile = new DragSortListView.DragScrollProfile() {
		@Override
		public float getSpeed(float w, long t) {
			// Above 0.8 the speed is the item count divided by 0.001: 20 rows give 20000.
			// Otherwise it is 10 times the value: 0.5 gives 5.
			if (w > 0.8f) {
				return listAdapter.getCount() / 0.001f;
			} else {
				return 10.0f * w;
			}
		}
	};

	boolean hintShown = false;

	// Switches playback and the button icon together. onPlaying and onPaused also set the icon, so
	// it stays right when the player changes state by itself.
	private void togglePlayPause() {
		if (ytPlayer != null) {
			if (ytPlayer.isPlaying()) {
				ytPlayer.pause();
				playPauseButton
						.setBackgroundResource(R.drawable.selector_ic_play);
			} else {
				ytPlayer.play();
				playPauseButton
						.setBackgroundResource(R.drawable.icon_selector_ic_pause);
			}
		}
	}

	private void resetPlayButton() {
		playPauseButton.setBackgroundResource(R.drawable.selector_ic_play);
	}

	private void cycleRepeat() {
		// Cycles 0 → 1 → 2 → 0. onVideoEnded replays the same item only in mode 1, and
		// updateRepeatShuffleUi maps 2, 1 and other values to three icons.
		if (appPrefs.getRepeatMode() == 2)
			appPrefs.setRepeatMode(0);
		else if (appPrefs.getRepeatMode() == 1)
			appPrefs.setRepeatMode(2);
		else
			appPrefs.setRepeatMode(1);
		updateRepeatShuffleUi();
	}

	private void toggleShuffle() {
		// Flips the stored shuffle flag, which playNext and playPrevious read on every step.
		if (appPrefs.isShuffle()) {
			appPrefs.setShuffle(false);
		} else {
			appPrefs.setShuffle(true);
		}
		updateRepeatShuffleUi();
	}

	private void updateRepeatShuffleUi() {
		if (appPrefs.isShuffle()) {
			randomButton.setSelected(true);
		} else {
			randomButton.setSelected(false);
		}

		if (appPrefs.getRepeatMode() == 2) {
			repeatButton.setBackgroundResource(R.drawable.ic_repeat_focus);
		} else if (appPrefs.getRepeatMode() == 1) {
			repeatButton.setBackgroundResource(R.drawable.ic_repeat_one_focus);
		} else {
			repeatButton.setBackgroundResource(R.drawable.ic_repeat_normal);
		}
	}

	private void updateFavoriteButton() {
		// The heart's selected state follows the store's favorite flag for the current entry's id.
		if (videoStore.isFavorite(currentVideo().getAuthor())) {
			favoriteButton.setSelected(true);
		} else {
			favoriteButton.setSelected(false);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A maximized player goes fullscreen and gets the maximized layout again. A minimized one
		// leaves fullscreen and the floating window is repositioned at once.
		if (ytPlayer != null) {
			if (playing) {
				ytPlayer.setFullscreen(true);
				applyPlayerLayout();
			} else {
				ytPlayer.setFullscreen(false);
				positionPlayer(0);
			}
		}
	}

	public void confirmExit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Confirm exit")
				.setMessage(
						getApplicationContext().getResources().getString(
								R.string.exit_app))
				.setCancelable(false)
				.setPositiveButton(
						getApplicationContext().getResources().getString(
								R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// StartApp shows one last ad only when it is the active network
								// and an ad is ready; the activity then finishes either way.
								if (appPrefs.getAdmobEnable() == 0 && startAppAd.isReady()) {
									startAppAd.showAd();
									startAppAd.loadAd();
								}
								finish();
							}
						})
				.setNegativeButton(
						getApplicationContext().getResources().getString(
								R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	// Playback events feed the progress loop. Playing sets the seek max and starts updates, while
	// stop and pause clear playerReady, which ends them.
	private final class PlaybackListener implements YouTubePlayer.PlaybackEventListener {
		@Override
		public void onPlaying() {
			// The bar's max becomes the duration in milliseconds, so progress and seek values map
			// straight to positions.
			playerSeekBar.setMax(ytPlayer.getDurationMillis());
			playerReady = true;
			startProgressUpdates();
			playPauseButton
					.setBackgroundResource(R.drawable.icon_selector_ic_pause);
		}

		@Override
		public void onStopped() {
			playerReady = false;
		}

		@Override
		public void onPaused() {
			playerReady = false;
			resetPlayButton();
		}

		@Override
		public void onBuffering(boolean buffering) {
			// Buffering keeps playerReady true, so the progress loop keeps running through stalls.
			playerReady = true;
		}

		@Override
		public void onSeekTo(int newPositionMillis) {

		}
	}

	// Lifecycle events for each video: a start is saved to history, an end advances or repeats,
	// some errors advance, and loading updates the title, buttons, queue highlight and playing id.
	private final class PlayerStateListener implements YouTubePlayer.PlayerStateChangeListener {
		@Override
		public void onVideoStarted() {
			saveCurrentVideo();
		}

		@Override
		public void onVideoEnded() {
			// Mode 1 replays the current index; every other mode goes to the next item, wrapping
			// at the end.
			if (appPrefs.getRepeatMode() == 1)
				playIndex(currentIndex);
			else
				playNext();
		}

		@Override
		public void onAdStarted() {

		}

		@Override
		public void onLoading() {
			if (playing
					&& !TextUtils.isEmpty(currentVideo().getVideoId()))
				setTitle(currentVideo().getVideoId());
			updateFavoriteButton();
			updateRepeatShuffleUi();
			// The highlight is moved only when the queue dialog is open, since listAdapter exists
			// only after that dialog is built.
			if (queueDialogOpen)
				listAdapter.setHighlightId(currentVideo().getAuthor());
			// Storing and broadcasting the playing id lets other screens mark the current video.
			appPrefs.setIdPlaying(currentVideo().getAuthor());
			sendBroadcast(new Intent("anytube.intent.play.started"));
		}

		@Override
		public void onError(YouTubePlayer.ErrorReason error) {
			playerReady = false;
			resetPlayButton();
			AndroidUtils.showToast(getApplicationContext(),
					"Error : " + error);

			// The three listed errors keep the current item. Every other error skips to the next
			// one.
			if (!error.equals(YouTubePlayer.ErrorReason.PLAYER_VIEW_TOO_SMALL)
					&& !error.equals(YouTubePlayer.ErrorReason.NETWORK_ERROR)
					&& !error.equals(YouTubePlayer.ErrorReason.UNAUTHORIZED_OVERLAY)) {
				playNext();
			}
		}

		@Override
		public void onLoaded(String videoId) {
			currentTimeText.setText("00:00");
			// The total time comes from the loaded video's duration, and the position text and bar
			// reset to zero.
			totalTimeText.setText(TimeUtils.formatMillis(ytPlayer.getDurationMillis()));
			playerSeekBar.setProgress(0);

			if (playing
					&& !TextUtils.isEmpty(currentVideo().getVideoId()))
				setTitle(currentVideo().getVideoId());
			appPrefs.setIdPlaying(currentVideo().getAuthor());
			sendBroadcast(new Intent("anytube.intent.play.started"));
			// An open info screen is told to reload with the newly loaded video.
			sendInfoReload();
		}
	}

	/*************************************************************************************************/

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		// Dragging works only while the player is minimized. Returning false when maximized lets
		// touches reach the player.
		if (!playing) {
			final int X = (int) event.getRawX();
			final int Y = (int) event.getRawY();

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view
						.getLayoutParams();
				dragOffsetX = X - lp.leftMargin;
				dragOffsetY = Y - lp.topMargin;

				break;
			case MotionEvent.ACTION_MOVE:
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view
						.getLayoutParams();
				layoutParams.leftMargin = X - dragOffsetX;
				layoutParams.topMargin = Y - dragOffsetY;
				layoutParams.rightMargin = -250;
				layoutParams.bottomMargin = -250;

				// Clamps the left margin to [0, screen width - dragWidth]: a 1080 px screen and
				// 400 px panel give at most 680.
				if (layoutParams.leftMargin < 0)
					layoutParams.leftMargin = 0;

				if (layoutParams.leftMargin > (displayMetrics.widthPixels - dragWidth))
					layoutParams.leftMargin = displayMetrics.widthPixels - dragWidth;

				if (layoutParams.topMargin < 0)
					layoutParams.topMargin = 0;

				// Clamps the top margin so the panel's bottom stays above the action bar and
				// status bar heights, measured from the screen height.
				if (layoutParams.topMargin > (displayMetrics.heightPixels
						- view.getHeight() - AndroidUtils.getActionBarHeight(context) - AndroidUtils.getStatusBarHeight(context)))
					layoutParams.topMargin = displayMetrics.heightPixels
							- view.getHeight() - AndroidUtils.getActionBarHeight(context)
							- AndroidUtils.getStatusBarHeight(context);

				view.setLayoutParams(layoutParams);
				break;
			}
			// The root is invalidated after each event so the moved panel redraws.
			rootLayout.invalidate();
		
			return true;
		} else {
			return false;
		}
	}

	/*************************************************************************************************/

	/**** VOLUME CONTROL ****/

	public void setupVolume() {
		// The bar spans 0 to the music stream's max volume and starts at the current level.
		volumeSeekBar = (SeekBar) findViewById(R.id.sbVolume);
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		volumeSeekBar.setMax(audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeSeekBar.setKeyProgressIncrement(1);
		volumeSeekBar.setProgress(audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Hardware volume keys act on the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Every change, by the user or by code, writes straight to the music stream with
				// no flags.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						progress, 0);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to onBackPressed. The volume keys change the music stream and resync the bar.
		// Menu is consumed and does nothing.
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, 0);
			volumeSeekBar.setProgress(audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC));
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER, 0);
			volumeSeekBar.setProgress(audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC));
			break;
		case KeyEvent.KEYCODE_MENU:
			break;
		default:
			handled = false;
			break;

		}
		return handled;
	}

	/*************************************************************************************************/

	/**** PLAYER STATE RECALLS ****/

	private void applyPlayerLayout() {
		// Reloads the screen metrics and drag sizes on every call, so rotation is picked up. The
		// orientation is unlocked to follow the sensor while maximized, and forced to portrait
		// when minimized.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) playerRootLayout
				.getLayoutParams();

		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		dragWidth = getResources().getDimensionPixelSize(R.dimen.drag_width);
		dragHeight = getResources().getDimensionPixelSize(R.dimen.drag_height);
		screenHeight = AndroidUtils.getScreenHeight(this);
		screenWidth = AndroidUtils.getScreenWidth(this);

		unlockOrientation();

		if (playing) {
			try {
				ytPlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
				dragLayout.setVisibility(View.GONE);
				backgroundView.setVisibility(View.VISIBLE);
				// In landscape, a maximized player fills the screen with the action bar and
				// controls hidden. In portrait, it takes the full width with the controls shown.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
					lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
					lp.setMargins(0, 0, 0, 0);
					
					
					getSupportActionBar().hide();
					bottomLayout.setVisibility(View.GONE);
					topLayout.setVisibility(View.GONE);
					if(ytPlayer != null)
						ytPlayer.setFullscreen(true);

					
				} else {
					lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
					lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
					bottomLayout.setVisibility(View.VISIBLE);
					topLayout.setVisibility(View.VISIBLE);
					lp.setMargins(0, 0, 0, 0);

					getSupportActionBar().show();
					if(ytPlayer != null)
						ytPlayer.setFullscreen(false);
				}
			} catch (Exception e) {
				e.printStackTrace();	
			}

		} else {
			try {
				ytPlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
				dragLayout.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.GONE);
				topLayout.setVisibility(View.GONE);
				backgroundView.setVisibility(View.GONE);
				getSupportActionBar().show();
				if(ytPlayer != null)
					ytPlayer.setFullscreen(false);
				
				// Minimizing forces portrait, so the bottom-right position below is computed for a
				// portrait screen.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
				// With a 1920 px screen, 300 px drag height, 112 px action bar and 48 px status
				// bar: 1920 - 300 - 112 - 48 - 38 - 100 = 1322 px.
				int topMargin = screenHeight - dragHeight
						- AndroidUtils.getActionBarHeight(context)
						- AndroidUtils.getStatusBarHeight(context) 
						- (screenHeight / 50)
						- 100;
				// The panel sits 5 px from the right edge: 1080 - 400 - 5 = 675 px.
				int leftMargin = screenWidth - dragWidth - 5;
	
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						dragWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(leftMargin, topMargin, 0, 0);
				playerRootLayout.setLayoutParams(params);
			} catch (Exception e) {
			}
		}
	}

	public void positionPlayer(int delayMillis) {
		// A positive delay sleeps on a worker thread and then runs on the UI thread. Zero or less
		// runs at once.
		if (delayMillis > 0) {
			final int delay = delayMillis;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							delayedPositionPlayer();
						}
					});
				}
			}).start();
		} else
			delayedPositionPlayer();
	}

	private void delayedPositionPlayer() {
		// Acts only while minimized. An unmeasured or too-short panel counts as dragHeight + 20.
		// With height 320 and the same bars as above: 1920 - 320 - 112 - 48 - 5 = 1435 px top
		// margin.
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		if (!playing) {
			dragWidth = getResources().getDimensionPixelSize(R.dimen.drag_width);
			dragHeight = getResources().getDimensionPixelSize(R.dimen.drag_height);
			screenHeight = AndroidUtils.getScreenHeight(this);
			screenWidth = AndroidUtils.getScreenWidth(this);

			int height = playerRootLayout.getHeight();
			if (height < dragHeight)
				height = dragHeight + 20;

			// Locks the current orientation again before the margins are computed.
			applyOrientation();

			int topMargin = screenHeight - height
					- AndroidUtils.getActionBarHeight(context)
					- AndroidUtils.getStatusBarHeight(context) - 5;
			int leftMargin = screenWidth - dragWidth - 5;

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					dragWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(leftMargin, topMargin, 0, 0);
			playerRootLayout.setLayoutParams(params);
		}
	}

	/*************************************************************************************************/

	/**** ACCOUNT HANDLING ****/

	private String accessToken = "";
	// Account playlists for the YouTube picker; filled by loadYouTubePlaylists.
	private ArrayList<ItemInfo> playlists = new ArrayList<ItemInfo>();
	// A video that waits for sign-in. loadYouTubePlaylists opens the picker for it and clears the
	// flag.
	private boolean pendingAddVideo = false;
	private UltimateVideoEntry pendingVideo = new UltimateVideoEntry();

	private void loadSavedAccount() {
		// Both the access token and the OAuth token must be present to refresh; otherwise the
		// stored account is cleared.
		accessToken = appPrefs.getAccessToken();
		if (TextUtils.isEmpty(accessToken)
				|| TextUtils.isEmpty(appPrefs.getOAuthToken())) {
			signOutLocal();
		} else {
			refreshAccessToken();
		}
	}

	private void launchOAuth() {
		// Opens the OAuth screen with request code 123.
		startActivityForResult(new Intent(this, UltimateOAuthActivity.class), 123);
	}

	private void startSignIn() {
		// Clears the stored account before launching, so the drawer shows the logged-out state
		// until login succeeds. When offline, only a toast is shown.
		if (AndroidUtils.isNetworkConnected(getApplicationContext())) {
			signOutLocal();
			try {
				launchOAuth();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			Toast.makeText(context,
					"You don't internet connection. Please try again!",
					Toast.LENGTH_SHORT).show();
	}

	private void refreshAccessToken() {
		// Refreshes on a worker thread and stores the new access token when the response parses.
		// It then broadcasts login success on the UI thread whether or not the refresh worked.
		new Thread(new Runnable() {
			JSONObject jsonObj = null;

			@Override
			public void run() {
				TokenClient newClient = new TokenClient();
				try {
					jsonObj = newClient.refreshAccessToken(
							AppPreferences.serverUrl(UltimateMainActivity.this, AuthConstants.tokenUrl), AuthConstants.clientId,
							AuthConstants.clientSecret,
							appPrefs.getRefreshToken());
					if (jsonObj != null) {
						appPrefs.setAccessToken(jsonObj
								.getString("access_token"));
						appPrefs.setConnected(true);
					}
				} catch (JSONException jex) {
					jex.printStackTrace();
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sendBroadcast(new Intent(
								AuthConstants.loginSuccessAction));
					}
				});
			}
		}).start();
	}

	private void refreshTokenSilently() {
		// Same refresh as refreshAccessToken but without the broadcast, so the drawer and
		// playlists are not reloaded; used from onResume.
		new Thread(new Runnable() {
			JSONObject jsonObj = null;

			@Override
			public void run() {
				TokenClient newClient = new TokenClient();
				try {
					jsonObj = newClient.refreshAccessToken(
							AppPreferences.serverUrl(UltimateMainActivity.this, AuthConstants.tokenUrl), AuthConstants.clientId,
							AuthConstants.clientSecret,
							appPrefs.getRefreshToken());
					if (jsonObj != null) {
						appPrefs.setAccessToken(jsonObj
								.getString("access_token"));
						appPrefs.setConnected(true);
					}
				} catch (JSONException jex) {
					jex.printStackTrace();
				}
			}
		}).start();
	}

	private void onAccountSignedIn() {
		// Rebuilds the drawer for the logged-in state and fetches the account playlists.
		refreshGroupAdapter();
		loadYouTubePlaylists(youTubeDataHelper);
	}

	private void signOutLocal() {
		// Marks the app disconnected, clears the stored account and rebuilds the drawer with the
		// login entry.
		appPrefs.setConnected(false);
		appPrefs.clearAccount();
		refreshGroupAdapter();
	}

	public void revokeGoogleToken() {
		CookieSyncManager.createInstance(this);
		final CookieManager cookieManager = CookieManager.getInstance();
		// The token is read on the UI thread before the worker starts.
		final String token = appPrefs.getOAuthToken();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final HttpClient client = new DefaultHttpClient();
					final HttpPost post = new HttpPost(
							AppPreferences.serverUrl(UltimateMainActivity.this, "https://accounts.google.com/o/oauth2/revoke?token=")
									+ token);
					// The revoke request's failure is ignored. All WebView cookies are removed
					// after it either way.
					client.execute(post);
				} catch (IOException e) {
				}

				cookieManager.removeAllCookie();
			}
		}).start();
	}

	public void confirmLogout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Confirm logout")
				.setMessage(
						getApplicationContext().getResources().getString(
								R.string.log_out))
				.setCancelable(false)
				.setPositiveButton(
						getApplicationContext().getResources().getString(
								R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The remote revoke runs in the background while the local account
								// is cleared at once.
								revokeGoogleToken();
								signOutLocal();
							}
						})
				.setNegativeButton(
						getApplicationContext().getResources().getString(
								R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void loadYouTubePlaylists(final YouTubeDataHelper yt) {
		// The cache is emptied at once, so a picker opened before the fetch ends sees no
		// playlists.
		playlists = new ArrayList<ItemInfo>();
		new Thread(new Runnable() {
			@Override
			public void run() {
				playlists = yt.loadPlaylists();
				runOnUiThread(new Runnable() {
					public void run() {
						// Runs on the UI thread after the fetch and opens the picker only for a
						// video that was waiting on sign-in.
						if (pendingAddVideo) {
							pendingAddVideo = false;
							PlaylistActions.showPlaylistPicker(context,
									pendingVideo, yt, playlists);
						}
					}
				});
			}
		}).start();
	}

	private void closeVideoInfo() {
		// Pops the info screen, clears both info flags and restores the title saved when it
		// opened.
		if (videoInfoFragment != null && videoInfoFragment.isVisible()) {
			fragmentHelper.goBack();
			returnFromInfo = false;
			infoOpen = false;
			setTitle(pendingTitle);
		}
	}

	private void closeVideoInfoKeepState() {
		// Pops the info screen but keeps a maximized player's title. The search item comes back
		// unless keepOpen is set, and the drawer unlocks only when search is inactive.
		if (videoInfoFragment != null && videoInfoFragment.isVisible()) {
			fragmentHelper.goBack();
			infoOpen = false;
			if (!playing)
				setTitle(pendingTitle);
			if (!searchActive && !keepOpen) {
				unlockDrawer();
				showSearch();
			}
			if (searchActive && !keepOpen)
				showSearch();
		}
	}

	private void showVideoInfo(UltimateVideoEntry entry) {
		// Both saved titles come from the screen the info view covers, so closing it or the player
		// returns there.
		pendingTitle = getActionBarTitle();
		titleBeforePlayer = getActionBarTitle();
		videoInfoFragment = new VideoTabsFragment(entry);
		fragmentHelper.addFragment(videoInfoFragment, true);
		// Outside search, the drawer locks and search hides. In search, only the visible search
		// item is hidden.
		if (!searchActive && !keepOpen) {
			lockDrawer();
			hideSearch();
		}
		if (searchActive && searchMenuItem.isVisible()) {
			hideSearch();
		}
		setTitle("Video infomation");
		infoOpen = true;
	}

	private void sendInfoReload() {
		// The reload is sent only when the info screen is visible, carrying the current video.
		if (videoInfoFragment != null && videoInfoFragment.isVisible()) {
			Intent intent = new Intent("anytube.intent.reload.info.root");
			intent.putExtra("videoObject", currentVideo());
			sendBroadcast(intent);
		}
	}

	private boolean returnFromInfo = false, infoOpen = false;
	String titleBeforeInfo = "";

	@Override
	public void onFullscreen(boolean isFullscreen) {
	}

	// Stops applyOrientation from re-requesting once locked; unlockOrientation resets it.
	private boolean orientationLocked = false;

	private void applyOrientation() {
		// Turns the display rotation and the configured orientation into a fixed request: rotation
		// 0 or 90 gives portrait or landscape, and 180 or 270 gives the reverse forms.
		if (!orientationLocked) {
			int deviceOrientation = getResources().getConfiguration().orientation;
			int rotation = getWindowManager().getDefaultDisplay().getOrientation();
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
				if (deviceOrientation == Configuration.ORIENTATION_PORTRAIT) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else if (deviceOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			} else if (rotation == Surface.ROTATION_180
					|| rotation == Surface.ROTATION_270) {
				if (deviceOrientation == Configuration.ORIENTATION_PORTRAIT) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				} else if (deviceOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
			}
			orientationLocked = true;
		}
	}

	private void unlockOrientation() {
		// Lets the sensor choose the orientation again and allows the next applyOrientation to
		// lock it.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		orientationLocked = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the token silently on each resume when both tokens are stored; it does nothing
		// when either is empty.
		accessToken = appPrefs.getAccessToken();
		if (TextUtils.isEmpty(accessToken)
				|| TextUtils.isEmpty(appPrefs.getOAuthToken())) {
		} else
			refreshTokenSilently();
	}

	public void setOptionVisible(boolean set) {
		// Shows or hides the options item; only the search fragment uses it.
		if (set)
			optionMenuItem.setVisible(true);
		else
			optionMenuItem.setVisible(false);
	}
}
