package com.valmetra.musictube.utimate.auth;

import android.text.TextUtils;

import com.valmetra.musictube.utimate.utils.HttpFetcher;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Calls the OAuth token endpoint. Blocking: run it on a worker thread.
 */
public class TokenClient {

	/**
	 * Asks for a new access token with the refresh-token grant. Returns the token response, or
	 * null when the request fails.
	 */
	public JSONObject refreshAccessToken(String tokenUrl, String clientId, String clientSecret, String refreshToken) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("grant_type", "refresh_token"));
		params.add(new BasicNameValuePair("client_id", clientId));
		params.add(new BasicNameValuePair("client_secret", clientSecret));
		params.add(new BasicNameValuePair("refresh_token", refreshToken));
		String response = HttpFetcher.post(tokenUrl, params);
		// An empty body is treated like a failed request. HttpFetcher.post returns null on any
		// error or non-2xx status, and neither can be parsed.
		if (TextUtils.isEmpty(response)) {
			return null;
		}
		try {
			// A 2xx body that is not a JSON object also ends up as null, through the catch below.
			return new JSONObject(response);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
