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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

public class YouTubeStandInServer implements HttpHandler {

	/** An error answered in the Google JSON error shape. */
	static class ApiError extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;
		final String reason, location, locationType;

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

	static final long TOKEN_SECONDS = 3599;
	private static final String GLOBAL_REASONS = ",required,authError,forbidden,notFound,backendError,invalidParameter,unknownPart,"
			+ "missingRequiredParameter,parseError,";
	private static final Pattern SQUARE = Pattern.compile("/s(\\d+)");

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final String url;
	private final StandInCatalogue catalogue;
	private final SecureRandom random = new SecureRandom();
	/** Sign-in codes not yet exchanged, with their scope. */
	private final Map<String, String> codes = new HashMap<String, String>();
	/** Refresh tokens of the grants not revoked, with their scope. */
	private final Map<String, String> grants = new HashMap<String, String>();
	/** Access tokens: {refresh token of their grant, expiry in ms}. */
	private final Map<String, String[]> tokens = new HashMap<String, String[]>();
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();

	private YouTubeStandInServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		catalogue = new StandInCatalogue(url);
		server.createContext("/", this);
		server.setExecutor(executor);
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
		executor.shutdown();
	}

	/** Signs the catalogue's account in as the code flow does; returns {access token, refresh token}. */
	public synchronized String[] signIn() {
		String refresh = newGrant(StandInCatalogue.SCOPE);
		return new String[] { newAccessToken(refresh), refresh };
	}

	/** Runs a stand-in at the port given (or a free one) until the process is ended. */
	public static void main(String[] args) throws Exception {
		YouTubeStandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("YouTube stand-in listening at " + s.url());
		Thread.sleep(Long.MAX_VALUE);
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
			InputStream in = ex.getRequestBody();
			byte[] body = ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(in) : in)
					.readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				params.putAll(parseQuery(new String(body, "UTF-8")));
			}
			if (path.startsWith("/youtube/v3/")) {
				dataApi(ex, path.substring("/youtube/v3/".length()), params, body);
			} else if (path.equals("/complete/search")) {
				sendJson(ex, 200, catalogue.suggestions(params.get("q")));
			} else if (path.equals("/o/oauth2/auth")) {
				authorize(ex, params);
			} else if (path.equals("/o/oauth2/token")) {
				token(ex, params);
			} else if (path.equals("/o/oauth2/revoke")) {
				revoke(ex, params.get("token"));
			} else if (path.matches("/oauth2/v[123]/userinfo")) {
				if (!validAccessToken(bearer(ex, params))) {
					throw new ApiError(401, "authError", "Invalid Credentials", "Authorization", "header");
				}
				sendJson(ex, 200, catalogue.userInfo(path.charAt(9) == '3'));
			} else if (path.startsWith("/vi/") || path.startsWith("/ch/") || path.startsWith("/img/")) {
				image(ex, path);
			} else {
				throw new ApiError(404, "notFound", "Not Found");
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

	/** A Data API call: a valid bearer token or, failing that, a key is required, as the real service does. */
	private void dataApi(HttpExchange ex, String resource, Map<String, String> params, byte[] body) throws IOException {
		String bearer = bearer(ex, params);
		if (bearer != null && !validAccessToken(bearer)) {
			throw new ApiError(401, "authError", "Invalid Credentials", "Authorization", "header");
		} else if (bearer == null && (params.get("key") == null || params.get("key").length() == 0)) {
			throw new ApiError(403, "forbidden", "The request is missing a valid API key.");
		}
		JsonObject json = null;
		if (body.length > 0) {
			try {
				json = JsonParser.parseString(new String(body, "UTF-8")).getAsJsonObject();
			} catch (RuntimeException e) {
				throw new ApiError(400, "parseError", "Parse Error");
			}
		}
		JsonElement answer = catalogue.call(ex.getRequestMethod(), resource, params, json, bearer != null);
		if (answer == null) {
			ex.sendResponseHeaders(204, -1);
			return;
		}
		if (params.get("fields") != null && params.get("fields").length() > 0) {
			answer = selectFields(answer, fieldPaths(params.get("fields"), ""), "");
		}
		sendJson(ex, 200, answer);
	}

	/** The bearer token of a request: the Authorization header, or the access_token parameter. */
	private static String bearer(HttpExchange ex, Map<String, String> params) {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		return header != null && header.regionMatches(true, 0, "Bearer ", 0, 7) ? header.substring(7).trim() : params.get("access_token");
	}

	/* ---------------------------------------------------------------- OAuth */

	/** The sign-in page: it asks nothing and hands a one-time code back at once (redirect, or a page for "oob"). */
	private void authorize(HttpExchange ex, Map<String, String> params) throws IOException {
		String redirect = params.get("redirect_uri");
		// Only the presence of these three parameters is checked. Google also rejects a client_id
		// with no registration behind it, and a redirect_uri not registered for that client. This
		// stub accepts any values for both.
		for (String name : new String[] { "client_id", "redirect_uri", "response_type" }) {
			if (params.get(name) == null || params.get(name).length() == 0) {
				send(ex, 400, "text/html; charset=UTF-8", page("Error 400: invalid_request", "Missing required parameter: " + name));
				return;
			}
		}
		if (!params.get("response_type").equals("code")) {
			send(ex, 400, "text/html; charset=UTF-8", page("Error 400: unsupported_response_type", params.get("response_type")));
			return;
		}
		// The scope is stored as given, unchecked, whereas Google answers an unknown scope with
		// invalid_scope. Any code_challenge parameter is ignored, so no code_verifier is checked
		// when the code is later exchanged.
		String scope = params.containsKey("scope") ? params.get("scope") : StandInCatalogue.SCOPE;
		String code = "4/sv-" + randomToken(24);
		// A code here stays usable until it is exchanged, unlike Google's authorization codes,
		// which are short-lived.
		codes.put(code, scope);
		if (redirect.startsWith("urn:ietf:wg:oauth:2.0:oob")) {
			send(ex, 200, "text/html; charset=UTF-8", page("Success code=" + code, code));
			return;
		}
		String location = redirect + (redirect.indexOf('?') < 0 ? "?" : "&") + "code=" + encode(code)
				+ (params.containsKey("state") ? "&state=" + encode(params.get("state")) : "") + "&scope=" + encode(scope);
		ex.getResponseHeaders().set("Location", location);
		send(ex, 302, "text/html; charset=UTF-8", page("Moved", location));
	}

	/** The token endpoint: grant_type authorization_code (a one-time code) or refresh_token (of a grant not revoked). */
	private void token(HttpExchange ex, Map<String, String> params) throws IOException {
		// Neither the client_id nor the client's credentials are read here, nor, for a code, the
		// redirect_uri. Google requires the client_id and the redirect_uri used at sign-in when a
		// code is exchanged.
		String grantType = String.valueOf(params.get("grant_type"));
		boolean code = grantType.equals("authorization_code");
		String refresh = !code ? params.get("refresh_token") : codes.containsKey(params.get("code")) ? newGrant(codes.remove(params.get("code")))
				: null;
		if (!code && !grantType.equals("refresh_token")) {
			sendJson(ex, 400, StandInCatalogue.json("error", "unsupported_grant_type", "error_description", "Invalid grant_type: " + grantType));
		} else if (refresh == null || !grants.containsKey(refresh)) {
			sendJson(ex, 400, StandInCatalogue.json("error", "invalid_grant", "error_description", code ? "Malformed auth code."
					: "Token has been expired or revoked."));
		} else {
			sendJson(ex, 200, StandInCatalogue.json("access_token", newAccessToken(refresh), "expires_in", TOKEN_SECONDS,
					"refresh_token", code ? refresh : null, "scope", grants.get(refresh), "token_type", "Bearer"));
		}
	}

	/** Revokes the grant an access or refresh token belongs to, and with it all its tokens. */
	private void revoke(HttpExchange ex, String token) throws IOException {
		String refresh = grants.containsKey(token) ? token : tokens.containsKey(token) ? tokens.get(token)[0] : null;
		if (refresh == null || grants.remove(refresh) == null) {
			sendJson(ex, 400, StandInCatalogue.json("error", "invalid_token", "error_description", "Token expired or revoked"));
		} else {
			sendJson(ex, 200, new JsonObject());
		}
	}

	private String newGrant(String scope) {
		String refresh = "1//sv-" + randomToken(32);
		grants.put(refresh, scope);
		return refresh;
	}

	private String newAccessToken(String refresh) {
		String token = "sv-at." + randomToken(40);
		tokens.put(token, new String[] { refresh, String.valueOf(System.currentTimeMillis() + TOKEN_SECONDS * 1000) });
		return token;
	}

	private boolean validAccessToken(String token) {
		String[] t = token == null ? null : tokens.get(token);
		return t != null && grants.containsKey(t[0]) && Long.parseLong(t[1]) > System.currentTimeMillis();
	}

	private String randomToken(int length) {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
		StringBuilder sb = new StringBuilder();
		while (sb.length() < length) {
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}
		return sb.toString();
	}

	private static String page(String title, String text) {
		String t = title.replace("&", "&amp;").replace("<", "&lt;");
		return "<!DOCTYPE html><html><head><title>" + t + "</title></head><body><h1>" + t + "</h1><p id=\"text\">"
				+ text.replace("&", "&amp;").replace("<", "&lt;") + "</p></body></html>";
	}

	/* ---------------------------------------------------------------- images */

	/** A solid-colour JPEG whose colour follows the video or channel id, at the size its name says. */
	private void image(HttpExchange ex, String path) throws IOException {
		String[] segments = path.split("/");
		if (segments.length < 4 || !path.endsWith(".jpg") || (path.startsWith("/vi/") && !catalogue.hasVideo(segments[2]))) {
			throw new ApiError(404, "notFound", "Not Found");
		}
		String name = segments[segments.length - 1];
		int width = name.startsWith("mq") ? 320 : name.startsWith("hq") ? 480 : name.startsWith("sd") ? 640 : 120;
		int height = name.startsWith("mq") ? 180 : width * 3 / 4;
		Matcher square = SQUARE.matcher(path);
		if (square.find()) {
			width = Math.min(Integer.parseInt(square.group(1)), 1024);
			height = width;
		}
		byte[] bytes = images.get(path);
		if (bytes == null) {
			int rgb = Color.HSBtoRGB((segments[2].hashCode() & 0xffff) / 65536f, 0.55f, 0.8f);
			BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			for (int i = 0; i < width * height; i++) {
				img.setRGB(i % width, i / width, rgb);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "jpg", out);
			bytes = out.toByteArray();
			images.put(path, bytes);
		}
		send(ex, 200, "image/jpeg", bytes);
	}

	/* ---------------------------------------------------------------- partial responses ("fields") */

	/** Expands a field selection such as "pageInfo,items(id,snippet/title)" into paths: pageInfo, items/id, items/snippet/title. */
	private static List<String> fieldPaths(String fields, String prefix) {
		List<String> paths = new ArrayList<String>();
		int depth = 0;
		int start = 0;
		for (int i = 0; i <= fields.length() && depth >= 0; i++) {
			char c = i < fields.length() ? fields.charAt(i) : ',';
			depth += c == '(' ? 1 : c == ')' ? -1 : 0;
			if (c == ',' && depth == 0) {
				String field = fields.substring(start, i).trim();
				int open = field.indexOf('(');
				start = i + 1;
				if (field.length() == 0 || open == 0 || (open > 0 && !field.endsWith(")"))) {
					depth = -1;
				} else if (open < 0) {
					paths.add(prefix + field);
				} else {
					paths.addAll(fieldPaths(field.substring(open + 1, field.length() - 1), prefix + field.substring(0, open) + "/"));
				}
			}
		}
		if (depth != 0) {
			throw ApiError.parameter("invalidParameter", "Invalid field selection " + fields, "fields");
		}
		return paths;
	}

	/** The members of e on the selected paths (at is the path of e); arrays pass the selection to their elements. */
	private static JsonElement selectFields(JsonElement e, List<String> paths, String at) {
		if (e.isJsonArray()) {
			JsonArray a = new JsonArray();
			for (JsonElement x : e.getAsJsonArray()) {
				a.add(selectFields(x, paths, at));
			}
			return a;
		} else if (!e.isJsonObject()) {
			return e;
		}
		JsonObject o = new JsonObject();
		for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
			String path = at + m.getKey();
			boolean whole = false;
			boolean part = false;
			for (String p : paths) {
				whole |= p.equals(path) || p.equals(at + "*");
				part |= p.startsWith(path + "/");
			}
			if (whole || part) {
				o.add(m.getKey(), whole ? m.getValue() : selectFields(m.getValue(), paths, path + "/"));
			}
		}
		return o;
	}

	/* ---------------------------------------------------------------- plumbing */

	private static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (pair.length() > 0) {
				params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static void sendError(HttpExchange ex, ApiError e) throws IOException {
		JsonArray errors = new JsonArray();
		errors.add(StandInCatalogue.json("message", e.getMessage(), "domain", GLOBAL_REASONS.contains("," + e.reason + ",") ? "global"
				: "youtube.api", "reason", e.reason, "location", e.location, "locationType", e.locationType));
		String status = e.code == 401 ? "UNAUTHENTICATED" : e.reason.equals("forbidden") ? "PERMISSION_DENIED" : null;
		if (e.code == 401) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"https://accounts.google.com/\"");
		}
		sendJson(ex, e.code, StandInCatalogue.json("error", StandInCatalogue.json("code", e.code, "message", e.getMessage(),
				"errors", errors, "status", status)));
	}

	private static void sendJson(HttpExchange ex, int code, JsonElement json) throws IOException {
		send(ex, code, "application/json; charset=UTF-8", json.toString());
	}

	private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		send(ex, code, type, text.getBytes("UTF-8"));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
	}

	private static String encode(String s) throws UnsupportedEncodingException {
		return URLEncoder.encode(s, "UTF-8");
	}
}
