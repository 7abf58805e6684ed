/*
 * Stand-in for the Google services the app talks to, for the tests and the start command (it is not part of the app):
 * - the YouTube Data API v3 (www.googleapis.com/youtube/v3/...), answered by StandInCatalogue;
 * - the search suggestions (suggestqueries.google.com/complete/search) that SearchSuggestionAdapter reads;
 * - the OAuth sign-in page, token and revoke endpoints (accounts.google.com/o/oauth2/auth|token|revoke) and the
 *   user-info endpoint (www.googleapis.com/oauth2/v1|v2|v3/userinfo); it issues tokens and checks no password;
 * - the thumbnails its answers point at (i.ytimg.com/vi/..., yt3.ggpht.com/...), generated solid-colour JPEGs.
 * It listens on 127.0.0.1 only and serves the original paths, so an app whose Google URLs are rewritten to
 * url() + original path and query reaches it.
 */
package com.valmetra.musictube.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

public class YouTubeStandInServer {

	/** An error answered in the Google JSON error shape. */
	static class ApiError extends RuntimeException {
		final int code;
		final String reason;
		final String location;
		final String locationType;

		ApiError(int code, String reason, String message) {
			this(code, reason, message, null, null);
		}

		ApiError(int code, String reason, String message, String location, String locationType) {
			super(message);
			this.code = code;
			this.reason = reason;
			this.location = location;
			this.locationType = locationType;
		}

		static ApiError parameter(String reason, String message, String parameter) {
			return new ApiError(400, reason, message, parameter, "parameter");
		}

		static ApiError loginRequired() {
			return new ApiError(401, "required", "Login Required.", "Authorization", "header");
		}
	}

	/** A grant made by the token endpoint: its refresh token, scope and the access tokens issued from it. */
	private static class Grant {
		final String refreshToken;
		final String scope;
		final List<String> accessTokens = new ArrayList<String>();

		Grant(String refreshToken, String scope) {
			this.refreshToken = refreshToken;
			this.scope = scope;
		}
	}

	static final long TOKEN_LIFETIME_SECONDS = 3599;
	private static final String GLOBAL_REASONS =
			",required,authError,forbidden,notFound,backendError,invalidParameter,unknownPart,missingRequiredParameter,parseError,";
	private static final Pattern SQUARE = Pattern.compile("/s(\\d+)");

	private final HttpServer server;
	private final ExecutorService executor;
	private final String url;
	private final StandInCatalogue catalogue;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Map<String, Grant> grants = new HashMap<String, Grant>();
	private final Map<String, Grant> accessGrants = new HashMap<String, Grant>();
	private final Map<String, Long> accessExpiry = new HashMap<String, Long>();
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();

	private YouTubeStandInServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		catalogue = new StandInCatalogue(url);
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "youtube-stand-in");
				t.setDaemon(true);
				return t;
			}
		});
		server.setExecutor(executor);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
	}

	/** Starts a server on 127.0.0.1 at the given port (0 picks a free one), with the catalogue as loaded. */
	public static YouTubeStandInServer start(int port) throws IOException {
		YouTubeStandInServer s = new YouTubeStandInServer(port);
		s.server.start();
		return s;
	}

	/** "http://127.0.0.1:port", without a trailing slash. */
	public String url() {
		return url;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** Signs the catalogue's account in as the code flow does; returns {access token, refresh token}. */
	public synchronized String[] signIn() {
		Grant grant = newGrant(StandInCatalogue.SCOPE);
		return new String[] { newAccessToken(grant), grant.refreshToken };
	}

	public static void main(String[] args) throws Exception {
		YouTubeStandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("YouTube stand-in listening at " + s.url());
		while (true) {
			Thread.sleep(Long.MAX_VALUE);
		}
	}

	/* ---------------------------------------------------------------- requests */

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
			byte[] body = readBody(ex);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				params.putAll(parseQuery(new String(body, "UTF-8")));
			}
			synchronized (this) {
				if (path.startsWith("/youtube/v3/")) {
					dataApi(ex, path.substring("/youtube/v3/".length()), params, body);
				} else if (path.equals("/complete/search")) {
					sendJson(ex, 200, catalogue.suggestions(params.get("q")));
				} else if (path.equals("/o/oauth2/auth")) {
					authorize(ex, params);
				} else if (path.equals("/o/oauth2/token")) {
					token(ex, params);
				} else if (path.equals("/o/oauth2/revoke")) {
					revoke(ex, params);
				} else if (path.matches("/oauth2/v[123]/userinfo")) {
					userInfo(ex, path.charAt(9) == '3', params);
				} else if (path.startsWith("/vi/") || path.startsWith("/ch/") || path.startsWith("/img/")) {
					image(ex, path);
				} else {
					throw new ApiError(404, "notFound", "Not Found");
				}
			}
		} catch (ApiError e) {
			sendError(ex, e);
		} catch (RuntimeException e) {
			e.printStackTrace();
			sendError(ex, new ApiError(500, "backendError", "Backend Error"));
		} finally {
			ex.close();
		}
	}

	private void dataApi(HttpExchange ex, String resource, Map<String, String> params, byte[] body) throws IOException {
		String bearer = bearer(ex, params);
		boolean signedIn = false;
		if (bearer != null) {
			if (!validAccessToken(bearer)) {
				throw new ApiError(401, "authError", "Invalid Credentials", "Authorization", "header");
			}
			signedIn = true;
		} else if (isEmpty(params.get("key"))) {
			throw new ApiError(403, "forbidden", "The request is missing a valid API key.");
		}
		JsonObject json = null;
		if (body.length > 0) {
			JsonElement e;
			try {
				e = JsonParser.parseString(new String(body, "UTF-8"));
			} catch (RuntimeException x) {
				throw new ApiError(400, "parseError", "Parse Error");
			}
			if (!e.isJsonObject()) {
				throw new ApiError(400, "parseError", "Parse Error");
			}
			json = e.getAsJsonObject();
		}
		JsonElement answer = catalogue.call(ex.getRequestMethod(), resource, params, json, signedIn);
		if (answer == null) {
			ex.sendResponseHeaders(204, -1);
			return;
		}
		if (!isEmpty(params.get("fields"))) {
			String fields = params.get("fields");
			int[] at = new int[] { 0 };
			Map<String, Object> selection = parseFields(fields, at);
			if (at[0] != fields.length()) {
				throw ApiError.parameter("invalidParameter", "Invalid field selection " + fields, "fields");
			}
			answer = selectFields(answer, selection);
		}
		sendJson(ex, 200, answer);
	}

	/** The bearer token of a request: the Authorization header, or the access_token parameter. */
	private static String bearer(HttpExchange ex, Map<String, String> params) {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.regionMatches(true, 0, "Bearer ", 0, 7)) {
			return header.substring(7).trim();
		}
		return isEmpty(params.get("access_token")) ? null : params.get("access_token");
	}

	/* ---------------------------------------------------------------- OAuth */

	/** The sign-in page: it asks nothing and hands a one-time code back at once. */
	private void authorize(HttpExchange ex, Map<String, String> params) throws IOException {
		String redirect = params.get("redirect_uri");
		String missing = isEmpty(params.get("client_id")) ? "client_id" : isEmpty(redirect) ? "redirect_uri"
				: isEmpty(params.get("response_type")) ? "response_type" : null;
		if (missing != null || !"code".equals(params.get("response_type"))) {
			String text = missing != null ? "invalid_request: Missing required parameter: " + missing
					: "unsupported_response_type: " + params.get("response_type");
			send(ex, 400, "text/html; charset=UTF-8", page("Error 400", text));
			return;
		}
		String scope = isEmpty(params.get("scope")) ? StandInCatalogue.SCOPE : params.get("scope");
		String code = "4/sv-" + randomToken(24);
		codes.put(code, scope);
		if (redirect.startsWith("urn:ietf:wg:oauth:2.0:oob")) {
			send(ex, 200, "text/html; charset=UTF-8", page("Success code=" + code, code));
			return;
		}
		String location = redirect + (redirect.indexOf('?') < 0 ? "?" : "&") + "code=" + encode(code);
		if (!isEmpty(params.get("state"))) {
			location += "&state=" + encode(params.get("state"));
		}
		location += "&scope=" + encode(scope);
		ex.getResponseHeaders().set("Location", location);
		send(ex, 302, "text/html; charset=UTF-8", page("Moved", location));
	}

	private void token(HttpExchange ex, Map<String, String> params) throws IOException {
		String grantType = params.get("grant_type");
		JsonObject answer = new JsonObject();
		Grant grant;
		if ("authorization_code".equals(grantType)) {
			String scope = params.get("code") == null ? null : codes.remove(params.get("code"));
			if (scope == null) {
				sendJson(ex, 400, oauthError("invalid_grant", "Malformed auth code."));
				return;
			}
			grant = newGrant(scope);
			answer.addProperty("access_token", newAccessToken(grant));
			answer.addProperty("expires_in", TOKEN_LIFETIME_SECONDS);
			answer.addProperty("refresh_token", grant.refreshToken);
		} else if ("refresh_token".equals(grantType)) {
			grant = params.get("refresh_token") == null ? null : grants.get(params.get("refresh_token"));
			if (grant == null) {
				sendJson(ex, 400, oauthError("invalid_grant", "Token has been expired or revoked."));
				return;
			}
			answer.addProperty("access_token", newAccessToken(grant));
			answer.addProperty("expires_in", TOKEN_LIFETIME_SECONDS);
		} else {
			sendJson(ex, 400, oauthError("unsupported_grant_type", "Invalid grant_type: " + (grantType == null ? "" : grantType)));
			return;
		}
		answer.addProperty("scope", grant.scope);
		answer.addProperty("token_type", "Bearer");
		sendJson(ex, 200, answer);
	}

	/** Revokes the grant an access or refresh token belongs to, with all its tokens. */
	private void revoke(HttpExchange ex, Map<String, String> params) throws IOException {
		String token = params.get("token");
		Grant grant = token == null ? null : grants.containsKey(token) ? grants.get(token) : accessGrants.get(token);
		if (grant == null) {
			sendJson(ex, 400, oauthError("invalid_token", "Token expired or revoked"));
			return;
		}
		grants.remove(grant.refreshToken);
		for (String access : grant.accessTokens) {
			accessGrants.remove(access);
			accessExpiry.remove(access);
		}
		sendJson(ex, 200, new JsonObject());
	}

	private void userInfo(HttpExchange ex, boolean v3, Map<String, String> params) throws IOException {
		String token = bearer(ex, params);
		if (token == null || !validAccessToken(token)) {
			throw new ApiError(401, "authError", "Invalid Credentials", "Authorization", "header");
		}
		sendJson(ex, 200, catalogue.userInfo(v3));
	}

	private Grant newGrant(String scope) {
		Grant grant = new Grant("1//sv-" + randomToken(32), scope);
		grants.put(grant.refreshToken, grant);
		return grant;
	}

	private String newAccessToken(Grant grant) {
		String token = "sv-at." + randomToken(40);
		grant.accessTokens.add(token);
		accessGrants.put(token, grant);
		accessExpiry.put(token, System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000);
		return token;
	}

	private boolean validAccessToken(String token) {
		Long expiry = accessExpiry.get(token);
		return expiry != null && expiry.longValue() > System.currentTimeMillis();
	}

	private String randomToken(int length) {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}
		return sb.toString();
	}

	private static JsonObject oauthError(String error, String description) {
		JsonObject o = new JsonObject();
		o.addProperty("error", error);
		o.addProperty("error_description", description);
		return o;
	}

	private static String page(String title, String text) {
		String t = title.replace("&", "&amp;").replace("<", "&lt;");
		String b = text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
		return "<!DOCTYPE html><html><head><title>" + t + "</title></head><body><p>" + t + "</p><input id=\"code\" readonly value=\""
				+ b + "\"></body></html>";
	}

	/* ---------------------------------------------------------------- images */

	/** A solid-colour JPEG whose colour follows the video or channel id; sizes as the real names say. */
	private void image(HttpExchange ex, String path) throws IOException {
		String[] segments = path.split("/");
		if (segments.length < 3 || !path.endsWith(".jpg")
				|| (path.startsWith("/vi/") && (segments.length != 4 || !catalogue.hasVideo(segments[2])))) {
			throw new ApiError(404, "notFound", "Not Found");
		}
		int width = 120;
		int height = 90;
		Matcher square = SQUARE.matcher(path);
		if (path.endsWith("/mqdefault.jpg")) {
			width = 320;
			height = 180;
		} else if (path.endsWith("/hqdefault.jpg")) {
			width = 480;
			height = 360;
		} else if (path.endsWith("/sddefault.jpg")) {
			width = 640;
			height = 480;
		} else if (square.find()) {
			width = Math.min(Integer.parseInt(square.group(1)), 1024);
			height = width;
		}
		byte[] bytes = images.get(path);
		if (bytes == null) {
			int hash = segments[2].hashCode();
			int rgb = Color.HSBtoRGB((hash & 0xffff) / 65536f, 0.55f, 0.8f);
			BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					img.setRGB(x, y, rgb);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "jpg", out);
			bytes = out.toByteArray();
			images.put(path, bytes);
		}
		send(ex, 200, "image/jpeg", bytes);
	}

	/* ---------------------------------------------------------------- partial responses ("fields") */

	/** Parses a field selection such as "pageInfo,items(id,snippet/title)"; a null value selects a whole member. */
	static Map<String, Object> parseFields(String s, int[] at) {
		Map<String, Object> selection = new LinkedHashMap<String, Object>();
		while (true) {
			parseField(s, at, selection);
			if (at[0] < s.length() && s.charAt(at[0]) == ',') {
				at[0]++;
			} else {
				return selection;
			}
		}
	}

	private static void parseField(String s, int[] at, Map<String, Object> selection) {
		int start = at[0];
		while (at[0] < s.length() && ",()/".indexOf(s.charAt(at[0])) < 0) {
			at[0]++;
		}
		String name = s.substring(start, at[0]).trim();
		if (name.length() == 0) {
			throw ApiError.parameter("invalidParameter", "Invalid field selection " + s, "fields");
		}
		Map<String, Object> sub = null;
		if (at[0] < s.length() && s.charAt(at[0]) == '/') {
			at[0]++;
			sub = new LinkedHashMap<String, Object>();
			parseField(s, at, sub);
		} else if (at[0] < s.length() && s.charAt(at[0]) == '(') {
			at[0]++;
			sub = parseFields(s, at);
			if (at[0] >= s.length() || s.charAt(at[0]) != ')') {
				throw ApiError.parameter("invalidParameter", "Invalid field selection " + s, "fields");
			}
			at[0]++;
		}
		mergeField(selection, name, sub);
	}

	@SuppressWarnings("unchecked")
	private static void mergeField(Map<String, Object> selection, String name, Map<String, Object> sub) {
		if (!selection.containsKey(name)) {
			selection.put(name, sub);
		} else if (selection.get(name) == null || sub == null) {
			selection.put(name, null);
		} else {
			Map<String, Object> existing = (Map<String, Object>) selection.get(name);
			for (Map.Entry<String, Object> e : sub.entrySet()) {
				mergeField(existing, e.getKey(), (Map<String, Object>) e.getValue());
			}
		}
	}

	@SuppressWarnings("unchecked")
	static JsonElement selectFields(JsonElement e, Map<String, Object> selection) {
		if (selection == null) {
			return e;
		}
		if (e.isJsonArray()) {
			JsonArray a = new JsonArray();
			for (JsonElement x : e.getAsJsonArray()) {
				a.add(selectFields(x, selection));
			}
			return a;
		}
		if (!e.isJsonObject()) {
			return e;
		}
		JsonObject o = new JsonObject();
		for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
			String key = selection.containsKey(m.getKey()) ? m.getKey() : selection.containsKey("*") ? "*" : null;
			if (key != null) {
				o.add(m.getKey(), selectFields(m.getValue(), (Map<String, Object>) selection.get(key)));
			}
		}
		return o;
	}

	/* ---------------------------------------------------------------- plumbing */

	private static byte[] readBody(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (query == null) {
			return params;
		}
		for (String pair : query.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	private static void sendError(HttpExchange ex, ApiError e) throws IOException {
		JsonObject item = new JsonObject();
		item.addProperty("message", e.getMessage());
		item.addProperty("domain", GLOBAL_REASONS.contains("," + e.reason + ",") ? "global" : "youtube.api");
		item.addProperty("reason", e.reason);
		if (e.location != null) {
			item.addProperty("location", e.location);
			item.addProperty("locationType", e.locationType);
		}
		JsonArray errors = new JsonArray();
		errors.add(item);
		JsonObject error = new JsonObject();
		error.addProperty("code", e.code);
		error.addProperty("message", e.getMessage());
		error.add("errors", errors);
		if (e.code == 401) {
			error.addProperty("status", "UNAUTHENTICATED");
		} else if (e.code == 403 && e.reason.equals("forbidden")) {
			error.addProperty("status", "PERMISSION_DENIED");
		}
		JsonObject o = new JsonObject();
		o.add("error", error);
		if (e.code == 401) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"https://accounts.google.com/\"");
		}
		sendJson(ex, e.code, o);
	}

	private static void sendJson(HttpExchange ex, int code, JsonElement json) throws IOException {
		send(ex, code, "application/json; charset=UTF-8", json.toString());
	}

	private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		send(ex, code, type, text.getBytes("UTF-8"));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(code, head ? -1 : bytes.length);
		if (!head) {
			OutputStream out = ex.getResponseBody();
			out.write(bytes);
			out.close();
		}
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
