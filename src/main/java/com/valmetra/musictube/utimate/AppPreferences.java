/*
 * Wraps one private SharedPreferences file that holds the signed-in account, the player's
 * remembered state and a set of configuration values. Every getter reads its key directly with a
 * fixed default, so there is no cache to keep in step. Every setter commits through apply in its
 * own editor. Account strings default to "", player state to 0, false or 1, and configuration
 * getters fall back to resource values. The static serverUrl reads the same file without an
 * instance, so URL builders can call it with only a Context.
 */
package com.valmetra.musictube.utimate;

import android.content.Context;
import android.content.SharedPreferences;

import com.valmetra.musictube.ultimate.R;

/**
 * The app's settings and account state in one SharedPreferences file. Names that mean one value
 * (isConnected/isLoggedIn/isSignedIn, getCountHistory/getPlayOrder, getIsRepeat/getRepeatMode,
 * getIsRandom/isShuffle, getRefreshAccessToken/getRefreshToken, getName/getAccountName,
 * clearAll/clearAccount) read and write one key. The configuration values take their defaults
 * from res/values/config.xml until the key is written.
 */
public class AppPreferences {

	/**
	 * Both the constructor and the static serverUrl open the file by this name; renaming it leaves
	 * every value written under the old name behind.
	 */
	public static final String PREFS_NAME = "ultimate_prefs";

	public static final String KEY_SERVER_URL = "server_url";
	public static final String KEY_CONNECTED = "connected";
	public static final String KEY_ACCESS_TOKEN = "access_token";
	public static final String KEY_REFRESH_TOKEN = "refresh_token";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_NAME = "name";
	public static final String KEY_PICTURE = "picture";
	public static final String KEY_ID_PLAYING = "id_playing";
	public static final String KEY_COUNT_HISTORY = "count_history";
	public static final String KEY_REPEAT = "repeat";
	public static final String KEY_RANDOM = "random";
	public static final String KEY_FLOATING_SHOW = "floating_show";
	public static final String KEY_CHECK_VERSION_APP = "check_version_app";
	public static final String KEY_IS_ENABLE_PLAYER = "is_enable_player";
	public static final String KEY_ADMOB_ENABLE = "admob_enable";
	public static final String KEY_IS_DOWN = "is_down";
	public static final String KEY_IS_HD = "is_hd";
	public static final String KEY_IS_PARSER_ONLINE = "is_parser_online";
	public static final String KEY_SEPARATOR_YT = "separator_yt";
	public static final String KEY_YOUTUBE_API_KEY = "youtube_api_key";
	public static final String KEY_DEVELOPER_KEY = "developer_key";
	public static final String KEY_INFO = "info";

	/**
	 * Kept only to resolve the resource defaults of the configuration getters.
	 */
	private Context context;
	private SharedPreferences preferences;

	public AppPreferences(Context context) {
		this.context = context;
		this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The one place where the stand-in server setting is read. With "server_url" empty (the
	 * default) url comes back unchanged; otherwise the setting followed by the path and query of
	 * url, e.g. "http://127.0.0.1:8089" and "https://www.googleapis.com/" give
	 * "http://127.0.0.1:8089/".
	 */
	public static String serverUrl(Context context, String url) {
		// Read fresh on every call, so a change to the setting takes effect on the next URL built.
		String server = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_SERVER_URL, "");
		if (server.length() == 0) {
			return url;
		}
		int path = url.indexOf('/', url.indexOf("://") + 3);
		return path < 0 ? server : server + url.substring(path);
	}

	/**
	 * apply updates the in-memory values at once, so a getter right after a setter sees the new
	 * value, and writes to disk in the background. Because each setter opens its own editor, a run
	 * of setters makes several separate commits rather than one.
	 */
	private void putString(String key, String value) {
		preferences.edit().putString(key, value).apply();
	}

	private void putInt(String key, int value) {
		preferences.edit().putInt(key, value).apply();
	}

	private void putBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).apply();
	}

	// Account

	public boolean isConnected() {
		// False until a sign-in stores true; clearAll removes the key, which brings this default
		// back.
		return preferences.getBoolean(KEY_CONNECTED, false);
	}

	public boolean isLoggedIn() {
		return isConnected();
	}

	public boolean isSignedIn() {
		return isConnected();
	}

	public void setConnected(boolean connected) {
		putBoolean(KEY_CONNECTED, connected);
	}

	public String getAccessToken() {
		// Missing token and profile strings come back as "" rather than null, so callers test them
		// for emptiness.
		return preferences.getString(KEY_ACCESS_TOKEN, "");
	}

	public void setAccessToken(String accessToken) {
		putString(KEY_ACCESS_TOKEN, accessToken);
	}

	/**
	 * The token the login check and the revoke call in UltimateMainActivity use where the other
	 * hosts use getAccessToken: the same stored value.
	 */
	public String getOAuthToken() {
		return getAccessToken();
	}

	public String getRefreshAccessToken() {
		return preferences.getString(KEY_REFRESH_TOKEN, "");
	}

	public String getRefreshToken() {
		return getRefreshAccessToken();
	}

	public void setRefreshAccessToken(String refreshToken) {
		putString(KEY_REFRESH_TOKEN, refreshToken);
	}

	public String getEmail() {
		return preferences.getString(KEY_EMAIL, "");
	}

	public void setEmail(String email) {
		putString(KEY_EMAIL, email);
	}

	public String getName() {
		return preferences.getString(KEY_NAME, "");
	}

	public String getAccountName() {
		return getName();
	}

	public void setName(String name) {
		putString(KEY_NAME, name);
	}

	public String getPicture() {
		return preferences.getString(KEY_PICTURE, "");
	}

	public void setPicture(String picture) {
		putString(KEY_PICTURE, picture);
	}

	/**
	 * Forgets the signed-in account (tokens and profile); the settings stay.
	 */
	public void clearAll() {
		// All six removals go through one editor, so they are committed together; the player and
		// configuration keys are left as they are.
		preferences.edit().remove(KEY_CONNECTED).remove(KEY_ACCESS_TOKEN).remove(KEY_REFRESH_TOKEN)
				.remove(KEY_EMAIL).remove(KEY_NAME).remove(KEY_PICTURE).apply();
	}

	public void clearAccount() {
		clearAll();
	}

	// Player state

	public String getIdPlaying() {
		return preferences.getString(KEY_ID_PLAYING, "");
	}

	public void setIdPlaying(String idPlaying) {
		putString(KEY_ID_PLAYING, idPlaying);
	}

	/**
	 * The next history order. It starts at 1 because the history list shows only orders above 0.
	 */
	public int getCountHistory() {
		return preferences.getInt(KEY_COUNT_HISTORY, 1);
	}

	public void setCountHistory(int countHistory) {
		putInt(KEY_COUNT_HISTORY, countHistory);
	}

	public int getPlayOrder() {
		return getCountHistory();
	}

	public void setPlayOrder(int playOrder) {
		setCountHistory(playOrder);
	}

	/**
	 * Repeat mode: 0 off, 1 one, 2 all.
	 */
	public int getIsRepeat() {
		// An unset key also gives 0, so repeat starts off.
		return preferences.getInt(KEY_REPEAT, 0);
	}

	public void setIsRepeat(int repeat) {
		putInt(KEY_REPEAT, repeat);
	}

	public int getRepeatMode() {
		return getIsRepeat();
	}

	public void setRepeatMode(int repeatMode) {
		setIsRepeat(repeatMode);
	}

	public boolean getIsRandom() {
		// Shuffle starts off while the key is unset.
		return preferences.getBoolean(KEY_RANDOM, false);
	}

	public void setIsRandom(boolean random) {
		putBoolean(KEY_RANDOM, random);
	}

	public boolean isShuffle() {
		return getIsRandom();
	}

	public void setShuffle(boolean shuffle) {
		setIsRandom(shuffle);
	}

	/**
	 * Floating player: 0 collapsed, 1 expanded.
	 */
	public int getFloatingShow() {
		return preferences.getInt(KEY_FLOATING_SHOW, 0);
	}

	public void setFloatingShow(int floatingShow) {
		putInt(KEY_FLOATING_SHOW, floatingShow);
	}

	public int getCheckVersionApp() {
		// 0 while the key has never been written.
		return preferences.getInt(KEY_CHECK_VERSION_APP, 0);
	}

	public void setCheckVersionApp(int checkVersionApp) {
		putInt(KEY_CHECK_VERSION_APP, checkVersionApp);
	}

	// Configuration

	public int getIsEnablePlayer() {
		// The resource is read on every call that finds no stored key, not just once. No method of
		// this class writes any of the configuration keys.
		return preferences.getInt(KEY_IS_ENABLE_PLAYER, context.getResources().getInteger(R.integer.config_is_enable_player));
	}

	public int getAdmobEnable() {
		return preferences.getInt(KEY_ADMOB_ENABLE, context.getResources().getInteger(R.integer.config_admob_enable));
	}

	public int getIsDown() {
		return preferences.getInt(KEY_IS_DOWN, context.getResources().getInteger(R.integer.config_is_down));
	}

	public int getIsHD() {
		return preferences.getInt(KEY_IS_HD, context.getResources().getInteger(R.integer.config_is_hd));
	}

	public int getIsParserOnline() {
		return preferences.getInt(KEY_IS_PARSER_ONLINE, context.getResources().getInteger(R.integer.config_is_parser_online));
	}

	public String getSeparatorYt() {
		// The string configuration values use the same fallback rule as the integer ones, with the
		// string resource as the default.
		return preferences.getString(KEY_SEPARATOR_YT, context.getString(R.string.config_separator_yt));
	}

	/**
	 * AccountHelper.getSavedAccount returns exactly this value.
	 */
	public String getYoutubeApiKey() {
		return preferences.getString(KEY_YOUTUBE_API_KEY, context.getString(R.string.config_youtube_api_key));
	}

	public String getDeveloperKey() {
		return preferences.getString(KEY_DEVELOPER_KEY, context.getString(R.string.config_developer_key));
	}

	public String getInfo() {
		return preferences.getString(KEY_INFO, context.getString(R.string.config_info));
	}
}
