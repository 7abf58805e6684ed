/*
 * Runs the app's main screen: a navigation drawer of account, collection and category entries that
 * swaps fragments into one container, an expandable search box, and a video-detail overlay. Back
 * presses unwind these in a fixed order: detail first, then the fragments' own back handlers, then
 * search. On start it launches the floating and player services and restores sign-in by refreshing
 * a stored access token, and it rebuilds the drawer whenever the connected state changes. One
 * receiver, registered in onCreate and unregistered in onDestroy, handles the app's broadcasts for
 * deleting files, opening details, adding to local or account playlists, fullscreen and
 * orientation lock. Background threads fill videoCache, playHistory and playlists, while flags
 * such as searchExpanded, detailShown and playlistMode decide the title, drawer lock and visible
 * action items.
 */
package com.valmetra.musictube.utimate;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.OnQueryTextListener;
import android.support.v7.widget.SearchView.OnSuggestionListener;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.valmetra.musictube.ultimate.R;
import com.valmetra.musictube.utimate.auth.AuthConstants;
import com.valmetra.musictube.utimate.auth.TokenClient;
import com.valmetra.musictube.utimate.auth.YouTubeDataHelper;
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
import com.valmetra.musictube.utimate.model.ItemInfo;
import com.valmetra.musictube.utimate.model.KeyValue;
import com.valmetra.musictube.utimate.model.SongInfo;
import com.valmetra.musictube.utimate.storage.PlaylistRepository;
import com.valmetra.musictube.utimate.storage.VideoStore;
import com.valmetra.musictube.utimate.utils.AndroidUtils;
import com.valmetra.musictube.utimate.utils.BackgroundTask;
import com.valmetra.musictube.utimate.utils.PlaylistActions;
import com.valmetra.musictube.utimate.youtube.helper.UltimateServiceFloating;
import com.valmetra.musictube.utimate.youtube.helper.UltimateServicePlayerFloating;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class UltimateSearchActivity extends ActionBarActivity implements
		OnShowListener, OnItemClickListener, OnChildClickListener {

	/**
	 * Update descriptor read from the launching intent's "strVersionApp" extra; while it stays
	 * empty, checkAppUpdate does nothing.
	 */
	private String versionApp = "";
	private String bannerAdId = "";
	private MenuItem searchItem, newItem, optionItem;
	private SearchView searchView;
	/**
	 * True while the search fragment is on top after the search box expands. onBackPressed uses it
	 * to pop search and restore titleBeforeSearch, and openVideoInfo and closeVideoInfo use it to
	 * decide whether to touch the drawer lock.
	 */
	private boolean searchExpanded = false;
	String titleBeforeDetail = "";
	/**
	 * Title to restore when search closes; it is compared with "Playlists" and "My Playlists" to
	 * decide whether the new button comes back.
	 */
	String titleBeforeSearch = "";
	
	/**
	 * Parallel to categoryIds: buildCategoryItems pairs entry i of each array, so both must keep
	 * the same length and order. For example, "Music" at index 4 pairs with "10".
	 */
	public String[] categoryNames = new String[] { "Autos & Vehicles", "Comedy",
			"Entertainment", "Film & Animation", "Music", "Gaming",
			"Howto & Style", "News & Politics", "People & Blogs",
			"Pets & Animals", "Science & Technology", "Sports",
			"Travel & Events", "Education" };
	public String[] categoryIds = new String[] { "2", "23", "24", "1", "10", "20",
			"26", "25", "22", "15", "28", "17", "19", "27" };
	private Context appContext;
	/**
	 * Selects which create-playlist dialog the new button opens: true after choosing local
	 * "Playlists", false after choosing account "My Playlists".
	 */
	private boolean playlistMode = false;
	/**
	 * When true, opening and closing video detail leaves the drawer lock and the search box as
	 * they are.
	 */
	private boolean keepOpen = false;
	private int counter = 0;

	private ProgressBar progressBar;
	private AdView adView;
	private AppPreferences prefs;
	private InputMethodManager inputMethodManager;
	private ActionBarDrawerToggle drawerToggle;
	private DrawerLayout drawerLayout;
	private CharSequence savedTitle;
	private ExpandableListView drawerList;
	
	private ArrayList<KeyValue> libraryItems;
	private ArrayList<KeyValue> categoryItems;
	private DrawerExpandableAdapter drawerAdapter;
	private List<String> groupTitles;
	/**
	 * Drawer children keyed by group title rather than position, so onChildClick goes through
	 * groupTitles to find them. buildNavigation refills it on every login-state change.
	 */
	private HashMap<String, List<KeyValue>> childrenByGroup;
	private FragmentTransactionHelper fragmentHelper;

	// fragments
	private VideoListFragment2 categoryFragment;
	private BookmarkFragment bookmarkFragment;
	private HistoryFragment historyFragment;
	private SearchFragment searchFragment;
	private PlaylistFragment playlistFragment;
	private VideoListFragment4 accountVideosFragment;
	private PlaylistFragment2 myPlaylistsFragment;
	private SubscriptionFragment subscriptionFragment;
	private VideoTabsFragment videoTabsFragment;

	private VideoStore videoStore;
	private PlaylistRepository playlistRepository;
	private YouTubeDataHelper youTubeDataHelper;

	private AudioManager audioManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fragments are built anew below; saved ones, made with their entries, cannot be restored.
		super.onCreate(null);
		// The layout must be in place before setupDrawer and setupDrawerList look up the drawer,
		// the list and the progress bar.
		setContentView(R.layout.floating_activity);
		startService(new Intent(UltimateSearchActivity.this,
				UltimateServiceFloating.class));
		appContext = this;
		
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		prefs = new AppPreferences(appContext);
		youTubeDataHelper = new YouTubeDataHelper(this);
		// Connection and now-playing id are reset first, so the drawer is first built in its
		// signed-out form; loadLoginState then settles the real state.
		prefs.setConnected(false);
		prefs.setIdPlaying("");
		// The receiver is registered before loadLoginState starts the token refresh, so the
		// login-success broadcast that refresh sends has a listener.
		registerIntentReceivers();
		setupDrawer();
		setupDrawerList();

		initFragments();
		
		playlistRepository = new PlaylistRepository(appContext);
		videoStore = new VideoStore(appContext);
		// When no local playlist exists, a "Quick list" is inserted so the local playlist chooser
		// has at least one target.
		int totalPlaylist = playlistRepository.getLocalPlaylists().size();
		if (totalPlaylist <= 0) {
			playlistRepository.insert(new SongInfo(0, "Quick list", "", "", 0, ""));
		}
		// Either starts an asynchronous token refresh or logs out locally right away, depending on
		// the stored email and access token.
		loadLoginState();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Must be set before checkAppUpdate, because that method's thread parses versionApp.
			versionApp = extras.getString("strVersionApp");
		}
		checkAppUpdate();
		if (!AndroidUtils.isNetworkConnected(this)) {
			Toast.makeText(appContext, "No Network Available. Please check your internet",
					Toast.LENGTH_SHORT).show();
		}
		startPlayerService();
		// The banner is loaded only when the stored flag is exactly 1.
		if (prefs.getAdmobEnable() == 1) {
			showBannerAd();
		}
		// Fills playHistory and videoCache on a background thread, so isVideoDownloaded can report
		// false until that finishes.
		loadPlayHistory();
		// Used only by the volume keys in onKeyDown.
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		
		// The first title names the first category, which matches categoryFragment, the fragment
		// initFragments places last.
		setTitle("Autos & Vehicles");
	}
	
	protected void showBannerAd() {
		bannerAdId = getResources().getString(R.string.fb_ads_banner);
		// Large and extra-large screens get the 90-high banner; all others get the 50-high one.
		adView = new AdView(this, bannerAdId,
				(isTablet() == true) ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50);
		adView.setAdListener(new AdListener() {

			@Override
			public void onError(Ad ad, AdError error) {

			}

			@Override
			public void onAdLoaded(Ad ad) {
				// The view joins the container only after a successful load, so a failed load
				// leaves the container empty.
				LinearLayout adContainer = (LinearLayout) findViewById(R.id.ad_container);
				adContainer.addView(adView);
			}

			@Override
			public void onAdClicked(Ad ad) {

			}
		});
		adView.loadAd();
	}
	
	public boolean isTablet() {
	    // Masking screenLayout isolates the size class; the >= test counts both large and
	    // extra-large screens as tablets.
	    return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	private void checkAppUpdate() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// versionApp holds "code;package;name;description;image link"
				if (!TextUtils.isEmpty(versionApp)) {
					// Example: "7;pkg;Name;Desc;img" gives code 7. If the stored check code is 5,
					// then 7 is stored and the marketing screen opens once; on the next launch
					// with the same string both codes are 7 and nothing opens. The string needs at
					// least five fields and a numeric first field, or this thread throws.
					String[] results = versionApp.split(";");
					int vCodeApp = Integer.parseInt(results[0]);
					String pNameApp = results[1];
					String appNameApp = results[2];
					String descriptionApp = results[3];
					String linkImage = results[4];

					// A code of 0 turns the prompt off.
					if (vCodeApp != 0) {
						int checkAppCode = prefs.getCheckVersionApp();
						if (checkAppCode != vCodeApp) {
							prefs.setCheckVersionApp(vCodeApp);
							Intent intent = new Intent(UltimateSearchActivity.this,
									UltimateMarkettingActivity.class);
							intent.putExtra("packageNew", pNameApp);
							intent.putExtra("nameApp", appNameApp);
							intent.putExtra("description", descriptionApp);
							intent.putExtra("linkImage", linkImage);
							startActivity(intent);
						}
					}
				}
			}
		}).start();
	}

	private void startPlayerService() {
		// Waits 1.5 seconds off the main thread, then starts the player service, well after the
		// floating service started at the top of onCreate.
		BackgroundTask task = new BackgroundTask(
				UltimateSearchActivity.this) {

			@Override
			protected void doInBackground() {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				startService(new Intent(UltimateSearchActivity.this,
						UltimateServicePlayerFloating.class));
			}
		};
		task.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_floating_main, menu);
		searchItem = menu.findItem(R.id.action_search);
		newItem = menu.findItem(R.id.action_new);
		optionItem = menu.findItem(R.id.actionOption);
		// The options item stays hidden until search expands; onMenuItemActionExpand shows it
		// through setOptionVisible.
		optionItem.setVisible(false);
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		// The suggestion adapter's cursor is what onSuggestionClick later reads from by its "name"
		// column.
		final SearchSuggestionAdapter searchSuggestionAdapter = new SearchSuggestionAdapter(
				this);
		searchView.setSuggestionsAdapter(searchSuggestionAdapter);
		searchView.setOnQueryTextListener(new OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submitted text goes straight to the search fragment; returning true stops
				// SearchView's own submit handling.
				searchFragment.search(query);
				hideKeyboard();
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});

		searchView.setOnSuggestionListener(new OnSuggestionListener() {
			public boolean onSuggestionSelect(int position) {
				return false;
			}

			public boolean onSuggestionClick(int position) {
				Cursor cursor = searchSuggestionAdapter.getCursor();
				if (cursor != null) {
					// The cursor is moved to the clicked row before reading it. setQuery with
					// false fills the box without submitting again, so the search runs only once
					// per click.
					cursor.moveToPosition(position);
					String history = cursor.getString(cursor
							.getColumnIndex("name")).trim();
					searchFragment.search(history);
					hideKeyboard();
					searchView.setQuery(history, false);
					searchView.clearFocus();
				}
				return true;
			}
		});

		MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem menuItem) {
				// Collapse is allowed without undoing any state; the search session is torn down
				// in onBackPressed instead.
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem menuItem) {
				// These guards add the search fragment once per session. searchExpanded goes back
				// to false only in onBackPressed, after goBack removes the fragment again.
				if (!searchExpanded) {
					if (searchFragment != null && !searchFragment.isVisible()) {
						fragmentHelper.addFragment(searchFragment, true);
						// The current title is saved before setTitle("Search") overwrites it, so
						// back can restore it.
						titleBeforeSearch = getCurrentTitle();
						lockDrawer();
						setTitle("Search");
						drawerLayout.closeDrawers();
						newItem.setVisible(false);
						setOptionVisible(true);
						searchExpanded = true;
					}
				}
				return true;
			}
		});
        // The new button starts hidden; the drawer shows it only for the playlist screens.
        newItem.setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}

	public void hideKeyboard() {
		try {
			// When nothing has focus, getCurrentFocus returns null and the resulting exception is
			// swallowed, so the call does nothing.
			if (inputMethodManager != null && inputMethodManager.isActive()) {
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), 0);
			}
		} catch (Exception e) {
		}
	}

	public void setOptionVisible(boolean visible) {
		optionItem.setVisible(visible);
	}

	public void hideSearch() {
		// The action view is collapsed before the item is hidden, so an open search box does not
		// stay on screen.
		searchItem.collapseActionView();
		searchItem.setVisible(false);
		searchView.setVisibility(View.GONE);
	}

	public void showSearch() {
		searchItem.collapseActionView();
		searchItem.setVisible(true);
		searchView.setVisibility(View.VISIBLE);
	}

	public void showNewButton() {
		newItem.setVisible(true);
	}

	public void hideNewButton() {
		newItem.setVisible(false);
	}
	
	public void setActionTitle(String title) {
		// Collapsing first makes the action bar show the title again instead of the search field.
		searchItem.collapseActionView();
		setTitle(title);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean response = true;
		// The drawer toggle gets the first chance: while its indicator is enabled, it takes home
		// taps and opens or closes the drawer. After lockDrawer disables the indicator, home falls
		// through to android.R.id.home and acts as back.
		if (!drawerToggle.onOptionsItemSelected(item)) {
			switch (item.getItemId()) {
			case R.id.action_new:
				// Example: after choosing "Playlists", playlistMode is true and the local dialog
				// opens; after choosing "My Playlists", it opens the account dialog with a privacy
				// choice.
				if (playlistMode)
					PlaylistActions.showCreatePlaylistDialog(appContext,
							playlistRepository);
				else
					PlaylistActions.showCreatePlaylistWithPrivacyDialog(appContext,
							youTubeDataHelper);
				break;
			case R.id.actionOption:
				// Only acts while the search fragment is showing.
				if (searchFragment != null && searchFragment.isVisible()) {
					searchFragment.showOptionsDialog();
					hideKeyboard();
				}
				break;
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				response = super.onOptionsItemSelected(item);
			}
		}
		return response;
	}

	private void setupDrawer() {
		getSupportActionBar()
				.setBackgroundDrawable(
						getResources().getDrawable(R.color.pink_color_app));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		// savedTitle starts as the activity's own title, before any setTitle call.
		savedTitle = getTitle();
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The open and close callbacks are empty, so the toggle only keeps the indicator in step
		// with the drawer.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
				R.drawable.ic_drawer, R.string.app_name, R.string.app_name) {

			@Override
			public void onDrawerClosed(View drawerView) {
			}

			@Override
			public void onDrawerOpened(View drawerView) {
			}
		};
		drawerLayout.setDrawerListener(drawerToggle);
	}

	public void lockDrawer() {
		// Pairs with unlockDrawer: both change the indicator and the lock mode together, so home
		// becomes back while the drawer is locked.
		drawerToggle.setDrawerIndicatorEnabled(false);
		drawerLayout.setDrawerLockMode(8);
	}

	public void unlockDrawer() {
		drawerToggle.setDrawerIndicatorEnabled(true);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	@Override
	public void setTitle(CharSequence title) {
		// Every title change is kept in savedTitle. The text is wrapped in a font tag and rendered
		// white through Html.fromHtml, so the title is parsed as markup.
		savedTitle = title;
		getSupportActionBar().setTitle(
				Html.fromHtml("<font color='#FFFFFF'>" + title + "</font>"));
	}

	public String getCurrentTitle() {
		// Returns the displayed text with its styling stripped, so callers can compare it with
		// plain strings such as "Playlists".
		return getSupportActionBar().getTitle().toString();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the indicator after restoration so it matches whether the drawer is open.
		drawerToggle.syncState();
	}

	private void setupDrawerList() {
		drawerList = (ExpandableListView) findViewById(R.id.expandListview);
		drawerList.setOnChildClickListener(this);
		drawerList.setOnGroupClickListener(new OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Group clicks are consumed, so groups cannot collapse; buildNavigation expands
				// them all.
				return true;
			}
		});
		progressBar = (ProgressBar) findViewById(R.id.progressMain);
		// Hidden until an "anytube.intent.start.video.account" broadcast shows it.
		progressBar.setVisibility(View.GONE);
		initCategories();
	}

	private void initCategories() {
		// The map must exist before initLibraryItems reaches buildNavigation, which fills it.
		childrenByGroup = new HashMap<String, List<KeyValue>>();
		initLibraryItems();
	}

	private void initLibraryItems() {
		// left menu cat title
		libraryItems = new ArrayList<KeyValue>();
		libraryItems.add(new KeyValue("Favorites", ""));
		libraryItems.add(new KeyValue("History", ""));
		libraryItems.add(new KeyValue("Playlists", ""));
		// Both child lists are built before buildNavigation puts them into childrenByGroup.
		buildCategoryItems();
		buildNavigation();
	}

	private ArrayList<KeyValue> loginItems() {
		ArrayList<KeyValue> lists = new ArrayList<KeyValue>();
		lists.add(new KeyValue("Login Youtube", ""));
		return lists;
	}

	private ArrayList<KeyValue> accountItems() {
		ArrayList<KeyValue> lists = new ArrayList<KeyValue>();
		lists.add(new KeyValue("What To Watch", ""));
		lists.add(new KeyValue("Watch Later", ""));
		lists.add(new KeyValue("Uploaded", ""));
		lists.add(new KeyValue("Liked Videos", ""));
		lists.add(new KeyValue("History", ""));
		lists.add(new KeyValue("My Playlists", ""));
		lists.add(new KeyValue("Subscriptions", ""));
		lists.add(new KeyValue("Logout", ""));
		return lists;
	}

	private void buildCategoryItems() {
		// left menu cat itens
		categoryItems = new ArrayList<KeyValue>();
		for (int i = 0; i < categoryNames.length; i++) {
			KeyValue c = new KeyValue();
			c.setKey(categoryNames[i]);
			c.setValue(categoryIds[i]);
			categoryItems.add(c);
		}
	}

	private void buildNavigation() {
		groupTitles = new ArrayList<String>();
		// Group 0's title depends on the connected flag: "My Account" when signed out, the stored
		// account name when signed in. Because the map is keyed by title, the same flag also picks
		// its children.
		if (!prefs.isConnected())
			groupTitles.add("My Account");
		else
			groupTitles.add(prefs.getName());
		groupTitles.add("My Collection");
		groupTitles.add("Category");
		if (!prefs.isConnected())
			childrenByGroup.put(groupTitles.get(0), loginItems());
		else
			childrenByGroup.put(groupTitles.get(0), accountItems());
		childrenByGroup.put(groupTitles.get(1), libraryItems);
		childrenByGroup.put(groupTitles.get(2), categoryItems);

		// A new adapter is built on each rebuild, so the drawer shows the latest groups after
		// login or logout.
		drawerAdapter = new DrawerExpandableAdapter(appContext, groupTitles,
				childrenByGroup);
		drawerList.setAdapter(drawerAdapter);
		// Remove indicator
		drawerList.setGroupIndicator(null);

		// Expand all groups by default
		for (int i = 0; i < groupTitles.size(); i++) {
			// Every group is opened here and stays open, because group clicks are consumed.
			drawerList.expandGroup(i);
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// Example: group 2, child 4 resolves to the "Music" entry with value "10".
		KeyValue keyValue = childrenByGroup.get(groupTitles.get(groupPosition))
				.get(childPosition);
		switch (groupPosition) {
		case 0:
			drawerLayout.closeDrawers();
			boolean isConnected = prefs.isConnected();
			if (isConnected) {
				// Account entries reuse accountVideosFragment, loading the clicked name from
				// position 0.
				if (keyValue.getKey().toString().equals("What To Watch")) {
					fragmentHelper.replaceFragment(accountVideosFragment, false);
					accountVideosFragment.loadCategory("What To Watch", 0);
					setTitle("What To Watch");
					newItem.setVisible(false);
				} else if (keyValue.getKey().toString().equals("Watch Later")) {
					fragmentHelper.replaceFragment(accountVideosFragment, false);
					accountVideosFragment.loadCategory("Watch Later", 0);
					setTitle("Watch Later");
					newItem.setVisible(false);
				} else if (keyValue.getKey().toString().equals("Uploaded")) {
					fragmentHelper.replaceFragment(accountVideosFragment, false);
					accountVideosFragment.loadCategory("Uploaded", 0);
					setTitle("Uploaded");
					newItem.setVisible(false);
				} else if (keyValue.getKey().toString().equals("Liked Videos")) {
					fragmentHelper.replaceFragment(accountVideosFragment, false);
					accountVideosFragment.loadCategory("Liked Videos", 0);
					setTitle("Liked Videos");
					newItem.setVisible(false);
				} else if (keyValue.getKey().toString().equals("Favorites")) {
					fragmentHelper.replaceFragment(accountVideosFragment, false);
					accountVideosFragment.loadCategory("Favorites", 0);
					setTitle("Favorites");
					newItem.setVisible(false);
				} else if (keyValue.getKey().toString().equals("History")) {
					fragmentHelper.replaceFragment(accountVideosFragment, false);
					accountVideosFragment.loadCategory("History", 0);
					setTitle("History");
					newItem.setVisible(false);
				} else if (keyValue.getKey().toString().equals("My Playlists")) {
					fragmentHelper.replaceFragment(myPlaylistsFragment, false);
					myPlaylistsFragment.loadPlaylists();
					setTitle("My Playlists");
					newItem.setVisible(true);
					// playlistMode false makes the new button create an account playlist.
					playlistMode = false;
				} else if (keyValue.getKey().toString().equals("Subscriptions")) {
					fragmentHelper.replaceFragment(subscriptionFragment, false);
					subscriptionFragment.loadSubscriptions();
					setTitle("Subscriptions");
					newItem.setVisible(false);
				} else if (keyValue.getKey().toString().equals("Logout")) {
					confirmLogout();
				}
			} else {
				// When signed out, group 0 holds only "Login Youtube", so any click there starts
				// login.
				startLogin();
			}
			break;
		
		case 1:
			drawerLayout.closeDrawers();
			if (keyValue.getKey().toString().equals("Favorites")) {
				fragmentHelper.replaceFragment(bookmarkFragment, false);
				bookmarkFragment.loadBookmarks(0);
				setTitle("Favorites");
				newItem.setVisible(false);
			} else if (keyValue.getKey().toString().equals("History")) {
				fragmentHelper.replaceFragment(historyFragment, false);
				historyFragment.loadHistory(0);
				setTitle("History");
				newItem.setVisible(false);
			} else if (keyValue.getKey().toString().equals("Playlists")) {
				fragmentHelper.replaceFragment(playlistFragment, false);
				setTitle("Playlists");
				newItem.setVisible(true);
				// playlistMode true makes the new button create a local playlist.
				playlistMode = true;
			}
			break;
		case 2:
			drawerLayout.closeDrawers();
			fragmentHelper.replaceFragment(categoryFragment, false);
			// The entry's value goes to loadVideos and its name becomes the title; for example,
			// "Music" loads "10" under the title "Music".
			categoryFragment.loadVideos(keyValue.getValue());
			newItem.setVisible(false);
			setTitle(keyValue.getKey());
			break;
		}
		// Returns false, so the click is not reported as consumed.
		return false;
	}

	public void initFragments() {
		categoryFragment = new VideoListFragment2();
		bookmarkFragment = new BookmarkFragment();
		historyFragment = new HistoryFragment();
		searchFragment = new SearchFragment();
		playlistFragment = new PlaylistFragment();
		accountVideosFragment = new VideoListFragment4();
		myPlaylistsFragment = new PlaylistFragment2();
		subscriptionFragment = new SubscriptionFragment();
		fragmentHelper = new FragmentTransactionHelper(this, R.id.root);
		// Every fragment passes through the container in turn; categoryFragment goes in last,
		// matching the category title set at the end of onCreate.
		fragmentHelper.replaceFragment(bookmarkFragment, false);
		fragmentHelper.replaceFragment(historyFragment, false);
		fragmentHelper.replaceFragment(playlistFragment, false);
		fragmentHelper.replaceFragment(accountVideosFragment, false);
		fragmentHelper.replaceFragment(myPlaylistsFragment, false);
		fragmentHelper.replaceFragment(subscriptionFragment, false);
		fragmentHelper.replaceFragment(categoryFragment, false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	public void setKeepOpen(boolean open) {
		keepOpen = open;
	}

	@Override
	public void onBackPressed() {
		// When the floating display setting is positive, back only broadcasts
		// "intent.float.shower" with that value, and none of the in-activity unwinding runs.
		if (prefs.getFloatingShow() > 0) {
			Intent intent = new Intent("intent.float.shower");
			intent.putExtra("showFloat", prefs.getFloatingShow());
			sendBroadcast(intent);
		} else {
			if (!detailShown) {
				// The fragment handlers are asked in order: search, local playlists, account
				// playlists, subscriptions. The chain moves on only while each returns true, and a
				// false result ends the press at that fragment.
				boolean handled = searchFragment.handleBackPressed();
				if (handled) {
					boolean handled2 = playlistFragment.handleBack();
					if(handled2) {
						boolean handled3 = myPlaylistsFragment.handleBack();
						if(handled3) {
							boolean handled4 = subscriptionFragment.handleBack();
							if(handled4) {
								// Example: with search open, back unlocks the drawer, pops the
								// search fragment and restores the saved title; if that title was
								// "Playlists", the new button reappears. With search closed, the
								// activity finishes.
								if (searchExpanded) {
									unlockDrawer();
									fragmentHelper.goBack();
									searchExpanded = false;
									setTitle(titleBeforeSearch);
									if(titleBeforeSearch.equals("Playlists") ||
											titleBeforeSearch.equals("My Playlists"))
										newItem.setVisible(true);
								}
								else
									finishActivity();
							}
						}
					}
				}
			} else
				closeVideoInfo();
		}
	}

	/**
	 * While true, back closes the video detail before anything else.
	 */
	private boolean detailShown = false;

	private void openVideoInfo(UltimateVideoEntry entry) {
		titleBeforeDetail = getCurrentTitle();
		// A new detail fragment is built for each entry and replaces the previous reference.
		videoTabsFragment = new VideoTabsFragment(entry);
		fragmentHelper.addFragment(videoTabsFragment, true);
		// Outside search, the drawer is locked and the search box hidden unless keepOpen is set.
		// In search, expanding already locked the drawer, so only a visible search box is hidden.
		if (!searchExpanded) {
			if (!keepOpen) {
				lockDrawer();
				hideSearch();
			}
		}
		if (searchExpanded && searchItem.isVisible())
			hideSearch();
		detailShown = true;
	}

	private void closeVideoInfo() {
		// Acts only while the detail fragment is visible.
		if (videoTabsFragment != null && videoTabsFragment.isVisible()) {
			fragmentHelper.goBack();
			detailShown = false;
			// Mirrors the lock conditions in openVideoInfo, so the drawer is unlocked only if
			// openVideoInfo locked it.
			if (!searchExpanded) {
				if (!keepOpen) {
					unlockDrawer();
				}
			}
			// The search box is shown again whether or not the drawer changed.
			showSearch();
		}
	}

	private void delayChangeView(final int delay) {
		// After the delay it broadcasts "intent.change.view" with change false. The receiver
		// listens for that action but only starts a delay on true, so a single true broadcast
		// leads to one 2000 ms round and no loop.
		BackgroundTask task = new BackgroundTask(this) {

			@Override
			protected void doInBackground() {
				try {
					Thread.sleep(delay);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				Intent intent = new Intent("intent.change.view");
				intent.putExtra("change", false);
				sendBroadcast(intent);
			}
		};
		task.start();
	}

	private void registerIntentReceivers() {
		IntentFilter intentFilter = new IntentFilter();
		// The receiver only sees the actions listed here; a new branch in onReceive also needs its
		// action added to this filter.
		intentFilter.addAction("anytube.intent.internet.error");
		intentFilter.addAction("anytube.intent.feedback");
		intentFilter.addAction("anytube.intent.message.show");
		intentFilter.addAction("anytube.intent.remove.file");
		intentFilter.addAction("anytube.intent.video.successed");
		intentFilter.addAction("anytube.intent.add.video.account");
		intentFilter.addAction("anytube.intent.end.video.account");
		intentFilter.addAction("anytube.intent.start.video.account");
		intentFilter.addAction("anytube.intent.remove.video.account");
		intentFilter.addAction("anytube.intent.reload.video.account");
		intentFilter.addAction("anytube.intent.add.subscription.account");
		intentFilter.addAction("anytube.intent.remove.subscription.account");
		intentFilter.addAction(AuthConstants.loginSuccessAction);
		intentFilter.addAction("anytube.intent.signin.account");
		intentFilter.addAction("anytube.intent.view.video.info");
		intentFilter.addAction("anytube.intent.reload.youtube.playlist");
		intentFilter.addAction("intent.is.screen");
		intentFilter.addAction("intent.change.view");
		intentFilter.addAction("intent.scr.lock.un");
		intentFilter.addAction("intent.ser.add.plist");
		intentFilter.addAction("anytube.intent.no.internet.connect");
		// Only this app's broadcasts reach it: one of them deletes the file it names.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, intentFilter);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("anytube.intent.remove.file".equals(action)) {
				// The previous list is dropped and replaced by the extra, and only its first entry
				// is removed.
				removeList.clear();
				removeList = intent
						.getParcelableArrayListExtra("listRemove");
				removeVideo(removeList.get(0));
			} else if ("anytube.intent.message.show".equals(action)) {
				String message = intent
						.getStringExtra("show");
				String lastMsg = intent
						.getStringExtra("name");
				// The shown text is the "show" extra, a space, then the "name" extra; showMessage
				// displays it only when the player setting is positive.
				message += " " + lastMsg;
				showMessage(message);
			} else if ("anytube.intent.feedback".equals(action)) {
				// Feedback opens only when online; otherwise a toast explains why.
				if (AndroidUtils.isNetworkConnected(context))
					showFeedback();
				else
					Toast.makeText(context,
							"No Network Available. Please check your internet",
							Toast.LENGTH_SHORT).show();
			} else if ("anytube.intent.video.successed".equals(action)) {
				UltimateVideoEntry videoEntry = intent
						.getParcelableExtra("videoObject");
				// Entries are cached under their getAuthor() value in the map that
				// isVideoDownloaded reads.
				videoCache.put(videoEntry.getAuthor(), videoEntry);
			} else if ("anytube.intent.internet.error".equals(action))
				Toast.makeText(context,
						"No Network Available. Please check your internet",
						Toast.LENGTH_SHORT).show();
			else if ("anytube.intent.add.video.account".equals(action)) {
				// The video is kept in pendingVideo. If signed in, the account picker opens now;
				// if not, login starts, and loadYouTubePlaylists reopens the picker for this video
				// after login succeeds.
				pendingVideo = intent.getParcelableExtra("videoObject");
				if (prefs.isConnected())
					PlaylistActions.showPlaylistPicker(context,
							pendingVideo, youTubeDataHelper, playlists);
				else {
					pendingAddToAccount = true;
					startLogin();
				}
			} else if ("anytube.intent.start.video.account".equals(action))
				progressBar.setVisibility(View.VISIBLE);
			else if ("anytube.intent.end.video.account".equals(action))
				progressBar.setVisibility(View.GONE);
			else if ("anytube.intent.reload.video.account".equals(action))
				progressBar.setVisibility(View.GONE);
			else if (action.equals("anytube.intent.remove.video.account")) {
				UltimateVideoEntry videoEntry = intent
						.getParcelableExtra("videoObject");
				PlaylistActions.confirmDeleteVideo(context,
						youTubeDataHelper, videoEntry);
			} else if (AuthConstants.loginSuccessAction.equals(action)) {
				// Rebuilds the drawer and reloads account playlists, which is where a pending
				// account add completes.
				onLoginSuccess();
			} else if ("anytube.intent.signin.account".equals(action)) {
				startLogin();
			} else if ("anytube.intent.reload.youtube.playlist"
					.equals(action)) {
				loadYouTubePlaylists(youTubeDataHelper);
			} else if ("anytube.intent.view.video.info".equals(action)) {
				UltimateVideoEntry videoEntry = intent
						.getParcelableExtra("videoObject");
				openVideoInfo(videoEntry);
			} else if ("intent.is.screen".equals(action)) {
				// Records whether the player is expanded, then reapplies fullscreen for the
				// current orientation.
				playerExpanded = intent.getBooleanExtra("isScreen", false);
				applyFullscreen();
			} else if ("intent.change.view"
					.equals(action)) {
				boolean delay = intent.getBooleanExtra("change", false);
				if (delay)
					delayChangeView(2000);
			} else if ("intent.scr.lock.un"
					.equals(action)) {
				// Each broadcast toggles between a fixed orientation and sensor-driven rotation.
				if (!orientationLocked)
					lockOrientation();
				else
					unlockOrientation();
			} else if ("intent.ser.add.plist".equals(action)) {
				pendingVideo = intent.getParcelableExtra("videoObject");
				addEntryToPlaylist(pendingVideo, videoStore);
			} else if ("anytube.intent.no.internet.connect"
					.equals(action)
					&& !AndroidUtils.isNetworkConnected(UltimateSearchActivity.this)){
				Toast.makeText(context, "No internet connection! Please check internet and try again.",
						Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	public void deleteFileInBackground(final String path) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// A missing file is skipped, and the result of delete is not checked.
				File file = new File(path);
				if (file.exists()) {
					file.delete();
				}
			}
		}).start();
	}

	ArrayList<UltimateVideoEntry> removeList = new ArrayList<UltimateVideoEntry>();
	/**
	 * Set when an account add has to wait for login; loadYouTubePlaylists clears it after showing
	 * the picker.
	 */
	private boolean pendingAddToAccount = false;
	String pendingValue = "";
	/**
	 * Starts as an empty entry so pickers never receive null before any add broadcast arrives.
	 */
	private UltimateVideoEntry pendingVideo = new UltimateVideoEntry();
	private int resumeCount = 0;
	private String email = "";
	/**
	 * Replaced as a whole by loadYouTubePlaylists; each picker gets the list that is current when
	 * it opens.
	 */
	private ArrayList<ItemInfo> playlists = new ArrayList<ItemInfo>();
	public ArrayList<UltimateVideoEntry> playHistory = new ArrayList<UltimateVideoEntry>();
	/**
	 * Synchronized because it is written from loadPlayHistory's thread, from removeVideo's thread
	 * and from the receiver on the main thread.
	 */
	public Map<String, UltimateVideoEntry> videoCache = Collections.synchronizedMap(new HashMap<String, UltimateVideoEntry>());
	private boolean playerExpanded = false;
	/**
	 * Tracks whether lockOrientation has pinned the screen; the "intent.scr.lock.un" branch reads
	 * it to toggle.
	 */
	private boolean orientationLocked = false;

	public void removeVideo(final UltimateVideoEntry entry) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The file is deleted on yet another thread, so the store update below does not
				// wait for it.
				deleteFileInBackground(entry.getVideoUrl());
				// A zero like count and an empty URL mark the entry as not downloaded;
				// isVideoDownloaded tests the like count.
				entry.setLikeCount(0);
				entry.setVideoUrl("");
				videoStore.updateSave(entry);
				videoCache.remove(entry.getAuthor());
				// The broadcast goes out only after the store and the cache have both been
				// updated.
				sendBroadcast(new Intent("anytube.intent.removedd.success"));
			}
		}).start();
	}

	public void showFeedback() {
		showFeedbackDialog();
	}

	public void showFeedbackDialog() {
		// Posted to the UI thread, so it can be called from any thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					AlertDialog.Builder ad = new AlertDialog.Builder(appContext);
					ad.setMessage(appContext.getString(R.string.text_feedback));
					ad.setNeutralButton(
							appContext.getString(R.string.cancel),
							null);
					ad.setPositiveButton(
							appContext.getString(R.string.send_email),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent emailIntent = new Intent(
											Intent.ACTION_SENDTO, Uri
													.fromParts("mailto",
															"feedback@app.example", null));
									emailIntent
											.putExtra(
													android.content.Intent.EXTRA_SUBJECT,
													"Feedback "
															+ appContext.getString(R.string.app_name));
									startActivity(Intent.createChooser(
											emailIntent, "Send email..."));
								}
							});
					AlertDialog dialog = ad.create();
					// Shown as a system alert window; any exception while building or showing it
					// is printed, and no dialog appears.
					dialog.getWindow().setType(
							WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					dialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onShow(DialogInterface dialog) {
		Dialog d = (Dialog) dialog;
		// The title divider is looked up by name at runtime and tinted blue.
		int dividerId = d.getContext().getResources()
				.getIdentifier("android:id/titleDivider", null, null);
		View divider = d.findViewById(dividerId);
		divider.setBackgroundColor(appContext.getResources().getColor(
				R.color.blue));
	}

	public void showMessage(final String message) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					// Messages appear only when the player setting is positive, and any failure is
					// ignored.
					if (prefs.getIsEnablePlayer() > 0) {
						Toast.makeText(appContext, message, Toast.LENGTH_SHORT)
								.show();
					}
				} catch (Exception e) {
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumeCount = 0;
		email = prefs.getEmail();
		// This refresh runs in the background. Unlike refreshAccessToken, it sets connected itself
		// and sends no login-success broadcast, so the drawer is not rebuilt here.
		if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(prefs.getAccessToken())) {
			refreshTokenSilently();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(adView != null)
			adView.destroy();
		// Clears the now-playing id so the next start begins with none.
		prefs.setIdPlaying("");
		try {
			// Unregistering is wrapped in try because it throws if the receiver is not registered.
			unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void finishActivity() {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean response = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back keys go through onBackPressed, so the floating-display and fragment unwinding
			// apply to them too.
			onBackPressed();
			break;
		case KeyEvent.KEYCODE_MENU:
			// The menu key is consumed and does nothing.
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			// Raises the music stream with the system volume UI, then broadcasts so other
			// components can react; volume down works the same way.
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			sendBroadcast(new Intent("intent.volume.up"));
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			sendBroadcast(new Intent("intent.volume.down"));
			break;
		default:
			// All other keys return false without calling the superclass.
			response = false;
			break;
		}

		return response;
	}
	
	private void loadLoginState() {
		email = prefs.getEmail();
		// Both an email and an access token must be stored to try a refresh; otherwise local state
		// is cleared and the drawer shows login.
		if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(prefs.getAccessToken())) {
			refreshAccessToken();
		} else {
			logoutLocal();
		}
	}

	private void launchOAuth() {
		Intent intent = new Intent(UltimateSearchActivity.this, UltimateOAuthActivity.class);
		startActivityForResult(intent, 123);
	}

	private void startLogin(){
		boolean connected = AndroidUtils.isNetworkConnected(getApplicationContext());
		if(connected){
			// Local sign-in state is cleared before OAuth starts, so the drawer shows the login
			// entry until a new login succeeds.
			logoutLocal();
			try {
				launchOAuth();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else Toast.makeText(appContext, "You don't internet connection. Please try again!", 
				Toast.LENGTH_SHORT).show();		
	}
	
	private void refreshAccessToken() {
		new Thread(new Runnable() {

			JSONObject tokenResponse = null;

			@Override
			public void run() {
				TokenClient client = new TokenClient();
				try {
					// Exchanges the stored refresh token for a new access token, which is saved if
					// a response arrives.
					tokenResponse = client.refreshAccessToken(AppPreferences.serverUrl(UltimateSearchActivity.this, AuthConstants.tokenUrl),
							AuthConstants.clientId, AuthConstants.clientSecret, prefs.getRefreshAccessToken());
					if (tokenResponse != null) {
						prefs.setAccessToken(tokenResponse.getString("access_token"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// connected is set only when a response arrived, but login-success is
						// broadcast either way. onLoginSuccess then rebuilds the drawer with
						// account items or the login item to match.
						if (tokenResponse != null)
							prefs.setConnected(true);
						sendBroadcast(new Intent(AuthConstants.loginSuccessAction));
					}
				});
			}
		}).start();
	}
	
	private void refreshTokenSilently() {
		new Thread(new Runnable() {

			JSONObject tokenResponse = null;

			@Override
			public void run() {
				TokenClient client = new TokenClient();
				try {
					tokenResponse = client.refreshAccessToken(
							AppPreferences.serverUrl(UltimateSearchActivity.this, AuthConstants.tokenUrl), AuthConstants.clientId,
							AuthConstants.clientSecret,
							prefs.getRefreshAccessToken());
					if(tokenResponse != null){
						prefs.setAccessToken(tokenResponse.getString("access_token"));
						prefs.setConnected(true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}).start();
	}
	
	private void onLoginSuccess() {
		// buildNavigation reads the connected flag, so it must be set before this runs.
		buildNavigation();
		loadYouTubePlaylists(youTubeDataHelper);
	}
	
	private void logoutLocal() {
		prefs.setConnected(false);
		prefs.clearAll();
		// Rebuilds the drawer so group 0 shows the login entry again.
		buildNavigation();
	}
	
	public void revokeToken() {
		CookieSyncManager.createInstance(this);
		final CookieManager cookieManager = CookieManager.getInstance();
		// The token is read before the thread starts, so the logoutLocal call that follows in
		// confirmLogout can clear prefs without affecting this request.
		final String token = prefs.getAccessToken();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
	                HttpClient httpClient = new DefaultHttpClient();
	                HttpPost httpPost = new HttpPost(AppPreferences.serverUrl(UltimateSearchActivity.this, "https://accounts.google.com/o/oauth2/revoke?token=")+token);
	                // The response is ignored and an IOException is swallowed; cookies are removed
	                // either way.
	                httpClient.execute(httpPost);
	            } catch (IOException e) {

	            }
	            cookieManager.removeAllCookie();
			}

		}).start();
	}
	
	public void confirmLogout() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder
				.setTitle("Confirm logout")
				.setMessage(getApplicationContext().getResources().getString(R.string.log_out))
				.setCancelable(false)
				.setPositiveButton(getApplicationContext().getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// revokeToken runs first, so it reads the access token before
								// logoutLocal clears it.
								revokeToken();
								logoutLocal();
							}
						})
				.setNegativeButton(getApplicationContext().getResources().getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		alertDialogBuilder.create().show();
	}
	
	private void loadYouTubePlaylists(final YouTubeDataHelper youTubeDataHelper){
		// The list is reset at once, so a picker opened before loading finishes gets an empty
		// list.
		playlists = new ArrayList<ItemInfo>();
		new Thread(new Runnable() {
			@Override
			public void run() {
				playlists = youTubeDataHelper.loadPlaylists();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Completes an account add that was waiting on login, then clears the flag
						// so it runs only once.
						if(pendingAddToAccount){
							pendingAddToAccount = false;
							PlaylistActions.showPlaylistPicker(appContext,
									pendingVideo, youTubeDataHelper, playlists);
						}
					}
				});
			}
		}).start();
	}

	private void loadPlayHistory() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// playHistory is replaced and each entry is cached under its getAuthor() value.
				playHistory = videoStore.getPlayHistory();
				for(UltimateVideoEntry entry : playHistory)
					videoCache.put(entry.getAuthor(), entry);
			}
		}).start();
	}
	
	public boolean isVideoDownloaded(String videoId){
		boolean success = false;
		// Example: a cached entry with like count 3 returns true; after removeVideo sets it to 0,
		// or if nothing is cached under that key, the result is false.
		if(videoCache.size() > 0){
			UltimateVideoEntry entry = videoCache.get(videoId);
			if(entry != null){
				if(entry.getLikeCount() > 0)
					success = true;
			}
		}
		return success;
	}
	
	/**
	 * Switches to or leaves full screen when the configuration changes.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		applyFullscreen();
	}
	
	private void applyFullscreen() {
		// Fullscreen is set only when the player is expanded and the device is in landscape;
		// expanded in portrait, or not expanded at all, clears it.
		if (playerExpanded) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	
	private void lockOrientation(){
		if(!orientationLocked){
			int currentOrientation = getResources().getConfiguration().orientation;
			int rotation = getWindowManager().getDefaultDisplay().getOrientation();
			  // Maps the display rotation and the current orientation to a fixed orientation. For
			  // example, rotation 270 while in portrait requests reverse portrait, and rotation 90
			  // in landscape requests landscape.
			  if (
			     (rotation == Surface.ROTATION_0 ||
			      rotation == Surface.ROTATION_90) &&
			     (currentOrientation == Configuration.ORIENTATION_LANDSCAPE)) {
				  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			  } else if (
			     (rotation == Surface.ROTATION_180 ||
			      rotation == Surface.ROTATION_270) &&
			     (currentOrientation == Configuration.ORIENTATION_PORTRAIT)) {
				  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			  } else if (
				     (rotation == Surface.ROTATION_0 ||
				      rotation == Surface.ROTATION_90) &&
				     (currentOrientation == Configuration.ORIENTATION_PORTRAIT)) {
					  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				  } else if (
					     (rotation == Surface.ROTATION_180 ||
					      rotation == Surface.ROTATION_270) &&
					     (currentOrientation == Configuration.ORIENTATION_LANDSCAPE)) {
						  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					  }
			  
			// Marked locked even if no case matched and no orientation was requested.
			orientationLocked = true;
		}
	}
	
	private void unlockOrientation() {
		// Hands rotation back to the sensor.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		orientationLocked = false;
	}
	
	public void addEntryToPlaylist(final UltimateVideoEntry videoEntry,
			VideoStore videoStore) {
		// Signed-out users go straight to the local playlist chooser; signed-in users first choose
		// between local and YouTube playlists.
		if (!prefs.isConnected())
			PlaylistActions.showPlaylistChooser(appContext,videoEntry, videoStore);
		else
			showPlaylistChoice(videoEntry, videoStore);
	}

	public void showPlaylistChoice(final UltimateVideoEntry videoEntry, final VideoStore videoStore) {
		CharSequence[] playlistActions = { "Add to Playlists", "Add to Youtube Playlist" };
		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		builder.setTitle("Choose Playlist");
		builder.setItems(playlistActions,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int index) {
						switch (index) {
						case 0:
							PlaylistActions.showPlaylistChooser(appContext,videoEntry, videoStore);
							break;

						case 1:
                           // The connection is checked again, because the user may have logged out
                           // since the dialog opened.
                           if(prefs.isConnected())
							PlaylistActions.showPlaylistPicker(appContext, videoEntry, youTubeDataHelper, playlists);
                           else AndroidUtils.showToast(appContext,
                           		"You must login with Youtube account to add video.");
							break;
						}
					}
				});
		builder.setNegativeButton("Cancel", null);
		AlertDialog dialog = builder.create();
		// Shown as a system alert window, like the feedback dialog.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
	}
}
