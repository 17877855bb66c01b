package com.privilia.android.chinahiking;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alibaba.fastjson.JSON;
import com.privilia.android.chinahiking.bean.ResponseBean;
import com.privilia.android.chinahiking.bean.ReviewBean;
import com.privilia.android.chinahiking.bean.SharedRouteBean;
import com.google.android.material.snackbar.Snackbar;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * This class implements the review list view of a shared route.
 * At the beginning, it displays the reviews stored in the local database,
 * then downloads the reviews made after the last local one from the cloud
 * and stores them into the local database.
 * <p>
 * Functions:
 * 1)displays all reviews for this shared route.
 * 2)let user enter a review. The nickname only needs to be set once.
 * */

public class RouteReviewActivity extends AppCompatActivity
        implements View.OnClickListener {
    private static final String mTAG = "ChinaHiking";

    private long groupId;
    private long routeId;
    Context context;
    private String deviceId;
    String nickname;
    private int reviewCount;
    private long lastReviewTime;
    private EditText reviewInput;
    private ListView reviewList;
    private boolean uploading;    // uploading a review to cloud
    private ArrayList<ReviewBean> reviews;
    private ReviewListAdapter reviewAdapter;
    private CloudClient reviewClient;
    private TrackDatabase reviewDao;
    private ConnectivityManager connectivityManager;
    private SharedRouteBean route;
    private ReviewBean pendingReview = null;
    private final Handler handler = new ReviewHandler(this);


    // constructor function
    public RouteReviewActivity() {
        lastReviewTime = 0;
        uploading = false;
    }

    /***************************************************************************
     * The following part implements the communication with the cloud
     **************************************************************************/

    // Static handler holding only a weak reference to the activity
    private static class ReviewHandler extends Handler {
        private final WeakReference activity;

        public ReviewHandler(RouteReviewActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            RouteReviewActivity theActivity = (RouteReviewActivity) activity.get();
            if (theActivity != null) {
                theActivity.dispatchMessage(message);
            } else {
                Log.e(mTAG, "RouteReview: WeakReference is GCed====");
            }
        }
    }

    /**
     * Dispatch messages from the cloud interface to the proper handler.
     */
    private void dispatchMessage(Message message) {
        switch (message.what) {
            case 87: // reviews downloaded
                handleDownloadResult(message);
                break;

            case 86: // review uploaded
                handleUploadResult(message);
                break;

            case 199: // network error
                showError(R.string.network_error);
                break;

            case 198: // response parsing error
                showError(R.string.error_parsing_response);
                break;

            default:
                Log.v(mTAG, "Unhandled message: " + message.what);
        }
    }

    /**
     * Process the message sent from the server
     * which contains the review uploading result.
     */
    private void handleUploadResult(Message message) {
        Log.d(mTAG, "RouteReview:uploadReview returned---");
        uploading = false;

        ResponseBean rb = (ResponseBean) message.obj;
        if (rb.getErrorCode() == 0) {
            if (pendingReview != null) {
                reviews.add(pendingReview);
                reviewAdapter.notifyDataSetChanged();
                reviewList.setSelection(reviews.size() - 1);
            }
            reviewInput.setText("");
            // Update review count in SharedRouteTable
            reviewDao.updateReviews(routeId, reviewCount);
        } else {
            Log.e(mTAG, "Upload review Error:" + rb.getMessage());
            route.setReviews(--reviewCount);
            ((TextView) findViewById(R.id.tvReviews)).setText(String.valueOf(reviewCount));
            showError(R.string.upload_review_error);
        }
    }

    /**
     * Process the message sent from the server
     * which contains downloaded reviews of this route.
     */
    private void handleDownloadResult(Message message) {
        Log.d(mTAG, "RouteReview:downloadReviews returned---");

        ResponseBean rb = (ResponseBean) message.obj;
        if (rb.getErrorCode() == 0) {
            // parse Json array to review objects and save them into local database
            List<ReviewBean> reviews = JSON.parseArray(rb.getMessage(), ReviewBean.class);
            for (ReviewBean r : reviews) {
                // If database is open, store the reviews downloaded from cloud
                if (reviewDao != null && reviewDao.isDatabaseOpen()) {
                    reviewDao.saveReview(routeId, r.getAid(), r.getMyName(), r.getReview(), r.getMakeTime());
                }
            }
            displayReviews();
        } else {
            Log.e(mTAG, "Download route review Error:" + rb.getMessage());
        }
    }

    /**
     * show error message when communication with server failed.
     */
    private void showError(int errorMessageId) {
        String error = getString(errorMessageId);
        Snackbar.make(findViewById(R.id.container), error, Snackbar.LENGTH_SHORT).show();
    }

    /***************************************************************************
     * The following part handle the review list and post new review
     **************************************************************************/

    /**
     * Format the distance with one decimal place
     */
    private String formatDistance(float distance) {
        DecimalFormat formatter = new DecimalFormat("##0.0");
        return formatter.format(distance);
    }

    /**
     * Call cloudClient to download the reviews of this route
     */
    private void fetchReviews(long routeId, long lastReviewTime) {
        if (HikingUtils.isNetworkConnected(connectivityManager)) {
            reviewClient.downloadSharedRouteReviews(routeId, lastReviewTime);
        } else {
            showError(R.string.network_error);
        }

    }

    //Method to refresh the content of the list view
    private void displayReviews() {
        // fetch all reviews of this route from the local database
        Log.d(mTAG, "RouteReview:display ReviewList.");
        reviews = reviewDao.getReviews(routeId);
        Log.d(mTAG, "RouteReview:Review number=" + reviews.size());

        // get the last record's time stamp
        if (reviews.size() == 0) {
            lastReviewTime = 0;
            Log.d(mTAG, "RouteReview:No Review.");
        } else {
            lastReviewTime = reviews.get(reviews.size() - 1).getMakeTime();
        }

        reviewAdapter = new ReviewListAdapter(context, reviews);

        reviewList.setAdapter(reviewAdapter);
    }

    /**
     * Call cloudClient to upload a review to the cloud
     */
    private void submitReview(String content) {
        if (HikingUtils.isNetworkConnected(connectivityManager)) {
            uploading = true;
            pendingReview = new ReviewBean(routeId, deviceId, nickname, content, System.currentTimeMillis());
            reviewClient.uploadGroupRouteReview(pendingReview);
            // Increase the route's review count
            route.setReviews(++reviewCount);
            ((TextView) findViewById(R.id.tvReviews)).setText(String.valueOf(reviewCount));
        } else {
            showError(R.string.network_error);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivSend:
                if (uploading) return;
                String reviewContents = HikingUtils.sanitize(reviewInput.getText().toString());
                if ("".equals(reviewContents)) return;
                if (!"".equals(nickname)) { //nickname has been set
                    submitReview(reviewContents);
                } else { // Set nickname
                    final EditText etNickname = new EditText(context);
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.nickname_title)
                            .setView(etNickname)
                            .setPositiveButton(R.string.confirm, new NicknameSaveListener(this, etNickname))
                            .setNegativeButton(R.string.cancel, null)
                            .create()
                            .show();
                }
                break;

            default:
                break;
        }
    }

    public void onDestroy() {
        super.onDestroy();
        Log.d(mTAG, "RPA3: onDestroy---");
        MyApplication.currentRouteStarred = false;

        // Remove pending messages
        handler.removeMessages(87);
        handler.removeMessages(86);
        if (reviewDao != null)
            reviewDao.closeDatabase();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(mTAG, "RoutePhoto:onActivityResult---");
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_OK);
                finish();
                break;

            default:
                break;
        }
        return true;
    }

    public void onBackPressed() {
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(context);
    }

    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(context);
        Log.d(mTAG, "RPA3:onResume-----");
    }

    // this is where you should do everything to establish an activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(mTAG, "RouteReview: onCreate---");
        setContentView(R.layout.activity_route_review);
        // Color the status bar on Lollipop and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        context = this;

        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Create the instance to upload and download reviews
        reviewClient = new CloudClient(this);
        reviewClient.setHandler(handler);

        reviewInput = (EditText) findViewById(R.id.etReview);
        reviewList = (ListView) findViewById(R.id.lvReview);

        findViewById(R.id.ivSend).setOnClickListener(this);

        // shared route information passed through the application
        route = MyApplication.currentSharedRoute;
        groupId = route.getSgid();
        routeId = route.getSrid();

        ((TextView) findViewById(R.id.tvNickname)).setText(route.getMyName());
        ((TextView) findViewById(R.id.tvRouteName)).setText(route.getRouteName());

        String startTime = HikingUtils.formatTimestamp(route.getBeginTime(), 16);
        ((TextView) findViewById(R.id.tvBeginDate)).setText(startTime.substring(0, 10));
        ((TextView) findViewById(R.id.tvBeginTime)).setText(startTime.substring(11, 16));
        ((TextView) findViewById(R.id.tvDurationInfo)).setText(HikingUtils.formatElapsed(route.getDuration()));
        ((TextView) findViewById(R.id.tvDistanceInfo)).setText(
                String.format(getString(R.string.distanceInfo), formatDistance(route.getDistance() / 1000f)));

        // show the photo information
        if (route.getPhotos() == 0) {
            findViewById(R.id.tvPhotoHint).setVisibility(View.GONE);
            findViewById(R.id.tvPhotoInfo).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.tvPhotoInfo)).setText(String.valueOf(route.getPhotos()));
        }

        if (MyApplication.currentRouteStarred) {
            ((ImageView) findViewById(R.id.ivStar)).setBackgroundResource(R.drawable.redstar_128);
        } else {
            ((ImageView) findViewById(R.id.ivStar)).setBackgroundResource(R.drawable.graystar_128);
        }

        // show review information
        if (route.getStars() != 0) {
            ((TextView) findViewById(R.id.tvStars)).setText(String.valueOf(route.getStars()));
        }

        reviewCount = route.getReviews();
        if (reviewCount != 0) {
            ((TextView) findViewById(R.id.tvReviews)).setText(String.valueOf(reviewCount));
        }

        // Get local device id and the nickname used by the current device
        deviceId = HikingUtils.getDeviceId(this);
        nickname = HikingUtils.getDefaultPrefString(this, "pref_nickname_by_aid", "");

        reviewDao = new TrackDatabase(this);
        reviewDao.open(); // open reviewDao

        // display local SQlite reviews at first
        displayReviews();
        fetchReviews(routeId, lastReviewTime);
    }
}
