/*
 * Stand-in data for YouTubeStandInServer (test side, not part of the app): the YouTube Data API v3 resources that
 * YouTubeHelper and YouTubeDataHelper call (search, videos, video categories, channels, playlists, playlist items,
 * comment threads, subscriptions, ratings, activities), the search suggestions and the signed-in account's profile.
 * Answers come from catalogue.json beside this file and from what the calls change, kept in memory.
 */
package com.valmetra.musictube.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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

	static class Video {
		String id, channel, category, title, description, duration, privacy;
		long published, views, likes, dislikes;
		final List<String> tags = new ArrayList<String>();
	}

	static class Channel {
		String id, title, description;
		long published, subscribers;
	}

	static class Playlist {
		String id, channel, title, description, privacy;
		long published;
		boolean system;
		final List<Item> items = new ArrayList<Item>();
	}

	static class Item {
		String id, videoId;
		long added;
	}

	static class Comment {
		String id, videoId, author, authorChannel, text;
		long published, likes;
	}

	static class Subscription {
		String id, channel;
		long published;
	}

	/** A video, channel or playlist as search ranks it. */
	static class Hit {
		String kind, id, channel, channelTitle, title, description, text;
		long published, views, likes, count;
		int score;
		JsonObject thumbnails;
	}

	private final String base;
	private final Map<String, String> categories = new LinkedHashMap<String, String>();
	private final Map<String, Video> videos = new LinkedHashMap<String, Video>();
	private final Map<String, Channel> channels = new LinkedHashMap<String, Channel>();
	private final Map<String, Playlist> playlists = new LinkedHashMap<String, Playlist>();
	private final List<Comment> comments = new ArrayList<Comment>();
	private final List<Subscription> subscriptions = new ArrayList<Subscription>();
	/** The account's ratings, "like" or "dislike", the newest last. */
	private final Map<String, String> ratings = new LinkedHashMap<String, String>();
	private final JsonObject account;
	private final String myChannel;
	private long counter;

	StandInCatalogue(String base) {
		this.base = base;
		JsonObject c;
		try {
			InputStream in = StandInCatalogue.class.getResourceAsStream("catalogue.json");
			if (in == null) {
				throw new IllegalStateException("catalogue.json is missing beside " + StandInCatalogue.class.getName());
			}
			c = JsonParser.parseReader(new InputStreamReader(in, "UTF-8")).getAsJsonObject();
			in.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		for (JsonElement e : c.getAsJsonArray("categories")) {
			categories.put(str(e.getAsJsonObject(), "id"), str(e.getAsJsonObject(), "title"));
		}
		for (JsonElement e : c.getAsJsonArray("channels")) {
			JsonObject o = e.getAsJsonObject();
			Channel ch = new Channel();
			ch.id = str(o, "id");
			ch.title = str(o, "title");
			ch.description = str(o, "description");
			ch.published = time(str(o, "published"));
			ch.subscribers = o.get("subscribers").getAsLong();
			channels.put(ch.id, ch);
		}
		for (JsonElement e : c.getAsJsonArray("videos")) {
			JsonObject o = e.getAsJsonObject();
			Video v = new Video();
			v.id = str(o, "id");
			v.channel = str(o, "channel");
			v.category = str(o, "category");
			v.title = str(o, "title");
			v.description = str(o, "description");
			v.duration = str(o, "duration");
			v.privacy = o.has("privacy") ? str(o, "privacy") : "public";
			v.published = time(str(o, "published"));
			v.views = o.get("views").getAsLong();
			v.likes = o.get("likes").getAsLong();
			v.dislikes = o.get("dislikes").getAsLong();
			for (JsonElement t : o.getAsJsonArray("tags")) {
				v.tags.add(t.getAsString());
			}
			videos.put(v.id, v);
		}
		account = c.getAsJsonObject("account");
		myChannel = str(account, "channel");
		for (Channel ch : channels.values()) {
			Playlist uploads = system("UU" + ch.id.substring(2), ch, "Uploads from " + ch.title, "public");
			List<Video> list = new ArrayList<Video>();
			for (Video v : videos.values()) {
				if (v.channel.equals(ch.id)) {
					list.add(v);
				}
			}
			sortByDate(list);
			for (Video v : list) {
				uploads.items.add(item(v.id, v.published));
			}
		}
		for (JsonElement e : c.getAsJsonArray("playlists")) {
			JsonObject o = e.getAsJsonObject();
			Playlist pl = new Playlist();
			pl.id = str(o, "id");
			pl.channel = str(o, "channel");
			pl.title = str(o, "title");
			pl.description = str(o, "description");
			pl.privacy = str(o, "privacy");
			pl.published = time(str(o, "published"));
			playlists.put(pl.id, pl);
			fill(pl, o.getAsJsonArray("videos"));
		}
		Channel me = channels.get(myChannel);
		system("LL", me, "Liked videos", "private");
		fill(system("FL" + myChannel.substring(2), me, "Favorites", "public"), account.getAsJsonArray("favorites"));
		fill(system("WL", me, "Watch later", "private"), account.getAsJsonArray("watchLater"));
		fill(system("HL", me, "History", "private"), account.getAsJsonArray("history"));
		JsonArray likes = account.getAsJsonArray("likes");
		for (int i = likes.size() - 1; i >= 0; i--) {
			rate(likes.get(i).getAsString(), "like", false);
		}
		for (JsonElement e : account.getAsJsonArray("dislikes")) {
			rate(e.getAsString(), "dislike", false);
		}
		for (JsonElement e : account.getAsJsonArray("subscriptions")) {
			Subscription s = new Subscription();
			s.id = newId("SUsv");
			s.channel = str(e.getAsJsonObject(), "channel");
			s.published = time(str(e.getAsJsonObject(), "published"));
			subscriptions.add(s);
		}
		for (Map.Entry<String, JsonElement> e : c.getAsJsonObject("comments").entrySet()) {
			for (JsonElement x : e.getValue().getAsJsonArray()) {
				JsonArray a = x.getAsJsonArray();
				Comment cm = new Comment();
				cm.id = newId("Ugsv");
				cm.videoId = e.getKey();
				cm.author = a.get(0).getAsString();
				cm.authorChannel = "UCsv" + cm.author.replaceAll("[^A-Za-z0-9]", "");
				cm.text = a.get(1).getAsString();
				cm.published = time(a.get(2).getAsString());
				cm.likes = a.get(3).getAsLong();
				comments.add(cm);
			}
		}
	}

	private Playlist system(String id, Channel ch, String title, String privacy) {
		Playlist pl = new Playlist();
		pl.id = id;
		pl.channel = ch.id;
		pl.title = title;
		pl.description = "";
		pl.privacy = privacy;
		pl.published = ch.published;
		pl.system = true;
		playlists.put(id, pl);
		return pl;
	}

	/** Fills a list from the catalogue, the first entry the most recently added. */
	private void fill(Playlist pl, JsonArray ids) {
		long now = now();
		for (int i = 0; i < ids.size(); i++) {
			pl.items.add(item(ids.get(i).getAsString(), now - (i + 1) * 3600000L));
		}
	}

	private Item item(String videoId, long added) {
		Item it = new Item();
		it.id = newId("PIsv");
		it.videoId = videoId;
		it.added = added;
		return it;
	}

	boolean hasVideo(String id) {
		return videos.containsKey(id);
	}

	/* ---------------------------------------------------------------- Data API */

	/** Answers one Data API request; null means "204 No Content". */
	JsonElement call(String method, String resource, Map<String, String> p, JsonObject body, boolean user) {
		boolean get = method.equals("GET");
		if (resource.equals("search") && get) {
			return search(p, user);
		} else if (resource.equals("videos") && get) {
			return videos(p, user);
		} else if (resource.equals("videos/rate") && method.equals("POST")) {
			return rate(p, user);
		} else if (resource.equals("videos/getRating") && get) {
			return getRating(p, user);
		} else if (resource.equals("videoCategories") && get) {
			return videoCategories(p);
		} else if (resource.equals("channels") && get) {
			return channels(p, user);
		} else if (resource.equals("playlists")) {
			return playlists(method, p, body, user);
		} else if (resource.equals("playlistItems") && !method.equals("PUT")) {
			return playlistItems(method, p, body, user);
		} else if (resource.equals("commentThreads") && (get || method.equals("POST"))) {
			return commentThreads(method, p, body, user);
		} else if (resource.equals("subscriptions")) {
			return subscriptions(method, p, body, user);
		} else if (resource.equals("activities") && get) {
			return activities(p, user);
		}
		throw new ApiError(404, "notFound", "Method not found.");
	}

	private JsonObject search(Map<String, String> p, final boolean user) {
		Set<String> parts = parts(p, "id,snippet");
		List<String> types = ids(YouTubeStandInServer.isEmpty(p.get("type")) ? "video,channel,playlist" : p.get("type"));
		for (String t : types) {
			if (!t.equals("video") && !t.equals("channel") && !t.equals("playlist")) {
				throw ApiError.parameter("invalidParameter", "Invalid value '" + t + "' for type.", "type");
			}
		}
		boolean videosOnly = types.size() == 1 && types.get(0).equals("video");
		for (String f : new String[] { "videoDuration", "videoCategoryId", "relatedToVideoId" }) {
			if (p.containsKey(f) && !videosOnly) {
				throw ApiError.parameter("invalidSearchFilter", "The request contains an invalid combination of search filters"
						+ " and/or restrictions. Note that you must set the type parameter to video if you set a value for the " + f
						+ " parameter.", f);
			}
		}
		final String order = choice(p, "order", "relevance", "date,rating,relevance,title,videoCount,viewCount");
		String duration = choice(p, "videoDuration", "any", "any,long,medium,short");
		long after = instant(p, "publishedAfter", Long.MIN_VALUE);
		long before = instant(p, "publishedBefore", Long.MAX_VALUE);
		String channelId = p.get("channelId");
		String category = p.get("videoCategoryId");
		List<String> words = words(p.get("q"));
		boolean relatedMode = p.containsKey("relatedToVideoId");
		Video related = relatedMode ? videos.get(p.get("relatedToVideoId")) : null;
		List<Hit> hits = new ArrayList<Hit>();
		for (Hit h : hits(types)) {
			if (h.published < after || h.published > before || (channelId != null && !channelId.equals(h.channel))) {
				continue;
			}
			if (h.kind.equals("youtube#video")) {
				Video v = videos.get(h.id);
				long seconds = Duration.parse(v.duration).getSeconds();
				if ((category != null && !category.equals(v.category)) || (duration.equals("short") && seconds >= 240)
						|| (duration.equals("medium") && (seconds < 240 || seconds > 1200))
						|| (duration.equals("long") && seconds <= 1200)) {
					continue;
				}
				if (relatedMode) {
					h.score = related == null || !visible(related, user) ? 0 : relatedScore(related, v);
					if (h.score == 0) {
						continue;
					}
				}
			}
			if (!words.isEmpty()) {
				int score = match(words, h);
				if (score == 0) {
					continue;
				}
				h.score += score;
			}
			hits.add(h);
		}
		Collections.sort(hits, new Comparator<Hit>() {
			@Override
			public int compare(Hit a, Hit b) {
				int c = 0;
				if (order.equals("date")) {
					c = Long.compare(b.published, a.published);
				} else if (order.equals("viewCount")) {
					c = Long.compare(b.views, a.views);
				} else if (order.equals("rating")) {
					c = Long.compare(b.likes, a.likes);
				} else if (order.equals("title")) {
					c = a.title.compareToIgnoreCase(b.title);
				} else if (order.equals("videoCount")) {
					c = Long.compare(b.count, a.count);
				}
				if (c == 0) {
					c = b.score - a.score;
				}
				if (c == 0) {
					c = Long.compare(b.views, a.views);
				}
				return c != 0 ? c : a.id.compareTo(b.id);
			}
		});
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (Hit h : hits) {
			JsonObject o = resource("youtube#searchResult", null);
			JsonObject id = new JsonObject();
			id.addProperty("kind", h.kind);
			id.addProperty(h.kind.substring(8) + "Id", h.id);
			o.add("id", id);
			if (parts.contains("snippet")) {
				JsonObject s = new JsonObject();
				s.addProperty("publishedAt", rfc(h.published));
				s.addProperty("channelId", h.channel);
				s.addProperty("title", h.title);
				s.addProperty("description", h.description);
				s.add("thumbnails", h.thumbnails);
				s.addProperty("channelTitle", h.channelTitle);
				s.addProperty("liveBroadcastContent", "none");
				o.add("snippet", s);
			}
			items.add(tag(o));
		}
		return page("youtube#searchListResponse", items, p, 0, 50, 5);
	}

	/** Every public video, channel and public playlist of the given types, as search sees them. */
	private List<Hit> hits(List<String> types) {
		List<Hit> hits = new ArrayList<Hit>();
		if (types.contains("video")) {
			for (Video v : videos.values()) {
				if (v.privacy.equals("public")) {
					Hit h = hit("youtube#video", v.id, v.channel, v.title, v.description, v.published, videoThumbnails(v.id));
					h.text += " " + v.tags.toString().toLowerCase(Locale.ROOT);
					h.views = v.views;
					h.likes = v.likes;
					hits.add(h);
				}
			}
		}
		if (types.contains("channel")) {
			for (Channel c : channels.values()) {
				Hit h = hit("youtube#channel", c.id, c.id, c.title, c.description, c.published, channelThumbnails(c.id));
				for (Video v : uploads(c.id)) {
					h.views += v.views;
					h.count++;
				}
				hits.add(h);
			}
		}
		if (types.contains("playlist")) {
			for (Playlist pl : playlists.values()) {
				if (!pl.system && pl.privacy.equals("public")) {
					Hit h = hit("youtube#playlist", pl.id, pl.channel, pl.title, pl.description, pl.published, playlistThumbnails(pl));
					for (Item it : pl.items) {
						h.views += videos.containsKey(it.videoId) ? videos.get(it.videoId).views : 0;
						h.count++;
					}
					hits.add(h);
				}
			}
		}
		return hits;
	}

	private Hit hit(String kind, String id, String channel, String title, String description, long published, JsonObject thumbnails) {
		Hit h = new Hit();
		h.kind = kind;
		h.id = id;
		h.channel = channel;
		h.channelTitle = channels.get(channel).title;
		h.title = title;
		h.description = description;
		h.text = (title + " " + description + " " + h.channelTitle).toLowerCase(Locale.ROOT);
		h.published = published;
		h.thumbnails = thumbnails;
		return h;
	}

	/** Every word must occur: 3 points for one in the title, 1 for one elsewhere; 0 when any is missing. */
	private static int match(List<String> words, Hit h) {
		int score = 0;
		String title = h.title.toLowerCase(Locale.ROOT);
		for (String w : words) {
			if (title.contains(w)) {
				score += 3;
			} else if (h.text.contains(w)) {
				score += 1;
			} else {
				return 0;
			}
		}
		return score;
	}

	/** How near b is to a: same category, same channel, shared title words and tags. */
	private static int relatedScore(Video a, Video b) {
		if (a.id.equals(b.id)) {
			return 0;
		}
		int score = (a.category.equals(b.category) ? 2 : 0) + (a.channel.equals(b.channel) ? 1 : 0);
		List<String> titleWords = words(b.title);
		for (String w : words(a.title)) {
			if (w.length() > 3 && titleWords.contains(w)) {
				score += 2;
			}
		}
		for (String t : a.tags) {
			if (b.tags.contains(t)) {
				score++;
			}
		}
		return score;
	}

	private JsonObject videos(Map<String, String> p, boolean user) {
		Set<String> parts = parts(p, "id,snippet,contentDetails,statistics,status");
		String filter = filter(p, "id", "chart", "myRating");
		List<JsonObject> items = new ArrayList<JsonObject>();
		if (filter.equals("id")) {
			for (String id : ids(p.get("id"))) {
				Video v = videos.get(id);
				if (v != null && visible(v, user)) {
					items.add(video(v, parts));
				}
			}
			return list("youtube#videoListResponse", items);
		}
		List<Video> chosen = new ArrayList<Video>();
		if (filter.equals("chart")) {
			choice(p, "chart", null, "mostPopular");
			String category = p.get("videoCategoryId");
			for (Video v : videos.values()) {
				if (v.privacy.equals("public") && (category == null || category.equals(v.category))) {
					chosen.add(v);
				}
			}
			Collections.sort(chosen, new Comparator<Video>() {
				@Override
				public int compare(Video a, Video b) {
					return Long.compare(b.views, a.views);
				}
			});
		} else {
			login(user);
			String rating = choice(p, "myRating", null, "like,dislike");
			List<String> rated = new ArrayList<String>(ratings.keySet());
			Collections.reverse(rated);
			for (String id : rated) {
				if (rating.equals(ratings.get(id))) {
					chosen.add(videos.get(id));
				}
			}
		}
		for (Video v : chosen) {
			items.add(video(v, parts));
		}
		return page("youtube#videoListResponse", items, p, 1, 50, 5);
	}

	private JsonObject rate(Map<String, String> p, boolean user) {
		login(user);
		String rating = choice(p, "rating", null, "like,dislike,none");
		Video v = videos.get(required(p, "id"));
		if (v == null || !visible(v, user)) {
			throw new ApiError(404, "videoNotFound", "The video that you are trying to rate cannot be found.", "id", "parameter");
		}
		rate(v.id, rating, true);
		return null;
	}

	/** Sets the account's rating of a video; the likes list follows, and the counts when count is set. */
	private void rate(String videoId, String rating, boolean count) {
		Video v = videos.get(videoId);
		String old = ratings.remove(videoId);
		if (count) {
			v.likes += ("like".equals(rating) ? 1 : 0) - ("like".equals(old) ? 1 : 0);
			v.dislikes += ("dislike".equals(rating) ? 1 : 0) - ("dislike".equals(old) ? 1 : 0);
		}
		List<Item> liked = playlists.get("LL").items;
		for (int i = liked.size() - 1; i >= 0; i--) {
			if (liked.get(i).videoId.equals(videoId)) {
				liked.remove(i);
			}
		}
		if (!rating.equals("none")) {
			ratings.put(videoId, rating);
		}
		if (rating.equals("like")) {
			liked.add(0, item(videoId, now()));
		}
	}

	private JsonObject getRating(Map<String, String> p, boolean user) {
		login(user);
		JsonArray items = new JsonArray();
		for (String id : ids(required(p, "id"))) {
			if (videos.containsKey(id)) {
				JsonObject r = new JsonObject();
				r.addProperty("videoId", id);
				r.addProperty("rating", ratings.containsKey(id) ? ratings.get(id) : "none");
				items.add(r);
			}
		}
		JsonObject o = resource("youtube#videoGetRatingResponse", null);
		o.add("items", items);
		return tag(o);
	}

	private JsonObject videoCategories(Map<String, String> p) {
		parts(p, "snippet");
		String filter = filter(p, "id", "regionCode");
		List<String> ids = filter.equals("id") ? ids(p.get("id")) : new ArrayList<String>(categories.keySet());
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (String id : ids) {
			if (categories.containsKey(id)) {
				JsonObject o = resource("youtube#videoCategory", id);
				JsonObject s = new JsonObject();
				s.addProperty("title", categories.get(id));
				s.addProperty("assignable", true);
				o.add("snippet", s);
				items.add(tag(o));
			}
		}
		JsonObject o = resource("youtube#videoCategoryListResponse", null);
		o.add("items", array(items));
		return tag(o);
	}

	private JsonObject channels(Map<String, String> p, boolean user) {
		Set<String> parts = parts(p, "id,snippet,contentDetails,statistics");
		String filter = filter(p, "id", "mine", "forUsername");
		List<JsonObject> items = new ArrayList<JsonObject>();
		if (filter.equals("mine")) {
			login(user);
			items.add(channel(channels.get(myChannel), parts, user));
		} else if (filter.equals("id")) {
			for (String id : ids(p.get("id"))) {
				if (channels.containsKey(id)) {
					items.add(channel(channels.get(id), parts, user));
				}
			}
		} else {
			for (Channel c : channels.values()) {
				if (c.title.replace(" ", "").equalsIgnoreCase(p.get("forUsername"))) {
					items.add(channel(c, parts, user));
				}
			}
		}
		return list("youtube#channelListResponse", items);
	}

	private JsonElement playlists(String method, Map<String, String> p, JsonObject body, boolean user) {
		Set<String> parts = method.equals("DELETE") ? null : parts(p, "id,snippet,status,contentDetails");
		if (method.equals("GET")) {
			String filter = filter(p, "id", "channelId", "mine");
			List<JsonObject> items = new ArrayList<JsonObject>();
			if (filter.equals("id")) {
				for (String id : ids(p.get("id"))) {
					Playlist pl = playlists.get(id);
					if (pl != null && visible(pl, user)) {
						items.add(playlist(pl, parts));
					}
				}
				return list("youtube#playlistListResponse", items);
			}
			if (filter.equals("mine")) {
				login(user);
			}
			String channel = filter.equals("mine") ? myChannel : p.get("channelId");
			List<Playlist> chosen = new ArrayList<Playlist>();
			for (Playlist pl : playlists.values()) {
				if (!pl.system && pl.channel.equals(channel) && (pl.privacy.equals("public") || owner(pl, user))) {
					chosen.add(pl);
				}
			}
			Collections.sort(chosen, new Comparator<Playlist>() {
				@Override
				public int compare(Playlist a, Playlist b) {
					return Long.compare(b.published, a.published);
				}
			});
			for (Playlist pl : chosen) {
				items.add(playlist(pl, parts));
			}
			return page("youtube#playlistListResponse", items, p, 0, 50, 5);
		}
		login(user);
		Playlist pl;
		if (method.equals("POST")) {
			pl = new Playlist();
			pl.id = newId("PLsv");
			pl.channel = myChannel;
			pl.privacy = "public";
			pl.published = now();
		} else if (method.equals("PUT") || method.equals("DELETE")) {
			String id = method.equals("PUT") ? str(body, "id") : required(p, "id");
			if (YouTubeStandInServer.isEmpty(id)) {
				throw ApiError.parameter("playlistIdRequired", "The request does not specify a playlist id.", "body.id");
			}
			pl = playlists.get(id);
			if (pl == null || !visible(pl, user)) {
				throw new ApiError(404, "playlistNotFound", "The playlist identified with the request's id parameter cannot be found.");
			}
			if (!owner(pl, user) || pl.system) {
				throw new ApiError(403, "playlistForbidden", "The playlist cannot be changed by this account.");
			}
			if (method.equals("DELETE")) {
				playlists.remove(pl.id);
				return null;
			}
		} else {
			throw new ApiError(404, "notFound", "Method not found.");
		}
		JsonObject snippet = obj(body, "snippet");
		if (parts.contains("snippet") || method.equals("POST")) {
			if (YouTubeStandInServer.isEmpty(str(snippet, "title"))) {
				throw ApiError.parameter("playlistTitleRequired", "The request must specify a playlist title.", "body.snippet.title");
			}
			pl.title = str(snippet, "title");
			pl.description = str(snippet, "description") == null ? "" : str(snippet, "description");
		}
		String privacy = str(obj(body, "status"), "privacyStatus");
		if (parts.contains("status") && privacy != null) {
			if (!",public,private,unlisted,".contains("," + privacy + ",")) {
				throw ApiError.parameter("invalidPlaylistPrivacyStatus", "Invalid privacy status: " + privacy, "body.status.privacyStatus");
			}
			pl.privacy = privacy;
		}
		playlists.put(pl.id, pl);
		return playlist(pl, parts);
	}

	private JsonElement playlistItems(String method, Map<String, String> p, JsonObject body, boolean user) {
		Set<String> parts = method.equals("DELETE") ? null : parts(p, "id,snippet,contentDetails,status");
		if (method.equals("GET")) {
			String filter = filter(p, "playlistId", "id");
			List<JsonObject> items = new ArrayList<JsonObject>();
			if (filter.equals("id")) {
				for (String id : ids(p.get("id"))) {
					Playlist pl = playlistOfItem(id);
					if (pl != null && visible(pl, user)) {
						Item it = itemOf(pl, id);
						items.add(item(pl, it, pl.items.indexOf(it), parts));
					}
				}
				return list("youtube#playlistItemListResponse", items);
			}
			Playlist pl = playlists.get(p.get("playlistId"));
			if (pl == null || !visible(pl, user)) {
				throw new ApiError(404, "playlistNotFound", "The playlist identified with the request's <code>playlistId</code> parameter"
						+ " cannot be found.", "playlistId", "parameter");
			}
			for (int i = 0; i < pl.items.size(); i++) {
				Video v = videos.get(pl.items.get(i).videoId);
				if (v != null && visible(v, user)) {
					items.add(item(pl, pl.items.get(i), i, parts));
				}
			}
			return page("youtube#playlistItemListResponse", items, p, 0, 50, 5);
		}
		login(user);
		if (method.equals("DELETE")) {
			String id = required(p, "id");
			Playlist pl = playlistOfItem(id);
			if (pl == null || !visible(pl, user)) {
				throw new ApiError(404, "playlistItemNotFound", "The playlist item identified with the request's id parameter cannot be found.");
			}
			if (!owner(pl, user) || pl.id.startsWith("UU")) {
				throw new ApiError(403, "playlistItemsNotAccessible", "The request is not properly authorized to delete the specified playlist item.");
			}
			Item it = itemOf(pl, id);
			if (pl.id.equals("LL")) {
				rate(it.videoId, "none", true);
			} else {
				pl.items.remove(it);
			}
			return null;
		}
		JsonObject snippet = obj(body, "snippet");
		String playlistId = str(snippet, "playlistId");
		if (YouTubeStandInServer.isEmpty(playlistId)) {
			throw ApiError.parameter("playlistIdRequired", "The request does not specify a playlist id.", "body.snippet.playlistId");
		}
		Playlist pl = playlists.get(playlistId);
		if (pl == null || !visible(pl, user)) {
			throw new ApiError(404, "playlistNotFound", "The playlist identified with the request's playlistId parameter cannot be found.");
		}
		if (!owner(pl, user) || pl.id.startsWith("UU")) {
			throw new ApiError(403, "playlistItemsNotAccessible", "The request is not properly authorized to insert the specified playlist item.");
		}
		JsonObject resourceId = obj(snippet, "resourceId");
		if (str(resourceId, "kind") != null && !"youtube#video".equals(str(resourceId, "kind"))) {
			throw ApiError.parameter("invalidResourceType", "The type specified for the resource ID is not supported.", "body.snippet.resourceId.kind");
		}
		Video v = videos.get(str(resourceId, "videoId"));
		if (v == null || !visible(v, user)) {
			throw new ApiError(404, "videoNotFound", "Video not found.", "body.snippet.resourceId", "other");
		}
		Item it;
		if (pl.id.equals("LL")) {
			rate(v.id, "like", true);
			it = pl.items.get(0);
		} else {
			it = item(v.id, now());
			JsonElement position = snippet.get("position");
			int at = position == null ? pl.items.size() : Math.max(0, Math.min(pl.items.size(), position.getAsInt()));
			pl.items.add(at, it);
		}
		return item(pl, it, pl.items.indexOf(it), parts);
	}

	private Playlist playlistOfItem(String itemId) {
		for (Playlist pl : playlists.values()) {
			if (itemOf(pl, itemId) != null) {
				return pl;
			}
		}
		return null;
	}

	private static Item itemOf(Playlist pl, String itemId) {
		for (Item it : pl.items) {
			if (it.id.equals(itemId)) {
				return it;
			}
		}
		return null;
	}

	private JsonObject commentThreads(String method, Map<String, String> p, JsonObject body, boolean user) {
		Set<String> parts = parts(p, "id,snippet,replies");
		if (method.equals("POST")) {
			login(user);
			JsonObject snippet = obj(body, "snippet");
			Video v = videos.get(str(snippet, "videoId"));
			if (v == null || !visible(v, user)) {
				throw new ApiError(404, "videoNotFound", "The video identified by the snippet.videoId property cannot be found.");
			}
			String text = str(obj(obj(snippet, "topLevelComment"), "snippet"), "textOriginal");
			if (text == null || text.trim().length() == 0) {
				throw ApiError.parameter("commentTextRequired", "The comment resource being inserted must specify a value for the"
						+ " snippet.topLevelComment.snippet.textOriginal property.", "body.snippet.topLevelComment.snippet.textOriginal");
			}
			Comment c = new Comment();
			c.id = newId("Ugsv");
			c.videoId = v.id;
			c.author = channels.get(myChannel).title;
			c.authorChannel = myChannel;
			c.text = text;
			c.published = now();
			comments.add(c);
			return thread(c, parts, true);
		}
		String filter = filter(p, "videoId", "id", "allThreadsRelatedToChannelId");
		final String order = choice(p, "order", "time", "time,relevance");
		boolean html = choice(p, "textFormat", "html", "html,plainText").equals("html");
		Video video = videos.get(p.get("videoId"));
		if (filter.equals("videoId") && (video == null || !visible(video, user))) {
			throw new ApiError(404, "videoNotFound", "The video identified by the videoId parameter could not be found.", "videoId", "parameter");
		}
		List<String> ids = filter.equals("id") ? ids(p.get("id")) : null;
		List<Comment> chosen = new ArrayList<Comment>();
		for (Comment c : comments) {
			Video v = videos.get(c.videoId);
			if (filter.equals("videoId") ? c.videoId.equals(video.id) : filter.equals("id") ? ids.contains(c.id)
					: v.channel.equals(p.get("allThreadsRelatedToChannelId")) && visible(v, user)) {
				chosen.add(c);
			}
		}
		Collections.sort(chosen, new Comparator<Comment>() {
			@Override
			public int compare(Comment a, Comment b) {
				int c = order.equals("relevance") ? Long.compare(b.likes, a.likes) : 0;
				return c != 0 ? c : Long.compare(b.published, a.published);
			}
		});
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (Comment c : chosen) {
			items.add(thread(c, parts, html));
		}
		return page("youtube#commentThreadListResponse", items, p, 1, 100, 20);
	}

	private JsonElement subscriptions(String method, Map<String, String> p, JsonObject body, boolean user) {
		Set<String> parts = method.equals("DELETE") ? null : parts(p, "id,snippet,contentDetails");
		if (method.equals("GET")) {
			String filter = filter(p, "mine", "id", "channelId", "mySubscribers");
			if (!filter.equals("channelId")) {
				login(user);
			}
			List<String> forChannels = p.containsKey("forChannelId") ? ids(p.get("forChannelId")) : null;
			List<String> ids = filter.equals("id") ? ids(p.get("id")) : null;
			List<Subscription> chosen = new ArrayList<Subscription>();
			for (Subscription s : subscriptions) {
				boolean mine = filter.equals("mine") || (filter.equals("channelId") && myChannel.equals(p.get("channelId")));
				if ((mine || (ids != null && ids.contains(s.id))) && (forChannels == null || forChannels.contains(s.channel))) {
					chosen.add(s);
				}
			}
			final boolean alphabetical = choice(p, "order", "relevance", "alphabetical,relevance,unread").equals("alphabetical");
			Collections.sort(chosen, new Comparator<Subscription>() {
				@Override
				public int compare(Subscription a, Subscription b) {
					return alphabetical ? channels.get(a.channel).title.compareToIgnoreCase(channels.get(b.channel).title)
							: Long.compare(b.published, a.published);
				}
			});
			List<JsonObject> items = new ArrayList<JsonObject>();
			for (Subscription s : chosen) {
				items.add(subscription(s, parts));
			}
			return page("youtube#subscriptionListResponse", items, p, 0, 50, 5);
		}
		login(user);
		if (method.equals("DELETE")) {
			String id = required(p, "id");
			for (Subscription s : subscriptions) {
				if (s.id.equals(id)) {
					subscriptions.remove(s);
					return null;
				}
			}
			throw new ApiError(404, "subscriptionNotFound", "The subscription that you are trying to delete cannot be found.", "id", "parameter");
		}
		if (!method.equals("POST")) {
			throw new ApiError(404, "notFound", "Method not found.");
		}
		String channelId = str(obj(obj(body, "snippet"), "resourceId"), "channelId");
		if (channelId == null || !channels.containsKey(channelId)) {
			throw new ApiError(404, "publisherNotFound", "The resource identified by the request's snippet.resourceId.channelId property cannot be found.");
		}
		if (channelId.equals(myChannel)) {
			throw new ApiError(400, "subscriptionForbidden", "You cannot subscribe to your own channel.");
		}
		for (Subscription s : subscriptions) {
			if (s.channel.equals(channelId)) {
				throw new ApiError(400, "subscriptionDuplicate", "The subscription that you are trying to create already exists.");
			}
		}
		Subscription s = new Subscription();
		s.id = newId("SUsv");
		s.channel = channelId;
		s.published = now();
		subscriptions.add(0, s);
		return subscription(s, parts);
	}

	/** Uploads of the chosen channels (home: the subscribed ones) and, for home, videos like the liked ones. */
	private JsonObject activities(Map<String, String> p, boolean user) {
		Set<String> parts = parts(p, "id,snippet,contentDetails");
		String filter = filter(p, "home", "mine", "channelId");
		Set<String> from = new HashSet<String>();
		if (filter.equals("channelId")) {
			from.add(p.get("channelId"));
		} else {
			login(user);
			if (filter.equals("mine")) {
				from.add(myChannel);
			}
			if (filter.equals("home")) {
				for (Subscription s : subscriptions) {
					from.add(s.channel);
				}
			}
		}
		final Map<Video, Video> chosen = new LinkedHashMap<Video, Video>();
		for (Video v : videos.values()) {
			if (from.contains(v.channel) && (v.privacy.equals("public") || (user && v.channel.equals(myChannel)))) {
				chosen.put(v, null);
			}
		}
		if (filter.equals("home")) {
			for (Map.Entry<String, String> r : ratings.entrySet()) {
				Video seed = videos.get(r.getKey());
				for (Video v : videos.values()) {
					if (r.getValue().equals("like") && v.category.equals(seed.category) && v.privacy.equals("public")
							&& !from.contains(v.channel) && !v.channel.equals(myChannel) && !ratings.containsKey(v.id)
							&& !chosen.containsKey(v)) {
						chosen.put(v, seed);
					}
				}
			}
		}
		List<Video> list = new ArrayList<Video>(chosen.keySet());
		sortByDate(list);
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (Video v : list) {
			Video seed = chosen.get(v);
			String type = seed == null ? "upload" : "recommendation";
			JsonObject o = resource("youtube#activity", "AC" + Base64.getUrlEncoder().withoutPadding().encodeToString((type + v.id).getBytes()));
			if (parts.contains("snippet")) {
				JsonObject s = snippet(v.published, v.channel, v.title, v.description, videoThumbnails(v.id));
				s.addProperty("channelTitle", channels.get(v.channel).title);
				s.addProperty("type", type);
				o.add("snippet", s);
			}
			if (parts.contains("contentDetails")) {
				JsonObject d = new JsonObject();
				JsonObject content = new JsonObject();
				if (seed == null) {
					content.addProperty("videoId", v.id);
				} else {
					content.add("resourceId", resourceId("youtube#video", v.id));
					content.addProperty("reason", "videoLiked");
					content.add("seedResourceId", resourceId("youtube#video", seed.id));
				}
				d.add(type, content);
				o.add("contentDetails", d);
			}
			items.add(tag(o));
		}
		return page("youtube#activityListResponse", items, p, 0, 50, 5);
	}

	/* ---------------------------------------------------------------- resources */

	private JsonObject video(Video v, Set<String> parts) {
		JsonObject o = resource("youtube#video", v.id);
		if (parts.contains("snippet")) {
			JsonObject s = snippet(v.published, v.channel, v.title, v.description, videoThumbnails(v.id));
			s.addProperty("channelTitle", channels.get(v.channel).title);
			JsonArray tags = new JsonArray();
			for (String t : v.tags) {
				tags.add(t);
			}
			s.add("tags", tags);
			s.addProperty("categoryId", v.category);
			s.addProperty("liveBroadcastContent", "none");
			s.add("localized", localized(v.title, v.description));
			o.add("snippet", s);
		}
		if (parts.contains("contentDetails")) {
			JsonObject d = new JsonObject();
			d.addProperty("duration", v.duration);
			d.addProperty("dimension", "2d");
			d.addProperty("definition", "hd");
			d.addProperty("caption", "false");
			d.addProperty("licensedContent", true);
			d.addProperty("projection", "rectangular");
			o.add("contentDetails", d);
		}
		if (parts.contains("status")) {
			JsonObject s = new JsonObject();
			s.addProperty("uploadStatus", "processed");
			s.addProperty("privacyStatus", v.privacy);
			s.addProperty("license", "youtube");
			s.addProperty("embeddable", true);
			s.addProperty("publicStatsViewable", true);
			o.add("status", s);
		}
		if (parts.contains("statistics")) {
			int count = 0;
			for (Comment c : comments) {
				count += c.videoId.equals(v.id) ? 1 : 0;
			}
			JsonObject s = new JsonObject();
			s.addProperty("viewCount", String.valueOf(v.views));
			s.addProperty("likeCount", String.valueOf(v.likes));
			s.addProperty("dislikeCount", String.valueOf(v.dislikes));
			s.addProperty("favoriteCount", "0");
			s.addProperty("commentCount", String.valueOf(count));
			o.add("statistics", s);
		}
		return tag(o);
	}

	private JsonObject channel(Channel c, Set<String> parts, boolean user) {
		JsonObject o = resource("youtube#channel", c.id);
		if (parts.contains("snippet")) {
			JsonObject s = new JsonObject();
			s.addProperty("title", c.title);
			s.addProperty("description", c.description);
			s.addProperty("publishedAt", rfc(c.published));
			s.add("thumbnails", channelThumbnails(c.id));
			s.add("localized", localized(c.title, c.description));
			o.add("snippet", s);
		}
		if (parts.contains("contentDetails")) {
			JsonObject related = new JsonObject();
			boolean mine = user && c.id.equals(myChannel);
			if (mine) {
				related.addProperty("likes", "LL");
				related.addProperty("favorites", "FL" + c.id.substring(2));
			}
			related.addProperty("uploads", "UU" + c.id.substring(2));
			if (mine) {
				related.addProperty("watchHistory", "HL");
				related.addProperty("watchLater", "WL");
			}
			JsonObject d = new JsonObject();
			d.add("relatedPlaylists", related);
			o.add("contentDetails", d);
		}
		if (parts.contains("statistics")) {
			long views = 0;
			List<Video> uploads = uploads(c.id);
			for (Video v : uploads) {
				views += v.views;
			}
			boolean subscribed = false;
			for (Subscription s : subscriptions) {
				subscribed |= s.channel.equals(c.id);
			}
			JsonObject s = new JsonObject();
			s.addProperty("viewCount", String.valueOf(views));
			s.addProperty("commentCount", "0");
			s.addProperty("subscriberCount", String.valueOf(c.subscribers + (subscribed ? 1 : 0)));
			s.addProperty("hiddenSubscriberCount", false);
			s.addProperty("videoCount", String.valueOf(uploads.size()));
			o.add("statistics", s);
		}
		return tag(o);
	}

	private JsonObject playlist(Playlist pl, Set<String> parts) {
		JsonObject o = resource("youtube#playlist", pl.id);
		if (parts.contains("snippet")) {
			JsonObject s = snippet(pl.published, pl.channel, pl.title, pl.description, playlistThumbnails(pl));
			s.addProperty("channelTitle", channels.get(pl.channel).title);
			s.add("localized", localized(pl.title, pl.description));
			o.add("snippet", s);
		}
		if (parts.contains("status")) {
			JsonObject s = new JsonObject();
			s.addProperty("privacyStatus", pl.privacy);
			o.add("status", s);
		}
		if (parts.contains("contentDetails")) {
			JsonObject d = new JsonObject();
			d.addProperty("itemCount", pl.items.size());
			o.add("contentDetails", d);
		}
		return tag(o);
	}

	private JsonObject item(Playlist pl, Item it, int position, Set<String> parts) {
		Video v = videos.get(it.videoId);
		JsonObject o = resource("youtube#playlistItem", it.id);
		if (parts.contains("snippet")) {
			JsonObject s = snippet(it.added, pl.channel, v.title, v.description, videoThumbnails(v.id));
			s.addProperty("channelTitle", channels.get(pl.channel).title);
			s.addProperty("playlistId", pl.id);
			s.addProperty("position", position);
			s.add("resourceId", resourceId("youtube#video", v.id));
			o.add("snippet", s);
		}
		if (parts.contains("contentDetails")) {
			JsonObject d = new JsonObject();
			d.addProperty("videoId", v.id);
			d.addProperty("videoPublishedAt", rfc(v.published));
			o.add("contentDetails", d);
		}
		if (parts.contains("status")) {
			JsonObject s = new JsonObject();
			s.addProperty("privacyStatus", v.privacy);
			o.add("status", s);
		}
		return tag(o);
	}

	private JsonObject thread(Comment c, Set<String> parts, boolean html) {
		JsonObject o = resource("youtube#commentThread", c.id);
		if (parts.contains("snippet")) {
			JsonObject comment = resource("youtube#comment", c.id);
			JsonObject s = new JsonObject();
			s.addProperty("authorDisplayName", c.author);
			s.addProperty("authorProfileImageUrl", base + "/ch/" + c.authorChannel + "/s28.jpg");
			JsonObject author = new JsonObject();
			author.addProperty("value", c.authorChannel);
			s.add("authorChannelId", author);
			s.addProperty("videoId", c.videoId);
			s.addProperty("textDisplay", html ? c.text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
					.replace("\n", "<br>") : c.text);
			s.addProperty("textOriginal", c.text);
			s.addProperty("canRate", true);
			s.addProperty("viewerRating", "none");
			s.addProperty("likeCount", c.likes);
			s.addProperty("publishedAt", rfc(c.published));
			s.addProperty("updatedAt", rfc(c.published));
			comment.add("snippet", s);
			JsonObject t = new JsonObject();
			t.addProperty("channelId", videos.get(c.videoId).channel);
			t.addProperty("videoId", c.videoId);
			t.add("topLevelComment", tag(comment));
			t.addProperty("canReply", true);
			t.addProperty("totalReplyCount", 0);
			t.addProperty("isPublic", true);
			o.add("snippet", t);
		}
		return tag(o);
	}

	private JsonObject subscription(Subscription sub, Set<String> parts) {
		Channel c = channels.get(sub.channel);
		JsonObject o = resource("youtube#subscription", sub.id);
		if (parts.contains("snippet")) {
			JsonObject s = snippet(sub.published, myChannel, c.title, c.description, channelThumbnails(c.id));
			s.add("resourceId", resourceId("youtube#channel", c.id));
			o.add("snippet", s);
		}
		if (parts.contains("contentDetails")) {
			JsonObject d = new JsonObject();
			d.addProperty("totalItemCount", uploads(c.id).size());
			d.addProperty("newItemCount", 0);
			d.addProperty("activityType", "all");
			o.add("contentDetails", d);
		}
		return tag(o);
	}

	private static JsonObject snippet(long published, String channelId, String title, String description, JsonObject thumbnails) {
		JsonObject s = new JsonObject();
		s.addProperty("publishedAt", rfc(published));
		s.addProperty("channelId", channelId);
		s.addProperty("title", title);
		s.addProperty("description", description);
		s.add("thumbnails", thumbnails);
		return s;
	}

	private static JsonObject localized(String title, String description) {
		JsonObject l = new JsonObject();
		l.addProperty("title", title);
		l.addProperty("description", description);
		return l;
	}

	private static JsonObject resourceId(String kind, String id) {
		JsonObject r = new JsonObject();
		r.addProperty("kind", kind);
		r.addProperty(kind.substring(8) + "Id", id);
		return r;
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
		for (Item it : pl.items) {
			if (videos.containsKey(it.videoId)) {
				return videoThumbnails(it.videoId);
			}
		}
		String none = base + "/img/no_thumbnail.jpg";
		return thumbnails(none, 120, 90, none, 320, 180, none, 480, 360);
	}

	private static JsonObject thumbnails(String d, int dw, int dh, String m, int mw, int mh, String h, int hw, int hh) {
		JsonObject t = new JsonObject();
		t.add("default", thumbnail(d, dw, dh));
		t.add("medium", thumbnail(m, mw, mh));
		t.add("high", thumbnail(h, hw, hh));
		return t;
	}

	private static JsonObject thumbnail(String url, int width, int height) {
		JsonObject t = new JsonObject();
		t.addProperty("url", url);
		t.addProperty("width", width);
		t.addProperty("height", height);
		return t;
	}

	private List<Video> uploads(String channel) {
		List<Video> list = new ArrayList<Video>();
		for (Video v : videos.values()) {
			if (v.channel.equals(channel) && v.privacy.equals("public")) {
				list.add(v);
			}
		}
		return list;
	}

	private boolean visible(Video v, boolean user) {
		return !v.privacy.equals("private") || (user && v.channel.equals(myChannel));
	}

	private boolean visible(Playlist pl, boolean user) {
		return !pl.privacy.equals("private") || owner(pl, user);
	}

	private boolean owner(Playlist pl, boolean user) {
		return user && pl.channel.equals(myChannel);
	}

	/* ---------------------------------------------------------------- suggestions and account */

	/** [query, [[suggestion, 0, []], ...], {"k":1}]: titles starting with the query first, then titles with a word that does. */
	JsonArray suggestions(String q) {
		final String query = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
		List<Hit> found = new ArrayList<Hit>();
		for (Hit h : hits(ids("video,channel,playlist"))) {
			h.title = h.title.toLowerCase(Locale.ROOT);
			if (query.length() > 0 && (h.title.startsWith(query) || h.title.contains(" " + query))) {
				found.add(h);
			}
		}
		Collections.sort(found, new Comparator<Hit>() {
			@Override
			public int compare(Hit a, Hit b) {
				int c = (b.title.startsWith(query) ? 1 : 0) - (a.title.startsWith(query) ? 1 : 0);
				return c != 0 ? c : Long.compare(b.views, a.views);
			}
		});
		Set<String> texts = new LinkedHashSet<String>();
		for (Hit h : found) {
			if (texts.size() < 10) {
				texts.add(h.title);
			}
		}
		JsonArray list = new JsonArray();
		for (String t : texts) {
			JsonArray s = new JsonArray();
			s.add(t);
			s.add(0);
			s.add(new JsonArray());
			list.add(s);
		}
		JsonArray answer = new JsonArray();
		answer.add(q == null ? "" : q);
		answer.add(list);
		JsonObject extra = new JsonObject();
		extra.addProperty("k", 1);
		answer.add(extra);
		return answer;
	}

	JsonObject userInfo(boolean v3) {
		JsonObject o = new JsonObject();
		o.addProperty(v3 ? "sub" : "id", str(account, "id"));
		o.addProperty("email", str(account, "email"));
		o.addProperty(v3 ? "email_verified" : "verified_email", true);
		o.addProperty("name", str(account, "name"));
		o.addProperty("given_name", str(account, "givenName"));
		o.addProperty("family_name", str(account, "familyName"));
		o.addProperty("picture", base + "/ch/" + myChannel + "/s96-c/photo.jpg");
		o.addProperty("locale", str(account, "locale"));
		return o;
	}

	/* ---------------------------------------------------------------- helpers */

	private static JsonObject resource(String kind, String id) {
		JsonObject o = new JsonObject();
		o.addProperty("kind", kind);
		o.addProperty("etag", "");
		if (id != null) {
			o.addProperty("id", id);
		}
		return o;
	}

	/** Sets the etag (already in place after kind) from the content. */
	private static JsonObject tag(JsonObject o) {
		o.addProperty("etag", "");
		o.addProperty("etag", Long.toString(o.toString().hashCode() & 0xffffffffL, 36) + Integer.toString(o.toString().length(), 36));
		return o;
	}

	private static JsonObject list(String kind, List<JsonObject> items) {
		JsonObject o = resource(kind, null);
		o.add("pageInfo", pageInfo(items.size(), items.size()));
		o.add("items", array(items));
		return tag(o);
	}

	/** One page of items: maxResults within [min, max] (default def); pageToken is an opaque offset. */
	private static JsonObject page(String kind, List<JsonObject> items, Map<String, String> p, long min, long max, long def) {
		int size = (int) number(p, "maxResults", def, min, max);
		int offset = 0;
		String token = p.get("pageToken");
		if (!YouTubeStandInServer.isEmpty(token)) {
			try {
				String decoded = new String(Base64.getUrlDecoder().decode(token), "UTF-8");
				if (!decoded.startsWith("page:")) {
					throw new IllegalArgumentException(token);
				}
				offset = Integer.parseInt(decoded.substring("page:".length()));
				if (offset < 0) {
					throw new IllegalArgumentException(token);
				}
			} catch (Exception e) {
				throw ApiError.parameter("invalidPageToken", "The request specifies an invalid page token.", "pageToken");
			}
		}
		JsonObject o = resource(kind, null);
		if (size > 0 && offset + size < items.size()) {
			o.addProperty("nextPageToken", token(offset + size));
		}
		if (offset > 0) {
			o.addProperty("prevPageToken", token(Math.max(0, offset - Math.max(size, 1))));
		}
		o.add("pageInfo", pageInfo(items.size(), size));
		o.add("items", array(items.subList(Math.min(offset, items.size()), Math.min(offset + size, items.size()))));
		return tag(o);
	}

	private static String token(int offset) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(("page:" + offset).getBytes());
	}

	private static JsonObject pageInfo(int total, int perPage) {
		JsonObject o = new JsonObject();
		o.addProperty("totalResults", total);
		o.addProperty("resultsPerPage", perPage);
		return o;
	}

	private static JsonArray array(List<JsonObject> items) {
		JsonArray a = new JsonArray();
		for (JsonObject o : items) {
			a.add(o);
		}
		return a;
	}

	private static void login(boolean user) {
		if (!user) {
			throw ApiError.loginRequired();
		}
	}

	/** The one filter parameter given, of those named; none or several is refused as the API does. */
	private static String filter(Map<String, String> p, String... names) {
		List<String> given = new ArrayList<String>();
		for (String n : names) {
			if (n.equals("mine") || n.equals("home") || n.equals("mySubscribers") ? "true".equalsIgnoreCase(p.get(n)) : p.containsKey(n)) {
				given.add(n);
			}
		}
		if (given.size() == 1) {
			return given.get(0);
		}
		String list = given.isEmpty() ? Arrays.toString(names) : given.toString();
		list = list.substring(1, list.length() - 1);
		if (given.isEmpty()) {
			throw new ApiError(400, "missingRequiredParameter", "No filter selected. Expected one of: " + list);
		}
		throw new ApiError(400, "incompatibleParameters", "Incompatible parameters specified in the request: " + list);
	}

	private static Set<String> parts(Map<String, String> p, String allowed) {
		String part = required(p, "part");
		Set<String> parts = new HashSet<String>();
		for (String s : part.split(",")) {
			s = s.trim();
			if (s.length() > 0 && !("," + allowed + ",").contains("," + s + ",")) {
				throw ApiError.parameter("unknownPart", "'" + s + "'", "part");
			}
			parts.add(s);
		}
		return parts;
	}

	private static String required(Map<String, String> p, String name) {
		if (YouTubeStandInServer.isEmpty(p.get(name))) {
			throw ApiError.parameter("required", "Required parameter: " + name, name);
		}
		return p.get(name);
	}

	private static String choice(Map<String, String> p, String name, String def, String allowed) {
		String v = p.get(name);
		if (v == null && def != null) {
			return def;
		}
		if (v == null || !("," + allowed + ",").contains("," + v + ",")) {
			throw ApiError.parameter("invalidParameter", "Invalid string value: '" + v + "'. Allowed values: [" + allowed.replace(",", ", ")
					+ "]", name);
		}
		return v;
	}

	private static long number(Map<String, String> p, String name, long def, long min, long max) {
		String v = p.get(name);
		if (v == null) {
			return def;
		}
		try {
			long n = Long.parseLong(v);
			if (n >= min && n <= max) {
				return n;
			}
		} catch (NumberFormatException e) {
			// refused below
		}
		throw ApiError.parameter("invalidParameter", "Invalid value '" + v + "'. Values must be within the range: [" + min + ", " + max
				+ "]", name);
	}

	private static long instant(Map<String, String> p, String name, long def) {
		String v = p.get(name);
		if (v == null) {
			return def;
		}
		try {
			return OffsetDateTime.parse(v).toInstant().toEpochMilli();
		} catch (RuntimeException e) {
			throw ApiError.parameter("invalidParameter", "Invalid value '" + v + "'. Value must be a valid RFC 3339 date-time.", name);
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
		List<String> words = new ArrayList<String>();
		for (String w : (s == null ? "" : s.toLowerCase(Locale.ROOT)).split("[^\\p{L}\\p{N}]+")) {
			if (w.length() > 0) {
				words.add(w);
			}
		}
		return words;
	}

	private static void sortByDate(List<Video> list) {
		Collections.sort(list, new Comparator<Video>() {
			@Override
			public int compare(Video a, Video b) {
				return Long.compare(b.published, a.published);
			}
		});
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
