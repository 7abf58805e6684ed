package com.valmetra.musictube.utimate;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valmetra.musictube.utimate.auth.AuthConstants;
import com.valmetra.musictube.utimate.utils.AndroidUtils;
import com.valmetra.musictube.utimate.utils.BackgroundTask;
import com.valmetra.musictube.utimate.utils.HttpFetcher;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Signs in to a Google account in a WebView. The sign-in page redirects to the redirect URI with a
 * code, which is exchanged at the token URL for the access and refresh tokens; the profile (name,
 * e-mail, picture) is read with the new token. Then the account is stored, loginSuccessAction is
 * broadcast and the activity finishes with RESULT_OK. Back, a refused sign-in or a failed exchange
 * broadcast "anytube.intent.canceel.signin.account" (as the receivers spell it) and finish with
 * RESULT_CANCELED.
 */
public class UltimateOAuthActivity extends Activity {

	private static final String ACTION_CANCEL_SIGNIN = "anytube.intent.canceel.signin.account";

	private static final String USERINFO_URL = "https://www.googleapis.com/oauth2/v1/userinfo";
	private static final String PROFILE_SCOPE = "https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile";

	private WebView webView;
	private BackgroundTask tokenTask;
	// Set once the redirect has been taken, so the later page events of the same redirect are
	// ignored.
	private boolean redirected = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Sign in");
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true keeps the WebView from loading the redirect URI itself.
				return handleRedirect(url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The redirect is checked here too, because it can reach the page start without
				// passing shouldOverrideUrlLoading. The redirected flag keeps the code from being
				// used twice.
				if (handleRedirect(url)) {
					view.stopLoading();
				} else {
					super.onPageStarted(view, url, favicon);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// After the redirect has been taken, a load error for the redirect URI is expected
				// and must not cancel the exchange already running.
				if (!redirected) {
					AndroidUtils.showToast(UltimateOAuthActivity.this, "Sign in failed. Please try again!");
					cancelSignIn();
				}
			}
		});
		setContentView(webView);
		webView.loadUrl(getAuthUrl());
	}

	/**
	 * The sign-in page's address with the client, the redirect URI and the scopes; offline access
	 * so that a refresh token is issued.
	 */
	private String getAuthUrl() {
		// Every value is URI-encoded. The two scope lists are joined by a space, which Uri.encode
		// turns into %20.
		return AppPreferences.serverUrl(this, AuthConstants.authUrl) + "?client_id=" + Uri.encode(AuthConstants.clientId)
				+ "&redirect_uri=" + Uri.encode(AuthConstants.redirectUri) + "&response_type=code"
				+ "&scope=" + Uri.encode(AuthConstants.scope + " " + PROFILE_SCOPE) + "&access_type=offline";
	}

	/**
	 * The code of a redirect to the redirect URI, or null when the URL carries none (a refused
	 * sign-in carries "error=" instead).
	 */
	public static String getCode(String url) {
		if (url == null || !url.startsWith(AuthConstants.redirectUri)) {
			return null;
		}
		// getQueryParameter gives null when there is no code parameter.
		return Uri.parse(url).getQueryParameter("code");
	}

	/**
	 * Takes a redirect to the redirect URI: its code is exchanged, anything else ends the sign-in.
	 * Returns false for every other page, which the WebView then shows.
	 */
	private boolean handleRedirect(String url) {
		if (url == null || !url.startsWith(AuthConstants.redirectUri)) {
			return false;
		}
		if (!redirected) {
			// The flag is set before the exchange starts. The second event of the same redirect
			// then returns true without starting a second exchange or a cancel.
			redirected = true;
			String code = getCode(url);
			// The check covers both a refused sign-in (no code) and an empty "code=".
			if (TextUtils.isEmpty(code)) {
				cancelSignIn();
			} else {
				exchangeCode(code);
			}
		}
		return true;
	}

	private void exchangeCode(final String code) {
		// The preferences are written only in onPostExecute, after both requests have finished.
		final AppPreferences prefs = new AppPreferences(this);
		tokenTask = new BackgroundTask(this) {
			// A failure at any step leaves these empty. onPostExecute decides success from
			// accessToken alone.
			private String accessToken = "";
			private String refreshToken = "";
			private JSONObject profile = new JSONObject();

			@Override
			protected void doInBackground() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("grant_type", "authorization_code"));
				params.add(new BasicNameValuePair("code", code));
				params.add(new BasicNameValuePair("client_id", AuthConstants.clientId));
				params.add(new BasicNameValuePair("client_secret", AuthConstants.clientSecret));
				params.add(new BasicNameValuePair("redirect_uri", AuthConstants.redirectUri));
				try {
					// Both requests pass through serverUrl, so a configured server receives the
					// same paths and queries.
					String response = HttpFetcher.post(AppPreferences.serverUrl(UltimateOAuthActivity.this,
							AuthConstants.tokenUrl), params);
					if (TextUtils.isEmpty(response)) {
						return;
					}
					JSONObject token = new JSONObject(response);
					accessToken = token.optString("access_token");
					refreshToken = token.optString("refresh_token");
					// Without an access token the profile request is skipped, and onPostExecute
					// then cancels.
					if (TextUtils.isEmpty(accessToken)) {
						return;
					}
					String user = HttpFetcher.fetch(AppPreferences.serverUrl(UltimateOAuthActivity.this, USERINFO_URL)
							+ "?access_token=" + Uri.encode(accessToken));
					if (!TextUtils.isEmpty(user)) {
						profile = new JSONObject(user);
					}
				} catch (Exception e) {
					// Whatever was read before the error stays. A token read without a profile
					// still signs in, with empty name, e-mail and picture.
					e.printStackTrace();
				}
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				if (TextUtils.isEmpty(accessToken)) {
					AndroidUtils.showToast(UltimateOAuthActivity.this, "Sign in failed. Please try again!");
					cancelSignIn();
					return;
				}
				// The tokens and profile are stored before setConnected(true) and the broadcast,
				// so receivers of loginSuccessAction find the whole account.
				prefs.setAccessToken(accessToken);
				prefs.setRefreshAccessToken(refreshToken);
				prefs.setEmail(profile.optString("email"));
				prefs.setName(profile.optString("name"));
				prefs.setPicture(profile.optString("picture"));
				prefs.setConnected(true);
				sendBroadcast(new Intent(AuthConstants.loginSuccessAction));
				setResult(RESULT_OK);
				finish();
			}
		};
		tokenTask.start();
	}

	private void cancelSignIn() {
		if (tokenTask != null) {
			// Stops an exchange that is still running, for example when Back is pressed during it.
			tokenTask.cancel();
		}
		sendBroadcast(new Intent(ACTION_CANCEL_SIGNIN));
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Replaces the default Back, so the cancel broadcast and RESULT_CANCELED are always sent.
		cancelSignIn();
	}

	@Override
	protected void onDestroy() {
		webView.destroy();
		super.onDestroy();
	}
}
