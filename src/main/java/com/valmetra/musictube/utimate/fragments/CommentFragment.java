/*
 * Shows the comments of one video under a header with a write box, and lets the user post a new
 * comment. initViews creates the helpers, builds the list, registers the receiver and sets
 * started, and only then does loading work. loadComments fetches a first page in a BackgroundTask;
 * when that page is full, a footer appears and scrolling to the bottom calls loadMoreComments to
 * append more. Posting requires a connected account. Otherwise a dialog requests sign-in and the
 * login-success broadcast resumes the post. A successful post broadcasts an action that this
 * fragment's own receiver answers with a delayed reload.
 */
package com.valmetra.musictube.utimate.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valmetra.musictube.ultimate.R;
import com.valmetra.musictube.utimate.AppPreferences;
import com.valmetra.musictube.utimate.UltimateVideoEntry;
import com.valmetra.musictube.utimate.auth.AuthConstants;
import com.valmetra.musictube.utimate.auth.YouTubeDataHelper;
import com.valmetra.musictube.utimate.adapters.CommentListAdapter;
import com.valmetra.musictube.utimate.model.YoutubeComment;
import com.valmetra.musictube.utimate.utils.AndroidUtils;
import com.valmetra.musictube.utimate.utils.BackgroundTask;
import com.valmetra.musictube.utimate.youtube.helper.YouTubeHelper;

import java.util.ArrayList;

public class CommentFragment extends BaseListFragment implements View.OnClickListener, AbsListView.OnScrollListener {

    private ListView         listView;
    private View             headerView;
    private View             footerView;

    private YouTubeDataHelper youTubeDataHelper;
    private TextView         noDataView;
    private YouTubeHelper    youtubeHelper;
    private CommentListAdapter  adapter;
    private AppPreferences         settings;
    private Button sendButton;

    private BackgroundTask              loadTask;
    /**
     * started is false until initViews finishes, and loadComments and reloadComments return early
     * while it is false.
     */
    private boolean                     started      = false;
    /**
     * Updated on every scroll callback and read when scrolling stops, to decide whether to page.
     */
    private boolean                     atBottom     = false;
    /**
     * True only after a page load completes; loadMoreComments clears it first so that one idle
     * event starts at most one request.
     */
    private boolean                     hasMoreData  = false;

    ArrayList<YoutubeComment>           comments;
    private String                      videoId      = "";
    private EditText                    messageEditText;
    private InputMethodManager          inputMethodManager;

    @Override
    protected void initViews(View rootView) {
        youtubeHelper = new YouTubeHelper(activity);
        settings = new AppPreferences(activity);

        if (youTubeDataHelper == null)
            youTubeDataHelper = new YouTubeDataHelper(activity);

        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        comments = new ArrayList<>();
        initListView(rootView);
        registerReceivers();
        started = true;
        // Runs last, since loadComments needs started, the progress bar, the adapter and the list
        // built above.
        loadComments();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.layout_comment_fragment;
    }

    public void setVideoId(String videoId) {
        // The same id is ignored, so repeated reload-info broadcasts for one video do not refetch.
        if(!this.videoId.equals(videoId)){
            this.videoId = videoId;
            loadComments();
        }
    }

    /**
     * Listens for the reload-info action to switch videos, the login and cancel actions to
     * continue or drop a pending post, and the add-comment success action to refresh after
     * posting.
     */
    private void registerReceivers() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("anytube.intent.removed.bookmark");
        filter.addAction("anytube.intent.reload.info.root");
        filter.addAction(AuthConstants.loginSuccessAction);
        filter.addAction("anytube.intent.add.comment.success");
        filter.addAction("anytube.intent.canceel.signin.account");
        // On API 33 and later the receiver is not exported, so only this app's broadcasts reach
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getActivity().registerReceiver(refreshReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            getActivity().registerReceiver(refreshReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The exception from unregistering a receiver that was never registered is only printed.
        try {
            getActivity().unregisterReceiver(refreshReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ProgressBar progress;
    private void initListView(View rootView) {
        listView = (ListView) rootView.findViewById(R.id.lvComment);
        // The header must be added here, before resetAdapter first calls setAdapter, because a
        // ListView only wraps its adapter for headers when one is present at that time.
        addHeader();
        progress = (ProgressBar) rootView.findViewById(R.id.progressBar);
        progress.setVisibility(View.VISIBLE);
        // The adapter is not attached here; resetAdapter attaches it at the start of each load.
        adapter = new CommentListAdapter(activity);
        listView.setOnScrollListener(this);
        noDataView = (TextView) rootView.findViewById(R.id.tvNodata);
        noDataView.setText("");
    }

    /**
     * Adding the footer before setAdapter and removing it right after makes the ListView wrap the
     * adapter for footers, so addFooter can later add one after data arrives.
     */
    private void resetAdapter() {
        if(progress.getVisibility() == View.GONE)
            progress.setVisibility(View.VISIBLE);
        noDataView.setText("");
        addFooter();
        comments = new ArrayList<YoutubeComment>();
        if (adapter != null) {
            adapter.setComments(comments);
            listView.setAdapter(adapter);
        }
        removeFooter();
    }

    public void loadComments() {
        comments = new ArrayList<YoutubeComment>();
        // Returns without loading before initViews has run, or when the id is null or three
        // characters or fewer.
        if (!started || videoId == null || videoId.length() <= 3)
            return;

        progress.setVisibility(View.VISIBLE);

        if (loadTask != null)
            loadTask.cancel();

        // Clears the previous video's comments from the screen before the fetch, so old rows are
        // not shown under the new id.
        resetAdapter();

        loadTask = new BackgroundTask(activity) {

            @Override
            protected void doInBackground() {
                comments = youtubeHelper.fetchVideoComments(videoId , settings.getYoutubeApiKey());
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                adapter.setComments(comments);
                // Set back to true after every first page; loadMoreComments clears it again if the
                // list is short.
                hasMoreData = true;

                if (comments.size() > 0)
                    noDataView.setText("");
                else
                    noDataView.setText("No data");

                // a full page of 50 results was returned, more comments may follow
                if (comments.size() >= (50 - 1))
                    addFooter();

                progress.setVisibility(View.GONE);
            }
        };
        loadTask.start();
    }

    /**
     * Refetches the current video's first page without clearing the list or checking the id, so
     * the old rows stay visible until the new result replaces them.
     */
    public void reloadComments() {
        comments = new ArrayList<YoutubeComment>();
        if (!started)
            return;

        if (loadTask != null)
            loadTask.cancel();

        loadTask = new BackgroundTask(activity) {

            @Override
            protected void doInBackground() {
                comments = youtubeHelper.fetchVideoComments(videoId , settings.getYoutubeApiKey());
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                progress.setVisibility(View.GONE);
                adapter.setComments(comments);
                hasMoreData = true;

                if (comments.size() > 0)
                    noDataView.setText("");
                else
                    noDataView.setText("No data");

                // a full page of 50 results was returned, more comments may follow
                if (comments.size() >= (50 - 1))
                    addFooter();
            }
        };
        loadTask.start();
    }

    /**
     * hasMoreData is cleared first, so repeated idle-scroll events cannot start a second page
     * while this one loads. onPostExecute sets it back to true after a full page.
     */
    public void loadMoreComments() {
        this.hasMoreData = false;
        if (!started || youtubeHelper == null)
            return;

        // With fewer than 49 rows, e.g. 30, the first page was not full, so the footer goes and no
        // request is made.
        if ((50 - 1) > this.adapter.getCount()) {
            this.removeFooter();
            return;
        }

        if (this.loadTask != null)
            this.loadTask.cancel();

        this.loadTask = new BackgroundTask(activity) {
            private ArrayList<YoutubeComment> loaded = new ArrayList<YoutubeComment>();

            @Override
            protected void doInBackground() {
                loaded = youtubeHelper.loadMoreComments();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                adapter.addComments(loaded);
                // A full batch of 49 or more keeps paging enabled; a batch of 20 disables it and
                // removes the footer.
                hasMoreData = (50 - 1) <= loaded.size();
                if ((50 - 1) > loaded.size())
                    removeFooter();
            }
        };
        this.loadTask.start();
    }

    public void addHeader() {
        //set write comment section view
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        headerView = inflater.inflate(R.layout.header_comment_fragment, null, false);
        // The header is the list's first row, so positions and totalItemCount reported by the list
        // count it.
        listView.addHeaderView(headerView);
        sendButton = (Button)headerView.findViewById(R.id.btSend);
        sendButton.setOnClickListener(this);
        messageEditText = (EditText)headerView.findViewById(R.id.editTextComment);
        messageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false lets the EditText handle every editor action its default way.
                return false;
            }
        });

    }

    /**
     * Makes addFooter and removeFooter idempotent, so repeated calls never add a second footer or
     * remove a missing one.
     */
    private boolean footerAdded = false;
    @SuppressLint("InflateParams")
    public void addFooter() {
        if(!footerAdded){
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each add inflates a fresh footer view, and removeFooter removes that same instance.
            footerView = inflater.inflate(R.layout.layout_load_more, null, false);
            listView.addFooterView(footerView);
            footerAdded = true;
        }
    }

    public void removeFooter() {
        if(footerAdded) {
            listView.removeFooterView(footerView);
            footerAdded = false;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The totals include the header and footer rows, e.g. first visible 10 plus 8 visible
        // against 18 total marks the bottom.
        if ((firstVisibleItem + visibleItemCount) == totalItemCount)
            this.atBottom = true;
        else
            this.atBottom = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (!this.atBottom)
            return;
        // Paging starts only when the list comes to rest at the bottom and the last load returned
        // a full page.
        if (scrollState == SCROLL_STATE_IDLE && this.hasMoreData)
            loadMoreComments();
    }

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("anytube.intent.removed.bookmark")) {
                // nothing to do for this action
            } else if (action.equals("anytube.intent.reload.info.root")) {
                UltimateVideoEntry entry = intent.getParcelableExtra("videoObject");
                // The new id is taken from the entry's getAuthor() value and goes through
                // setVideoId, so an unchanged id does not reload.
                setVideoId(entry.getAuthor());
            } else if (action.equals(AuthConstants.loginSuccessAction)) {
                // A login completing for some other reason does not post; only a sign-in started
                // from this fragment's dialog sets signingIn.
                if(signingIn){
                    postComment();
                }
            } else if (action.equals("anytube.intent.canceel.signin.account")) {
                signingIn = false;
            } else if (action.equals("anytube.intent.add.comment.success")) {
                // The progress bar shows while reloadAfterDelay waits and refetches.
                progress.setVisibility(View.VISIBLE);
                reloadAfterDelay();
            }
        }
    };

    /**
     * Set while a sign-in requested by this fragment or a post is pending; onClick will not start
     * another post while it is true, and the post's onPostExecute clears it.
     */
    private boolean signingIn = false;
    @Override
    public void onClick(View v) {
        if(TextUtils.isEmpty(messageEditText.getText().toString())){
            AndroidUtils.showToast(activity, "Please write a comment!");
        }else{
            // An empty comment only shows a toast. A connected account posts at once, and
            // otherwise the sign-in dialog opens and the post waits for the login broadcast.
            if(settings.isConnected()){
                if(!signingIn){
                    postComment();
                }
            }else{
                showSignInDialog();
            }
        }
    }

    public void showSignInDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The dialog cannot be dismissed with back, so the user must choose; yes marks a pending
        // post and asks for sign-in, and no drops it.
        builder.setTitle("Notification").setMessage("Please signin google account!").setCancelable(false)
                .setPositiveButton(getActivity().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        signingIn = true;
                        activity.sendBroadcast(new Intent("anytube.intent.signin.account"));
                    }
                }).setNegativeButton(getActivity().getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        signingIn = false;
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void postComment(){
        // Set before the task starts, so a second click or a late login broadcast cannot start a
        // second post.
        signingIn = true;
        hideKeyboard();
        noDataView.setText("");
        messageEditText.setHint(activity.getResources().getString(R.string.hint_comment));
        messageEditText.clearFocus();
        progress.setVisibility(View.VISIBLE);
        // The text is read here, on the UI thread, before onPostExecute clears the field.
        final String message = messageEditText.getText().toString();
        new BackgroundTask(activity) {

            boolean added = false;
            @Override
            protected void doInBackground() {
                added = youTubeDataHelper.postComment(videoId, message);
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                signingIn = false;
                messageEditText.setText("");
                progress.setVisibility(View.GONE);
                if(added){
                    // This broadcast reaches this fragment's own receiver, which shows progress
                    // and reloads the comments after a delay.
                    activity.sendBroadcast(new Intent("anytube.intent.add.comment.success"));
                    AndroidUtils.showToast(activity, "Add comment successed");
                }else{
                    AndroidUtils.showToast(activity, "Add comment failed");
                }
            }

        }.start();
    }

    public void reloadAfterDelay() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The one-second pause runs on a plain thread, and reloadComments is then
                    // called from that thread; an interrupt skips the reload.
                    Thread.sleep(1000);
                    reloadComments();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void hideKeyboard() {
        try {
            if (inputMethodManager != null && inputMethodManager.isActive()) {
                // getCurrentFocus() can return null when nothing has focus; the resulting
                // exception is swallowed and the keyboard stays as it is.
                inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) { }
    }

}
