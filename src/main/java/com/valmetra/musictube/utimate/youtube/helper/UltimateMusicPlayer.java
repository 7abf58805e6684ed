/*
 * Plays a queue of video entries through one MediaPlayer inside an Android service that activities
 * bind to, and talks to the rest of the app mostly through broadcast intents. A registered
 * receiver turns incoming actions into calls such as playAt, playNext or a quality switch, and the
 * service broadcasts loading, ready, buffer and seekbar updates back. playAt picks the entry, and
 * preparePlayer builds a fresh MediaPlayer that loads a local file or a known stream URL, or else
 * starts a background thread that resolves URLs and calls preparePlayer again. The MediaPlayer
 * callbacks move the shared currentPlaybackState field, which play, pause, seekTo and the getters
 * check before touching the player. A handler on the main looper posts start and pause and runs
 * the once-a-second progress broadcasts.
 */
package com.valmetra.musictube.utimate.youtube.helper;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.valmetra.musictube.utimate.AppPreferences;
import com.valmetra.musictube.utimate.UltimateVideoEntry;
import com.valmetra.musictube.utimate.storage.VideoStore;
import com.valmetra.musictube.utimate.utils.AndroidUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Implements the seven MediaPlayer listener interfaces itself, so preparePlayer registers this one
 * object for every callback of each new player.
 */
public class UltimateMusicPlayer extends Service
        implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener {


    /**
     * Re-fetched from VideoDownloader.getInstance before each use, and stopped with
     * setRunning(false) in onDestroy, reset, retryLoad and playAt.
     */
    private VideoDownloader videoDownloader;
    /**
     * Recreated on each setupBroadcastListeners call; playAt uses it to swap in a stored copy of
     * an entry, and onError uses it to check whether the entry was saved.
     */
    private VideoStore videoStore;
    /**
     * Supplies the repeat, random and download flags, which are read at prepare, completion and
     * resolve time rather than cached.
     */
    private AppPreferences appPreferences;

    /**
     * Tracked by hand next to the MediaPlayer: callbacks and commands set it, and isActive treats
     * PAUSED, PREPARED, STARTED and LOADING_MORE as the states in which the player may be started,
     * paused or seeked. LOADING_MORE marks both an explicit seek and a buffering stall.
     */
    public enum PlaybackState {
        IDLE,
        PREPARED,
        STARTED,
        PAUSED,
        STOP,
        END,
        ERROR,
        LOADING_MORE
    }

    // Queue and playback management
    private List<UltimateVideoEntry> mediaQueue = new ArrayList<>();
    /**
     * Index into mediaQueue of the item being played; playNext and playPrevious step from it. It
     * is not range checked when set from outside, so playAt wraps out-of-range values and
     * getCurrentVideo returns an empty entry when it is past the end.
     */
    private int currentPlaybackIndex = 0;
    /**
     * Starts as END so isActive is false until a player has been prepared.
     */
    private PlaybackState currentPlaybackState = PlaybackState.END;

    // Network and streaming
    private Thread streamProcessorThread;

    // Media components
    private PlaybackNotifier playbackNotifier;
    /**
     * play, pause and playAt refresh the notification only while this is true;
     * setNotificationEnabled sets it and hideNotification clears it.
     */
    private boolean notificationsActive = false;
    private MediaPlayer mediaPlayer;

    // Playback settings
    private YouTubeHelper.Quality selectedQuality = YouTubeHelper.Quality.High;
    /**
     * In random mode this picks any index in the queue, which can be the current one again.
     */
    private Random randomGenerator = new Random();
    /**
     * The entry actually being played. It may be the stored copy from videoStore rather than the
     * queue object, and resolver threads compare against it by reference to drop stale results.
     */
    private UltimateVideoEntry activeMediaItem = new UltimateVideoEntry();
    String extraText = "";

    // Playback position received from the UI
    int pausePosition = 0;

    public boolean appInBackground = false;

    // UI and display
    private SurfaceHolder videoSurfaceHolder;
    /**
     * Monitor for the helper thread in setSurfaceHolder; wakeWaiters notifies it when a seek or
     * buffering stall ends.
     */
    private final Object playbackGuard = new Object();

    // Binding interface for activities
    public class PlayerBinder extends Binder {
        /**
         * Returns the running instance, so a bound client calls the public methods directly.
         */
        public UltimateMusicPlayer getService() {
            return UltimateMusicPlayer.this;
        }
    }

    private PlayerBinder serviceBinder = new PlayerBinder();

    /**
     * Binding also registers the receiver, so a client that only binds, without starting the
     * service, still gets intent control.
     */
    @Override
    public IBinder onBind(Intent intent) {
        setupBroadcastListeners();
        return serviceBinder;
    }

    /**
     * Set current queue index
     */
    public void setCurrentIndex(int index) {
        // Only stores the index; nothing plays until playAt runs.
        currentPlaybackIndex = index;
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; the intent is not
     * read here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setupBroadcastListeners();

        // Keep service running
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is released first, then any running download is stopped.
        releasePlayer();

        videoDownloader = VideoDownloader.getInstance(this.getApplicationContext());
        videoDownloader.setRunning(false);
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, so the flag gates the call and is cleared afterwards.
        if (broadcastListenersActive) {
            unregisterReceiver(broadcastReceiver);
            broadcastListenersActive = false;
        }
    }

    // Active state flags
    private boolean broadcastListenersActive = false;
    /**
     * Initialize core components and register the command receiver
     */
    private void setupBroadcastListeners() {
        // Runs on every bind and every start command: the notifier, preferences and store are
        // rebuilt each time, but the flag lets the receiver be registered only once.
        playbackNotifier = new PlaybackNotifier(this);
        appPreferences = new AppPreferences(getApplicationContext());
        videoStore = new VideoStore(getApplicationContext());

        if (!broadcastListenersActive) {
            // Every action below is handled by broadcastReceiver. The service also sends null.rep
            // itself, so resolver threads reach checkConnectionTimeout through this receiver.
            IntentFilter filter = new IntentFilter();

            // Playback control intents
            filter.addAction("anytube.intent.play.next");
            filter.addAction("anytube.intent.play.back");
            filter.addAction("anytube.intent.play.sd");
            filter.addAction("anytube.intent.play.hd");
            filter.addAction("anytube.intent.play.first");
            filter.addAction("anytube.intent.send.pause.play");
            filter.addAction("anytube.intent.send.pause.close");
            filter.addAction("anytube.intent.reset.error");
            filter.addAction("anytube.intent.null.rep");
            filter.addAction("anytube.intent.item.clickplay");
            filter.addAction("anytube.intent.play.this");
            filter.addAction("anytube.intent.video.successed");
            filter.addAction("anytube.intent.send.currenttime");

            // From Android 13, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; older
            // versions register without that flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(broadcastReceiver, filter);
            }
            broadcastListenersActive = true;
        }
    }

    /**
     * Runs on the main thread. Registration happens after setupBroadcastListeners has created the
     * preferences, store and notifier, so every branch can use them.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UltimateMusicPlayer player = UltimateMusicPlayer.this;

            String action = intent.getAction();

            // Progress ticks are stopped before the item changes, so no seekbar update for the old
            // item fires in between.
            if ("anytube.intent.play.next".equals(action)) {
                player.stopProgressUpdates();
                player.playNext();

            } else if ("anytube.intent.play.back".equals(action)) {
                player.stopProgressUpdates();
                player.playPrevious();

            } else if ("anytube.intent.send.currenttime".equals(action)) {
                // Only records the position; the quality switches and the download-success path
                // later seek to it.
                player.pausePosition = intent.getIntExtra("currentTime", 0);

            } else if ("anytube.intent.play.sd".equals(action)) {
                // qualityLocked is set for local files and after a download succeeds, and cleared
                // again by playAt.
                if (player.qualityLocked) {
                    Toast.makeText(player.getApplicationContext(), "Can't change video quality.", Toast.LENGTH_SHORT).show();
                } else {
                    // Acts only in HD mode (1). For example, at 42000 ms in HD it stores 42000,
                    // sets mode 0 and Low quality, and rebuilds the player so getPlaybackUrl picks
                    // the audio URL.
                    if (player.getQualityMode() == 1) {
                        player.pausePosition = intent.getIntExtra("currentTime", 0);
                        player.qualityMode = 0;
                        player.setQualityMode(player.qualityMode);
                        player.setQuality(YouTubeHelper.Quality.Low);
                        player.preparePlayer();
                        player.seekTo(player.pausePosition);
                    } else {
                        Toast.makeText(player.getApplicationContext(), "You are playing Video Quality 360 SD", Toast.LENGTH_SHORT).show();
                    }
                }

            } else if ("anytube.intent.play.hd".equals(action)) {
                if (player.qualityLocked) {
                    Toast.makeText(player.getApplicationContext(), "Can't change video quality.", Toast.LENGTH_SHORT).show();
                } else {
                    // Mirror of the SD branch: acts only in mode 0, switches to mode 1 and High,
                    // and the rebuild then picks the stream URL.
                    if (player.getQualityMode() == 0) {
                        player.pausePosition = intent.getIntExtra("currentTime", 0);
                        player.qualityMode = 1;
                        player.setQualityMode(player.qualityMode);
                        player.setQuality(YouTubeHelper.Quality.High);
                        player.preparePlayer();
                        player.seekTo(player.pausePosition);
                    } else {
                        Toast.makeText(player.getApplicationContext(), "You are playing Video Quality 720 HD", Toast.LENGTH_SHORT).show();
                    }
                }

            } else if ("anytube.intent.item.clickplay".equals(action)) {
                // Replaces the whole queue with the list carried in the intent before playing; the
                // index defaults to 0 when the extra is absent.
                int newIndex = intent.getIntExtra("this.Position", 0);
                player.mediaQueue = intent.getParcelableArrayListExtra("listPlay");
                player.playAt(newIndex);

            } else if ("anytube.intent.play.first".equals(action)) {
                // Sets the index directly and calls playAt(0); on an empty queue playAt only
                // resets the index.
                player.currentPlaybackIndex = 0;
                player.playAt(player.currentPlaybackIndex);

            } else if ("anytube.intent.send.pause.play".equals(action)) {
                player.togglePlayPause();

            } else if ("anytube.intent.reset.error".equals(action)) {
                // isTime is the position to resume at, handed to resetAfterError.
                int position = intent.getIntExtra("isTime", 0);
                player.resetAfterError(position);

            } else if ("anytube.intent.null.rep".equals(action)) {
                // Only checked while a player object exists; the check itself waits five seconds.
                if (player.mediaPlayer != null) {
                    player.checkConnectionTimeout();
                }

            } else if ("anytube.intent.play.this".equals(action)) {
                int index = intent.getIntExtra("this.Position", 0);
                player.playAt(index);

            } else if ("anytube.intent.video.successed".equals(action)) {
                // linkSave becomes the new video URL. If it names an existing file under
                // /TubeVideo/, preparePlayer loads it locally, and quality is then locked as for
                // local items in playAt.
                final String videoUrl = intent.getStringExtra("linkSave");
                player.activeMediaItem.setVideoUrl(videoUrl);
                player.preparePlayer();
                player.seekTo(player.pausePosition);
                player.qualityLocked = true;
            }
        }
    };

    /**
     * Monitor connection timeout
     */
    private void checkConnectionTimeout() {
        // new Handler() binds to the calling thread, here the receiver's main thread. After 5000
        // ms, if the active item still has the same author value as the entry recorded by
        // setLoadingVideo, the UI is told of the network error and the queue moves on. If the user
        // changed items meanwhile, the values differ and nothing happens.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activeMediaItem.getAuthor().equals(getLoadingVideo().getAuthor())) {
                    sendBroadcast(new Intent("anytube.intent.internet.error"));
                    playNext();
                }
            }
        }, 5000);
    }

    /**
     * Shutdown player completely
     */
    public void stopService() {

        // Releases the player before stopSelf; the receiver is unregistered later in onDestroy.
        releasePlayer();
        stopSelf();
    }

    /**
     * Prepare player for new media
     */
    public void reset() {
        // Stops the player, the download and the resolver thread, but leaves the queue, the index
        // and activeMediaItem unchanged.
        releasePlayer();
        videoDownloader = VideoDownloader.getInstance(this.getApplicationContext());
        videoDownloader.setRunning(false);
        if (streamProcessorThread != null) {
            streamProcessorThread.interrupt();
        }
    }

    /**
     * Initialize media player for current video
     */
    private void preparePlayer() {
        // Always starts from scratch: it interrupts any resolver thread, releases the old player
        // and builds a new one. Called from playAt, the quality and download branches of the
        // receiver, resetAfterError, setSurfaceHolder, and from resolver threads once URLs are
        // known.
        if (streamProcessorThread != null) {
            streamProcessorThread.interrupt();
        }

        releasePlayer();

        if (activeMediaItem != null) {
            // An empty author value stops preparation. onError runs with extra 0, which is not
            // MEDIA_ERROR_IO, so the state becomes ERROR and the feedback broadcast goes out.
            if (TextUtils.isEmpty(activeMediaItem.getAuthor())) {
                onError(mediaPlayer, 0, 0);
                Toast.makeText(getApplicationContext(), "Link url is broken. Please, watch another video.", Toast.LENGTH_SHORT).show();
            } else {
                mediaPlayer = new MediaPlayer();

                // IDLE until onPrepared; play and seekTo refuse to act in this state because
                // isActive is false.
                currentPlaybackState = PlaybackState.IDLE;

                // Configure playback mode (repeat or not)
                if (appPreferences.getIsRepeat() == 1 && !appPreferences.getIsRandom()) {
                    // Repeat without random loops inside MediaPlayer. With random on, looping
                    // stays off, so onCompletion runs and replays the item through playAt.
                    mediaPlayer.setLooping(true);
                } else {
                    mediaPlayer.setLooping(false);
                }

                // Set up callback listeners
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnBufferingUpdateListener(this);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnInfoListener(this);
                mediaPlayer.setOnSeekCompleteListener(this);
                mediaPlayer.setOnVideoSizeChangedListener(this);

                // Attaches the surface now if the UI already gave one; otherwise setSurfaceHolder
                // attaches it later.
                if (videoSurfaceHolder != null) {
                    try {
                        mediaPlayer.setDisplay(videoSurfaceHolder);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                try {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                    // Check if current video is a local file
                    String path = activeMediaItem.getVideoUrl();
                    // Local playback needs both the folder marker in the path and an existing
                    // file; a missing file falls through to the network branch.
                    if (path.contains("/TubeVideo/") && isLocalFile(path)) {
                        // Load from local storage
                        mediaPlayer.setDataSource(path);
                        mediaPlayer.prepareAsync();
                    } else {
                        // Stream online content
                        path = getPlaybackUrl();
                        // No URL is known yet for this entry, so resolveVideo fetches it on a
                        // thread and calls preparePlayer again. This new player stays unprepared
                        // meanwhile.
                        if (TextUtils.isEmpty(path)) {
                            resolveVideo(activeMediaItem);
                        } else {
                            mediaPlayer.setDataSource(this, Uri.parse(path));
                            mediaPlayer.prepareAsync();
                        }
                    }

                    // Sent whenever the source step did not throw, so the UI shows loading until
                    // ready.play arrives.
                    sendBroadcast(new Intent("anytube.intent.play.loading"));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Check if path points to a local file
     */
    public boolean isLocalFile(String path) {
        // Only checks existence; File.exists also returns true for a directory.
        File f = new File(path);
        return f.exists();
    }

    /**
     * Get URL for current quality settings
     */
    private String getPlaybackUrl() {
        // Returns an empty string when the entry has no usable URL, which makes preparePlayer
        // resolve it. If the URL for the selected quality is missing, the quality mode picks the
        // fallback and selectedQuality is overwritten to match. For example, mode 1 with Low
        // selected and an empty audio URL takes the stream URL and switches to High.
        String url = "";
        UltimateVideoEntry currentItem = getCurrentVideo();

        if (currentItem != null) {
            url = getUrlForQuality(selectedQuality);
            if (TextUtils.isEmpty(url)) {
                // If requested quality not available, use alternative
                if (getQualityMode() == 1) {
                    // Use the stream URL, or the audio URL if there is none
                    if (TextUtils.isEmpty(currentItem.getStreamUrl()))
                        url = currentItem.getAudioUrl();
                    else
                        url = currentItem.getStreamUrl();

                    selectedQuality = YouTubeHelper.Quality.High;
                    setQuality(YouTubeHelper.Quality.High);
                } else {
                    // Use the audio URL
                    if (TextUtils.isEmpty(currentItem.getStreamUrl()))
                        url = currentItem.getAudioUrl();
                    else
                        url = currentItem.getAudioUrl();

                    // Mode 0 takes the audio URL in either branch and pins quality to Low.
                    selectedQuality = YouTubeHelper.Quality.Low;
                    setQuality(YouTubeHelper.Quality.Low);
                }
            }
        }

        return url;
    }

    /**
     * Get specific URL for the selected quality
     */
    private String getUrlForQuality(YouTubeHelper.Quality requested) {
        // Chooses by the selectedQuality field: High maps to the stream URL, Medium and Low to the
        // audio URL, and anything else leaves the empty string.
        String url = "";
        UltimateVideoEntry currentItem = getCurrentVideo();

        switch (selectedQuality) {
            case High:
                url = currentItem.getStreamUrl();
                break;
            case Medium:
            case Low:
                url = currentItem.getAudioUrl();
                break;
            default:
                break;
        }

        return url;
    }

    /**
     * Fetch streaming URL for video
     */
    private void resolveVideo(final UltimateVideoEntry entry) {
        // Runs the blocking stream lookup off the main thread. The thread is kept in
        // streamProcessorThread so that the next preparePlayer or reset can interrupt it.
        streamProcessorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isSuccess = AndroidUtils.loadVideoStreams(getApplicationContext(), entry);
                // The user may have moved to another item while the lookup ran; comparing by
                // reference drops results for an entry that is no longer active.
                if (entry != activeMediaItem) {
                    return;
                }

                if (isSuccess) {
                    // The field is cleared only if the thread was not interrupted.
                    if (streamProcessorThread != null && !streamProcessorThread.isInterrupted()) {
                        streamProcessorThread = null;
                    }
                    if (getQualityMode() == 1) {
                        // Check if stream URL contains signature
                        if (!entry.getStreamUrl().contains("signature")) {
                            retryLoad(entry);
                        } else {
                            preparePlayer();

                            // Start download if enabled in settings
                            if (appPreferences.getIsDown() == 1) {
                                // With the download preference on, caching of the entry starts
                                // right after the player is rebuilt with a usable URL.
                                videoDownloader = VideoDownloader.getInstance(getApplicationContext());
                                videoDownloader.startCaching(entry);
                            }
                        }
                    } else {
                        // Check if audio URL contains signature
                        if (!entry.getAudioUrl().contains("signature")) {
                            retryLoad(entry);
                        } else {
                            preparePlayer();

                            // Start download if enabled in settings
                            if (appPreferences.getIsDown() == 1) {
                                videoDownloader = VideoDownloader.getInstance(getApplicationContext());
                                videoDownloader.startCaching(entry);
                            }
                        }
                    }
                } else {
                    // Stream loading failed
                    if (streamProcessorThread != null && !streamProcessorThread.isInterrupted()) {
                        streamProcessorThread = null;
                    }

                    // With the network up, a failed lookup is retried through retryLoad. Without a
                    // network, the entry is recorded and null.rep makes the receiver start the
                    // five-second check.
                    boolean isConnected = AndroidUtils.isNetworkConnected(getApplicationContext());
                    if (isConnected) {
                        retryLoad(entry);
                    } else {
                        setLoadingVideo(entry);
                        // Check connection after delay
                        sendBroadcast(new Intent("anytube.intent.null.rep"));
                    }
                }
            }
        });

        streamProcessorThread.start();
    }

    /**
     * Entry whose stream lookup last failed; checkConnectionTimeout compares its author value with
     * the active item. It starts as an empty entry.
     */
    private UltimateVideoEntry loadingVideo = new UltimateVideoEntry();

    /**
     * Get currently loading video
     */
    public UltimateVideoEntry getLoadingVideo(){
        return loadingVideo;
    }

    /**
     * Set currently loading video
     */
    public void setLoadingVideo(UltimateVideoEntry entry){
        loadingVideo = entry;
    }

    /**
     * Counts signature misses across retryLoad calls for one item, and playAt resets it. With the
     * limit of 3, misses one to three retry again, while the fourth raises the count to 4, sends
     * the feedback broadcast and resets it instead of retrying.
     */
    int retryCount = 0;
    /**
     * Reattempt stream loading
     */
    private void retryLoad(final UltimateVideoEntry entry) {
        // Tears down the current player and downloader and blanks both URLs, so the entry is
        // resolved from scratch with the single-attempt loader.
        releasePlayer();
        videoDownloader = VideoDownloader.getInstance(this.getApplicationContext());
        videoDownloader.setRunning(false);
        entry.setStreamUrl("");
        entry.setAudioUrl("");

        streamProcessorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isSuccess = AndroidUtils.loadVideoStreamsOnce(getApplicationContext(), entry);
                if (entry != activeMediaItem) {
                    return;
                }

                if (isSuccess) {
                    if (streamProcessorThread != null && !streamProcessorThread.isInterrupted()) {
                        streamProcessorThread = null;
                    }

                    if (getQualityMode() == 1) {
                        // Check if stream URL contains signature
                        if (!entry.getStreamUrl().contains("signature")) {
                            retryCount++;
                            if (retryCount <= 3) {
                                retryLoad(entry);
                            } else {
                                // Ask for feedback after repeated failures
                                sendBroadcast(new Intent("anytube.intent.feedback"));
                                retryCount = 0;
                            }
                        } else {
                            preparePlayer();

                            // Start download if enabled
                            if (appPreferences.getIsDown() == 1) {
                                videoDownloader = VideoDownloader.getInstance(getApplicationContext());
                                videoDownloader.startCaching(entry);
                            }
                        }
                    } else {
                        // Check if audio URL contains signature
                        if (!entry.getAudioUrl().contains("signature")) {
                            retryCount++;
                            if (retryCount <= 3) {
                                retryLoad(entry);
                            } else {
                                // Ask for feedback after repeated failures
                                sendBroadcast(new Intent("anytube.intent.feedback"));
                                retryCount = 0;
                            }
                        } else {
                            preparePlayer();

                            // Start download if enabled
                            if (appPreferences.getIsDown() == 1) {
                                videoDownloader = VideoDownloader.getInstance(getApplicationContext());
                                videoDownloader.startCaching(entry);
                            }
                        }
                    }
                } else {
                    // Stream loading failed
                    if (streamProcessorThread != null && !streamProcessorThread.isInterrupted()) {
                        streamProcessorThread = null;
                    }
                    // Check connection after delay
                    setLoadingVideo(entry);
                    // Unlike resolveVideo, a failure here goes straight to the timeout check
                    // without testing the network.
                    sendBroadcast(new Intent("anytube.intent.null.rep"));
                }
            }
        });

        streamProcessorThread.start();
    }
    /**
     * Created with the service, so it runs on the main looper. It carries the progress ticks and
     * the posted start and pause calls, and stopProgressUpdates removes all of them.
     */
    private Handler handler = new Handler();
    private boolean progressUpdating = false;
    /**
     * Last known or requested position in ms. notifyReady seeks there after preparation when it is
     * above 0, and playAt sets it to 0 for a new item.
     */
    private int seekPosition = 0;

    /**
     * Schedule playback progress updates
     */
    private void scheduleProgressUpdate() {
        // Each tick reschedules itself only while the state is STARTED or LOADING_MORE and updates
        // are on, so the chain ends once playback leaves those states. The seekbar broadcast
        // carries no extras.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ((getState() == PlaybackState.STARTED || getState() == PlaybackState.LOADING_MORE) && progressUpdating) {
                    seekPosition = getCurrentPosition();
                    scheduleProgressUpdate();
                    sendBroadcast(new Intent("anytube.intent.update.seekbar"));
                    // Keeps broadcasting update.surfaceview on every tick until a surface holder
                    // is set.
                    if (videoSurfaceHolder == null) {
                        sendBroadcast(new Intent("anytube.intent.update.surfaceview"));
                    }
                }
            }
        }, 1000);
    }

    /**
     * Recover from playback error
     */
    private void resetAfterError(int time) {
        // Rebuilds the player for the current item and then requests a seek to time; nothing
        // happens when no player object exists.
        if (mediaPlayer != null && getCurrentVideo() != null) {
            preparePlayer();
            seekTo(time);
        }
    }

    /**
     * Start playback progress updates
     */
    private void startProgressUpdates() {
        // The flag stops a second chain of ticks from starting while one is already running.
        if (!progressUpdating) {
            progressUpdating = true;
            scheduleProgressUpdate();
        }
    }

    /**
     * Stop playback progress updates
     */
    private void stopProgressUpdates() {
        // Removes every pending message on handler, including posted start or pause runnables, not
        // only progress ticks.
        handler.removeCallbacksAndMessages(null);
        progressUpdating = false;
    }

    /**
     * Start playback
     */
    public boolean play() {

        // The screen-on broadcast goes out even when play fails. start is posted to the handler
        // while the state is set to STARTED at once, so isPlaying can still be false right after a
        // true return.
        sendBroadcast(new Intent("anytube.intent.screen.on"));

        boolean success = false;

        // Returns false in IDLE, END and ERROR, that is before onPrepared, after a release, or
        // after an error.
        if (mediaPlayer != null && isActive()) {
            if (!mediaPlayer.isPlaying()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mediaPlayer.start();
                        sendBroadcast(new Intent("anytube.intent.reload.control"));
                    }
                });
            }
            currentPlaybackState = PlaybackState.STARTED;
            startProgressUpdates();

            if (notificationsActive) {
                updateNotification();
            }

            success = true;
        }

        return success;
    }

    /**
     * Pause playback
     */
    public boolean pause() {
        // The screen-off broadcast and stopping the ticks happen even when nothing is paused; only
        // STARTED or LOADING_MORE move to PAUSED.
        sendBroadcast(new Intent("anytube.intent.screen.off"));

        stopProgressUpdates();

        boolean success = false;

        if (currentPlaybackState == PlaybackState.STARTED
                || currentPlaybackState == PlaybackState.LOADING_MORE) {

            if (mediaPlayer != null) {
                currentPlaybackState = PlaybackState.PAUSED;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mediaPlayer.pause();
                        sendBroadcast(new Intent("anytube.intent.reload.control"));
                    }
                });

                if (notificationsActive) {
                    updateNotification();
                }

                success = true;
            }
        }

        return success;
    }

    /**
     * Toggle playback state
     */
    public void togglePlayPause() {
        // Chooses by MediaPlayer.isPlaying rather than by the tracked state, so a start still
        // waiting on the handler counts as not playing.
        if (mediaPlayer != null && isActive()) {
            if (mediaPlayer.isPlaying()) {
                pause();
            } else {
                play();
            }
        }
    }

    /**
     * Release player resources
     */
    public void releasePlayer() {
        // With no player it only stops the ticks and leaves the state unchanged; otherwise the
        // player is released and the state becomes END.
        stopProgressUpdates();

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            currentPlaybackState = PlaybackState.END;
        }
    }

    /**
     * Seek to position
     */
    public void seekTo(final int position) {
        // Ignored unless isActive. The seek runs on a new thread that sets LOADING_MORE and stops
        // the ticks; onSeekComplete later sets STARTED, restarts the ticks and wakes the waiter in
        // setSurfaceHolder.
        if (mediaPlayer != null && isActive()) {
            seekPosition = position;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    currentPlaybackState = PlaybackState.LOADING_MORE;
                    stopProgressUpdates();
                    mediaPlayer.seekTo(position);
                }
            }).start();
        }
    }

    /**
     * Get video duration in milliseconds
     */
    public int getDuration() {
        // Returns -1 when there is no player or it is not in a prepared state, for example in IDLE
        // right after preparePlayer.
        int duration = -1;

        if (mediaPlayer != null) {
            if (currentPlaybackState == PlaybackState.PAUSED
                    || currentPlaybackState == PlaybackState.PREPARED
                    || currentPlaybackState == PlaybackState.STARTED
                    || currentPlaybackState == PlaybackState.LOADING_MORE) {
                duration = mediaPlayer.getDuration();
            }
        }

        return duration;
    }

    /**
     * Get current playback position
     */
    public int getCurrentPosition() {
        // Returns 0 outside PAUSED, STARTED and LOADING_MORE; PREPARED is excluded here, although
        // getDuration accepts it.
        int position = 0;

        if (mediaPlayer != null && (currentPlaybackState == PlaybackState.PAUSED || currentPlaybackState == PlaybackState.STARTED || currentPlaybackState == PlaybackState.LOADING_MORE)) {
            position = mediaPlayer.getCurrentPosition();
        }

        return position;
    }
    private boolean qualityLocked = false;
    public boolean isQualityLocked(){
        return qualityLocked;
    }

    int attempts = 0;

    /**
     * Play media item at specified position
     */
    public void playAt(int position) {
        // Each call starts a fresh item: the counters and the quality lock are cleared and any
        // caching is stopped. The resolver thread reference is dropped without interrupting it;
        // its results are still discarded by the activeMediaItem check inside the thread.
        attempts = 0;
        qualityLocked = false;
        retryCount = 0;
        videoDownloader = VideoDownloader.getInstance(this.getApplicationContext());
        videoDownloader.setRunning(false);
        if (streamProcessorThread != null && !streamProcessorThread.isInterrupted()) {
            streamProcessorThread = null;
        }

        // Out-of-range positions wrap. With 5 items, 6 goes to 0 and -1 goes to 4, and 5, which
        // playNext produces after the last item, also restarts at 0. On an empty queue, position 0
        // only resets the index.
        if (position > mediaQueue.size()) {
            currentPlaybackIndex = 0;
            playAt(currentPlaybackIndex);
        } else if (position < 0) {
            currentPlaybackIndex = mediaQueue.size() - 1;
            playAt(currentPlaybackIndex);
        } else if (position == mediaQueue.size()) {
            setCurrentIndex(0);
            if (position > 0) {
                playAt(0);
            }
        } else {
            activeMediaItem = mediaQueue.get(position);
            currentPlaybackIndex = position;

            // Check if video is downloaded
            if (videoStore.existsByYoutubeId(activeMediaItem.getAuthor())) {
                // A stored copy of the entry replaces the queue item, so its video URL can point
                // to a downloaded file.
                activeMediaItem = videoStore.getByYoutubeId(activeMediaItem.getAuthor());
            }

            stopProgressUpdates();
            seekPosition = 0;
            // IDLE before preparePlayer, so isActive rejects play and seek until onPrepared.
            currentPlaybackState = PlaybackState.IDLE;

            preparePlayer();

            // Update UI with video info
            final Intent infoIntent = new Intent("anytube.intent.send.infovideo");
            // name_video is filled from getVideoId and youtubeId from getAuthor.
            infoIntent.putExtra("name_video", activeMediaItem.getVideoId());
            infoIntent.putExtra("position", position);
            infoIntent.putExtra("youtubeId", activeMediaItem.getAuthor());
            sendBroadcast(infoIntent);

            // If playing local file, lock quality and update UI
            if (activeMediaItem.getVideoUrl().contains("/TubeVideo/")) {
                // Local files are treated as fully buffered: mode 1, seekbar and buffer at 100,
                // and quality locked.
                setQualityMode(1);

                final Intent progressIntent = new Intent("anytube.intent.seekbar.update");
                progressIntent.putExtra("percen", 100);
                sendBroadcast(progressIntent);

                final Intent bufferIntent = new Intent("anytube.intent.buffer.update");
                bufferIntent.putExtra("percen", 100);
                sendBroadcast(bufferIntent);

                qualityLocked = true;
            }

            if (notificationsActive) {
                updateNotification();
            }
        }
    }

    /**
     * Play next track
     */
    public void playNext() {
        // Random mode picks any index, the current one included; otherwise it takes the next
        // index, which playAt wraps to 0 after the last item. Does nothing on a null or empty
        // queue.
        if (mediaQueue != null && mediaQueue.size() > 0) {
            if (appPreferences.getIsRandom()) {
                currentPlaybackIndex = randomGenerator.nextInt(mediaQueue.size());
                playAt(currentPlaybackIndex);
            } else {
                playAt(currentPlaybackIndex + 1);
            }
        }
    }

    /**
     * Play previous track
     */
    public void playPrevious() {
        // Going back from index 0 gives -1, which playAt turns into the last index.
        if (mediaQueue != null && mediaQueue.size() > 0) {
            if (appPreferences.getIsRandom()) {
                currentPlaybackIndex = randomGenerator.nextInt(mediaQueue.size());
                playAt(currentPlaybackIndex);
            } else {
                playAt(currentPlaybackIndex - 1);
            }
        }
    }

    /**
     * Set current playlist
     */
    public void setPlaylist(List<UltimateVideoEntry> playlist, int position) {
        // Stores the list and index without playing. The list object itself is kept, so later
        // changes made by the caller show up here.
        this.mediaQueue = playlist;
        this.currentPlaybackIndex = position;
    }

    /**
     * Get current media item
     */
    public UltimateVideoEntry getCurrentVideo() {
        // Never returns null: it returns a new empty entry when the queue is empty or the index is
        // past its end, and otherwise activeMediaItem, possibly the stored copy, rather than the
        // queue element.
        UltimateVideoEntry result = new UltimateVideoEntry();

        if (mediaQueue != null && mediaQueue.size() > 0 && currentPlaybackIndex < mediaQueue.size()) {
            result = activeMediaItem;
        }

        return result;
    }

    /**
     * Get current playback state
     */
    public PlaybackState getState() {
        return currentPlaybackState;
    }

    /**
     * Check if player is active
     */
    public boolean isActive() {
        return currentPlaybackState == PlaybackState.PAUSED
                || currentPlaybackState == PlaybackState.PREPARED
                || currentPlaybackState == PlaybackState.STARTED
                || currentPlaybackState == PlaybackState.LOADING_MORE;
    }

    /**
     * Get the current surface holder
     */
    public SurfaceHolder getSurfaceHolder() {
        return videoSurfaceHolder;
    }

    /**
     * Connect player to UI surface
     */
    public boolean setSurfaceHolder(SurfaceHolder surfaceHolder) {
        // The holder is stored first, so a later preparePlayer attaches it even when no player
        // exists and false is returned.
        videoSurfaceHolder = surfaceHolder;
        boolean result = false;

        if (mediaPlayer != null) {
            // During a seek or buffering stall, the display is attached from a helper thread. That
            // thread waits on playbackGuard until onSeekComplete or buffering end changes the
            // state and calls wakeWaiters; an interrupt ends the wait early.
            if (currentPlaybackState == PlaybackState.LOADING_MORE) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (playbackGuard) {
                            sendBroadcast(new Intent("anytube.intent.play.loading"));
                            try {
                                while (currentPlaybackState == PlaybackState.LOADING_MORE) {
                                    playbackGuard.wait();
                                }
                            } catch (InterruptedException e) {

                            }

                            mediaPlayer.setDisplay(videoSurfaceHolder);
                        }
                    }
                }).start();
            } else {
                mediaPlayer.setDisplay(videoSurfaceHolder);

                if (videoSurfaceHolder != null) {
                    Surface surface = videoSurfaceHolder.getSurface();

                    // A holder whose surface is missing or not valid causes a full rebuild of the
                    // player.
                    if (surface == null || !surface.isValid()) {
                        preparePlayer();
                    }
                }
            }

            result = true;
        }

        return result;
    }

    /**
     * Media playback completed callback
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Repeat mode replays the same index through playAt; otherwise the UI gets play.complete
        // and playNext advances. MediaPlayer does not call this while looping, so the repeat
        // branch here covers random mode with repeat on.
        currentPlaybackState = PlaybackState.STARTED;

        // Check repeat mode
        if (appPreferences.getIsRepeat() == 1) {
            playAt(currentPlaybackIndex);
        } else {
            // Play next track
            sendBroadcast(new Intent("anytube.intent.play.complete"));
            playNext();
        }
    }

    /**
     * Media playback error callback
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // after it. An IO error on an entry saved in videoStore deletes its file, and any other
        // error sends the feedback broadcast.
        currentPlaybackState = PlaybackState.ERROR;
        stopProgressUpdates();

        if (extra == MediaPlayer.MEDIA_ERROR_IO && videoStore.isSaved(getCurrentVideo().getAuthor())) {
            AndroidUtils.deleteFile(getCurrentVideo().getVideoUrl());
        } else {
            sendBroadcast(new Intent("anytube.intent.feedback"));
        }

        return true;
    }

    /**
     * Notify UI when playback is ready
     */
    private void notifyReady() {
        // A stored seekPosition above 0 is applied directly on the player, bypassing the state
        // check in seekTo.
        sendBroadcast(new Intent("anytube.intent.ready.play"));

        if (seekPosition > 0) {
            mediaPlayer.seekTo(seekPosition);
        }
    }

    /**
     * Video size changed callback
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Second route to notifyReady: when onPrepared saw a video height of 0, the ready
        // broadcast waits until a size is reported while the state is still PREPARED.
        if (currentPlaybackState == PlaybackState.PREPARED) {
            notifyReady();
        }
    }

    /**
     * Media preparation completed callback
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Does not start playback; a later play call does. Ready is announced here only if the
        // video height is already known.
        currentPlaybackState = PlaybackState.PREPARED;

        if (mediaPlayer.getVideoHeight() > 0) {
            notifyReady();
        }

    }

    /**
     * Buffering update callback
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Values of 0 and 100 are not forwarded; playAt sends 100 itself for local files.
        if (percent > 0 && percent < 100) {
            final Intent intent = new Intent("anytube.intent.buffer.update");
            intent.putExtra("percen", percent);
            sendBroadcast(intent);
        }
    }

    /**
     * Wake up any threads waiting on playbackGuard
     */
    private void wakeWaiters() {
        // notifyAll needs the monitor held. Taking it on a new thread keeps the callback from
        // blocking while the waiter holds playbackGuard during setDisplay.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (playbackGuard) {
                    playbackGuard.notifyAll();
                }
            }
        }).start();
    }

    /**
     * Seek operation complete callback
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Sets STARTED after every completed seek, including the one from notifyReady, and
        // restarts the ticks.
        sendBroadcast(new Intent("anytube.intent.ready.play"));
        currentPlaybackState = PlaybackState.STARTED;
        startProgressUpdates();
        wakeWaiters();
    }

    /**
     * Media info callback
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // A buffering start maps to LOADING_MORE and a buffering end to STARTED plus wakeWaiters;
        // true is returned for every info code.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            sendBroadcast(new Intent("anytube.intent.play.loading"));
            currentPlaybackState = PlaybackState.LOADING_MORE;
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            sendBroadcast(new Intent("anytube.intent.ready.play"));
            currentPlaybackState = PlaybackState.STARTED;
            wakeWaiters();
        }

        return true;
    }

    /**
     * Set current quality
     */
    public void setQuality(YouTubeHelper.Quality quality) {
        // Only changes the field; the new quality takes effect at the next preparePlayer.
        if (this.selectedQuality != quality) {
            this.selectedQuality = quality;
        }
    }
    /**
     * Quality mode: 0 for SD, 1 for HD
     */
    private int qualityMode = 1;
    /**
     * Get quality mode
     */
    public int getQualityMode() {
        return qualityMode;
    }
    /**
     * Set quality mode
     */
    public void setQualityMode(int quality) {
        qualityMode = quality;
    }
    /**
     * Set notification visibility
     */
    public void setNotificationEnabled(boolean enabled) {
        notificationsActive = enabled;
    }
    /**
     * Hide playback notification
     */
    public void hideNotification() {
        // Cancels the shown notification and stops later refreshes from play, pause and playAt.
        playbackNotifier.cancel();
        setNotificationEnabled(false);
    }

    /**
     * Update playback notification display
     */
    public void updateNotification() {
        // The flag passed to the notifier is true only while the state is STARTED or LOADING_MORE.
        if (notificationsActive) {
            if (getState() != UltimateMusicPlayer.PlaybackState.STARTED && getState() != UltimateMusicPlayer.PlaybackState.LOADING_MORE) {
                playbackNotifier.showPlaybackNotification(getCurrentVideo(), false);
            } else {
                playbackNotifier.showPlaybackNotification(getCurrentVideo(), true);
            }
        }
    }

    /**
     * Asks MediaPlayer directly rather than reading currentPlaybackState.
     */
    public boolean isPlaying() {
        if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
            return false;
        }
        return true;
    }

}
