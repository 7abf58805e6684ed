package com.valmetra.musictube.utimate.auth;

/**
 * OAuth settings of the sign-in. The client id and secret are placeholders. The upper-case names
 * are the same values under the spelling UltimateStreamActivity uses.
 */
public class AuthConstants {

	public static final String clientId = "placeholder-client-id";
	public static final String clientSecret = "placeholder-client-secret";
	public static final String tokenUrl = "https://accounts.google.com/o/oauth2/token";

	/**
	 * These point to the same strings, so changing a lower-case value changes both spellings.
	 */
	public static final String CLIENT_ID = clientId;
	public static final String CLIENT_SECRET = clientSecret;
	public static final String TOKEN_URL = tokenUrl;

	public static final String authUrl = "https://accounts.google.com/o/oauth2/auth";
	/**
	 * The sign-in URL and the token request must send this same redirect URI, or the code exchange
	 * is refused.
	 */
	public static final String redirectUri = "http://localhost";
	public static final String scope = "https://www.googleapis.com/auth/youtube";

	/** Broadcast after a sign-in or a token refresh. */
	public static final String loginSuccessAction = "anytube.intent.login.success";
}
