/*
 * Stand-in data for YouTubeStandInServer (test side, not part of the app): the YouTube Data API v3 resources that
 * YouTubeHelper and YouTubeDataHelper call (search, videos, video categories, channels, playlists, playlist items,
 * comment threads, subscriptions, ratings, activities), the search suggestions and the signed-in account's profile.
 * Answers come from catalogue.json beside this file and from what the calls change, kept in memory.
 */
package com.valmetra.musictube.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valmetra.musictube.standin.YouTubeStandInServer.ApiError;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class StandInCatalogue {
	static final String SCOPE = "https://www.googleapis.com/auth/youtube";

	/* The catalogue file's shape (read with Gson); "published" is RFC 3339, or an ISO-8601 duration before start. */
	static class Data {
		Account account;
		Map<String, String> categories;
		List<Channel> channels;
		List<Video> videos;
		List<Playlist> playlists;
		Map<String, List<Comment>> comments;
	}

	/** Anything with a time; NEWEST sorts the most recent first. */
	static class Timed {
		String published;
		transient long time;
	}

	static final Comparator<Timed> NEWEST = new Comparator<Timed>() {
		@Override
		public int compare(Timed a, Timed b) {
			return Long.compare(b.time, a.time);
		}
	};

	static class Account {
		String id, email, name, givenName, familyName, locale, channel;
		List<String> likes, dislikes, favorites, watchLater, history;
		List<Subscription> subscriptions;
	}

	static class Channel extends Timed {
		String id, title, description;
		long subscribers;
	}

	static class Video extends Timed {
		String id, channel, category, title, description, duration, privacy = "public";
		long views, likes, dislikes;
		List<String> tags = new ArrayList<String>();
	}

	static class Playlist extends Timed {
		String id, channel, title, description = "", privacy;
		List<String> videos = new ArrayList<String>();
		transient boolean system;
		transient List<Item> items = new ArrayList<Item>();
	}

	static class Item extends Timed {
		final String id, videoId;
		final Playlist playlist;

		Item(String id, Playlist playlist, String videoId, long time) {
			this.id = id;
			this.playlist = playlist;
			this.videoId = videoId;
			this.time = time;
		}
	}

	static class Comment extends Timed {
		String id, videoId, author, authorChannel, text;
		long likes;
	}

	static class Subscription extends Timed {
		String id, channel;
	}

	/** A video, channel or playlist as search ranks it. */
	static class Hit extends Timed {
		String kind, id, channel, title, description, text;
		long views, likes, count;
		int score;
		JsonObject thumbnails;
	}

	private final String base;
	private final Account account;
	private final String myChannel;
	private final Map<String, String> categories;
	private final Map<String, Channel> channels = new LinkedHashMap<String, Channel>();
	private final Map<String, Video> videos = new LinkedHashMap<String, Video>();
	private final Map<String, Playlist> playlists = new LinkedHashMap<String, Playlist>();
	private final List<Comment> comments = new ArrayList<Comment>();
	private final List<Subscription> subscriptions;
	/** The account's ratings, "like" or "dislike", the newest last. */
	private final Map<String, String> ratings = new LinkedHashMap<String, String>();
	private long counter;
	/* The request being answered (the server answers one at a time): signed in, parts asked for, html text. */
	private boolean user;
	private Set<String> parts;
	private boolean html;

	StandInCatalogue(String base) {
		this.base = base;
		Data data;
		try {
			InputStream in = StandInCatalogue.class.getResourceAsStream("catalogue.json");
			data = new Gson().fromJson(new InputStreamReader(in, "UTF-8"), Data.class);
			in.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		categories = data.categories;
		account = data.account;
		myChannel = account.channel;
		subscriptions = account.subscriptions;
		List<Timed> all = new ArrayList<Timed>(data.channels);
		all.addAll(data.videos);
		all.addAll(data.playlists);
		all.addAll(subscriptions);
		for (Map.Entry<String, List<Comment>> e : data.comments.entrySet()) {
			for (Comment c : e.getValue()) {
				c.id = newId("Ugsv");
				c.videoId = e.getKey();
				c.authorChannel = "UCsv" + c.author.replaceAll("[^A-Za-z0-9]", "");
				comments.add(c);
			}
		}
		all.addAll(comments);
		for (Timed t : all) {
			t.time = time(t.published);
		}
		for (Subscription s : subscriptions) {
			s.id = newId("SUsv");
		}
		for (Video v : byDate(data.videos)) {
			videos.put(v.id, v);
		}
		for (Channel c : data.channels) {
			channels.put(c.id, c);
			Playlist uploads = system("UU" + c.id.substring(2), c.id, "Uploads from " + c.title, "public");
			for (Video v : uploads(c.id, true)) {
				uploads.items.add(item(uploads, v.id, v.time));
			}
		}
		for (Playlist pl : data.playlists) {
			playlists.put(pl.id, fill(pl, pl.videos));
		}
		system("LL", myChannel, "Liked videos", "private");
		fill(system("FL" + myChannel.substring(2), myChannel, "Favorites", "public"), account.favorites);
		fill(system("WL", myChannel, "Watch later", "private"), account.watchLater);
		fill(system("HL", myChannel, "History", "private"), account.history);
		for (int i = account.likes.size() - 1; i >= 0; i--) {
			rate(account.likes.get(i), "like", false);
		}
		for (String id : account.dislikes) {
			rate(id, "dislike", false);
		}
	}

	private Playlist system(String id, String channel, String title, String privacy) {
		Playlist pl = new Playlist();
		pl.id = id;
		pl.channel = channel;
		pl.title = title;
		pl.privacy = privacy;
		pl.time = channels.get(channel).time;
		pl.system = true;
		playlists.put(id, pl);
		return pl;
	}

	/** Fills a list from the catalogue, the first entry the most recently added. */
	private Playlist fill(Playlist pl, List<String> ids) {
		for (int i = 0; i < ids.size(); i++) {
			pl.items.add(item(pl, ids.get(i), now() - (i + 1) * 3600000L));
		}
		return pl;
	}

	private Item item(Playlist pl, String videoId, long time) {
		return new Item(newId("PIsv"), pl, videoId, time);
	}

	boolean hasVideo(String id) {
		return videos.containsKey(id);
	}

	/* ---------------------------------------------------------------- Data API */

	/** Answers one Data API request; null means "204 No Content". */
	JsonElement call(String method, String resource, Map<String, String> p, JsonObject body, boolean signedIn) {
		user = signedIn;
		html = true;
		// Apart from search and video categories, every resource here accepts the same six part
		// names and leaves out those it lacks. The real API refuses a part that the resource does
		// not have.
		parts = method.equals("DELETE") || resource.startsWith("videos/") ? null : parts(p, resource.equals("search") ? "id,snippet"
				: resource.equals("videoCategories") ? "snippet" : "id,snippet,contentDetails,statistics,status,replies");
		switch (method + " " + resource) {
		case "GET search": return search(p);
		case "GET videos": return videos(p);
		case "POST videos/rate": return rate(p);
		case "GET videos/getRating": return getRating(p);
		case "GET videoCategories": return videoCategories(p);
		case "GET channels": return channels(p);
		case "GET playlists": case "POST playlists": case "PUT playlists": case "DELETE playlists": return playlists(method, p, body);
		case "GET playlistItems": case "POST playlistItems": case "DELETE playlistItems": return playlistItems(method, p, body);
		case "GET commentThreads": case "POST commentThreads": return commentThreads(method, p, body);
		case "GET subscriptions": case "POST subscriptions": case "DELETE subscriptions": return subscriptions(method, p, body);
		case "GET activities": return activities(p);
		default: throw new ApiError(404, "notFound", "Method not found.");
		}
	}

	private JsonObject search(Map<String, String> p) {
		List<String> types = ids(p.containsKey("type") ? p.get("type") : "video,channel,playlist");
		for (String t : types) {
			choice(t, "type", "video,channel,playlist");
		}
		for (String f : new String[] { "videoDuration", "videoCategoryId", "relatedToVideoId" }) {
			if (p.containsKey(f) && !types.equals(Collections.singletonList("video"))) {
				throw ApiError.parameter("invalidSearchFilter", "The request contains an invalid combination of search filters and/or"
						+ " restrictions. Note that you must set the type parameter to video if you set a value for the " + f + " parameter.", f);
			}
		}
		final String order = choice(p, "order", "relevance", "date,rating,relevance,title,videoCount,viewCount");
		String duration = choice(p, "videoDuration", "any", "any,long,medium,short");
		long after = instant(p, "publishedAfter", Long.MIN_VALUE);
		long before = instant(p, "publishedBefore", Long.MAX_VALUE);
		List<String> words = words(p.get("q"));
		Video related = videos.get(p.get("relatedToVideoId"));
		List<Hit> hits = new ArrayList<Hit>();
		for (Hit h : hits(types)) {
			Video v = videos.get(h.id);
			long seconds = v == null ? 0 : Duration.parse(v.duration).getSeconds();
			if (h.time < after || h.time > before || (p.containsKey("channelId") && !h.channel.equals(p.get("channelId")))
					|| (p.containsKey("videoCategoryId") && !v.category.equals(p.get("videoCategoryId")))
					|| (duration.equals("short") && seconds >= 240) || (duration.equals("medium") && (seconds < 240 || seconds > 1200))
					|| (duration.equals("long") && seconds <= 1200)) {
				continue;
			}
			if (p.containsKey("relatedToVideoId")) {
				// Related videos here are scored on shared category, channel, title words and
				// tags, and the video itself scores 0. The real API picks related videos by its
				// own signals.
				h.score = related == null || !visible(related) ? 0 : relatedScore(related, v);
				if (h.score == 0) {
					continue;
				}
			}
			// Relevance here is this word score, with every query word required. The real search
			// ranks results by its own relevance, not by such a count.
			int score = match(words, h);
			if (score > 0 || words.isEmpty()) {
				h.score += score;
				hits.add(h);
			}
		}
		Collections.sort(hits, new Comparator<Hit>() {
			@Override
			public int compare(Hit a, Hit b) {
				long c = order.equals("date") ? b.time - a.time : order.equals("viewCount") ? b.views - a.views
						: order.equals("rating") ? b.likes - a.likes : order.equals("title") ? a.title.compareToIgnoreCase(b.title)
						: order.equals("videoCount") ? b.count - a.count : 0;
				c = c != 0 ? c : b.score != a.score ? b.score - a.score : b.views - a.views;
				return c != 0 ? Long.signum(c) : a.id.compareTo(b.id);
			}
		});
		return page("youtube#searchListResponse", hits, p, 0, 50, 5);
	}

	/** Every public video, channel and public playlist of the given types, as search sees them. */
	private List<Hit> hits(List<String> types) {
		List<Hit> hits = new ArrayList<Hit>();
		for (Video v : types.contains("video") ? uploads(null, false) : new ArrayList<Video>()) {
			Hit h = hit(hits, "youtube#video", v.id, v.channel, v.title, v.description + " " + v.tags, v.time, videoThumbnails(v.id));
			h.views = v.views;
			h.likes = v.likes;
		}
		for (Channel c : types.contains("channel") ? channels.values() : new ArrayList<Channel>()) {
			Hit h = hit(hits, "youtube#channel", c.id, c.id, c.title, c.description, c.time, channelThumbnails(c.id));
			for (Video v : uploads(c.id, false)) {
				h.views += v.views;
				h.count++;
			}
		}
		for (Playlist pl : types.contains("playlist") ? playlists.values() : new ArrayList<Playlist>()) {
			if (!pl.system && pl.privacy.equals("public")) {
				Hit h = hit(hits, "youtube#playlist", pl.id, pl.channel, pl.title, pl.description, pl.time, playlistThumbnails(pl));
				for (Item it : pl.items) {
					h.views += videos.get(it.videoId).views;
					h.count++;
				}
			}
		}
		return hits;
	}

	private Hit hit(List<Hit> hits, String kind, String id, String channel, String title, String description, long time, JsonObject thumbs) {
		Hit h = new Hit();
		h.kind = kind;
		h.id = id;
		h.channel = channel;
		h.title = title;
		h.description = description;
		h.text = (title + " " + description + " " + channels.get(channel).title).toLowerCase(Locale.ROOT);
		h.time = time;
		h.thumbnails = thumbs;
		hits.add(h);
		return h;
	}

	/** Every word must occur: 3 points for one in the title, 1 for one elsewhere; 0 when any is missing. */
	private static int match(List<String> words, Hit h) {
		int score = 0;
		for (String w : words) {
			if (!h.text.contains(w)) {
				return 0;
			}
			score += h.title.toLowerCase(Locale.ROOT).contains(w) ? 3 : 1;
		}
		return score;
	}

	/** How near b is to a: same category, same channel, shared title words and tags. */
	private static int relatedScore(Video a, Video b) {
		int score = (a.category.equals(b.category) ? 2 : 0) + (a.channel.equals(b.channel) ? 1 : 0);
		for (String w : words(a.title)) {
			score += w.length() > 3 && words(b.title).contains(w) ? 2 : 0;
		}
		for (String t : a.tags) {
			score += b.tags.contains(t) ? 1 : 0;
		}
		return a.id.equals(b.id) ? 0 : score;
	}

	private JsonObject videos(Map<String, String> p) {
		String filter = filter(p, "id", "chart", "myRating");
		List<Video> chosen = new ArrayList<Video>();
		if (filter.equals("id")) {
			for (String id : ids(p.get("id"))) {
				if (videos.containsKey(id) && visible(videos.get(id))) {
					chosen.add(videos.get(id));
				}
			}
			return list("youtube#videoListResponse", chosen);
		} else if (filter.equals("chart")) {
			choice(p, "chart", null, "mostPopular");
			for (Video v : uploads(null, false)) {
				if (!p.containsKey("videoCategoryId") || p.get("videoCategoryId").equals(v.category)) {
					chosen.add(v);
				}
			}
			// mostPopular here is ordered by views over all regions. The real chart is YouTube's
			// own popularity ranking for the requested region.
			Collections.sort(chosen, new Comparator<Video>() {
				@Override
				public int compare(Video a, Video b) {
					return Long.compare(b.views, a.views);
				}
			});
		} else {
			login();
			String rating = choice(p, "myRating", null, "like,dislike");
			for (Map.Entry<String, String> r : ratings.entrySet()) {
				if (rating.equals(r.getValue())) {
					chosen.add(0, videos.get(r.getKey()));
				}
			}
		}
		return page("youtube#videoListResponse", chosen, p, 1, 50, 5);
	}

	private JsonObject rate(Map<String, String> p) {
		login();
		String rating = choice(p, "rating", null, "like,dislike,none");
		Video v = videos.get(required(p, "id"));
		if (v == null || !visible(v)) {
			throw new ApiError(404, "videoNotFound", "The video that you are trying to rate cannot be found.", "id", "parameter");
		}
		rate(v.id, rating, true);
		return null;
	}

	/** Sets the account's rating of a video; the liked-videos list follows, and the counts when count is set. */
	private void rate(String videoId, String rating, boolean count) {
		Video v = videos.get(videoId);
		String old = ratings.remove(videoId);
		if (count) {
			v.likes += (rating.equals("like") ? 1 : 0) - ("like".equals(old) ? 1 : 0);
			v.dislikes += (rating.equals("dislike") ? 1 : 0) - ("dislike".equals(old) ? 1 : 0);
		}
		Playlist liked = playlists.get("LL");
		for (int i = liked.items.size() - 1; i >= 0; i--) {
			if (liked.items.get(i).videoId.equals(videoId)) {
				liked.items.remove(i);
			}
		}
		if (!rating.equals("none")) {
			ratings.put(videoId, rating);
		}
		if (rating.equals("like")) {
			liked.items.add(0, item(liked, videoId, now()));
		}
	}

	private JsonObject getRating(Map<String, String> p) {
		login();
		JsonArray items = new JsonArray();
		for (String id : ids(required(p, "id"))) {
			if (videos.containsKey(id)) {
				items.add(json("videoId", id, "rating", ratings.containsKey(id) ? ratings.get(id) : "none"));
			}
		}
		return tag(json("kind", "youtube#videoGetRatingResponse", "etag", "", "items", items));
	}

	private JsonObject videoCategories(Map<String, String> p) {
		// A regionCode gives every catalogue category, whatever the region. The real API lists the
		// categories of that region.
		List<String> ids = filter(p, "id", "regionCode").equals("id") ? ids(p.get("id")) : new ArrayList<String>(categories.keySet());
		JsonArray items = new JsonArray();
		for (String id : ids) {
			if (categories.containsKey(id)) {
				items.add(tag(json("kind", "youtube#videoCategory", "etag", "", "id", id, "snippet",
						json("title", categories.get(id), "assignable", true))));
			}
		}
		return tag(json("kind", "youtube#videoCategoryListResponse", "etag", "", "items", items));
	}

	private JsonObject channels(Map<String, String> p) {
		List<Channel> chosen = new ArrayList<Channel>();
		if (filter(p, "id", "mine").equals("mine")) {
			login();
			chosen.add(channels.get(myChannel));
		}
		for (String id : ids(p.get("id"))) {
			if (channels.containsKey(id)) {
				chosen.add(channels.get(id));
			}
		}
		return list("youtube#channelListResponse", chosen);
	}

	private JsonElement playlists(String method, Map<String, String> p, JsonObject body) {
		if (method.equals("GET")) {
			String filter = filter(p, "id", "channelId", "mine");
			if (filter.equals("mine")) {
				login();
			}
			List<Playlist> chosen = new ArrayList<Playlist>();
			for (String id : filter.equals("id") ? ids(p.get("id")) : new ArrayList<String>(playlists.keySet())) {
				Playlist pl = playlists.get(id);
				if (pl != null && (filter.equals("id") ? visible(pl) : !pl.system && (pl.privacy.equals("public") || owner(pl))
						&& pl.channel.equals(filter.equals("mine") ? myChannel : p.get("channelId")))) {
					chosen.add(pl);
				}
			}
			return filter.equals("id") ? list("youtube#playlistListResponse", chosen)
					: page("youtube#playlistListResponse", byDate(chosen), p, 0, 50, 5);
		}
		login();
		Playlist pl = new Playlist();
		if (method.equals("POST")) {
			pl.id = newId("PLsv");
			pl.channel = myChannel;
			pl.privacy = "public";
			pl.time = now();
		} else {
			pl = playlists.get(method.equals("PUT") ? str(body, "id") : required(p, "id"));
			if (pl == null || !visible(pl)) {
				throw new ApiError(404, "playlistNotFound", "The playlist identified with the request's id parameter cannot be found.");
			} else if (!owner(pl) || pl.system) {
				throw new ApiError(403, "playlistForbidden", "The playlist cannot be changed by this account.");
			} else if (method.equals("DELETE")) {
				playlists.remove(pl.id);
				return null;
			}
		}
		JsonObject snippet = obj(body, "snippet");
		if (parts.contains("snippet") || method.equals("POST")) {
			if (str(snippet, "title") == null || str(snippet, "title").length() == 0) {
				throw ApiError.parameter("playlistTitleRequired", "The request must specify a playlist title.", "body.snippet.title");
			}
			pl.title = str(snippet, "title");
			pl.description = str(snippet, "description") == null ? "" : str(snippet, "description");
		}
		String privacy = str(obj(body, "status"), "privacyStatus");
		if (parts.contains("status") && privacy != null) {
			pl.privacy = choice(privacy, "body.status.privacyStatus", "public,private,unlisted");
		}
		playlists.put(pl.id, pl);
		return build(pl);
	}

	private JsonElement playlistItems(String method, Map<String, String> p, JsonObject body) {
		JsonObject snippet = obj(body, "snippet");
		Playlist pl = playlists.get(method.equals("POST") ? str(snippet, "playlistId") : method.equals("GET") ? required(p, "playlistId") : "");
		Item it = null;
		for (Playlist owner : method.equals("DELETE") ? playlists.values() : new ArrayList<Playlist>()) {
			for (Item i : owner.items) {
				if (i.id.equals(required(p, "id"))) {
					it = i;
					pl = owner;
				}
			}
		}
		if (pl == null || !visible(pl)) {
			throw method.equals("DELETE") ? new ApiError(404, "playlistItemNotFound", "The playlist item cannot be found.", "id", "parameter")
					: new ApiError(404, "playlistNotFound", "The playlist identified with the request's playlistId parameter cannot be found.",
							"playlistId", "parameter");
		} else if (method.equals("GET")) {
			List<Item> chosen = new ArrayList<Item>();
			for (Item i : pl.items) {
				if (visible(videos.get(i.videoId))) {
					chosen.add(i);
				}
			}
			return page("youtube#playlistItemListResponse", chosen, p, 0, 50, 5);
		}
		login();
		if (!owner(pl) || pl.id.startsWith("UU")) {
			throw new ApiError(403, "playlistItemsNotAccessible", "The request is not properly authorized to change this playlist.");
		} else if (method.equals("DELETE")) {
			if (pl.id.equals("LL")) {
				rate(it.videoId, "none", true);
			}
			pl.items.remove(it);
			return null;
		}
		Video v = videos.get(str(obj(snippet, "resourceId"), "videoId"));
		if (!"youtube#video".equals(str(obj(snippet, "resourceId"), "kind")) || v == null || !visible(v)) {
			throw new ApiError(404, "videoNotFound", "Video not found.", "body.snippet.resourceId", "other");
		} else if (pl.id.equals("LL")) {
			rate(v.id, "like", true);
			return build(pl.items.get(0));
		}
		JsonElement position = snippet.get("position");
		it = item(pl, v.id, now());
		pl.items.add(position == null ? pl.items.size() : Math.max(0, Math.min(pl.items.size(), position.getAsInt())), it);
		return build(it);
	}

	private JsonObject commentThreads(String method, Map<String, String> p, JsonObject body) {
		JsonObject snippet = obj(body, "snippet");
		Video v = videos.get(method.equals("GET") ? required(p, "videoId") : str(snippet, "videoId"));
		if (v == null || !visible(v)) {
			throw new ApiError(404, "videoNotFound", "The video identified by the videoId parameter could not be found.", "videoId", "parameter");
		}
		if (method.equals("POST")) {
			login();
			String text = str(obj(obj(snippet, "topLevelComment"), "snippet"), "textOriginal");
			if (text == null || text.trim().length() == 0) {
				throw ApiError.parameter("commentTextRequired", "The comment must specify snippet.topLevelComment.snippet.textOriginal.",
						"body.snippet.topLevelComment.snippet.textOriginal");
			}
			Comment c = new Comment();
			c.id = newId("Ugsv");
			c.videoId = v.id;
			c.author = channels.get(myChannel).title;
			c.authorChannel = myChannel;
			c.text = text;
			c.time = now();
			comments.add(c);
			return build(c);
		}
		final boolean relevance = choice(p, "order", "time", "time,relevance").equals("relevance");
		html = choice(p, "textFormat", "html", "html,plainText").equals("html");
		List<Comment> chosen = new ArrayList<Comment>();
		for (Comment c : comments) {
			if (c.videoId.equals(v.id)) {
				chosen.add(c);
			}
		}
		// Relevance here means most likes first, with ties newest first because the sort is stable
		// over the date order. The real order is YouTube's own ranking.
		Collections.sort(byDate(chosen), new Comparator<Comment>() {
			@Override
			public int compare(Comment a, Comment b) {
				return relevance ? Long.compare(b.likes, a.likes) : 0;
			}
		});
		return page("youtube#commentThreadListResponse", chosen, p, 1, 100, 20);
	}

	private JsonElement subscriptions(String method, Map<String, String> p, JsonObject body) {
		if (method.equals("GET")) {
			filter(p, "mine");
			login();
			List<String> only = p.containsKey("forChannelId") ? ids(p.get("forChannelId")) : null;
			List<Subscription> chosen = new ArrayList<Subscription>();
			for (Subscription s : subscriptions) {
				if (only == null || only.contains(s.channel)) {
					chosen.add(s);
				}
			}
			return page("youtube#subscriptionListResponse", byDate(chosen), p, 0, 50, 5);
		}
		login();
		String channelId = method.equals("POST") ? str(obj(obj(body, "snippet"), "resourceId"), "channelId") : null;
		for (Subscription s : subscriptions) {
			if (s.id.equals(p.get("id")) && method.equals("DELETE")) {
				subscriptions.remove(s);
				return null;
			} else if (s.channel.equals(channelId)) {
				throw new ApiError(400, "subscriptionDuplicate", "The subscription that you are trying to create already exists.");
			}
		}
		if (method.equals("DELETE")) {
			throw new ApiError(404, "subscriptionNotFound", "The subscription that you are trying to delete cannot be found.", "id", "parameter");
		} else if (channelId == null || !channels.containsKey(channelId)) {
			throw new ApiError(404, "publisherNotFound", "The resource identified by the request's snippet.resourceId.channelId cannot be found.");
		} else if (channelId.equals(myChannel)) {
			throw new ApiError(400, "subscriptionForbidden", "You cannot subscribe to your own channel.");
		}
		Subscription s = new Subscription();
		s.id = newId("SUsv");
		s.channel = channelId;
		s.time = now();
		subscriptions.add(0, s);
		return build(s);
	}

	/** The home feed: uploads of the subscribed channels, and videos in the categories of the liked ones. */
	private JsonObject activities(Map<String, String> p) {
		filter(p, "home");
		login();
		Set<String> from = new HashSet<String>();
		for (Subscription s : subscriptions) {
			from.add(s.channel);
		}
		Map<Video, Video> chosen = new LinkedHashMap<Video, Video>();
		for (Video v : uploads(null, false)) {
			if (from.contains(v.channel)) {
				chosen.put(v, null);
			}
		}
		for (Map.Entry<String, String> r : ratings.entrySet()) {
			Video seed = videos.get(r.getKey());
			for (Video v : uploads(null, false)) {
				if (r.getValue().equals("like") && v.category.equals(seed.category) && !from.contains(v.channel)
						&& !v.channel.equals(myChannel) && !ratings.containsKey(v.id) && !chosen.containsKey(v)) {
					chosen.put(v, seed);
				}
			}
		}
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (Video v : byDate(new ArrayList<Video>(chosen.keySet()))) {
			Video seed = chosen.get(v);
			String type = seed == null ? "upload" : "recommendation";
			JsonObject details = seed == null ? json("videoId", v.id) : json("resourceId", resourceId("youtube#video", v.id),
					"reason", "videoLiked", "seedResourceId", resourceId("youtube#video", seed.id));
			items.add(resource("youtube#activity", Base64.getUrlEncoder().encodeToString((type + v.id).getBytes()),
					"snippet", snippet(v.time, v.channel, v.title, v.description, videoThumbnails(v.id),
							"channelTitle", channels.get(v.channel).title, "type", type),
					"contentDetails", json(type, details)));
		}
		return page("youtube#activityListResponse", items, p, 0, 50, 5);
	}

	/* ---------------------------------------------------------------- resources */

	/** The JSON of a video, channel, playlist, playlist item, comment thread, subscription or search hit, with the parts asked for. */
	private JsonObject build(Object o) {
		if (o instanceof Video) {
			Video v = (Video) o;
			int count = 0;
			for (Comment c : comments) {
				count += c.videoId.equals(v.id) ? 1 : 0;
			}
			// Statistics here include dislikeCount for any caller, and the content details are the
			// same fixed values for every video. The real API returns dislikeCount only to the
			// video's owner and gives each video its own definition, caption and licensing.
			return resource("youtube#video", v.id, "snippet", snippet(v.time, v.channel, v.title, v.description, videoThumbnails(v.id),
					"channelTitle", channels.get(v.channel).title, "tags", new Gson().toJsonTree(v.tags), "categoryId", v.category,
					"liveBroadcastContent", "none", "localized", json("title", v.title, "description", v.description)),
					"contentDetails", json("duration", v.duration, "dimension", "2d", "definition", "hd", "caption", "false",
							"licensedContent", true, "projection", "rectangular"),
					"status", json("uploadStatus", "processed", "privacyStatus", v.privacy, "license", "youtube", "embeddable", true,
							"publicStatsViewable", true),
					"statistics", json("viewCount", "" + v.views, "likeCount", "" + v.likes, "dislikeCount", "" + v.dislikes,
							"favoriteCount", "0", "commentCount", "" + count));
		} else if (o instanceof Channel) {
			Channel c = (Channel) o;
			long views = 0;
			for (Video v : uploads(c.id, false)) {
				views += v.views;
			}
			// subscribed adds one to the catalogue's exact subscriber count below. The real API
			// rounds subscriber counts down to three significant figures.
			boolean subscribed = false;
			for (Subscription s : subscriptions) {
				subscribed |= s.channel.equals(c.id);
			}
			boolean mine = user && c.id.equals(myChannel);
			return resource("youtube#channel", c.id, "snippet", json("title", c.title, "description", c.description, "publishedAt",
					rfc(c.time), "thumbnails", channelThumbnails(c.id), "localized", json("title", c.title, "description", c.description)),
					"contentDetails", json("relatedPlaylists", json("likes", mine ? "LL" : null, "favorites", mine ? "FL" + c.id.substring(2)
							: null, "uploads", "UU" + c.id.substring(2), "watchHistory", mine ? "HL" : null, "watchLater", mine ? "WL" : null)),
					"statistics", json("viewCount", "" + views, "commentCount", "0", "subscriberCount", "" + (c.subscribers
							+ (subscribed ? 1 : 0)), "hiddenSubscriberCount", false, "videoCount", "" + uploads(c.id, false).size()));
		} else if (o instanceof Playlist) {
			Playlist pl = (Playlist) o;
			return resource("youtube#playlist", pl.id, "snippet", snippet(pl.time, pl.channel, pl.title, pl.description,
					playlistThumbnails(pl), "channelTitle", channels.get(pl.channel).title, "localized", json("title", pl.title,
					"description", pl.description)), "status", json("privacyStatus", pl.privacy),
					"contentDetails", json("itemCount", pl.items.size()));
		} else if (o instanceof Item) {
			Item it = (Item) o;
			Video v = videos.get(it.videoId);
			return resource("youtube#playlistItem", it.id, "snippet", snippet(it.time, it.playlist.channel, v.title, v.description,
					videoThumbnails(v.id), "channelTitle", channels.get(it.playlist.channel).title, "playlistId", it.playlist.id,
					"position", it.playlist.items.indexOf(it), "resourceId", resourceId("youtube#video", v.id)),
					"contentDetails", json("videoId", v.id, "videoPublishedAt", rfc(v.time)), "status", json("privacyStatus", v.privacy));
		} else if (o instanceof Comment) {
			Comment c = (Comment) o;
			// Only &, <, > and line breaks are converted here; the real textDisplay also turns
			// links in the text into anchors.
			String text = html ? c.text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>") : c.text;
			JsonObject comment = tag(json("kind", "youtube#comment", "etag", "", "id", c.id, "snippet", json("authorDisplayName", c.author,
					"authorProfileImageUrl", base + "/ch/" + c.authorChannel + "/s28.jpg", "authorChannelId", json("value", c.authorChannel),
					"videoId", c.videoId, "textDisplay", text, "textOriginal", c.text, "canRate", true, "viewerRating", "none",
					"likeCount", c.likes, "publishedAt", rfc(c.time), "updatedAt", rfc(c.time))));
			// No thread here has replies: totalReplyCount is always 0 and the replies part is
			// never filled. Real threads carry their replies.
			return resource("youtube#commentThread", c.id, "snippet", json("channelId", videos.get(c.videoId).channel, "videoId", c.videoId,
					"topLevelComment", comment, "canReply", true, "totalReplyCount", 0, "isPublic", true));
		} else if (o instanceof Subscription) {
			Subscription s = (Subscription) o;
			Channel c = channels.get(s.channel);
			return resource("youtube#subscription", s.id, "snippet", snippet(s.time, myChannel, c.title, c.description,
					channelThumbnails(c.id), "resourceId", resourceId("youtube#channel", c.id)),
					"contentDetails", json("totalItemCount", uploads(c.id, false).size(), "newItemCount", 0, "activityType", "all"));
		} else if (o instanceof Hit) {
			Hit h = (Hit) o;
			JsonObject r = resource("youtube#searchResult", null, "snippet", snippet(h.time, h.channel, h.title, h.description,
					h.thumbnails, "channelTitle", channels.get(h.channel).title, "liveBroadcastContent", "none"));
			r.add("id", resourceId(h.kind, h.id));
			return tag(r);
		}
		return (JsonObject) o;
	}

	/** kind, etag, id and those of the given parts that the request asks for. */
	private JsonObject resource(String kind, String id, Object... parts) {
		JsonObject o = json("kind", kind, "etag", "", "id", id);
		for (int i = 0; i < parts.length; i += 2) {
			if (this.parts.contains(parts[i])) {
				o.add((String) parts[i], (JsonElement) parts[i + 1]);
			}
		}
		return tag(o);
	}

	private static JsonObject snippet(long time, String channelId, String title, String description, JsonObject thumbnails, Object... more) {
		JsonObject s = json("publishedAt", rfc(time), "channelId", channelId, "title", title, "description", description, "thumbnails", thumbnails);
		for (Map.Entry<String, JsonElement> e : json(more).entrySet()) {
			s.add(e.getKey(), e.getValue());
		}
		return s;
	}

	private static JsonObject resourceId(String kind, String id) {
		return json("kind", kind, kind.substring(8) + "Id", id);
	}

	private JsonObject videoThumbnails(String id) {
		String v = base + "/vi/" + id + "/";
		return thumbnails(v + "default.jpg", 120, 90, v + "mqdefault.jpg", 320, 180, v + "hqdefault.jpg", 480, 360);
	}

	private JsonObject channelThumbnails(String id) {
		String c = base + "/ch/" + id + "/";
		return thumbnails(c + "s88.jpg", 88, 88, c + "s240.jpg", 240, 240, c + "s800.jpg", 800, 800);
	}

	/** A playlist shows its first video's thumbnails, or the "no thumbnail" image while it is empty. */
	private JsonObject playlistThumbnails(Playlist pl) {
		String none = base + "/img/no_thumbnail.jpg";
		return pl.items.isEmpty() ? thumbnails(none, 120, 90, none, 320, 180, none, 480, 360) : videoThumbnails(pl.items.get(0).videoId);
	}

	private static JsonObject thumbnails(String d, int dw, int dh, String m, int mw, int mh, String h, int hw, int hh) {
		return json("default", json("url", d, "width", dw, "height", dh), "medium", json("url", m, "width", mw, "height", mh),
				"high", json("url", h, "width", hw, "height", hh));
	}

	/** The videos of a channel (null: of all channels), newest first; private ones only when asked for. */
	private List<Video> uploads(String channel, boolean privateToo) {
		List<Video> list = new ArrayList<Video>();
		for (Video v : videos.values()) {
			if ((channel == null || v.channel.equals(channel)) && (privateToo || v.privacy.equals("public"))) {
				list.add(v);
			}
		}
		return list;
	}

	private boolean visible(Video v) {
		return !v.privacy.equals("private") || (user && v.channel.equals(myChannel));
	}

	private boolean visible(Playlist pl) {
		return !pl.privacy.equals("private") || owner(pl);
	}

	private boolean owner(Playlist pl) {
		return user && pl.channel.equals(myChannel);
	}

	/* ---------------------------------------------------------------- suggestions and account */

	/** [query, [[suggestion, 0, []], ...], {"k":1}]: up to 10 titles starting with the query, then titles with a word that does. */
	JsonArray suggestions(String q) {
		String query = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
		Set<String> texts = new LinkedHashSet<String>();
		for (String start : new String[] { "", " " }) {
			for (Hit h : hits(ids("video,channel,playlist"))) {
				String title = h.title.toLowerCase(Locale.ROOT);
				if (query.length() > 0 && (start.length() == 0 ? title.startsWith(query) : title.contains(start + query)) && texts.size() < 10) {
					texts.add(title);
				}
			}
		}
		List<Object> list = new ArrayList<Object>();
		for (String t : texts) {
			list.add(Arrays.asList(t, 0, new int[0]));
		}
		return new Gson().toJsonTree(Arrays.asList(q == null ? "" : q, list, Collections.singletonMap("k", 1))).getAsJsonArray();
	}

	JsonObject userInfo(boolean v3) {
		return json(v3 ? "sub" : "id", account.id, "email", account.email, v3 ? "email_verified" : "verified_email", true,
				"name", account.name, "given_name", account.givenName, "family_name", account.familyName,
				"picture", base + "/ch/" + myChannel + "/s96-c/photo.jpg", "locale", account.locale);
	}

	/* ---------------------------------------------------------------- helpers */

	/** A JSON object from name/value pairs; null values are left out. */
	static JsonObject json(Object... pairs) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < pairs.length; i += 2) {
			Object v = pairs[i + 1];
			if (v instanceof JsonElement) {
				o.add((String) pairs[i], (JsonElement) v);
			} else if (v instanceof Number) {
				o.addProperty((String) pairs[i], (Number) v);
			} else if (v instanceof Boolean) {
				o.addProperty((String) pairs[i], (Boolean) v);
			} else if (v != null) {
				o.addProperty((String) pairs[i], v.toString());
			}
		}
		return o;
	}

	/** Sets the etag (its place already held after kind) from the content. */
	private static JsonObject tag(JsonObject o) {
		o.addProperty("etag", "");
		String s = o.toString();
		o.addProperty("etag", Long.toString(s.hashCode() & 0xffffffffL, 36) + Integer.toString(s.length(), 36));
		return o;
	}

	private JsonObject list(String kind, List<?> entities) {
		JsonArray items = new JsonArray();
		for (Object e : entities) {
			items.add(build(e));
		}
		return tag(json("kind", kind, "etag", "", "pageInfo", json("totalResults", items.size(), "resultsPerPage", items.size()),
				"items", items));
	}

	/** One page: maxResults within [min, max] (default def); pageToken is an opaque offset. */
	private JsonObject page(String kind, List<?> entities, Map<String, String> p, long min, long max, long def) {
		int size = (int) number(p, "maxResults", def, min, max);
		int offset = 0;
		if (p.containsKey("pageToken")) {
			try {
				String token = new String(Base64.getUrlDecoder().decode(p.get("pageToken")), "UTF-8");
				offset = token.startsWith("page:") ? Integer.parseInt(token.substring(5)) : -1;
			} catch (Exception e) {
				offset = -1;
			}
			if (offset < 0) {
				throw ApiError.parameter("invalidPageToken", "The request specifies an invalid page token.", "pageToken");
			}
		}
		JsonArray items = new JsonArray();
		for (Object e : entities.subList(Math.min(offset, entities.size()), Math.min(offset + size, entities.size()))) {
			items.add(build(e));
		}
		// totalResults is the exact count here. The real API gives an approximate figure, which
		// for search is at most 1,000,000.
		return tag(json("kind", kind, "etag", "", "nextPageToken", size > 0 && offset + size < entities.size() ? token(offset + size) : null,
				"prevPageToken", offset > 0 ? token(Math.max(0, offset - Math.max(size, 1))) : null,
				"pageInfo", json("totalResults", entities.size(), "resultsPerPage", size), "items", items));
	}

	private static String token(int offset) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(("page:" + offset).getBytes());
	}

	private void login() {
		if (!user) {
			throw ApiError.loginRequired();
		}
	}

	/** The one filter parameter given, of those named; none or several is refused as the API does. */
	private static String filter(Map<String, String> p, String... names) {
		List<String> given = new ArrayList<String>();
		for (String n : names) {
			if (n.equals("mine") || n.equals("home") ? "true".equalsIgnoreCase(p.get(n)) : p.containsKey(n)) {
				given.add(n);
			}
		}
		if (given.size() == 1) {
			return given.get(0);
		}
		throw given.isEmpty() ? new ApiError(400, "missingRequiredParameter", "No filter selected. Expected one of: " + Arrays.toString(names))
				: new ApiError(400, "incompatibleParameters", "Incompatible parameters specified in the request: " + given);
	}

	private static Set<String> parts(Map<String, String> p, String allowed) {
		Set<String> parts = new HashSet<String>();
		for (String s : ids(required(p, "part"))) {
			parts.add(choice(s, "part", allowed));
		}
		return parts;
	}

	private static String required(Map<String, String> p, String name) {
		if (p.get(name) == null || p.get(name).length() == 0) {
			throw ApiError.parameter("required", "Required parameter: " + name, name);
		}
		return p.get(name);
	}

	private static String choice(Map<String, String> p, String name, String def, String allowed) {
		return p.get(name) == null && def != null ? def : choice(p.get(name), name, allowed);
	}

	private static String choice(String value, String name, String allowed) {
		if (value == null || !("," + allowed + ",").contains("," + value + ",")) {
			throw name.equals("part") ? ApiError.parameter("unknownPart", "'" + value + "'", "part") : ApiError.parameter("invalidParameter",
					"Invalid string value: '" + value + "'. Allowed values: [" + allowed + "]", name);
		}
		return value;
	}

	private static long number(Map<String, String> p, String name, long def, long min, long max) {
		try {
			long n = p.get(name) == null ? def : Long.parseLong(p.get(name));
			if (n >= min && n <= max) {
				return n;
			}
		} catch (NumberFormatException e) {
			// refused below
		}
		throw ApiError.parameter("invalidParameter", "Invalid value '" + p.get(name) + "'. Values must be within the range: [" + min + ", "
				+ max + "]", name);
	}

	private static long instant(Map<String, String> p, String name, long def) {
		try {
			return p.get(name) == null ? def : OffsetDateTime.parse(p.get(name)).toInstant().toEpochMilli();
		} catch (RuntimeException e) {
			throw ApiError.parameter("invalidParameter", "Invalid value '" + p.get(name) + "'. Value must be an RFC 3339 date-time.", name);
		}
	}

	/** Comma-separated values, trimmed, without empty ones or repeats. */
	private static List<String> ids(String s) {
		Set<String> ids = new LinkedHashSet<String>();
		for (String id : (s == null ? "" : s).split(",")) {
			if (id.trim().length() > 0) {
				ids.add(id.trim());
			}
		}
		return new ArrayList<String>(ids);
	}

	private static List<String> words(String s) {
		List<String> words = new ArrayList<String>(Arrays.asList((s == null ? "" : s.toLowerCase(Locale.ROOT)).split("[^\\p{L}\\p{N}]+")));
		words.remove("");
		return words;
	}

	private static <T extends Timed> List<T> byDate(List<T> list) {
		Collections.sort(list, NEWEST);
		return list;
	}

	private static String str(JsonObject o, String name) {
		JsonElement e = o == null ? null : o.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static JsonObject obj(JsonObject o, String name) {
		JsonElement e = o == null ? null : o.get(name);
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
	}

	private String newId(String prefix) {
		String n = Long.toString(++counter, 36);
		return prefix + "000000".substring(Math.min(6, n.length())) + n;
	}

	/** An RFC 3339 time, or an ISO-8601 duration ("P3D", "PT5H") meaning that long before the server started. */
	private static long time(String s) {
		return s.startsWith("P") ? now() - Duration.parse(s).toMillis() : Instant.parse(s).toEpochMilli();
	}

	private static long now() {
		return System.currentTimeMillis() / 1000 * 1000;
	}

	private static String rfc(long time) {
		return Instant.ofEpochMilli(time / 1000 * 1000).toString();
	}
}
