/*
 * Wraps the YouTube Data API for the signed-in account. It lists the account's uploads, favorites,
 * watch history, likes, watch later, playlists, subscriptions and home activity in pages of 20,
 * and it creates, edits and deletes playlists, adds and removes playlist videos, subscribes,
 * comments and rates videos. Most calls first run refreshService so the client carries the access
 * token currently held in AppPreferences. A first-page loader builds and stores a request along
 * with the shared nextPageToken, totalResults and lastPageSize, and its loadNext counterpart
 * reuses that request and token, so a first-page call and its next-page calls must not have
 * another list loaded between them. Playlist writes run on a BackgroundTask and report through
 * broadcast intents and toasts, while the loaders and the subscription, comment and rating calls
 * block and return their results directly.
 */
package com.valmetra.musictube.utimate.auth;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.ActivityListResponse;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.Comment;
import com.google.api.services.youtube.model.CommentSnippet;
import com.google.api.services.youtube.model.CommentThread;
import com.google.api.services.youtube.model.CommentThreadSnippet;
import com.google.api.services.youtube.model.Playlist;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.PlaylistItemSnippet;
import com.google.api.services.youtube.model.PlaylistListResponse;
import com.google.api.services.youtube.model.PlaylistSnippet;
import com.google.api.services.youtube.model.PlaylistStatus;
import com.google.api.services.youtube.model.ResourceId;
import com.google.api.services.youtube.model.Subscription;
import com.google.api.services.youtube.model.SubscriptionListResponse;
import com.google.api.services.youtube.model.SubscriptionSnippet;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoGetRatingResponse;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.api.services.youtube.model.VideoRating;
import com.valmetra.musictube.utimate.AccountHelper;
import com.valmetra.musictube.utimate.AppPreferences;
import com.valmetra.musictube.utimate.UltimateVideoEntry;
import com.valmetra.musictube.utimate.model.ItemInfo;
import com.valmetra.musictube.utimate.model.MediaInfo;
import com.valmetra.musictube.utimate.utils.AndroidUtils;
import com.valmetra.musictube.utimate.utils.BackgroundTask;
import com.valmetra.musictube.utimate.utils.TimeUtils;
import com.valmetra.musictube.utimate.youtube.helper.YouTubeHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class YouTubeDataHelper {

	/**
	 * One transport and one JSON factory serve every client that refreshService builds, so
	 * rebuilding the client does not recreate them.
	 */
	final HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
	final JsonFactory jsonFactory = new GsonFactory();
	/**
	 * Null until refreshService first finds the account connected. Each use of it below sits
	 * inside a try, so a null client is only logged and the method returns its empty or false
	 * default where it has one.
	 */
	private YouTube youtube;
	private Activity activity;
	AppPreferences settings;
	/**
	 * Paging cursor shared by every list kind. Each first-page loader overwrites it, and each
	 * loadNext method sends it and stores the token that comes back. After the last page the API
	 * sends no token, so the field becomes null.
	 */
	private String nextPageToken = "";
	/**
	 * Total count reported for the list last loaded by a first-page method. Next-page calls leave
	 * it unchanged.
	 */
	private int totalResults = 0;
	/**
	 * Requests are kept from a first-page call for its loadNext calls. playlistItemsRequest is
	 * shared by the uploads, favorites, watch history, likes, watch later and playlist-video
	 * loaders, so any of their next-page methods continues whichever of those lists ran last.
	 */
	private YouTube.Playlists.List playlistsRequest;
	private YouTube.PlaylistItems.List playlistItemsRequest;
	private YouTube.Subscriptions.List subscriptionsRequest;
	private YouTube.Activities.List activitiesRequest;
	/**
	 * Raw item count of the last page fetched, taken before any filtering. It is set only after a
	 * page succeeds, so a failing call keeps the previous value.
	 */
	public int lastPageSize = 0;

	/**
	 * The preferences must exist before refreshService runs, because it reads the connection state
	 * and the token from them.
	 */
	public YouTubeDataHelper(Activity activity) {
		this.activity = activity;
		settings = new AppPreferences(this.activity);
		refreshService();
	}

	public int getTotalResults() {
		return totalResults;
	}

	public int getLastPageSize() {
		return lastPageSize;
	}

	public void setLastPageSize(int lastPageSize) {
		this.lastPageSize = lastPageSize;
	}

	/**
	 * Builds a new client only when the preferences report a connection. Otherwise the previous
	 * client stays in place, and that client is null if none was ever built. The credential wraps
	 * only the stored access token, sent as a bearer header, with no refresh setup. An expired
	 * token therefore makes calls fail until the preferences hold a new one.
	 */
	public void refreshService() {
		if (settings.isConnected()) {
			Credential credential = new Credential(BearerToken.authorizationHeaderAccessMethod()).setAccessToken(settings.getAccessToken());
			// The root URL comes from AppPreferences.serverUrl, which is given the library default
			// as its second argument.
			youtube = new YouTube.Builder(httpTransport, jsonFactory, credential).setRootUrl(AppPreferences.serverUrl(activity, YouTube.DEFAULT_ROOT_URL)).setApplicationName("ytd-android").build();
		}
	}

	/**
	 * Blocking first page of the account's uploads, keeping only public videos. The lookup takes
	 * two steps: channels.list with mine=true gives the related uploads playlist id, and
	 * playlistItems.list then reads that playlist.
	 */
	public ArrayList<UltimateVideoEntry> loadUploads() {
		refreshService();
		ArrayList<UltimateVideoEntry> myList = new ArrayList<UltimateVideoEntry>();
		PlaylistItemListResponse response = null;
		try {
			// For an account with no channel the item list is empty or null. get(0) then throws,
			// the catch logs it, and the empty list is returned.
			ChannelListResponse result = youtube.channels().list("contentDetails").setMine(true).execute();
			List<Channel> channelsList = result.getItems();
			String uploadPlaylistId = channelsList.get(0).getContentDetails().getRelatedPlaylists().getUploads();
			// Only this loader asks for the status part, because the public filter below needs it.
			// The other playlist-item loaders request id and contentDetails alone.
			playlistItemsRequest = youtube.playlistItems().list("id,contentDetails,status").setPlaylistId(uploadPlaylistId).setMaxResults(20L);
			response = playlistItemsRequest.execute();
			nextPageToken = response.getNextPageToken();
			totalResults = response.getPageInfo().getTotalResults();
			for (PlaylistItem item : response.getItems()) {
				// Items that are not public are dropped, yet lastPageSize still counts all of
				// them. For example, a page of 20 with 3 private videos returns 17 entries and
				// sets lastPageSize to 20. An item with no status throws here, and the entries
				// gathered so far come back without details.
				if ("public".equals(item.getStatus().getPrivacyStatus())) {
					UltimateVideoEntry ultimateVideoEntry = new UltimateVideoEntry();
					// author holds the video id and sourceUrl holds the playlist item id.
					// addVideoToPlaylist reads the video id from author, and
					// removeVideoFromPlaylist deletes by sourceUrl.
					ultimateVideoEntry.setAuthor(item.getContentDetails().getVideoId());
					ultimateVideoEntry.setSourceUrl(item.getId());
					myList.add(ultimateVideoEntry);
				}
			}
			// fillVideoDetails receives the bare ids and the saved account, and the list it
			// returns replaces myList. If it throws, the catch path returns the entries without
			// details.
			myList = YouTubeHelper.fillVideoDetails(activity, myList, AccountHelper.getSavedAccount(activity));
			// This is set last, so a failure anywhere above keeps the previous page's value.
			setLastPageSize(response.getItems().size());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return myList;
	}

	/**
	 * Continues whichever list last set playlistItemsRequest, using the shared nextPageToken. It
	 * does not call refreshService, so the request keeps the client it was built with. If no
	 * first-page loader has run, the request is null and setPageToken throws before the try.
	 */
	public ArrayList<UltimateVideoEntry> loadNextUploads() {
		ArrayList<UltimateVideoEntry> myList = new ArrayList<UltimateVideoEntry>();
		PlaylistItemListResponse response = null;
		playlistItemsRequest.setPageToken(nextPageToken);
		try {
			response = playlistItemsRequest.execute();
			// totalResults is not updated here; it keeps the figure from the first page.
			nextPageToken = response.getNextPageToken();
			for (PlaylistItem item : response.getItems()) {
				if ("public".equals(item.getStatus().getPrivacyStatus())) {
					UltimateVideoEntry ultimateVideoEntry = new UltimateVideoEntry();
					ultimateVideoEntry.setAuthor(item.getContentDetails().getVideoId());
					ultimateVideoEntry.setSourceUrl(item.getId());
					myList.add(ultimateVideoEntry);
				}
			}
			myList = YouTubeHelper.fillVideoDetails(activity, myList, AccountHelper.getSavedAccount(activity));
			setLastPageSize(response.getItems().size());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return myList;
	}

	/**
	 * Same two-step channel lookup as loadUploads, here reading the favorites playlist. There is
	 * no privacy filter, so every item on the page is kept.
	 */
	public ArrayList<UltimateVideoEntry> loadFavorites() {
		refreshService();
		ArrayList<UltimateVideoEntry> myList = new ArrayList<UltimateVideoEntry>();
		PlaylistItemListResponse response = null;
		try {
			ChannelListResponse result = youtube.channels().list("contentDetails").setMine(true).execute();
			List<Channel> channelsList = result.getItems();
			String playlistId = channelsList.get(0).getContentDetails().getRelatedPlaylists().getFavorites();
			playlistItemsRequest = youtube.playlistItems().list("id,contentDetails").setPlaylistId(playlistId).setMaxResults(20L);
			response = playlistItemsRequest.execute();
			nextPageToken = response.getNextPageToken();
			totalResults = response.getPageInfo().getTotalResults();
			for (PlaylistItem item : response.getItems()) {
				UltimateVideoEntry ultimateVideoEntry = new UltimateVideoEntry();
				ultimateVideoEntry.setAuthor(item.getContentDetails().getVideoId());
				ultimateVideoEntry.setSourceUrl(item.getId());
				myList.add(ultimateVideoEntry);
			}
			myList = YouTubeHelper.fillVideoDetails(activity, myList, AccountHelper.getSavedAccount(activity));
			setLastPageSize(response.getItems().size());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return myList;
	}

	/**
	 * Sends the shared token on the shared playlist-item request. After loadFavorites this
	 * continues favorites, but it continues any playlist-item list that was loaded last.
	 */
	public ArrayList<UltimateVideoEntry> loadNextFavorites() {
		ArrayList<UltimateVideoEntry> myList = new ArrayList<UltimateVideoEntry>();
		PlaylistItemListResponse response = null;
		playlistItemsRequest.setPageToken(nextPageToken);
		try {
			response = playlistItemsRequest.execute();
			nextPageToken = response.getNextPageToken();
			for (PlaylistItem item : response.getItems()) {
				UltimateVideoEntry ultimateVideoEntry = new UltimateVideoEntry();
				ultimateVideoEntry.setAuthor(item.getContentDetails().getVideoId());
				ultimateVideoEntry.setSourceUrl(item.getId());
				myList.add(ultimateVideoEntry);
			}
			myList = YouTubeHelper.fillVideoDetails(activity, myList, AccountHelper.getSavedAccount(activity));
			setLastPageSize(response.getItems().size());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return myList;
	}

	/**
	 * Same channel lookup, reading the related watch history playlist, with every item kept.
	 */
	public ArrayList<UltimateVideoEntry> loadWatchHistory() {
		refreshService();
		ArrayList<UltimateVideoEntry> myList = new ArrayList<UltimateVideoEntry>();
		PlaylistItemListResponse response = null;
		try {
			ChannelListResponse result = youtube.channels().list("contentDetails").setMine(true).execute();
			List<Channel> channelsList = result.getItems();
			String playlistId = channelsList.get(0).getContentDetails().getRelatedPlaylists().getWatchHistory();
			playlistItemsRequest = youtube.playlistItems().list("id,contentDetails").setPlaylistId(playlistId).setMaxResults(20L);
			response = playlistItemsRequest.execute();
			nextPageToken = response.getNextPageToken();
			totalResults = response.getPageInfo().getTotalResults();
			for (PlaylistItem item : response.getItems()) {
				UltimateVideoEntry ultimateVideoEntry = new UltimateVideoEntry();
				ultimateVideoEntry.setAuthor(item.getContentDetails().getVideoId());
				ultimateVideoEntry.setSourceUrl(item.getId());
				myList.add(ultimateVideoEntry);
			}
			myList = YouTubeHelper.fillVideoDetails(activity, myList, AccountHelper.getSavedAccount(activity));
			setLastPageSize(response.getItems().size());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return myList;
	}

	/**
	 * Unlike the other playlist-item next-page methods, this one calls refreshService. The stored
	 * request still uses the client it was built with, so a rebuilt client takes effect only at
	 * the next first-page load.
	 */
	public ArrayList<UltimateVideoEntry> loadNextWatchHistory() {
		refreshService();
		ArrayList<UltimateVideoEntry> myList = new ArrayList<UltimateVideoEntry>();
		PlaylistItemListResponse response = null;
		playlistItemsRequest.setPageToken(nextPageToken);
		try {
			response = playlistItemsRequest.execute();
			nextPageToken = response.getNextPageToken();
			for (PlaylistItem item : response.getItems()) {
				UltimateVideoEntry ultimateVideoEntry = new UltimateVideoEntry();
				ultimateVideoEntry.setAuthor(item.getContentDetails().getVideoId());
				ultimateVideoEntry.setSourceUrl(item.getId());
				myList.add(ultimateVideoEntry);
			}
			myList = YouTubeHelper.fillVideoDetails(activity, myList, AccountHelper.getSavedAccount(activity));
			setLastPageSize(response.getItems().size());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return myList;
	}

	/**
	 * Same channel lookup, reading the related likes playlist, with every item kept.
	 */
	public ArrayList<UltimateVideoEntry> loadLikes() {
		refreshService();
		ArrayList<UltimateVideoEntry> myList = new ArrayList<UltimateVideoEntry>();
		PlaylistItemListResponse response = null;
		try {
			ChannelListResponse result = youtube.channels().list("contentDetails").setMine(true).execute();
			List<Channel> channelsList = result.getItems();
			String playlistId = channelsList.get(0).getContentDetails().getRelatedPlaylists().getLikes();
			playlistItemsRequest = youtube.playlistItems().list("id,contentDetails").setPlaylistId(playlistId).setMaxResults(20L);
			response = playlistItemsRequest.execute();
			nextPageToken = response.getNextPageToken();
			totalResults = response.getPageInfo().getTotalResults();
			for (PlaylistItem item : response.getItems()) {
				UltimateVideoEntry ultimateVideoEntry = new UltimateVideoEntry();
				ultimateVideoEntry.setAuthor(item.getContentDetails().getVideoId());
				ultimateVideoEntry.setSourceUrl(item.getId());
				myList.add(ultimateVideoEntry);
			}
			myList = YouTubeHelper.fillVideoDetails(activity, myList, AccountHelper.getSavedAccount(activity));
			setLastPageSize(response.getItems().size());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return myList;
	}

	/**
	 * Next page of the shared playlist-item request, which holds the likes list only if loadLikes
	 * was the last first-page loader to run.
	 */
	public ArrayList<UltimateVideoEntry> loadNextLikes() {
		ArrayList<UltimateVideoEntry> myList = new ArrayList<UltimateVideoEntry>();
		PlaylistItemListResponse response = null;
		playlistItemsRequest.setPageToken(nextPageToken);
		try {
			response = playlistItemsRequest.execute();
			nextPageToken = response.getNextPageToken();
			for (PlaylistItem item : response.getItems()) {
				UltimateVideoEntry ultimateVideoEntry = new UltimateVideoEntry();
				ultimateVideoEntry.setAuthor(item.getContentDetails().getVideoId());
				ultimateVideoEntry.setSourceUrl(item.getId());
				myList.add(ultimateVideoEntry);
			}
			myList = YouTubeHelper.fillVideoDetails(activity, myList, AccountHelper.getSavedAccount(activity));
			setLastPageSize(response.getItems().size());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return myList;
	}

	/**
	 * Same channel lookup, reading the related watch later playlist, with every item kept.
	 */
	public ArrayList<UltimateVideoEntry> loadWatchLater() {
		refreshService();
		ArrayList<UltimateVideoEntry> myList = new ArrayList<UltimateVideoEntry>();
		PlaylistItemListResponse response = null;
		try {
			ChannelListResponse result = youtube.channels().list("contentDetails").setMine(true).execute();
			List<Channel> channelsList = result.getItems();
			String playlistId = channelsList.get(0).getContentDetails().getRelatedPlaylists().getWatchLater();
			playlistItemsRequest = youtube.playlistItems().list("id,contentDetails").setPlaylistId(playlistId).setMaxResults(20L);
			response = playlistItemsRequest.execute();
			nextPageToken = response.getNextPageToken();
			totalResults = response.getPageInfo().getTotalResults();
			for (PlaylistItem item : response.getItems()) {
				UltimateVideoEntry ultimateVideoEntry = new UltimateVideoEntry();
				ultimateVideoEntry.setAuthor(item.getContentDetails().getVideoId());
				ultimateVideoEntry.setSourceUrl(item.getId());
				myList.add(ultimateVideoEntry);
			}
			myList = YouTubeHelper.fillVideoDetails(activity, myList, AccountHelper.getSavedAccount(activity));
			setLastPageSize(response.getItems().size());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return myList;
	}

	/**
	 * Next page of the shared playlist-item request. Like the other next-page methods, it needs a
	 * first-page loader to have run before it.
	 */
	public ArrayList<UltimateVideoEntry> loadNextWatchLater() {
		ArrayList<UltimateVideoEntry> myList = new ArrayList<UltimateVideoEntry>();
		PlaylistItemListResponse response = null;
		playlistItemsRequest.setPageToken(nextPageToken);
		try {
			response = playlistItemsRequest.execute();
			nextPageToken = response.getNextPageToken();
			for (PlaylistItem item : response.getItems()) {
				UltimateVideoEntry ultimateVideoEntry = new UltimateVideoEntry();
				ultimateVideoEntry.setAuthor(item.getContentDetails().getVideoId());
				ultimateVideoEntry.setSourceUrl(item.getId());
				myList.add(ultimateVideoEntry);
			}
			myList = YouTubeHelper.fillVideoDetails(activity, myList, AccountHelper.getSavedAccount(activity));
			setLastPageSize(response.getItems().size());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return myList;
	}

	/**
	 * Lists the account's own playlists, 20 per page. Each is mapped to an ItemInfo, where selected
	 * means private and publishedAt holds the reformatted publish date.
	 */
	public ArrayList<ItemInfo> loadPlaylists() {
		refreshService();
		ArrayList<ItemInfo> list = new ArrayList<ItemInfo>();
		PlaylistListResponse response = null;
		try {
			// All four parts come in one call: snippet for the title, thumbnail, channel and date;
			// status for privacy; and contentDetails for the item count.
			playlistsRequest = youtube.playlists().list("id,snippet,status,contentDetails").setMaxResults(20L).setMine(true);
			response = playlistsRequest.execute();
			nextPageToken = response.getNextPageToken();
			totalResults = response.getPageInfo().getTotalResults();
			List<Playlist> playlistList = response.getItems();
			// A null item list gives an empty result, although the token and total above have
			// already been updated.
			if (playlistList != null) {
				for (Playlist playlist : playlistList) {
					String playlistId = playlist.getId();
					String title = playlist.getSnippet().getTitle();
					// Only the medium thumbnail is read. A playlist without one throws, the outer
					// catch ends the loop, and the playlists gathered before it are still
					// returned.
					String thumbnails = playlist.getSnippet().getThumbnails().getMedium().getUrl();
					ItemInfo item = new ItemInfo();
					item.setThumbnailUrl(thumbnails);
					item.setTitle(title);
					item.setId(playlistId);

					item.setChannelTitle(playlist.getSnippet().getChannelTitle());
					item.setPublishedAt(TimeUtils.reformatDate(playlist.getSnippet().getPublishedAt().toString()));

					// The channel title set just above is replaced here with the channel title, or with the
					// playlist title when the channel title is empty.
					Exception error = null;
					try {
						if (!TextUtils.isEmpty(playlist.getSnippet().getChannelTitle())) {
							item.setChannelTitle(playlist.getSnippet().getChannelTitle());
						} else {
							item.setChannelTitle(playlist.getSnippet().getTitle());
						}
					} catch (Exception e) {
						error = e;
					}

					if (error != null) {
						error.printStackTrace();
					}

					try {
						// getItemCount returns a Long, which is turned to text and parsed back to
						// an int. A missing count, or one above 2147483647, throws and is logged,
						// leaving itemCount unset while the item is still added.
						item.setItemCount(Integer.parseInt((playlist.getContentDetails().getItemCount().toString())));
					} catch (Exception ee) {
						ee.printStackTrace();
					}

					// A null status or privacy value throws here and, as with the thumbnail, stops
					// the page at the items gathered so far.
					if (playlist.getStatus().getPrivacyStatus().equals("private")) {
						item.setSelected(true);
					} else {
						item.setSelected(false);
					}
					list.add(item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Continues the playlist list with the stored request. If loadPlaylists never ran, the null
	 * request throws inside the try and an empty list comes back. The token is whatever list kind
	 * last stored one.
	 */
	public ArrayList<ItemInfo> loadNextPlaylists() {
		ArrayList<ItemInfo> list = new ArrayList<ItemInfo>();
		PlaylistListResponse response = null;
		try {
			playlistsRequest.setPageToken(nextPageToken);
			response = playlistsRequest.execute();
			nextPageToken = response.getNextPageToken();
			List<Playlist> playlistList = response.getItems();
			if (playlistList != null) {
				for (Playlist playlist : playlistList) {
					String playlistId = playlist.getId();
					String title = playlist.getSnippet().getTitle();
					String thumbnails = playlist.getSnippet().getThumbnails().getMedium().getUrl();
					ItemInfo item = new ItemInfo();
					item.setThumbnailUrl(thumbnails);
					item.setTitle(title);
					item.setId(playlistId);

					// As in loadPlaylists, this value is replaced just below, and the playlist
					// title is used when the channel title is empty.
					item.setChannelTitle(playlist.getSnippet().getChannelTitle());
					item.setPublishedAt(TimeUtils.reformatDate(playlist.getSnippet().getPublishedAt().toString()));

					Exception error = null;
					try {
						if (!TextUtils.isEmpty(playlist.getSnippet().getChannelTitle())) {
							item.setChannelTitle(playlist.getSnippet().getChannelTitle());
						} else {
							item.setChannelTitle(playlist.getSnippet().getTitle());
						}
					} catch (Exception e) {
						error = e;
					}

					if (error != null) {
						error.printStackTrace();
					}

					try {
						// The same Long-to-int conversion as loadPlaylists is used, so a missing
						// or oversized count leaves itemCount unset.
						item.setItemCount(Integer.parseInt((playlist.getContentDetails().getItemCount().toString())));
					} catch (Exception ee) {
						ee.printStackTrace();
					}

					if (playlist.getStatus().getPrivacyStatus().equals("private")) {
						item.setSelected(true);
					} else {
						item.setSelected(false);
					}
					list.add(item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Sends the progress broadcast on the calling thread, then inserts the playlist on a
	 * BackgroundTask. selected maps to private and anything else to public. Nothing is returned.
	 * The reload broadcast goes out whether or not the insert succeeded.
	 */
	public void createPlaylist(final ItemInfo playlistInfo) {
		refreshService();
		activity.sendBroadcast(new Intent("anytube.intent.enable.youtube.progress"));
		new BackgroundTask(activity) {
			@Override
			protected void doInBackground() {
				try {
					PlaylistSnippet playlistSnippet = new PlaylistSnippet();
					playlistSnippet.setTitle(playlistInfo.getTitle());
					// The description is filled from the title, so the new playlist's description
					// is the title text.
					playlistSnippet.setDescription(playlistInfo.getTitle());
					PlaylistStatus playlistStatus = new PlaylistStatus();
					if (playlistInfo.isSelected()) {
						playlistStatus.setPrivacyStatus("private");
					} else {
						playlistStatus.setPrivacyStatus("public");
					}
					Playlist youTubePlaylist = new Playlist();
					youTubePlaylist.setSnippet(playlistSnippet);
					youTubePlaylist.setStatus(playlistStatus);

					// The part string names the two parts whose fields are sent. No id is set,
					// because the server assigns it.
					YouTube.Playlists.Insert playlistInsertCommand = youtube.playlists().insert("snippet,status", youTubePlaylist);
					playlistInsertCommand.execute();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			};

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				try {
					// The pause runs inside onPostExecute and delays the reload broadcast by one
					// second after the insert has returned or failed.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				activity.sendBroadcast(new Intent("anytube.intent.reload.youtube.playlist"));
			};

		}.start();

	}

	/**
	 * Creates the playlist, then hands its server-assigned id to addVideoToPlaylist. That call
	 * starts a second BackgroundTask with its own start, end and reload broadcasts and toast. No
	 * progress broadcast is sent here, and the reload broadcast below may go out before the nested
	 * add finishes.
	 */
	public void createPlaylistWithVideo(final ItemInfo playlistInfo, final UltimateVideoEntry entry) {
		refreshService();
		new BackgroundTask(activity) {
			@Override
			protected void doInBackground() {
				try {
					PlaylistSnippet playlistSnippet = new PlaylistSnippet();
					playlistSnippet.setTitle(playlistInfo.getTitle());
					playlistSnippet.setDescription(playlistInfo.getTitle());
					PlaylistStatus playlistStatus = new PlaylistStatus();
					if (playlistInfo.isSelected()) {
						playlistStatus.setPrivacyStatus("private");
					} else {
						playlistStatus.setPrivacyStatus("public");
					}
					Playlist youTubePlaylist = new Playlist();
					youTubePlaylist.setSnippet(playlistSnippet);
					youTubePlaylist.setStatus(playlistStatus);

					YouTube.Playlists.Insert playlistInsertCommand = youtube.playlists().insert("snippet,status", youTubePlaylist);
					Playlist playlistInserted = playlistInsertCommand.execute();
					// Reached only when the insert returned. A failed insert throws first, and no
					// video is added.
					addVideoToPlaylist(playlistInserted.getId(), entry);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			};

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				activity.sendBroadcast(new Intent("anytube.intent.reload.youtube.playlist"));
			};
		}.start();

	}

	/**
	 * The id sent to the API is the ItemInfo's id, which loadPlaylists fills with the
	 * playlist id. The update replaces snippet and status together, so title, description and
	 * privacy are all overwritten.
	 */
	public void updatePlaylist(final ItemInfo playlistInfo) {
		// The progress broadcast is sent before refreshService here, while createPlaylist and
		// deletePlaylist refresh first.
		activity.sendBroadcast(new Intent("anytube.intent.enable.youtube.progress"));
		refreshService();
		new BackgroundTask(activity) {
			@Override
			protected void doInBackground() {
				try {
					PlaylistSnippet playlistSnippet = new PlaylistSnippet();
					playlistSnippet.setTitle(playlistInfo.getTitle());
					// The description is rebuilt from the title, so any existing description is
					// replaced by the title text.
					playlistSnippet.setDescription(playlistInfo.getTitle());
					PlaylistStatus playlistStatus = new PlaylistStatus();
					if (playlistInfo.isSelected()) {
						playlistStatus.setPrivacyStatus("private");
					} else {
						playlistStatus.setPrivacyStatus("public");
					}
					Playlist youTubePlaylist = new Playlist();
					// The id tells the API which playlist to update. Without it the update cannot
					// target an existing playlist.
					youTubePlaylist.setId(playlistInfo.getId());
					youTubePlaylist.setSnippet(playlistSnippet);
					youTubePlaylist.setStatus(playlistStatus);

					YouTube.Playlists.Update playlistUpdateCommand = youtube.playlists().update("snippet,status", youTubePlaylist);
					playlistUpdateCommand.execute();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			};

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				activity.sendBroadcast(new Intent("anytube.intent.reload.youtube.playlist"));
			};
		}.start();
	}

	/**
	 * Deletes the playlist whose id the ItemInfo holds. Failures are only logged, and the reload
	 * broadcast still goes out.
	 */
	public void deletePlaylist(final ItemInfo playlistInfo) {
		refreshService();
		activity.sendBroadcast(new Intent("anytube.intent.enable.youtube.progress"));
		new BackgroundTask(activity) {
			@Override
			protected void doInBackground() {
				try {
					// delete takes the playlist id directly, and no body is sent.
					YouTube.Playlists.Delete playlistDeleteCommand = youtube.playlists().delete(playlistInfo.getId());
					playlistDeleteCommand.execute();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			};

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				activity.sendBroadcast(new Intent("anytube.intent.reload.youtube.playlist"));
			};
		}.start();

	}

	public void addVideoToPlaylist(final String playlistId, final UltimateVideoEntry entry) {
		refreshService();
		// The start broadcast goes out on the calling thread. The matching end broadcast is sent
		// in onPostExecute, whether or not the insert succeeded.
		activity.sendBroadcast(new Intent("anytube.intent.start.video.account"));
		new BackgroundTask(activity) {
			// Starts as an empty item, so if the insert throws, getId in onPostExecute returns
			// null and the failure toast is shown.
			PlaylistItem insertedItem = new PlaylistItem();

			@Override
			protected void doInBackground() {
				try {
					ResourceId resourceId = new ResourceId();
					resourceId.setKind("youtube#video");
					// author holds the video id, which is where the list loaders store it.
					resourceId.setVideoId(entry.getAuthor());

					PlaylistItemSnippet playlistItemSnippet = new PlaylistItemSnippet();
					// The snippet title comes from getVideoId, which loadActivities fills with the
					// video title.
					playlistItemSnippet.setTitle(entry.getVideoId());
					playlistItemSnippet.setPlaylistId(playlistId);
					playlistItemSnippet.setResourceId(resourceId);

					PlaylistItem playlistItem = new PlaylistItem();
					playlistItem.setSnippet(playlistItemSnippet);

					// Both parts are requested in the response, so the returned item carries the
					// id checked in onPostExecute.
					YouTube.PlaylistItems.Insert playlistItemsInsertCommand = youtube.playlistItems().insert("snippet,contentDetails", playlistItem);
					insertedItem = playlistItemsInsertCommand.execute();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			};

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				activity.sendBroadcast(new Intent("anytube.intent.end.video.account"));
				activity.sendBroadcast(new Intent("anytube.intent.reload.youtube.playlist"));
				// Success is judged only by whether the server returned an id for the new item.
				if (TextUtils.isEmpty(insertedItem.getId())) {
					AndroidUtils.showToast(activity, "Add video failed");
				} else {
					AndroidUtils.showToast(activity, "Add video successed");
				}

			};
		}.start();

	}

	/**
	 * Deletes by the playlist item id kept in sourceUrl, not by the video id, so the entry must
	 * carry an id set by a playlist-item loader.
	 */
	public void removeVideoFromPlaylist(final UltimateVideoEntry entry) {
		refreshService();
		activity.sendBroadcast(new Intent("anytube.intent.start.video.account"));
		new BackgroundTask(activity) {
			@Override
			protected void doInBackground() {
				try {
					YouTube.PlaylistItems.Delete playlistItemsDeleteCommand = youtube.playlistItems().delete(entry.getSourceUrl());
					playlistItemsDeleteCommand.execute();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			};

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// This reload broadcast is the video-account one, not the playlist reload used by
				// the playlist writes.
				activity.sendBroadcast(new Intent("anytube.intent.reload.video.account"));
			};
		}.start();

	}

	/**
	 * Lists the account's subscriptions, 20 per page. The fields mask trims the response to paging
	 * data and snippet or contentDetails. The thumbnail URL is the high one and the id
	 * is the subscribed channel's. Each field is set inside its own try, so a missing part
	 * leaves only that field unset.
	 */
	public ArrayList<MediaInfo> loadSubscriptions() {
		refreshService();
		ArrayList<MediaInfo> myList = new ArrayList<MediaInfo>();
		SubscriptionListResponse response = null;
		List<Subscription> subList = null;
		try {
			subscriptionsRequest = youtube.subscriptions().list("snippet,contentDetails").setMaxResults(20L).setMine(true);
			subscriptionsRequest.setFields("nextPageToken,pageInfo,items(snippet,contentDetails)");

			response = subscriptionsRequest.execute();
			nextPageToken = response.getNextPageToken();
			totalResults = response.getPageInfo().getTotalResults();
			subList = response.getItems();
			// A missing item list returns the empty list early, after nextPageToken and
			// totalResults have already been set.
			if (subList == null) {
				return myList;
			}

			for (Subscription sub : subList) {
				MediaInfo info = new MediaInfo();
				try {
					info.setTitle(sub.getSnippet().getTitle());
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// Only the high thumbnail is tried here. If it is missing, the thumbnail stays
					// unset while the title and id are still filled.
					info.setThumbnailUrl(sub.getSnippet().getThumbnails().getHigh().getUrl());
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					// This is the subscribed channel's id from resourceId, not the subscription's
					// own id, which unsubscribeChannel needs.
					info.setId(sub.getSnippet().getResourceId().getChannelId());
				} catch (Exception e) {
					e.printStackTrace();
				}
				myList.add(info);
			}
			// The result of fillChannelDetails is returned on success. If it throws, the catch
			// falls through to the list without details.
			return YouTubeHelper.fillChannelDetails(myList, AccountHelper.getSavedAccount(activity));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return myList;
	}

	/**
	 * Continues with subscriptionsRequest. Without an earlier loadSubscriptions, the null request
	 * throws inside the try and an empty list comes back.
	 */
	public ArrayList<MediaInfo> loadNextSubscriptions() {
		ArrayList<MediaInfo> myList = new ArrayList<MediaInfo>();
		SubscriptionListResponse response = null;
		List<Subscription> subList = null;
		try {
			subscriptionsRequest.setPageToken(nextPageToken);
			response = subscriptionsRequest.execute();
			nextPageToken = response.getNextPageToken();
			subList = response.getItems();
			if (subList == null) {
				return myList;
			}

			for (Subscription sub : subList) {
				MediaInfo info = new MediaInfo();
				try {
					info.setTitle(sub.getSnippet().getTitle());
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					info.setThumbnailUrl(sub.getSnippet().getThumbnails().getHigh().getUrl());

				} catch (Exception e) {
					// Falls back to the default thumbnail. If that is also missing, the new
					// exception leaves this catch, the outer catch ends the page, and the entries
					// gathered so far are returned without channel details.
					info.setThumbnailUrl(sub.getSnippet().getThumbnails().getDefault().getUrl());
					e.printStackTrace();
				}
				try {
					info.setId(sub.getSnippet().getResourceId().getChannelId());
				} catch (Exception e) {
					e.printStackTrace();
				}
				myList.add(info);
			}
			return YouTubeHelper.fillChannelDetails(myList, AccountHelper.getSavedAccount(activity));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return myList;
	}

	/**
	 * Reads the home activity feed and collects one video id per activity. It then fetches all
	 * those videos in one videos.list call and maps each video to an entry.
	 */
	public ArrayList<UltimateVideoEntry> loadActivities() {
		refreshService();
		ArrayList<UltimateVideoEntry> myList = new ArrayList<UltimateVideoEntry>();

		ActivityListResponse response = null;
		List<com.google.api.services.youtube.model.Activity> activityList = null;
		try {
			activitiesRequest = youtube.activities().list("snippet,contentDetails");
			activitiesRequest.setHome(true);
			activitiesRequest.setMaxResults(20L);
			// The fields mask keeps only the paging data, each snippet's title and the
			// contentDetails, which is enough to find the video ids.
			activitiesRequest.setFields("nextPageToken,pageInfo,items(snippet(title),contentDetails)");

			response = activitiesRequest.execute();
			nextPageToken = response.getNextPageToken();
			totalResults = response.getPageInfo().getTotalResults();
			activityList = response.getItems();

			List<String> idsTemp = new ArrayList<String>();
			// Inside this loop the name refers to the API activity model and hides the Android
			// Activity field. After the loop it refers to the field again, which
			// loadLocalVideoState needs.
			for (com.google.api.services.youtube.model.Activity activity : activityList) {
				try {
					// The kind is found by searching the string form of contentDetails for a key
					// name. The checks run in the order upload, recommendation, playlistItem,
					// bulletin, and the first match decides which getter is read.
					if (activity.getContentDetails().toString().contains("upload")) {
						idsTemp.add(activity.getContentDetails().getUpload().getVideoId());
					} else if (activity.getContentDetails().toString().contains("recommendation")) {
						idsTemp.add(activity.getContentDetails().getRecommendation().getResourceId().getVideoId());
					} else if (activity.getContentDetails().toString().contains("playlistItem")) {
						idsTemp.add(activity.getContentDetails().getPlaylistItem().getResourceId().getVideoId());
					} else if (activity.getContentDetails().toString().contains("bulletin")) {
						idsTemp.add(activity.getContentDetails().getBulletin().getResourceId().getVideoId());
					} else {
						// Activities that match no kind, or whose getter throws, add an empty id,
						// so idsTemp keeps one slot per activity.
						idsTemp.add("");
					}
				} catch (Exception e) {
					e.printStackTrace();
					idsTemp.add("");
				}

			}

			// For ids a, an empty slot and b, the joined string is "a,,b". Empty slots stay in the
			// string sent to the API.
			String idsStr = TextUtils.join(",", idsTemp);
			// One request covers the whole page. The API returns only the videos it finds, so
			// there can be fewer entries than activities.
			VideoListResponse videoResponse = youtube.videos().list("id,snippet,statistics,contentDetails,status").setId(idsStr).execute();
			List<Video> videoList = videoResponse.getItems();
			for (Video video : videoList) {
				// UltimateVideoEntry fields are reused with fixed meanings here. title holds the
				// channel title and videoId holds the video title. position holds the parsed
				// duration, timestamp holds the view count, flag holds likes, index holds
				// dislikes, and channelName holds the channel id. The rating and subscribe methods
				// depend on this mapping.
				UltimateVideoEntry entry = new UltimateVideoEntry();
				try {
					entry.setAuthor(video.getId());
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					entry.setTitle(video.getSnippet().getChannelTitle());
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					entry.setVideoId(video.getSnippet().getTitle());
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					entry.setThumbnailUrl(video.getSnippet().getThumbnails().getMedium().getUrl().toString());
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					// parseIsoDuration turns the ISO 8601 duration text into the value stored in
					// position.
					entry.setPosition(TimeUtils.parseIsoDuration(video.getContentDetails().getDuration()));
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					// longValue reads the BigInteger view count as a long.
					entry.setTimestamp(video.getStatistics().getViewCount().longValue());
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// Like and dislike counts are BigInteger values parsed from text to int. A
					// count above 2147483647 throws NumberFormatException and leaves the field
					// unset.
					entry.setFlag(Integer.parseInt((video.getStatistics().getLikeCount().toString())));
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					entry.setIndex(Integer.parseInt((video.getStatistics().getDislikeCount().toString())));
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					entry.setChannelName(video.getSnippet().getChannelId());
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					// Called once the API fields are set, with the Android Activity and the filled
					// entry. A failure here still lets the entry be added.
					YouTubeHelper.loadLocalVideoState(activity, entry);

				} catch (Exception e) {
					e.printStackTrace();
				}
				myList.add(entry);
			}
			// lastPageSize counts activities, not the videos returned, so it can exceed the list
			// size.
			setLastPageSize(response.getItems().size());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return myList;
	}

	/**
	 * Continues the home feed with the stored activitiesRequest and maps videos exactly as
	 * loadActivities does. A null request throws inside the try and gives an empty list.
	 */
	public ArrayList<UltimateVideoEntry> loadNextActivities() {
		ArrayList<UltimateVideoEntry> myList = new ArrayList<UltimateVideoEntry>();

		ActivityListResponse response = null;
		List<com.google.api.services.youtube.model.Activity> activityList = null;
		try {
			activitiesRequest.setPageToken(nextPageToken);
			response = activitiesRequest.execute();
			nextPageToken = response.getNextPageToken();
			activityList = response.getItems();

			List<String> idsTemp = new ArrayList<String>();

			for (com.google.api.services.youtube.model.Activity activity : activityList) {
				try {
					if (activity.getContentDetails().toString().contains("upload")) {
						idsTemp.add(activity.getContentDetails().getUpload().getVideoId());

					} else if (activity.getContentDetails().toString().contains("recommendation")) {
						idsTemp.add(activity.getContentDetails().getRecommendation().getResourceId().getVideoId());

					} else if (activity.getContentDetails().toString().contains("playlistItem")) {
						idsTemp.add(activity.getContentDetails().getPlaylistItem().getResourceId().getVideoId());

					} else if (activity.getContentDetails().toString().contains("bulletin")) {
						idsTemp.add(activity.getContentDetails().getBulletin().getResourceId().getVideoId());
					} else {
						idsTemp.add("");
					}
				} catch (Exception e) {
					e.printStackTrace();
					idsTemp.add("");
				}

			}

			// As on the first page, the empty slots for unmatched activities stay in the
			// comma-joined id string.
			String idsStr = TextUtils.join(",", idsTemp);
			VideoListResponse videoResponse = youtube.videos().list("id,snippet,statistics,contentDetails,status").setId(idsStr).execute();
			List<Video> videoList = videoResponse.getItems();
			for (Video video : videoList) {
				UltimateVideoEntry entry = new UltimateVideoEntry();
				try {
					entry.setAuthor(video.getId());
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					entry.setTitle(video.getSnippet().getChannelTitle());
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					entry.setVideoId(video.getSnippet().getTitle());
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					entry.setThumbnailUrl(video.getSnippet().getThumbnails().getMedium().getUrl().toString());
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					entry.setPosition(TimeUtils.parseIsoDuration(video.getContentDetails().getDuration()));
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					entry.setTimestamp(video.getStatistics().getViewCount().longValue());
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					entry.setFlag(Integer.parseInt((video.getStatistics().getLikeCount().toString())));
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					entry.setIndex(Integer.parseInt((video.getStatistics().getDislikeCount().toString())));
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					entry.setChannelName(video.getSnippet().getChannelId());
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					YouTubeHelper.loadLocalVideoState(activity, entry);

				} catch (Exception e) {
					e.printStackTrace();
				}
				myList.add(entry);
			}
			// As in loadActivities, this is the activity count of the page, not the number of
			// entries returned.
			setLastPageSize(response.getItems().size());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return myList;
	}

	/**
	 * Blocking subscribe to the channel whose id is held in channelName, where loadActivities
	 * stores the channel id. It returns true when the server returns a subscription for that
	 * channel, or when it rejects the request as a duplicate.
	 */
	public boolean subscribeChannel(UltimateVideoEntry entry) {
		refreshService();
		boolean isSubscribe = false;
		try {
			Subscription subscription;
			ResourceId resourceId = new ResourceId();
			resourceId.setChannelId(entry.getChannelName());
			resourceId.setKind("youtube#channel");
			SubscriptionSnippet subscriptionSnippet = new SubscriptionSnippet();
			subscriptionSnippet.setResourceId(resourceId);
			subscription = new Subscription();
			subscription.setSnippet(subscriptionSnippet);
			subscription = youtube.subscriptions().insert("snippet,contentDetails", subscription).execute();
			if (subscription != null) {
				try {
					// The new subscription's id goes into subtitle, which holds the id that
					// unsubscribeChannel must be given.
					entry.setSubtitle(subscription.getId());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The returned subscription's channel is compared with the requested one. A
				// mismatch returns false even though the insert succeeded.
				if (subscription.getSnippet().getResourceId().getChannelId().equals(entry.getChannelName())) {
					isSubscribe = true;
				}
			}

		} catch (GoogleJsonResponseException e) {
			e.printStackTrace();
			// A duplicate error counts as subscribed, and subtitle is then left as it was.
			// String.valueOf turns a null message into "null", so contains never sees null.
			isSubscribe = String.valueOf(e.getMessage()).contains("subscriptionDuplicate");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return isSubscribe;
	}

	/**
	 * id must be the subscription id, as stored in subtitle, not a channel id. The result is true
	 * only when the delete returned without throwing.
	 */
	public boolean unsubscribeChannel(String id) {
		refreshService();
		boolean isSuccess = false;
		try {
			youtube.subscriptions().delete(id).execute();
			isSuccess = true;
		} catch (GoogleJsonResponseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return isSuccess;
	}

	public boolean loadSubscriptionIds(UltimateVideoEntry entry) {
		refreshService();
		boolean isSubscribe = false;
		try {
			// The list is filtered to the channel in channelName and to the account's own
			// subscriptions. A null item list throws on size(), and the catch turns that into
			// false.
			SubscriptionListResponse response = youtube.subscriptions().list("snippet").setForChannelId(entry.getChannelName()).setMine(true).execute();

			if (response != null && response.getItems().size() > 0) {
				List<Subscription> subscriptions = response.getItems();

				for (Subscription subscription : subscriptions) {
					try {
						// When several subscriptions come back, each overwrites subtitle, so the
						// last id is the one kept.
						entry.setSubtitle(subscription.getId());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				isSubscribe = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isSubscribe;
	}

	/**
	 * Posts a top-level comment on the video videoId. Success means the returned text matches the
	 * sent text after trimming. Text the server changes, or a null returned text, counts as
	 * failure.
	 */
	public boolean postComment(String videoId, String commentText) {
		// Blocks through the insert and then a one-second sleep, so the call takes at least a
		// second even after success.
		refreshService();
		boolean isPostOk = false;
		try {
			CommentSnippet commentSnippet = new CommentSnippet();
			commentSnippet.setTextOriginal(commentText);
			Comment comment = new Comment();
			comment.setSnippet(commentSnippet);
			CommentThreadSnippet commentThreadSnippet = new CommentThreadSnippet();
			commentThreadSnippet.setTopLevelComment(comment);
			commentThreadSnippet.setVideoId(videoId);
			CommentThread commentThread = new CommentThread();
			commentThread.setSnippet(commentThreadSnippet);

			// The comment is sent as the top-level comment of a new thread on the video.
			CommentThread resultCommentThread = youtube.commentThreads().insert("snippet", commentThread).execute();
			CommentSnippet snippet = resultCommentThread.getSnippet().getTopLevelComment().getSnippet();

			try {
				// The sleep runs on the calling thread after the server has answered and before
				// the text is compared.
				Thread.sleep(1000);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// For example, "Nice video " sent and "Nice video" returned both trim to the same
			// text, so the post counts as done.
			isPostOk = snippet.getTextOriginal().trim().equals(commentText.trim());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return isPostOk;
	}

	// PlaylistVideo
	public ArrayList<UltimateVideoEntry> loadPlaylistVideos(String playlistId) {
		// Loads any playlist by id and stores the request, so loadNextPlaylistVideos and the other
		// playlist-item next-page methods continue this playlist.
		refreshService();
		ArrayList<UltimateVideoEntry> myList = new ArrayList<UltimateVideoEntry>();
		PlaylistItemListResponse response = null;
		try {
			playlistItemsRequest = youtube.playlistItems().list("id,contentDetails").setPlaylistId(playlistId).setMaxResults(20L);
			response = playlistItemsRequest.execute();
			nextPageToken = response.getNextPageToken();
			totalResults = response.getPageInfo().getTotalResults();
			for (PlaylistItem item : response.getItems()) {
				UltimateVideoEntry ultimateVideoEntry = new UltimateVideoEntry();
				ultimateVideoEntry.setAuthor(item.getContentDetails().getVideoId()); // videoId
				ultimateVideoEntry.setSourceUrl(item.getId()); // itemId
				myList.add(ultimateVideoEntry);
			}
			myList = YouTubeHelper.fillVideoDetails(activity, myList, AccountHelper.getSavedAccount(activity));
			setLastPageSize(response.getItems().size());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return myList;
	}

	// PlaylistVideo
	public ArrayList<UltimateVideoEntry> loadNextPlaylistVideos() {
		ArrayList<UltimateVideoEntry> myList = new ArrayList<UltimateVideoEntry>();
		PlaylistItemListResponse response = null;
		try {
			// setPageToken is inside the try here, so a null request gives an empty list instead
			// of escaping the method.
			playlistItemsRequest.setPageToken(nextPageToken);
			response = playlistItemsRequest.execute();
			nextPageToken = response.getNextPageToken();
			for (PlaylistItem item : response.getItems()) {
				UltimateVideoEntry ultimateVideoEntry = new UltimateVideoEntry();
				ultimateVideoEntry.setAuthor(item.getContentDetails().getVideoId()); // videoId
				ultimateVideoEntry.setSourceUrl(item.getId()); // itemId
				myList.add(ultimateVideoEntry);
			}
			myList = YouTubeHelper.fillVideoDetails(activity, myList, AccountHelper.getSavedAccount(activity));
			setLastPageSize(response.getItems().size());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return myList;
	}

	/**
	 * Reads the account's own rating of the video whose id is held in author and stores it in
	 * extraInfo, which rateLike and rateDislike branch on. With several ratings the last one wins.
	 * With none, extraInfo keeps its old value.
	 */
	public void loadRating(UltimateVideoEntry yvi) {
		refreshService();
		String result = "";
		try {
			VideoGetRatingResponse response = youtube.videos().getRating(yvi.getAuthor()).execute();
			if (response != null && response.getItems().size() > 0) {
				List<VideoRating> videoRatings = response.getItems();
				for (VideoRating videoRating : videoRatings) {
					result = videoRating.getRating();
					yvi.setExtraInfo(result);
					Log.e("HelperGetData", "getRatingVideos()----> rating: " + result);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Toggles a like: none or dislike becomes like, and like becomes none. The like count is
	 * adjusted locally rather than reread, while dislikes are reread from statistics when given. A value of
	 * extraInfo outside the three known states leaves status empty, and the rate call then fails
	 * and returns false.
	 */
	public boolean rateLike(UltimateVideoEntry yvi) {
		refreshService();
		Log.e("HelperGetData", "rateLike()--> : ===============LIKE==================");
		String status = "";
		Log.e("HelperGetData", "rateLike()11111-->getMyRate : " + yvi.getExtraInfo() + "-->getLike : " + yvi.getFlag() + "--> getDislike : " + yvi.getIndex());
		// For flag 10: an extraInfo of "like" gives status none and 9 likes, "none" gives like and
		// 11, and "dislike" gives like and 11.
		int likes = yvi.getFlag();
		// extraInfo is read outside the try, so it must be non-null before this call, for instance
		// after loadRating has set it.
		if (yvi.getExtraInfo().equals("none")) {
			status = "like";
			likes += 1;
		} else if (yvi.getExtraInfo().equals("dislike")) {
			status = "like";
			likes += 1;
		} else if (yvi.getExtraInfo().equals("like")) {
			status = "none";
			likes -= 1;
		}

		try {
			// The rate call is sent before any local field changes, so a failure leaves the entry
			// untouched and returns false.
			youtube.videos().rate(yvi.getAuthor(), status).execute();

			List<Video> videoList = null;
			YouTube.Videos.List listVideosRequest = youtube.videos().list("statistics");
			listVideosRequest.setId(yvi.getAuthor());

			VideoListResponse listResponse = listVideosRequest.execute();
			videoList = listResponse.getItems();
			// Local fields change only for each video the statistics request returns. An empty
			// result still returns true with the entry unchanged.
			for (Video video : videoList) {
				Log.e("HelperGetData", "rateLike()22222-->getMyRate: " + status + "-->getLikeCount : " + video.getStatistics().getLikeCount() + "--> getDislikeCount : "
						+ video.getStatistics().getDislikeCount());
				yvi.setExtraInfo(status);
				// likes is the count adjusted locally above, not the like count in this response.
				yvi.setFlag(likes);
				// The API may omit dislike counts; the entry's count then stays as it was.
				if (video.getStatistics().getDislikeCount() != null)
					yvi.setIndex(video.getStatistics().getDislikeCount().intValue());
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Toggles a dislike: none or like becomes dislike, and dislike becomes none. Only the like
	 * count is kept locally, lowered by one when replacing a like. The dislike count is reread
	 * when given, as in rateLike.
	 */
	public boolean rateDislike(UltimateVideoEntry yvi) {
		refreshService();
		Log.e("HelperGetData", "rateDisLike()--> : ================DIS LIKE=================");
		String status = "";
		Log.e("HelperGetData", "rateDisLike()11111-->getMyRate : " + yvi.getExtraInfo() + "-->getLike : " + yvi.getFlag() + "--> getDislike : " + yvi.getIndex());

		// For flag 10: "like" gives dislike and 9 likes, "none" gives dislike and 10, and
		// "dislike" gives none and 10.
		int likes = yvi.getFlag();

		// As in rateLike, extraInfo is read outside the try and must be non-null before this call.
		if (yvi.getExtraInfo().equals("none")) {
			status = "dislike";
		} else if (yvi.getExtraInfo().equals("dislike")) {
			status = "none";
		} else if (yvi.getExtraInfo().equals("like")) {
			status = "dislike";
			likes -= 1;
		}

		try {
			// The rate call runs before the local update. A failure returns false and keeps the
			// old rating and counts.
			youtube.videos().rate(yvi.getAuthor(), status).execute();

			List<Video> videoList = null;
			YouTube.Videos.List listVideosRequest = youtube.videos().list("statistics");
			listVideosRequest.setId(yvi.getAuthor());

			VideoListResponse listResponse = listVideosRequest.execute();
			videoList = listResponse.getItems();

			for (Video video : videoList) {
				Log.e("HelperGetData", "rateDisLike()22222-->getMyRate: " + status + "-->getLikeCount : " + video.getStatistics().getLikeCount() + "--> getDislikeCount : "
						+ video.getStatistics().getDislikeCount());

				yvi.setExtraInfo(status);
				// The flag takes the locally adjusted likes, so a like replaced by a dislike
				// lowers it by one without rereading the server.
				yvi.setFlag(likes);
				if (video.getStatistics().getDislikeCount() != null)
					yvi.setIndex(video.getStatistics().getDislikeCount().intValue());
			}

			return true;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
