/*
 * Wraps the YouTube Data API client to search videos, channels and playlists, list playlist items,
 * comments, related and category videos, and to scrape playable stream URLs for a video. Each
 * first-page method builds a request, keeps it in an instance field together with the next page
 * token, and its matching loadMore method reruns that same request with the stored token, so the
 * first-page call must come first. Search and list responses give only ids and titles;
 * fillVideoDetails, fillChannelDetails and fillPlaylistDetails then send one batched list call
 * with the ids joined by commas to add statistics, thumbnails and counts. The YouTube client and
 * its root URL are static, shared by every instance and by the static fill methods, and initClient
 * rebuilds the client whenever the root URL has changed. Stream lookup downloads a watch page or
 * an info page, splits its encoded stream list into StreamEntry records, and keeps one URL per
 * quality level.
 */
package com.valmetra.musictube.utimate.youtube.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.CommentSnippet;
import com.google.api.services.youtube.model.CommentThread;
import com.google.api.services.youtube.model.CommentThreadListResponse;
import com.google.api.services.youtube.model.Playlist;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.PlaylistListResponse;
import com.google.api.services.youtube.model.ResourceId;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoCategoryListResponse;
import com.google.api.services.youtube.model.VideoListResponse;
import com.valmetra.musictube.utimate.AccountHelper;
import com.valmetra.musictube.utimate.AppPreferences;
import com.valmetra.musictube.utimate.UltimateVideoEntry;
import com.valmetra.musictube.utimate.model.ItemInfo;
import com.valmetra.musictube.utimate.model.MediaInfo;
import com.valmetra.musictube.utimate.model.YoutubeComment;
import com.valmetra.musictube.utimate.utils.AndroidUtils;
import com.valmetra.musictube.utimate.utils.HttpFetcher;
import com.valmetra.musictube.utimate.utils.TimeUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * YouTube service implementation
 */
public class YouTubeHelper {
    /**
     * Transport and JSON factory are created once and shared by every client that initClient
     * builds.
     */
    private static final HttpTransport httpTransport = new NetHttpTransport();
    private static final JsonFactory jsonFactory = new JacksonFactory();
    /**
     * Static, so all helper instances and the static fill methods use one client; it stays null
     * until the first initClient call.
     */
    private static YouTube youTubeClient;
    /**
     * Static as well: the constructor overwrites it from preferences, so creating any helper
     * changes the root URL for every other instance at the next initClient.
     */
    private static String rootUrl = YouTube.DEFAULT_ROOT_URL;
    /**
     * Each search method (videos, channels, playlists, related, category) replaces this one
     * request, so every loadMore search method pages through whichever search ran last, whatever
     * its own name says.
     */
    private YouTube.Search.List searchRequest;
    /**
     * Set by searchChannelPlaylists and rerun page by page by loadMoreChannelPlaylists.
     */
    private YouTube.Playlists.List playlistsRequest;
    /**
     * Set by getPlaylistVideos and rerun by loadMorePlaylistItems and
     * loadMorePlaylistItemsCounted.
     */
    private YouTube.PlaylistItems.List playlistItemsRequest;
    /**
     * Set by fetchVideoComments and rerun by loadMoreComments.
     */
    private YouTube.CommentThreads.List commentThreadsRequest;
    /**
     * Empty until a search runs; afterwards it holds the response's next page token, which is null
     * when the response carries none, and that value is passed as is to setPageToken.
     */
    private String nextSearchPageToken = "";
    /**
     * Written both by playlist item paging and by channel playlist paging, so starting one of
     * these resets the cursor of the other.
     */
    private String nextPlaylistPageToken = "";
    /**
     * totalResults of the latest channel, playlist, category or channel-playlist request.
     */
    private int totalCount = 0;
    /**
     * totalResults of the latest searchVideos or getPlaylistVideos call; the loadMore calls leave
     * it unchanged.
     */
    private int totalVideoCount = 0;
    /** Finally loaded received items counter */
    public int loadedCount = 0;
    /**
     * Used only as the page size of comment requests; the other requests ask for 20 per page.
     */
    public final long fetchLimit = 50;
    private String nextCommentPageToken = "";
    /**
     * Related-video paging keeps its own cursor but shares searchRequest with the other searches.
     */
    private String nextRelatedPageToken = "";
    /**
     * Reset to 0 at the start of searchRelatedVideos, so it reads 0 after a failed request.
     */
    private int relatedTotalCount = 0;

    /** Stream quality levels */
    public enum Quality {
        /**
         * getVideoStreams adds at most one VideoSource per level; the fallback path always adds
         * all three, with Medium and Low sharing one URL.
         */
        High,
        Medium,
        Low
    }

    /**
     * Reads the server URL preference, falling back to the API's default root, then builds or
     * rebuilds the shared client; searchVideos and searchByCategory do not call initClient
     * themselves and rely on this having run.
     */
    public YouTubeHelper(Context context) {
        rootUrl = AppPreferences.serverUrl(context, YouTube.DEFAULT_ROOT_URL);
        initClient();
    }

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Only clears the counter; the next search or page fetch sets it again from the response.
     */
    public void resetTotalCount() {
        totalCount = 0;
    }

    public int getVideoTotalCount() {
        return totalVideoCount;
    }

    public void resetVideoTotalCount() {
        totalVideoCount = 0;
    }

    public int getLoadedCount() {
        return loadedCount;
    }

    /**
     * Callers in this class pass the size of the page they just filled, not a running total across
     * pages.
     */
    public void setLoadedCount(int loadedCount) {
        this.loadedCount = loadedCount;
    }

    /** Init youtube remote service client */
    private static void initClient() {
        // Rebuilds only when there is no client yet or its root differs from rootUrl, so repeated
        // calls are cheap and a changed server preference takes effect on the next call.
        if (youTubeClient == null || !rootUrl.equals(youTubeClient.getRootUrl())) {
            // The request initializer does nothing, so requests carry no credentials; each method
            // sets the API key on its own request.
            youTubeClient = new YouTube.Builder(httpTransport, jsonFactory, new HttpRequestInitializer() {

                @Override
                public void initialize(HttpRequest request) throws IOException {
                }
            }).setRootUrl(rootUrl).setApplicationName("YouTuber").build();
        }
    }

    /** search youtube videos by query with sorting parameters */
    public ArrayList<UltimateVideoEntry> searchVideos(Context context, String APIKey, String query, String sort,
                                                      String period, String duration) {
        // Starts empty and is returned as is when the request fails, so callers get an empty list
        // rather than null.
        ArrayList<UltimateVideoEntry> result = new ArrayList<UltimateVideoEntry>();
        try {

            // Uses youTubeClient without initClient, so it depends on the constructor having built
            // the client.
            searchRequest = youTubeClient.search().list("id,snippet");
            searchRequest.setQ(query);
            searchRequest.setKey(APIKey);
            searchRequest.setType("video");
            // An empty sort leaves the API's default order; a null argument throws inside the try
            // and ends in the Throwable catch, returning an empty list.
            if (!sort.equals(""))
                searchRequest.setOrder(sort);
            // An empty period sends no date filter at all; otherwise the window start is computed
            // back from the current time.
            if (!period.equals("")) {
                Calendar time = Calendar.getInstance();
                Date start = time.getTime();
                // One day back is 24 × 3,600,000 = 86,400,000 ms; the week value, 604,800,000 ms,
                // still fits in an int.
                Date dayAgo = new Date(start.getTime() + -1 * (24 * 3600000));
                Date weekAgo = new Date(start.getTime() + -1 * (7 * 24 * 3600000));
                // The 30L makes this product long: 30 × 24 × 3,600,000 = 2,592,000,000 exceeds
                // Integer.MAX_VALUE (2,147,483,647) and would wrap around in int arithmetic.
                Date monthAgo = new Date(start.getTime() + -1 * (30L * 24 * 3600000));
                time.set(Calendar.DATE, 1);
                DateTime publishedAfter = null;

                // "all" and any unrecognized period both leave publishedAfter null, which is then
                // set on the request.
                if (period.equals("all"))
                    publishedAfter = null;
                else if (period.equals("today"))
                    publishedAfter = new DateTime(dayAgo);
                else if (period.equals("week"))
                    publishedAfter = new DateTime(weekAgo);
                else if (period.equals("month"))
                    publishedAfter = new DateTime(monthAgo);
                searchRequest.setPublishedAfter(publishedAfter);
            }
            // An empty duration leaves the duration filter off; any other value is passed to the
            // API unchanged.
            if (!duration.equals(""))
                searchRequest.setVideoDuration(duration);
            // The field mask keeps only page info, the next token and id plus snippet, which is
            // all the loop below reads.
            searchRequest.setFields("pageInfo,nextPageToken,items(id,snippet)");
            searchRequest.setMaxResults(20L);
            SearchListResponse searchResponse = searchRequest.execute();
            nextSearchPageToken = searchResponse.getNextPageToken();
            // Stored in totalVideoCount, not totalCount, so it lives apart from the channel and
            // playlist searches.
            totalVideoCount = searchResponse.getPageInfo().getTotalResults();
            List<SearchResult> searchResultList = searchResponse.getItems();
            if (searchResultList != null) {

                for (SearchResult searchResult : searchResultList) {
                    ResourceId rId = searchResult.getId();

                    // Only video results are kept; with type set to video this normally passes
                    // every item.
                    if (rId.getKind().equals("youtube#video")) {
                        UltimateVideoEntry uve = new UltimateVideoEntry();
                        // The video id goes through setAuthor and the search title through
                        // setVideoId; fillVideoDetails builds its id list from getAuthor, so these
                        // two setters must stay paired this way.
                        uve.setAuthor(rId.getVideoId());
                        uve.setVideoId(searchResult.getSnippet().getTitle());
                        result.add(uve);
                    }
                }
            }
            // Adds statistics and thumbnails in one batched call; fillVideoDetails returns the
            // same list even when its own request fails.
            result = fillVideoDetails(context, result, APIKey);
        } catch (GoogleJsonResponseException e) {
            // Service errors are only logged; whatever was built before the failure is returned.
            System.err.println("There was a service error: " + e.getDetails().getCode() + " : "
                    + e.getDetails().getMessage());
        } catch (IOException e) {
            System.err.println("There was an IO error: " + e.getCause() + " : " + e.getMessage());
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return result;
    }

    /** load additional videos result */
    public ArrayList<UltimateVideoEntry> loadMoreVideos(Context context, String APIKey) {
        ArrayList<UltimateVideoEntry> result = new ArrayList<UltimateVideoEntry>();
        // Runs outside the try, so it requires an earlier search to have set searchRequest; the
        // cursor then advances page by page.
        searchRequest.setPageToken(nextSearchPageToken);
        SearchListResponse searchResponse = null;

        try {
            // Reruns the stored request with only the page token changed, keeping query, filters
            // and field mask.
            searchResponse = searchRequest.execute();
            nextSearchPageToken = searchResponse.getNextPageToken();

            List<SearchResult> searchResultList = searchResponse.getItems();
            if (searchResultList != null) {

                for (SearchResult searchResult : searchResultList) {
                    ResourceId rId = searchResult.getId();

                    if (rId.getKind().equals("youtube#video")) {
                        UltimateVideoEntry uve = new UltimateVideoEntry();
                        uve.setAuthor(rId.getVideoId());
                        uve.setVideoId(searchResult.getSnippet().getTitle());
                        result.add(uve);
                    }
                }
            }

            result = fillVideoDetails(context, result, APIKey);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** search channels by query */
    public ArrayList<MediaInfo> searchChannels(String query, String APIKey) {
        ArrayList<MediaInfo> result = new ArrayList<MediaInfo>();
        try {

            // Unlike searchVideos, this makes sure the shared client exists and matches the
            // current root URL before building the request.
            initClient();
            searchRequest = youTubeClient.search().list("id,snippet");
            searchRequest.setQ(query);
            searchRequest.setKey(APIKey);
            searchRequest.setType("channel");
            searchRequest.setMaxResults(20L);
            SearchListResponse searchResponse = searchRequest.execute();
            nextSearchPageToken = searchResponse.getNextPageToken();
            // Written to totalCount, shared with the playlist, category and channel-playlist
            // counts.
            totalCount = searchResponse.getPageInfo().getTotalResults();
            List<SearchResult> searchResultList = searchResponse.getItems();
            if (searchResultList != null) {

                for (SearchResult searchResult : searchResultList) {
                    ResourceId rId = searchResult.getId();

                    if (rId.getKind().equals("youtube#channel")) {
                        MediaInfo mi = new MediaInfo();
                        mi.setId(rId.getChannelId());
                        mi.setTitle(searchResult.getSnippet().getTitle());
                        // Falls back to the result title when the snippet has no channel title.
                        if (!TextUtils.isEmpty(searchResult.getSnippet().getChannelTitle()))
                            mi.setChannelTitle(searchResult.getSnippet().getChannelTitle());
                        else
                            mi.setChannelTitle(searchResult.getSnippet().getTitle());

                        result.add(mi);
                    }
                }
                // fillChannelDetails returns a new list built only from the channels response, so
                // these entries serve as the id source and are replaced, with each id becoming the
                // channel's uploads playlist id.
                result = fillChannelDetails(result, APIKey);
            }
        } catch (GoogleJsonResponseException e) {
            System.err.println("There was a service error: " + e.getDetails().getCode() + " : "
                    + e.getDetails().getMessage());
        } catch (IOException e) {
            System.err.println("There was an IO error: " + e.getCause() + " : " + e.getMessage());
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return result;
    }

    /** load additional search channels results */
    public ArrayList<MediaInfo> loadMoreChannels(String APIKey) {
        ArrayList<MediaInfo> result = new ArrayList<MediaInfo>();
        // Pages whatever request searchRequest holds; after searchChannels with no other search in
        // between, that is the channel query.
        searchRequest.setPageToken(nextSearchPageToken);
        SearchListResponse searchResponse = null;

        try {
            searchResponse = searchRequest.execute();
            nextSearchPageToken = searchResponse.getNextPageToken();

            List<SearchResult> searchResultList = searchResponse.getItems();
            if (searchResultList != null) {

                for (SearchResult searchResult : searchResultList) {
                    ResourceId rId = searchResult.getId();

                    if (rId.getKind().equals("youtube#channel")) {
                        MediaInfo mi = new MediaInfo();
                        mi.setId(rId.getChannelId());
                        mi.setTitle(searchResult.getSnippet().getTitle());
                        if (!TextUtils.isEmpty(searchResult.getSnippet().getChannelTitle()))
                            mi.setChannelTitle(searchResult.getSnippet().getChannelTitle());
                        else
                            mi.setChannelTitle(searchResult.getSnippet().getTitle());

                        result.add(mi);
                    }
                }
                // Each page gets its own batched channel details call, at most one per page.
                result = fillChannelDetails(result, APIKey);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** search for public user playlists by query */
    public ArrayList<ItemInfo> searchPlaylists(String query, String APIKey) {
        ArrayList<ItemInfo> result = new ArrayList<ItemInfo>();
        // Called outside the try, so a failure while building the client reaches the caller rather
        // than the catches below.
        initClient();
        try {
            searchRequest = youTubeClient.search().list("id,snippet");
            searchRequest.setQ(query);
            searchRequest.setKey(APIKey);
            searchRequest.setType("playlist");
            searchRequest.setMaxResults(20L);
            SearchListResponse searchResponse = searchRequest.execute();
            nextSearchPageToken = searchResponse.getNextPageToken();
            totalCount = searchResponse.getPageInfo().getTotalResults();
            List<SearchResult> searchResultList = searchResponse.getItems();
            if (searchResultList != null) {

                for (SearchResult searchResult : searchResultList) {
                    ResourceId rId = searchResult.getId();

                    // Only playlist results are kept; the playlist id goes through setId and the
                    // title through setTitle.
                    if (rId.getKind().equals("youtube#playlist")) {
                        ItemInfo ii = new ItemInfo();
                        ii.setId(rId.getPlaylistId());
                        ii.setTitle(searchResult.getSnippet().getTitle());
                        result.add(ii);
                    }
                }
                // Details are paired with entries by position, since fillPlaylistDetails does not
                // request ids back.
                result = fillPlaylistDetails(result, APIKey);
            }
        } catch (GoogleJsonResponseException e) {
            System.err.println("There was a service error: " + e.getDetails().getCode() + " : "
                    + e.getDetails().getMessage());
        } catch (IOException e) {
            System.err.println("There was an IO error: " + e.getCause() + " : " + e.getMessage());
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return result;
    }

    /** load additional search playlists results */
    public ArrayList<ItemInfo> loadMorePlaylists(String APIKey) {
        ArrayList<ItemInfo> result = new ArrayList<ItemInfo>();
        // Requires an earlier search; the same request is rerun with the stored token.
        searchRequest.setPageToken(nextSearchPageToken);
        SearchListResponse searchResponse = null;

        try {
            searchResponse = searchRequest.execute();
            nextSearchPageToken = searchResponse.getNextPageToken();

            List<SearchResult> searchResultList = searchResponse.getItems();
            if (searchResultList != null) {

                for (SearchResult searchResult : searchResultList) {
                    ResourceId rId = searchResult.getId();

                    if (rId.getKind().equals("youtube#playlist")) {
                        ItemInfo ii = new ItemInfo();
                        ii.setTitle(searchResult.getSnippet().getTitle());
                        ii.setId(rId.getPlaylistId());
                        result.add(ii);
                    }
                }
                result = fillPlaylistDetails(result, APIKey);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** load additional playlist videos results */
    public ArrayList<UltimateVideoEntry> loadMorePlaylistItems(Context context, String APIKey) {
        // Unlike the counted variant, this neither records the playlist item id as source URL nor
        // updates loadedCount.
        ArrayList<UltimateVideoEntry> list = new ArrayList<UltimateVideoEntry>();
        PlaylistItemListResponse pvResponse;
        try {
            // Inside the try, so a missing earlier getPlaylistVideos call throws
            // NullPointerException, which the Exception catch logs, returning an empty list.
            playlistItemsRequest.setPageToken(nextPlaylistPageToken);
            pvResponse = playlistItemsRequest.execute();
            nextPlaylistPageToken = pvResponse.getNextPageToken();
            List<PlaylistItem> playlistItemList = pvResponse.getItems();

            if (playlistItemList != null) {
                for (PlaylistItem playlistItem : playlistItemList) {
                    // Playlist items carry the video id inside snippet.resourceId, not in the item
                    // id.
                    ResourceId rId = playlistItem.getSnippet().getResourceId();

                    if (rId.getKind().equals("youtube#video")) {
                        UltimateVideoEntry uve = new UltimateVideoEntry();
                        uve.setAuthor(rId.getVideoId());
                        uve.setVideoId(playlistItem.getSnippet().getTitle());
                        list.add(uve);
                    }
                }
                list = fillVideoDetails(context, list, APIKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /** load public playlist videos by playlist Id */
    public ArrayList<UltimateVideoEntry> getPlaylistVideos(Context context, String playlistId, String APIKey) {
        // Rebuilds the client if needed before creating the playlist items request that the
        // loadMore methods reuse.
        initClient();
        ArrayList<UltimateVideoEntry> playlistVideos = new ArrayList<UltimateVideoEntry>();
        PlaylistItemListResponse pvResponse;
        try {
            // Only the snippet part is requested, narrowed further by the field mask to title and
            // resourceId, which the loop reads.
            playlistItemsRequest = youTubeClient.playlistItems().list("snippet");
            playlistItemsRequest.setKey(APIKey);
            playlistItemsRequest.setPlaylistId(playlistId);
            playlistItemsRequest
                    .setFields("pageInfo,nextPageToken,items(id,snippet/title,snippet/resourceId)");
            playlistItemsRequest.setMaxResults(20L);
            pvResponse = playlistItemsRequest.execute();
            nextPlaylistPageToken = pvResponse.getNextPageToken();
            // Stores the playlist's total item count for callers to compare against loadedCount.
            totalVideoCount = pvResponse.getPageInfo().getTotalResults();
            List<PlaylistItem> playlistItemList = pvResponse.getItems();
            if (playlistItemList != null) {
                for (PlaylistItem playlistItem : playlistItemList) {
                    ResourceId rId = playlistItem.getSnippet().getResourceId();

                    if (rId.getKind().equals("youtube#video")) {
                        UltimateVideoEntry uve = new UltimateVideoEntry();
                        uve.setAuthor(rId.getVideoId());
                        uve.setVideoId(playlistItem.getSnippet().getTitle());
                        // The playlist item's own id, not the video id, is kept through
                        // setSourceUrl.
                        uve.setSourceUrl(playlistItem.getId());
                        playlistVideos.add(uve);
                    }
                }
                playlistVideos = fillVideoDetails(context, playlistVideos, APIKey);
                // loadedCount becomes the size of this first page after details are filled.
                setLoadedCount(playlistVideos.size());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return playlistVideos;
    }

    /** load additional playlist videos results with counting */
    public ArrayList<UltimateVideoEntry> loadMorePlaylistItemsCounted(Context context, String APIKey) {
        ArrayList<UltimateVideoEntry> list = new ArrayList<UltimateVideoEntry>();
        PlaylistItemListResponse pvResponse;
        try {
            // Continues from the cursor that getPlaylistVideos or the previous call stored.
            playlistItemsRequest.setPageToken(nextPlaylistPageToken);
            pvResponse = playlistItemsRequest.execute();
            nextPlaylistPageToken = pvResponse.getNextPageToken();
            List<PlaylistItem> playlistItemList = pvResponse.getItems();
            if (playlistItemList != null) {
                for (PlaylistItem playlistItem : playlistItemList) {
                    ResourceId rId = playlistItem.getSnippet().getResourceId();

                    if (rId.getKind().equals("youtube#video")) {
                        UltimateVideoEntry uve = new UltimateVideoEntry();
                        uve.setAuthor(rId.getVideoId());
                        uve.setVideoId(playlistItem.getSnippet().getTitle());
                        uve.setSourceUrl(playlistItem.getId());
                        list.add(uve);
                    }
                }
                list = fillVideoDetails(context, list, APIKey);
                // Overwrites loadedCount with this page's size, so it counts the latest page, not
                // the total.
                setLoadedCount(list.size());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /** fill UltimateVideoEntry collection with full details */
    public static ArrayList<UltimateVideoEntry> fillVideoDetails(Context context,
                                                                 ArrayList<UltimateVideoEntry> list, String APIKey)
    {

        try {
            // Static methods can run before any instance exists, so they build the client
            // themselves.
            initClient();
            YouTube.Videos.List videoInfRequest = youTubeClient.videos().list(
                    "id,snippet,statistics,contentDetails");
            videoInfRequest.setKey(APIKey);

            // Joins ids with a trailing comma; for ids "a" and "b" the string is "a,b,".
            String idList = "";
            for (int i = 0; i < list.size(); i++) {
                idList += list.get(i).getAuthor() + ",";
            }

            videoInfRequest.setId(idList);
            videoInfRequest.setFields("items(id,snippet,statistics,contentDetails)");
            // Matches the 20-item pages of the search and playlist requests, so a full page fits
            // in one call.
            videoInfRequest.setMaxResults(20L);

            VideoListResponse videoInfResponse = videoInfRequest.execute();
            List<Video> videoInfoList = videoInfResponse.getItems();

            // A null or empty response leaves every entry with just the id and title it came in
            // with.
            if (videoInfoList != null) {
                if (videoInfoList.size() > 0) {

                    // fewer results than requested: match entries by video id
                    if (videoInfoList.size() < list.size()) {
                        for (int i = 0; i < videoInfoList.size(); i++) {
                            Video video = videoInfoList.get(i);

                            for (int k = 0; k < list.size(); k++) {
                                if (list.get(k).getAuthor().equals(video.getId())) {

                                    try {

                                        // Each field is set in its own try, so a missing part such
                                        // as hidden statistics skips only that field; setTitle
                                        // receives the channel title.
                                        list.get(k).setTitle(video.getSnippet().getChannelTitle());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        // setVideoId receives the video title, replacing the title
                                        // copied from the search snippet.
                                        list.get(k).setVideoId(video.getSnippet().getTitle());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        list.get(k).setThumbnailUrl(
                                                video.getSnippet().getThumbnails().getMedium().getUrl()
                                                        .toString());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        // Stores the duration parsed by TimeUtils from the API's
                                        // ISO 8601 duration string through setPosition.
                                        list.get(k).setPosition(
                                                TimeUtils.parseIsoDuration(video.getContentDetails()
                                                        .getDuration()));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        // The view count is stored through setTimestamp.
                                        list.get(k).setTimestamp(video.getStatistics().getViewCount().longValue());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        // Like count via setFlag; counts above 2,147,483,647 make
                                        // parseInt throw, which leaves the field unchanged.
                                        list.get(k).setFlag(
                                                Integer.parseInt(video.getStatistics().getLikeCount()
                                                        .toString()));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        // Dislike count via setIndex; when the API returns none,
                                        // getDislikeCount is null and the catch leaves the field
                                        // unchanged.
                                        list.get(k).setIndex(
                                                Integer.parseInt(video.getStatistics().getDislikeCount()
                                                        .toString()));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        // The channel id, not the channel name, is what
                                        // setChannelName receives.
                                        list.get(k).setChannelName(video.getSnippet().getChannelId());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        // Marks the entry as saved locally when the downloaded
                                        // file exists.
                                        loadLocalVideoState(context, list.get(k));

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Stops at the first match, since each id appears once in a
                                    // page.
                                    break;
                                }
                            }
                        }

                    }
                    else {
                        // Here response and entries are paired by position, relying on the
                        // response listing videos in the order of the requested ids.
                        for (int i = 0; i < videoInfoList.size(); i++) {
                            Video video = videoInfoList.get(i);

                            try {
                                list.get(i).setTitle(video.getSnippet().getChannelTitle());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                list.get(i).setVideoId(video.getSnippet().getTitle());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                list.get(i).setThumbnailUrl(
                                        video.getSnippet().getThumbnails().getMedium().getUrl().toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                list.get(i).setPosition(
                                        TimeUtils.parseIsoDuration(video.getContentDetails().getDuration()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                list.get(i).setTimestamp(video.getStatistics().getViewCount().longValue());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                list.get(i).setFlag(
                                        Integer.parseInt(video.getStatistics().getLikeCount().toString()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                list.get(i).setIndex(
                                        Integer.parseInt(video.getStatistics().getDislikeCount().toString()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                list.get(i).setChannelName(video.getSnippet().getChannelId());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                loadLocalVideoState(context, list.get(i));

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

        } catch (GoogleJsonResponseException e) {
            // Failures are logged and the list is returned with whatever fields were set so far.
            System.err.println("There was a service error: " + e.getDetails().getCode() + " : "
                    + e.getDetails().getMessage());
        } catch (IOException e) {
            System.err.println("There was an IO error: " + e.getCause() + " : " + e.getMessage());
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return list;
    }

    /** fill ItemInfo collection with full details */
    public static ArrayList<ItemInfo> fillPlaylistDetails(ArrayList<ItemInfo> list, String APIKey)
    {

        try {
            initClient();
            // One playlists call covers all ids; the field mask below leaves out id, so results
            // are paired with entries by position only.
            YouTube.Playlists.List plSearch = youTubeClient.playlists().list(
                    "id,snippet,contentDetails");
            plSearch.setKey(APIKey);

            // Comma-joined with a trailing comma, as in fillVideoDetails.
            String idList = "";
            for (int i = 0; i < list.size(); i++) {
                idList += list.get(i).getId() + ",";
            }

            plSearch.setId(idList);
            plSearch.setFields("items(snippet,contentDetails)");
            plSearch.setMaxResults(20L);

            PlaylistListResponse playlistResponse = plSearch.execute();
            List<Playlist> playlistInfoList = playlistResponse.getItems();

            if (playlistInfoList != null) {
                if (playlistInfoList.size() > 0) {
                    // Entry i receives response item i; if the response holds more items than the
                    // list, list.get throws inside each try and that field is skipped.
                    for (int i = 0; i < playlistInfoList.size(); i++) {
                        Playlist pl = playlistInfoList.get(i);

                        try {
                            // Uses the channel title, or the playlist title when the channel title
                            // is empty.
                            if (!TextUtils.isEmpty(pl.getSnippet().getChannelTitle()))
                                list.get(i).setChannelTitle(pl.getSnippet().getChannelTitle());
                            else
                                list.get(i).setChannelTitle(pl.getSnippet().getTitle());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            // The BigInteger item count goes through its string form into an int.
                            list.get(i).setItemCount(
                                    Integer.parseInt(pl.getContentDetails().getItemCount().toString()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            // Prefers the medium thumbnail; the default-size call in the catch
                            // runs unguarded, so if it also fails the outer catch ends the loop
                            // and later entries keep their search data.
                            list.get(i).setThumbnailUrl(
                                    pl.getSnippet().getThumbnails().getMedium().getUrl());
                        } catch (Exception e) {
                            list.get(i).setThumbnailUrl(
                                    pl.getSnippet().getThumbnails().getDefault().getUrl());
                            e.printStackTrace();
                        }

                        try {
                            // Stores the publish time in the string form of the API's DateTime.
                            list.get(i).setPublishedAt(pl.getSnippet().getPublishedAt().toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }

        } catch (GoogleJsonResponseException e) {
            System.err.println("There was a service error: " + e.getDetails().getCode() + " : "
                    + e.getDetails().getMessage());
        } catch (IOException e) {
            System.err.println("There was an IO error: " + e.getCause() + " : " + e.getMessage());
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return list;
    }

    /** fill MediaInfo collection with full details */
    public static ArrayList<MediaInfo> fillChannelDetails(ArrayList<MediaInfo> list, String APIKey)
    {
        // Built fresh from the response; the input list is read only to collect ids, so its titles
        // and channel titles are not carried over.
        ArrayList<MediaInfo> results = new ArrayList<MediaInfo>();
        try {
            initClient();
            YouTube.Channels.List chanSearch = youTubeClient.channels().list(
                    "id,snippet,statistics,contentDetails");
            chanSearch.setKey(APIKey);

            String idList = "";
            for (int i = 0; i < list.size(); i++) {
                idList += list.get(i).getId() + ",";
            }

            chanSearch.setId(idList);
            // Id is left out of the mask; each entry's id is taken from contentDetails below
            // instead.
            chanSearch.setFields("items(snippet,statistics,contentDetails)");
            chanSearch.setMaxResults(20L);

            ChannelListResponse channelResponse = chanSearch.execute();
            List<Channel> channelInfoList = channelResponse.getItems();

            if (channelInfoList != null) {
                if (channelInfoList.size() > 0) {
                    // One MediaInfo per returned channel, in response order; channels the API
                    // omits simply do not appear.
                    for (int i = 0; i < channelInfoList.size(); i++) {
                        MediaInfo mi = new MediaInfo();
                        Channel channel = channelInfoList.get(i);

                        try {
                            mi.setTitle(channel.getSnippet().getTitle());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            // Both title fields receive the channel title.
                            mi.setChannelTitle(channel.getSnippet().getTitle());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            // Prefers the high thumbnail and falls back to the default size; that
                            // fallback is unguarded, so its failure ends the whole loop through
                            // the outer catch.
                            mi.setThumbnailUrl(channel.getSnippet().getThumbnails().getHigh().getUrl());
                        } catch (Exception e) {
                            mi.setThumbnailUrl(channel.getSnippet().getThumbnails().getDefault().getUrl());
                            e.printStackTrace();
                        }

                        try {
                            // Parsed to int from the BigInteger's string form; a failed parse
                            // leaves the count unset.
                            mi.setVideoCount(Integer.parseInt(channel.getStatistics().getVideoCount().toString()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            mi.setViewCount(channel.getStatistics().getViewCount().longValue());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            // The entry id becomes the channel's uploads playlist id, which
                            // getPlaylistVideos accepts as a playlistId.
                            mi.setId(channel.getContentDetails().getRelatedPlaylists().getUploads());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            mi.setSubscriberCount(channel.getStatistics().getSubscriberCount().longValue());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            mi.setPublishedAt(channel.getSnippet().getPublishedAt().toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        results.add(mi);
                    }
                }
            }

        } catch (GoogleJsonResponseException e) {
            System.err.println("There was a service error: " + e.getDetails().getCode() + " : "
                    + e.getDetails().getMessage());
        } catch (IOException e) {
            System.err.println("There was an IO error: " + e.getCause() + " : " + e.getMessage());
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Empty on any request failure, or partial if the loop broke off.
        return results;
    }

    /** fetch channel playlists ItemInfo collection */
    public ArrayList<ItemInfo> searchChannelPlaylists(String channelId, String APIKey) {

        initClient();
        ArrayList<ItemInfo> list = new ArrayList<ItemInfo>();

        try {
            // Lists playlists owned by channelId, storing the request so loadMoreChannelPlaylists
            // can page it.
            playlistsRequest = youTubeClient.playlists().list("snippet");
            playlistsRequest.setKey(APIKey);
            playlistsRequest.setChannelId(channelId);
            playlistsRequest.setFields("pageInfo,nextPageToken,items(id,snippet)");
            playlistsRequest.setMaxResults(20L);
            PlaylistListResponse playlistResponse;
            playlistResponse = playlistsRequest.execute();
            // Shares nextPlaylistPageToken with playlist item paging, so calling this resets any
            // ongoing playlist item cursor.
            nextPlaylistPageToken = playlistResponse.getNextPageToken();
            totalCount = playlistResponse.getPageInfo().getTotalResults();
            List<Playlist> playlistItems = playlistResponse.getItems();

            if (playlistItems != null) {

                for (Playlist playlistItem : playlistItems) {
                    // The playlist's own id and title; details come from the batched
                    // fillPlaylistDetails call below.
                    String playlistId = playlistItem.getId();
                    String title = playlistItem.getSnippet().getTitle();

                    ItemInfo ii = new ItemInfo();
                    ii.setTitle(title);
                    ii.setId(playlistId);
                    list.add(ii);
                }
                list = fillPlaylistDetails(list, APIKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /** fetch channel playlists ItemInfo collection pagination results */
    public ArrayList<ItemInfo> loadMoreChannelPlaylists(String APIKey) {
        ArrayList<ItemInfo> list = new ArrayList<ItemInfo>();

        try {
            // Requires searchChannelPlaylists first; otherwise the NullPointerException is caught
            // and an empty list is returned.
            playlistsRequest.setPageToken(nextPlaylistPageToken);
            PlaylistListResponse playlistResponse;
            playlistResponse = playlistsRequest.execute();
            nextPlaylistPageToken = playlistResponse.getNextPageToken();
            // Unlike the other loadMore methods, this refreshes totalCount from each page.
            totalCount = playlistResponse.getPageInfo().getTotalResults();
            List<Playlist> playlistItems = playlistResponse.getItems();

            if (playlistItems != null) {

                for (Playlist playlistItem : playlistItems) {
                    String playlistId = playlistItem.getId();
                    String title = playlistItem.getSnippet().getTitle();

                    ItemInfo ii = new ItemInfo();
                    ii.setTitle(title);
                    ii.setId(playlistId);
                    list.add(ii);
                }
                list = fillPlaylistDetails(list, APIKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /** Fetch YoutubeComment collection from video Id string */
    public ArrayList<YoutubeComment> fetchVideoComments(String videoId, String APIKey)
    {

        // Starts empty and is returned as is on failure or when no comments come back.
        ArrayList<YoutubeComment> commentEntries = new ArrayList<YoutubeComment>();
        initClient();

        CommentThreadListResponse response;

        try {

            // Get the first page of the comment thread list for the video.
            commentThreadsRequest = youTubeClient.commentThreads().list("snippet")
                    .setVideoId(videoId)
                    .setTextFormat("plainText")
                    .setOrder("time")
                    .setMaxResults(fetchLimit)
                    .setKey(APIKey);

            response = commentThreadsRequest.execute();

            // Stored for loadMoreComments, which reruns this same request.
            nextCommentPageToken = response.getNextPageToken();
            List<CommentThread> videoComments = response.getItems();

            if (videoComments.isEmpty()) {
                System.out.println("Can't get video comments.");
            }
            else {
                for (CommentThread videoComment : videoComments) {
                    // Only the top-level comment of each thread is read; replies are not fetched.
                    CommentSnippet snippet = videoComment.getSnippet().getTopLevelComment().getSnippet();
                    YoutubeComment yc = new YoutubeComment();
                    // Concatenating with "" turns a null field into the text "null" rather than a
                    // null value.
                    yc.setAuthorImageUrl(snippet.getAuthorProfileImageUrl() + "");
                    yc.setComment(snippet.getTextDisplay() + "");
                    yc.setUserName(snippet.getAuthorDisplayName() + "");
                    // The publish time is stored as the DateTime's string form.
                    yc.setPublishedDate(snippet.getPublishedAt().toString() + "");
                    commentEntries.add(yc);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return commentEntries;
    }

    /** Load more youtube video comments pagination aware */
    public ArrayList<YoutubeComment> loadMoreComments()
    {
        ArrayList<YoutubeComment> commentEntries = new ArrayList<YoutubeComment>();
        CommentThreadListResponse response;

        try {

            // Requires fetchVideoComments first; the stored request is rerun with the saved
            // cursor.
            commentThreadsRequest.setPageToken(nextCommentPageToken);

            // Only IOException is caught, so a null commentThreadsRequest reaches the caller as
            // NullPointerException.
            response = commentThreadsRequest.execute();

            nextCommentPageToken = response.getNextPageToken();
            List<CommentThread> videoComments = response.getItems();

            if (videoComments.isEmpty()) {
                System.out.println("Can't get video comments.");
            }
            else {
                for (CommentThread videoComment : videoComments) {
                    CommentSnippet snippet = videoComment.getSnippet().getTopLevelComment().getSnippet();
                    YoutubeComment yc = new YoutubeComment();
                    yc.setAuthorImageUrl(snippet.getAuthorProfileImageUrl() + "");
                    yc.setComment(snippet.getTextDisplay() + "");
                    yc.setUserName(snippet.getAuthorDisplayName() + "");
                    yc.setPublishedDate(snippet.getPublishedAt().toString() + "");
                    commentEntries.add(yc);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return commentEntries;
    }

    /** collect stream urls by quality from the watch page or the video info response */
    @SuppressLint("DefaultLocale")
    public static List<VideoSource> getVideoStreams(Context context, String videoId, String pattern) {
        // Preferences supply the prefix of the info URL used when the watch page lacks the
        // pattern.
        AppPreferences appPrefs = new AppPreferences(context);
        List<VideoSource> formatQualities = new ArrayList<VideoSource>();
        // The URL template is kept Base64-encoded, decoded here and formatted with the video id.
        String gdata_url = String.format(
                AndroidUtils.decodeBase64Utf8("aHR0cDovL3d3dy55b3V0dWJlLmNvbS93YXRjaDWa8S92PSVz"), videoId);
        // The info URL is the preference prefix with the video id appended directly.
        String infoUrl = appPrefs.getInfo() + videoId;
        // downloadPage returns null on failure, which isEmpty treats as empty, so no parsing runs
        // and an empty list results.
        String watchPage = downloadPage(context, gdata_url);
        ArrayList<StreamEntry> streams = new ArrayList<StreamEntry>();

        if (!TextUtils.isEmpty(watchPage)) {
            // A page containing pattern is parsed as the watch page's stream list; otherwise the
            // info page is fetched and parsed in its URL-encoded form.
            if (watchPage.contains(pattern)) {
                streams = parseStreamsFromPage(watchPage, pattern);
            }
            else {
                String infoPage = HttpFetcher.fetch(infoUrl);
                streams = parseEncodedStreams(infoPage, pattern);
            }
        }

        // Parsers return null for a null page and an empty list when nothing matched; both give an
        // empty result.
        if (streams == null || streams.isEmpty()) {
            return formatQualities;
        }

        // Each level is filled once; an empty slot means no stream of that level has been taken
        // yet.
        String highUrl = "";
        String mediumUrl = "";
        String lowUrl = "";

        // Streams are taken in list order: whichever high stream, mp4 or 3gp, comes first fills
        // the high slot; for example a 3gp high stream listed before an mp4 high one wins.
        for (StreamEntry stream : streams) {

            // Entries with an empty extension or quality never match, since the parsers set only
            // mp4, 3gp, high, medium or low.
            if (TextUtils.isEmpty(highUrl) && stream.extension.toLowerCase().contains("mp4")
                    && stream.quality.toLowerCase().contains("high"))
            {
                highUrl = stream.url;
                if (!TextUtils.isEmpty(stream.url))
                    formatQualities.add(new VideoSource(Quality.High, stream.url));
            }
            else if (TextUtils.isEmpty(highUrl) && stream.extension.toLowerCase().contains("3gp")
                    && stream.quality.toLowerCase().contains("high"))
            {
                highUrl = stream.url;
                if (!TextUtils.isEmpty(stream.url))
                    formatQualities.add(new VideoSource(Quality.High, stream.url));
            }
            else if (TextUtils.isEmpty(mediumUrl) && stream.extension.toLowerCase().contains("mp4")
                    && stream.quality.toLowerCase().contains("medium"))
            {
                mediumUrl = stream.url;
                if (!TextUtils.isEmpty(stream.url))
                    formatQualities.add(new VideoSource(Quality.Medium, stream.url));
            }
            else if (TextUtils.isEmpty(mediumUrl) && stream.extension.toLowerCase().contains("3gp")
                    && stream.quality.toLowerCase().contains("medium"))
            {
                mediumUrl = stream.url;
                if (!TextUtils.isEmpty(stream.url))
                    formatQualities.add(new VideoSource(Quality.Medium, stream.url));
            }
            else if (TextUtils.isEmpty(lowUrl) && stream.extension.toLowerCase().contains("mp4")
                    && stream.quality.toLowerCase().contains("low"))
            {
                lowUrl = stream.url;
                if (!TextUtils.isEmpty(stream.url))
                    formatQualities.add(new VideoSource(Quality.Low, stream.url));
            }
            else if (TextUtils.isEmpty(lowUrl) && stream.extension.toLowerCase().contains("3gp")
                    && stream.quality.toLowerCase().contains("low"))
            {
                lowUrl = stream.url;
                if (!TextUtils.isEmpty(stream.url))
                    formatQualities.add(new VideoSource(Quality.Low, stream.url));
            }
        }

        // Holds at most three sources, in the order they were found rather than in High, Medium,
        // Low order.
        return formatQualities;
    }

    /** fetch remote html string by url */
    private static String downloadPage(Context context, String requestUrl) {
        // Stays null on any failure, which callers check with TextUtils.isEmpty.
        String result = null;
        HttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(requestUrl);
        HttpResponse response;

        try {
            // Uses the Apache HttpClient bundled with older Android, with its default settings.
            response = client.execute(get);
            InputStream is = response.getEntity().getContent();
            BufferedReader read = new BufferedReader(new InputStreamReader(is));
            StringBuilder data = new StringBuilder();
            String line;

            while (true) {
                line = read.readLine();
                if (line == null)
                    break;

                line = line.replace("\\u0026", "&");
                data.append(line);
            }

            // Closed only on the success path; an exception leaves the stream to the client.
            is.close();
            result = data.toString();

        } catch (UnknownHostException e) {
            // A host lookup failure is read as no connection and broadcast under this action
            // string before returning null.
            context.sendBroadcast(new Intent("anytube.intent.no.internet.connect"));
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /** extract video streams urls from html string */
    public static ArrayList<StreamEntry> parseStreamsFromPage(String page, String pattern) {
        // Null in gives null out, which getVideoStreams treats like an empty list.
        if (page == null)
            return null;

        ArrayList<StreamEntry> streams = new ArrayList<StreamEntry>();
        String streamList;

        try {
            page.replaceAll("\\u0026", "&");

            if (TextUtils.isEmpty(page)) {
                return streams;
            }
            // A match at index 0 counts as not found, since only p > 0 proceeds.
            int p = page.indexOf(pattern);

            if (p > 0) {
                // Skips the pattern and the four characters after it; with a 3-character pattern
                // at index 10 the list starts at index 17.
                streamList = page.substring(p + pattern.length() + 4);
                // Cuts at the first quote-comma; if none exists, indexOf gives -1, substring
                // throws, and the catch returns the empty list.
                streamList = streamList.substring(0, streamList.indexOf("\","));

                if (!TextUtils.isEmpty(streamList)) {
                    // The list is comma-separated, each piece holding one stream's &-joined
                    // parameters.
                    String[] streamsArray = streamList.split(",");

                    if (streamsArray != null && streamsArray.length > 0) {
                        for (String streamEntry : streamsArray) {
                            StreamEntry se = parseStreamEntry(streamEntry);

                            // Entries without a URL are dropped, so every kept StreamEntry has a
                            // nonempty url.
                            if (se != null && !TextUtils.isEmpty(se.url))
                                streams.add(se);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return streams;
    }

    /**
     * Plain holder of one stream's container, quality label and URL, each empty until a parser
     * sets it.
     */
    private static class StreamEntry {
        public String extension = "";
        public String quality = "";
        public String url = "";

        StreamEntry(String extension, String quality, String url) {
            super();
            this.extension = extension;
            this.quality = quality;
            this.url = url;
        }

        @Override
        public String toString() {
            // Debug form only; nothing in this class parses it back.
            return "Video [ext=" + extension + ", type=" + quality + ", url=" + url + "]";
        }
    }

    /** extract stream params from html string */
    private static StreamEntry parseStreamEntry(String encodedStream) {
        // Returns null only when decoding or splitting throws; otherwise an entry, possibly with
        // an empty url.
        StreamEntry streamEntry = null;
        try {
            streamEntry = new StreamEntry("", "", "");
            // Parameters are split before decoding, so an encoded & inside a value stays part of
            // that value.
            String[] streamParams = encodedStream.split("&");

            if (streamParams != null && streamParams.length > 0) {
                for (int i = 0; i < streamParams.length; i++) {
                    // Each parameter is URL-decoded once as UTF-8; malformed escapes throw and
                    // null the whole entry.
                    streamParams[i] = URLDecoder.decode(streamParams[i], "UTF-8");

                    if (!TextUtils.isEmpty(streamParams[i])) {
                        // The first matching test wins, so a parameter containing http is always
                        // taken as the URL even if it also contains mp4 or hd.
                        if (streamParams[i].contains("http"))
                            streamEntry.url = streamParams[i].substring(streamParams[i].indexOf("http")) +
                            streamEntry.url;
                        else if (streamParams[i].contains("mp4"))
                            streamEntry.extension = "mp4";
                        else if (streamParams[i].contains("3gp"))
                            streamEntry.extension = "3gp";
                        else if (streamParams[i].contains("hd") || streamParams[i].contains("high"))
                            streamEntry.quality = "high";
                        else if (streamParams[i].contains("medium"))
                            streamEntry.quality = "medium";
                        else if (streamParams[i].contains("low") || streamParams[i].contains("small"))
                            streamEntry.quality = "low";
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            streamEntry = null;
        }

        return streamEntry;
    }

    /** extract videos streams from html string */
    public static ArrayList<StreamEntry> parseEncodedStreams(String encodedStreams, String pattern)
    {
        // Same contract as parseStreamsFromPage: null in gives null out, empty in gives an empty
        // list.
        if (encodedStreams == null)
            return null;

        ArrayList<StreamEntry> streams = new ArrayList<StreamEntry>();
        String streamList;

        try {

            if (TextUtils.isEmpty(encodedStreams))
                return streams;
            int p = encodedStreams.indexOf(pattern);

            if (p > 0) {
                // Skips the pattern plus one character; this form is URL-encoded and its value
                // runs up to the next &.
                streamList = encodedStreams.substring(p + pattern.length() + 1);

                // Cuts at the next & only when one follows at a positive index; otherwise the rest
                // of the text is kept.
                if (streamList.indexOf("&") > 0)
                    streamList = streamList.substring(0, streamList.indexOf("&"));

                if (!TextUtils.isEmpty(streamList)) {
                    // Streams are separated by %2C, the encoded comma, since the whole list is one
                    // encoded value.
                    String[] streamsArray = streamList.split("%2C");

                    if (streamsArray != null && streamsArray.length > 0) {
                        for (String streamEntry : streamsArray) {
                            // Each stream's encoded ampersands %26 become & so parseEncodedStream
                            // can split its parameters.
                            StreamEntry se = parseEncodedStream(streamEntry.replace("%26", "&"));

                            if (se != null && !TextUtils.isEmpty(se.url))
                                streams.add(se);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return streams;
    }

    /** extract stream params from html string */
    private static StreamEntry parseEncodedStream(String encodedStream) {
        // Like parseStreamEntry, but the URL is decoded twice and each later http parameter
        // replaces the earlier one instead of being prepended.
        StreamEntry streamEntry = null;
        try {
            streamEntry = new StreamEntry("", "", "");
            String[] streamParams = encodedStream.split("&");

            if (streamParams != null && streamParams.length > 0) {
                for (int i = 0; i < streamParams.length; i++) {
                    streamParams[i] = URLDecoder.decode(streamParams[i], "UTF-8");

                    if (!TextUtils.isEmpty(streamParams[i])) {
                        if (streamParams[i].contains("http")) {
                            streamEntry.url = streamParams[i].substring(streamParams[i].indexOf("http"));
                            // The second decode removes the extra encoding layer the URL carries
                            // in this form.
                            streamEntry.url = URLDecoder.decode(streamEntry.url, "UTF-8");
                        }
                        else if (streamParams[i].contains("mp4"))
                            streamEntry.extension = "mp4";
                        else if (streamParams[i].contains("3gp"))
                            streamEntry.extension = "3gp";
                        else if (streamParams[i].contains("hd") || streamParams[i].contains("high"))
                            streamEntry.quality = "high";
                        else if (streamParams[i].contains("medium"))
                            streamEntry.quality = "medium";
                        else if (streamParams[i].contains("low") || streamParams[i].contains("small"))
                            streamEntry.quality = "low";
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            streamEntry = null;
        }

        return streamEntry;
    }

    /** fallback youtube video streams fetching from network service */
    @SuppressWarnings("deprecation")
    public static List<VideoSource> getVideoStreamsFallback(Context context, String videoId,
                                                            String pattern)
    {
        // Sends the extracted stream list to a remote parsing service and reads back JSON with hd
        // and sd URLs.
        AppPreferences appPrefs = new AppPreferences(context);
        List<VideoSource> formatQualities = new ArrayList<VideoSource>();
        String result = "";
        try {
            // The same encoded watch-page template as getVideoStreams, decoded and formatted with
            // the video id.
            String gdata_url = String.format(
                    AndroidUtils.decodeBase64Utf8("aHR0cDovL3d3dy55b3V0dWJlLmNvbS93YXRjaDWa8S92PSVz"), videoId);
            // A null page makes contains throw, which the catch turns into an empty result.
            String watchPage = HttpFetcher.fetch(gdata_url);
            String streamList = "";

            if (watchPage.contains(pattern)) {
                // Same slice as parseStreamsFromPage: skip the pattern and four characters, then
                // cut at a quote-comma if one is found at a positive index.
                streamList = watchPage.substring(watchPage.indexOf(pattern) + pattern.length() + 4);

                if (streamList.indexOf("\",") > 0) {
                    streamList = streamList.substring(0, streamList.indexOf("\","));
                }

                // The slice is posted as the single form field named content.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("content", streamList));
                String url = "aHR0cDovL2lvc2RhdGFtb2JpLmNvbS9zOC9wYXJzZXJsaW5rbXA0L2FwaS9TZXJ2aWNlcy9Zb3V0dWJlLWa8S0xpbmtNcDQ=";
                // The endpoint is stored Base64-encoded and decoded just before posting.
                url = AndroidUtils.decodeBase64(url);
                result = HttpFetcher.post(url, nameValuePairs);
            }
            else {

                String infoUrl = appPrefs.getInfo() + videoId;
                String infoPage = HttpFetcher.fetch(infoUrl);
                // The info page gets the same slicing; if pattern is absent, indexOf returns -1
                // and the slice starts pattern.length() + 3 characters in.
                String infoStreamList = infoPage.substring(infoPage.indexOf(pattern) + pattern.length() + 4);

                if (infoStreamList.indexOf("\",") > 0) {
                    infoStreamList = infoStreamList.substring(0, infoStreamList.indexOf("\","));
                }

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("content", infoStreamList));

                String url = "aHR0cDovL2lvc2RhdGFtb2JpLmNvbS9zOC9wYXJzZXJsaW5rbWa8SXA0L2FwaS9TZXJ2aWNlcy9Zb3V0dWJlSW5mby9MaW5rTXA0SW5mbw==";
                url = AndroidUtils.decodeBase64(url);
                result = HttpFetcher.post(url, nameValuePairs);
            }

            // An empty reply adds nothing; a reply that is not JSON, or lacks hd or sd, throws and
            // is caught, giving an empty list.
            if (!TextUtils.isEmpty(result)) {
                JSONObject json = new JSONObject(result);
                String hd = json.getString("hd");
                String sd = json.getString("sd");
                // Values shorter than eight characters are treated as missing.
                if (hd.length() < 8)
                    hd = "";
                if (sd.length() < 8)
                    sd = "";
                if (!hd.contains("http"))
                    hd = sd;
                if (!sd.contains("http"))
                    sd = hd;
                // All three levels are always added here, with Medium and Low sharing the sd URL.
                formatQualities.add(new VideoSource(Quality.High, hd));
                formatQualities.add(new VideoSource(Quality.Medium, sd));
                formatQualities.add(new VideoSource(Quality.Low, sd));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return formatQualities;
    }

    /** check whether the video was saved locally and mark the entry accordingly */
    public static boolean loadLocalVideoState(Context context, UltimateVideoEntry uve) {
        // Stays false, and the entry is untouched, when the preference flag is not positive.
        boolean result = false;
        AppPreferences appPrefs = new AppPreferences(context);

        // Local lookup runs only when getIsDown() is above zero.
        if (appPrefs.getIsDown() > 0) {
            File sdCard = Environment.getExternalStorageDirectory();
            String path = sdCard.getPath() + "/TubeVideo/";
            File appDir = new File(path);
            // The expected file is TubeVideo/<video id>.mp4 on external storage, the id being read
            // through getAuthor.
            String tubePath = appDir.getAbsolutePath() + "/" + uve.getAuthor() + ".mp4";

            if (new File(tubePath).exists()) {
                // A found file sets the local path as video URL and 1 through setLikeCount as the
                // saved marker.
                uve.setVideoUrl(tubePath);
                uve.setLikeCount(1);
                result = true;
            }
            else {
                // Clears both, so an entry whose file was deleted stops being marked as saved.
                uve.setVideoUrl("");
                uve.setLikeCount(0);
                result = false;
            }
        }
        return result;
    }

    /** return related videos items count */
    public int getRelatedTotalCount() {
        return relatedTotalCount;
    }

    /** fetch related videos from current video Id string */
    public ArrayList<UltimateVideoEntry> searchRelatedVideos(Context context, String APIKey,
                                                             String videoId) {
        ArrayList<UltimateVideoEntry> result = new ArrayList<UltimateVideoEntry>();
        // Reset before the request, so any failure leaves the count at 0.
        relatedTotalCount = 0;
        initClient();

        try {

            // Replaces the shared searchRequest, so loadMoreVideos and the other search loadMores
            // will now page related results.
            searchRequest = youTubeClient.search().list("id,snippet");
            searchRequest.setKey(APIKey);
            // Results are videos related to videoId instead of matching a query.
            searchRequest.setRelatedToVideoId(videoId);
            searchRequest.setType("video");
            searchRequest.setFields("pageInfo,nextPageToken,items(id,snippet)");
            searchRequest.setMaxResults(20L);

            SearchListResponse searchResponse = searchRequest.execute();
            // Kept apart from nextSearchPageToken so loadMoreRelatedVideos uses its own cursor.
            nextRelatedPageToken = searchResponse.getNextPageToken();
            relatedTotalCount = searchResponse.getPageInfo().getTotalResults();
            List<SearchResult> searchResultList = searchResponse.getItems();

            if (searchResultList != null) {

                for (SearchResult searchResult : searchResultList) {
                    ResourceId rId = searchResult.getId();
                    if (rId.getKind().equals("youtube#video")) {
                        UltimateVideoEntry item = new UltimateVideoEntry();
                        item.setAuthor(rId.getVideoId());
                        item.setVideoId(searchResult.getSnippet().getTitle());
                        result.add(item);
                    }
                }
            }
            // Run inside the try, so a failed search skips both the detail fill and the
            // loadedCount update.
            result = fillVideoDetails(context, result, APIKey);
            // Sets loadedCount to this page's size after details are filled.
            setLoadedCount(result.size());

        } catch (GoogleJsonResponseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return result;
    }

    /** fetch more related videos from current video Id string */
    public ArrayList<UltimateVideoEntry> loadMoreRelatedVideos(Context context, String APIKey) {

        ArrayList<UltimateVideoEntry> result = new ArrayList<UltimateVideoEntry>();
        // Requires searchRelatedVideos to have run last, since searchRequest is shared with the
        // other searches.
        searchRequest.setPageToken(nextRelatedPageToken);
        SearchListResponse searchResponse = null;

        try {
            searchResponse = searchRequest.execute();
            nextRelatedPageToken = searchResponse.getNextPageToken();

            List<SearchResult> searchResultList = searchResponse.getItems();
            if (searchResultList != null) {
                for (SearchResult searchResult : searchResultList) {
                    ResourceId rId = searchResult.getId();
                    if (rId.getKind().equals("youtube#video")) {
                        UltimateVideoEntry rItem = new UltimateVideoEntry();
                        rItem.setAuthor(rId.getVideoId());
                        rItem.setVideoId(searchResult.getSnippet().getTitle());
                        result.add(rItem);
                    }
                }
            }
            result = fillVideoDetails(context, result, APIKey);
            // Overwrites loadedCount with the size of this page only.
            setLoadedCount(result.size());

        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /** fetch video entry full details by videoId string */
    public UltimateVideoEntry fillVideoInfo(Context context, UltimateVideoEntry uve) {
        // Fills one entry in place with three requests: the video, its channel, then its category.
        try {

            initClient();
            YouTube.Videos.List videoInfRequest = youTubeClient.videos().list("id,snippet");
            // The key comes from the saved account through AccountHelper, not from a caller
            // argument as in the other methods.
            videoInfRequest.setKey(AccountHelper.getSavedAccount(context));
            // The video id is read through getAuthor, matching how the search methods store it.
            videoInfRequest.setId(uve.getAuthor());
            videoInfRequest.setFields("items(snippet)");
            videoInfRequest.setMaxResults(20L);

            VideoListResponse videoInfResponse = videoInfRequest.execute();
            List<Video> videoInfoList = videoInfResponse.getItems();

            if (videoInfoList != null) {
                if (videoInfoList.size() > 0) {

                    // Only the first returned item is used, since a single id was requested.
                    Video video = videoInfoList.get(0);

                    try {
                        uve.setDescription(video.getSnippet().getDescription());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // setTitle receives the channel title, as in fillVideoDetails.
                        uve.setTitle(video.getSnippet().getChannelTitle());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        uve.setChannelName(video.getSnippet().getChannelId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // The publish time is reformatted by TimeUtils before being stored.
                        uve.setPublishedDate(TimeUtils.reformatDate(video.getSnippet().getPublishedAt().toString()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Looks up the video's channel for subscriber count and thumbnail; a failure
                    // here ends the method through the outer catch, skipping the category lookup.
                    ChannelListResponse clr = youTubeClient.channels().list("snippet,statistics")
                            .setId(video.getSnippet().getChannelId())
                            .setKey(AccountHelper.getSavedAccount(context)).execute();

                    if (clr != null && clr.size() > 0) {
                        Channel c = clr.getItems().get(0);

                        try {
                            // Missing statistics or thumbnails are ignored without logging.
                            uve.setSubscriberCount(c.getStatistics().getSubscriberCount().longValue());
                        } catch (Exception e) {

                        }

                        try {
                            uve.setChannelThumbnailUrl(c.getSnippet().getThumbnails().getHigh().getUrl());
                        } catch (Exception e) {

                        }
                    }

                    // Resolves the category id to its title with a third request.
                    VideoCategoryListResponse vcr = youTubeClient.videoCategories().list("snippet")
                            .setId(video.getSnippet().getCategoryId())
                            .setKey(AccountHelper.getSavedAccount(context)).execute();

                    if (vcr != null) {

                        try {
                            // Takes the first category's title; an empty item list throws and is
                            // logged.
                            uve.setCategory(vcr.getItems().get(0).getSnippet().getTitle());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }

            }

        } catch (GoogleJsonResponseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Returns the same object it was given, filled as far as the requests succeeded.
        return uve;
    }

    /** fetch category videos by category id string */
    public ArrayList<UltimateVideoEntry> searchByCategory(Context context, String id, String APIKey)
    {
        ArrayList<UltimateVideoEntry> result = new ArrayList<UltimateVideoEntry>();
        try {

            // Uses youTubeClient without initClient, relying on the constructor having built it.
            searchRequest = youTubeClient.search().list("id,snippet");
            // Filters by video category instead of a query; type must be video for a category
            // filter.
            searchRequest.setVideoCategoryId(id);
            searchRequest.setKey(APIKey);
            searchRequest.setType("video");
            searchRequest.setFields("pageInfo,nextPageToken,items(id,snippet)");
            searchRequest.setMaxResults(20L);

            SearchListResponse searchResponse = searchRequest.execute();
            nextSearchPageToken = searchResponse.getNextPageToken();
            // Stored in totalCount, shared with channel and playlist searches.
            totalCount = searchResponse.getPageInfo().getTotalResults();
            List<SearchResult> searchResultList = searchResponse.getItems();
            if (searchResultList != null) {
                for (SearchResult searchResult : searchResultList) {
                    ResourceId rId = searchResult.getId();
                    if (rId.getKind().equals("youtube#video")) {
                        UltimateVideoEntry uve = new UltimateVideoEntry();
                        uve.setAuthor(rId.getVideoId());
                        uve.setVideoId(searchResult.getSnippet().getTitle());
                        result.add(uve);
                    }
                }
            }

        } catch (GoogleJsonResponseException e) {
            System.err.println("There was a service error: " + e.getDetails().getCode() + " : "
                    + e.getDetails().getMessage());
        } catch (IOException e) {
            System.err.println("There was an IO error: " + e.getCause() + " : " + e.getMessage());
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Detail filling runs outside the try, so it also runs after a failed search, on an empty
        // or partial list.
        return fillVideoDetails(context, result, APIKey);
    }

    /** fetch more category videos by category id string */
    public ArrayList<UltimateVideoEntry> loadMoreByCategory(Context context, String APIKey) {
        ArrayList<UltimateVideoEntry> result = new ArrayList<UltimateVideoEntry>();
        // Requires searchByCategory to have run last; otherwise it pages whichever search set
        // searchRequest.
        searchRequest.setPageToken(nextSearchPageToken);
        SearchListResponse searchResponse = null;
        try {

            searchResponse = searchRequest.execute();
            nextSearchPageToken = searchResponse.getNextPageToken();

            List<SearchResult> searchResultList = searchResponse.getItems();
            if (searchResultList != null) {

                for (SearchResult searchResult : searchResultList) {
                    ResourceId rId = searchResult.getId();

                    if (rId.getKind().equals("youtube#video")) {
                        UltimateVideoEntry uve = new UltimateVideoEntry();
                        uve.setAuthor(rId.getVideoId());
                        uve.setVideoId(searchResult.getSnippet().getTitle());
                        result.add(uve);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // As in searchByCategory, details are filled even when the page request failed; totalCount
        // is not updated here.
        return fillVideoDetails(context, result, APIKey);
    }
}
