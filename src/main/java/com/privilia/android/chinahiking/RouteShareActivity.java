/*
 * Takes a recorded route through uploading and sharing. The author name is checked, the first
 * point is reverse-geocoded for country, province and city, and selected photos are compressed and
 * uploaded one at a time to Qiniu. Route points, markers and photos then go up through
 * CloudClient. Each network step answers with a message that ActivityMessageHandler passes to
 * dispatchMessage, which starts the next step in the order token, photos, route data, share
 * options. Opening with a positive routeSrid extra skips uploading and offers only web, global or
 * group sharing.
 */
package com.privilia.android.chinahiking;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.privilia.android.chinahiking.bean.GroupBean;
import com.privilia.android.chinahiking.bean.LatLngBean;
import com.privilia.android.chinahiking.bean.MyRouteBean;
import com.privilia.android.chinahiking.bean.PhotoBean;
import com.privilia.android.chinahiking.bean.ResponseBean;
import com.privilia.android.chinahiking.bean.SharedRouteBean;
import com.privilia.android.chinahiking.group.GroupActivity;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.umeng.analytics.MobclickAgent;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

/**
 *
 * Upload route info, photos to cloud server and share to others.
 */
public class RouteShareActivity extends AppCompatActivity implements
        View.OnClickListener, RadioGroup.OnCheckedChangeListener,
        CompoundButton.OnCheckedChangeListener,
        GeocodeSearch.OnGeocodeSearchListener
{
    /**
     * Opened in onCreate and closed in onDestroy, so the upload steps check isDatabaseOpen before
     * using it while messages are still arriving.
     */
    TrackDatabase routeDb;
    private InterstitialAdHelper adHelper;
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView maxPhotosText;
    private CheckBox selectPhotosCheckbox;
    private LinearLayout chooseGroupLayout;
    private Spinner groupSpinner;
    private Button uploadButton, selectPhotosButton, groupButton, shareButton;
    /**
     * Filled in prepareRouteUpload only when photos are selected, then passed as the route's photo
     * list in uploadRouteData.
     */
    private ArrayList<PhotoBean> photos;
    ArrayList<GroupBean> groups;
    private MyRouteBean myRoute = null;
    /**
     * Index of the next photo in photos; uploadNextPhoto increments it before sending, so it
     * counts photos already started.
     */
    private int uploadedCount = 0;
    /**
     * Set in prepareRouteUpload; uploadNextPhoto switches to the route data once uploadedCount
     * reaches it.
     */
    private int totalPhotos = 0;
    private UploadManager uploadManager;
    private UploadOptions uploadOptions;
    private String uploadToken;
    /**
     * Mirrors the photo checkbox; only when true does prepareRouteUpload query and upload photos.
     */
    private boolean photosSelected;
    private String deviceAid;
    /**
     * Built in prepareRouteUpload and completed with points, markers and photos in
     * uploadRouteData.
     */
    private SharedRouteBean sharedRoute;
    private Context context;
    private Resources resources;
    private ContentResolver contentResolver;
    private ConnectivityManager connectivityManager;
    private CloudClient uploader;
    private String nickname;
    private String countryCode;
    /**
     * Server id of the route: taken from the intent extra in share-only mode, otherwise parsed
     * from the upload reply; every share call sends it.
     */
    private long routeSrid;
    private long beginTime, endTime, routeLid;
    /**
     * Receives CloudClient replies and upload-step messages on the main thread.
     */
    final Handler messageHandler = new ActivityMessageHandler(this);

    /**
     * Set by the radio group to 0 for web, 1 for global and 2 for group; -1 until a choice is
     * made, which makes the share button only show a hint.
     */
    private int shareChoice = -1;
    long groupId = -1;      //The group to share the route with, -1 if none

    private GeocodeSearch geocodeSearch;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_share);
        Log.d("ChinaHiking", "RSA onCreate()---");
        // setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        context = this;
        resources = getResources();
        connectivityManager = (ConnectivityManager) getSystemService(context.CONNECTIVITY_SERVICE);
        contentResolver = context.getContentResolver();
        routeDb = new TrackDatabase(this);
        routeDb.open();

        deviceAid = HikingUtils.getDeviceId(this);
        nickname = HikingUtils.getDefaultPrefString(this, "pref_nickname_by_aid", "").trim();
        // A saved nickname hides the name field; validateAuthorName saves one the first time it is
        // typed.
        if(nickname.length() > 0) {
            findViewById(R.id.tlMyName).setVisibility(View.GONE);
        }

        // CloudClient replies come back as messages on messageHandler.
        uploader = new CloudClient(context);
        uploader.setHandler(messageHandler);

        geocodeSearch = new GeocodeSearch(this);
        geocodeSearch.setOnGeocodeSearchListener(this);

        progressBar = findViewById(R.id.progressBar);
        progressText = findViewById(R.id.tvProgress);
        selectPhotosCheckbox = findViewById(R.id.cbxSelectPhotos);
        maxPhotosText = findViewById(R.id.tvMaxPhotos);
        chooseGroupLayout = findViewById(R.id.llChooseGroup);
        groupSpinner = findViewById(R.id.spGroup);
        uploadButton = findViewById(R.id.btnUpload);
        selectPhotosButton = findViewById(R.id.btnSelectPhotos);
        groupButton = findViewById(R.id.btnGroup);
        shareButton = findViewById(R.id.btnShare);

        selectPhotosCheckbox.setOnCheckedChangeListener(this);
        groupButton.setVisibility(View.GONE);
        shareButton.setEnabled(false);
        uploadButton.setOnClickListener(this);
        selectPhotosButton.setOnClickListener(this);
        groupButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        ((RadioGroup)findViewById(R.id.rgShare)).setOnCheckedChangeListener(this);
        selectPhotosCheckbox.setText(getString(R.string.hint_select_photos_for_public, ""));
        maxPhotosText.setText(getString(R.string.hint_max_photos, 40));

        // A positive srid means the route is already on the server, so only the share controls
        // stay visible.
        routeSrid = getIntent().getLongExtra("com.privilia.android.chinahiking.routeSrid", 0);
        if(routeSrid > 0) {
            findViewById(R.id.tlMyName).setVisibility(View.GONE);
            findViewById(R.id.llUpload).setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            chooseGroupLayout.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            findViewById(R.id.rgShare).setVisibility(View.GONE);
            findViewById(R.id.llGroupAndShare).setVisibility(View.GONE);
            myRoute = MyApplication.currentRoute;
            // Without a current route, setup returns here, before the group spinner and ad helper
            // are created.
            if (null == myRoute) {
                showStatus("Please return to choose a route for sharing");
                return;
            }
            beginTime = myRoute.getBeginTime();
            endTime = myRoute.getEndTime();
            routeLid = myRoute.getLid();

            // photoCounts[1] becomes the count shown on the checkbox and the value checked against
            // the 40-photo limit; a photoCounts[0] below 1 hides the photo controls.
            int[] photoCounts = HikingUtils.countFilteredPhotos(contentResolver, routeDb, beginTime, endTime);
            uploadButton.setEnabled(true);  //route can be uploaded independently
            MyApplication.uploadCount = photoCounts[1];
            updateSelectionLimit();
            if(photoCounts[0] < 1) {
                photosSelected = false;
                selectPhotosCheckbox.setVisibility(View.GONE);
                selectPhotosButton.setVisibility(View.GONE);
            }
            else {
                photosSelected = true;
                selectPhotosCheckbox.setChecked(true);
                selectPhotosCheckbox.setText(getString(R.string.hint_select_photos_for_public,
                        String.valueOf(MyApplication.uploadCount)));
                selectPhotosButton.setEnabled(true);
                // This runs after updateSelectionLimit, so equal counts leave upload disabled
                // whatever the limit check set.
                if(photoCounts[0] == photoCounts[1]) uploadButton.setEnabled(false);
            }
        }

        populateGroupSpinner();

        adHelper = null;
        // The ad helper is made only for installs HikingUtils reports as old and unpaid, and
        // onPause shows it when the screen is finishing.
        if(HikingUtils.isOldUnpaidInstall(this)) {
            adHelper = new InterstitialAdHelper(this, 0.7);
        }
    }

    /**
     * Holds the activity weakly so queued messages don't keep a destroyed activity alive; messages
     * arriving after it is collected are only logged.
     */
    private static class ActivityMessageHandler extends Handler {
        private final WeakReference activityRef;
        public ActivityMessageHandler(RouteShareActivity activity) {
            activityRef = new WeakReference(activity);
        }
        @Override
        public void handleMessage(Message message) {
            RouteShareActivity activity = (RouteShareActivity)activityRef.get();
            if(activity != null) {
                activity.dispatchMessage(message);
            } else {
                Log.e("ChinaHiking", "RSA: WeakReference is GCed====");
            }
        }
    };
    /**
     * Each code starts the next step: 83 starts photo uploads, each 91 sends the next photo, and
     * after the last one the route data goes up and 82 reports the result; 85 reports a share. On
     * 199 the share button is re-enabled, because the share methods disable it while a request is
     * pending.
     */
    private void dispatchMessage(Message msg) {
        switch(msg.what) {
            case 83:    //upload token received
                initUploadManager();
                break;
            case 91:    //photo uploaded
                uploadNextPhoto();
                break;
            case 89:    //photo upload failed
                showStatus(getString(R.string.qiniu_upload_file_failed));
                resetProgressBar();
                break;
            case 85:    //route shared
                onShareResult(msg);
                break;
            case 82:    //route uploaded
                onUploadResult(msg);
                break;
            case 198:   //response could not be parsed
                showStatus(getString(R.string.error_parsing_response));
                break;
            case 199:   //request failed
                Snackbar.make(findViewById(R.id.container),
                        "Uploading failed. Please connect to Internet", Snackbar.LENGTH_SHORT).show();
                shareButton.setEnabled(true);
                resetProgressBar();
                break;
            default:
                Log.v("ChinaHiking","Unhandled message: " + msg.what);
                break;
        }
    }

    //Show a descriptive text in progress text view
    private void showStatus(String s) {
        progressText.setText(s);
    }

    //Upload progress
    synchronized void updateProgress(double percent) {
    }

    //Route shared
    private void onShareResult(Message msg) {
        Snackbar snackbar;
        ResponseBean responseBean = (ResponseBean)msg.obj;
        if(responseBean.getErrorCode() == 0) {
            String log = "Succeed to Share a route.";
            if(responseBean.getRecordsNumber() != 1) {
                log = "The route has been shared to this group.";
            }
            Log.d("ChinaHiking", log);
            snackbar = Snackbar.make(findViewById(R.id.container), R.string.ok, Snackbar.LENGTH_SHORT);
        } else {
            Log.e("ChinaHiking","Share route Error:" + responseBean.getMessage());
            snackbar = Snackbar.make(findViewById(R.id.container), responseBean.getMessage(),
                    Snackbar.LENGTH_SHORT);
        }
        snackbar.show();
        findViewById(R.id.btnShare).setEnabled(true);
    }

    //Report an analytics event
    private void logEvent(String event) {
        MobclickAgent.onEvent(context, event);
    }

    //Route info uploaded
    private void onUploadResult(Message msg) {
        ResponseBean responseBean = (ResponseBean)msg.obj;
        if(responseBean.getErrorCode() == 0) {
            try {
                routeSrid = Long.valueOf(responseBean.getMessage());
                if(MyApplication.currentRoute != null) {
                    MyApplication.currentRoute.setSrid(routeSrid);
                }
                if(routeDb != null  && routeDb.isDatabaseOpen()) {
                    routeDb.updateRouteSrid(routeLid, routeSrid);
                }
            } catch (Exception e) {
                Log.e("ChinaHiking","responseBean.getMessage() should be a LONG", e);
                return;
            }
            showStatus(getString(R.string.succeed_to_upload));
            uploadButton.setEnabled(false);
            findViewById(R.id.rgShare).setVisibility(View.VISIBLE);
            chooseGroupLayout.setVisibility(View.GONE);
            findViewById(R.id.llGroupAndShare).setVisibility(View.VISIBLE);
            shareButton.setEnabled(false);
        } else {
            Log.e("ChinaHiking","Upload route Error:" + responseBean.getMessage());
            showStatus(getString(R.string.error_to_upload));
        }
        resetProgressBar();
    }

    /**
     * More than 40 selected photos shows the limit hint and disables upload; for example 41
     * disables it and 40 enables it.
     */
    private void updateSelectionLimit() {
        boolean allowed = MyApplication.uploadCount <= 40;
        maxPhotosText.setVisibility(allowed?View.GONE:View.VISIBLE);
        uploadButton.setEnabled(allowed);
    }
    //Reset progress bar to 100%
    private void resetProgressBar() {
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgress(100);
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch(buttonView.getId()){
            case R.id.cbxSelectPhotos:
                photosSelected = isChecked;
                selectPhotosButton.setEnabled(photosSelected);
                if(isChecked) updateSelectionLimit();
                else uploadButton.setEnabled(true);
                break;
        }
    }

    /**
     * Group and global sharing go through the server, while web sharing only hands a link to the
     * system chooser.
     */
    private void onShareButtonClicked() {
        if(shareChoice == 0) shareWebPage();
        else if(shareChoice == 2) shareToGroup();
        else if(shareChoice == 1) shareGlobal();
        else {
            Snackbar.make(findViewById(R.id.container), "No action for such choice.", Snackbar.LENGTH_SHORT).show();
        }
    }

    private void shareWebPage() {
        logEvent("Share_webPage");
        // The link is the route's share URL plus the device language, for example "&l=en" for
        // English.
        String host = HikingUtils.buildShareUrl(routeSrid) + "&l=" + Locale.getDefault().getLanguage();
        String subject = context.getString(R.string.share_my_route);
        Log.d("ChinaHiking", "----Share route  Link: " + host);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, host);
        context.startActivity(Intent.createChooser(intent, subject));
    }

    private void shareGlobal() {
        HikingUtils.setDefaultPrefBoolean(context, "pref_global_tracks_allowed", true);

        if(HikingUtils.isNetworkConnected(connectivityManager)) {
            logEvent("Share_global");
            findViewById(R.id.btnShare).setEnabled(false);
            HikingUtils.setDefaultPrefBoolean(context, "pref_global_tracks_allowed", true);
            // Global sharing uses the group share call with 0 as the group id.
            uploader.shareRouteWithGroup(routeSrid, 0);
        } else {
            Snackbar.make(findViewById(R.id.container), R.string.connect_to_interent, Snackbar.LENGTH_SHORT).show();
        }
    }

    //Share the route with the chosen group
    private void shareToGroup() {
        // groupId stays -1 until a group is chosen, so the user is asked to pick one first.
        if(groupId < 0) {
            Snackbar.make(findViewById(R.id.container),
                    R.string.select_group_hint, Snackbar.LENGTH_SHORT).show();
        } else if(HikingUtils.isNetworkConnected(connectivityManager)) {
            logEvent("Share_group");
            // Stays disabled until onShareResult or a 199 message turns it back on, so the request
            // can't be sent twice.
            findViewById(R.id.btnShare).setEnabled(false);
            uploader.shareRouteWithGroup(routeSrid, groupId);
        } else {
            Snackbar.make(findViewById(R.id.container), R.string.connect_to_interent, Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View view) {
        int requestCode = 0;
        Intent intent = null;
        switch(view.getId()) {
            case R.id.btnUpload:
                // Upload starts only once there is an author name; the bar spins until
                // resetProgressBar fills it.
                if(validateAuthorName()) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setIndeterminate(true);
                    progressText.setVisibility(View.VISIBLE);
                    logEvent("Upload_route");
                    requestRegeocode();
                }
                break;
            case R.id.btnShare:
                onShareButtonClicked();
                break;
            case R.id.btnSelectPhotos:
                requestCode = 194;
                intent = new Intent(this, SelectPhotosActivity.class);
                break;
            case R.id.btnGroup:
                // start group management activity
                requestCode = 193;
                intent = new Intent(this, GroupActivity.class);
                break;
        }
        // Only the photo and group buttons set an intent, and onActivityResult matches their
        // request codes.
        if(intent != null) startActivityForResult(intent, requestCode);
    }
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any radio choice enables sharing; only group sharing shows the spinner and the group
        // management button.
        shareButton.setEnabled(true);
        switch(checkedId) {
            case R.id.rbWebShare:
                shareChoice = 0;
                chooseGroupLayout.setVisibility(View.GONE);
                groupButton.setVisibility(View.GONE);
                break;
            case R.id.rbGroupShare:
                shareChoice = 2;
                chooseGroupLayout.setVisibility(View.VISIBLE);
                groupButton.setVisibility(View.VISIBLE);
                break;
            case R.id.rbGlobalShare:
                shareChoice = 1;
                chooseGroupLayout.setVisibility(View.GONE);
                groupButton.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    private void populateGroupSpinner() {
        //Load the groups of this device into the spinner
        groups = routeDb.getGroups(deviceAid, false);
        ArrayList<String> groupNames = new ArrayList();
        for(GroupBean group : groups) {
            groupNames.add(group.getGroupName());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item, groupNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        groupSpinner.setAdapter(adapter);
        groupSpinner.setOnItemSelectedListener(new GroupSpinnerListener(this));
        if(groupNames.size() > 0) groupSpinner.setSelection(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("ChinaHiking", "RSA:onActivityResult---");
        switch(requestCode) {
            case 193:     //group management closed
                populateGroupSpinner();
                break;
            case 194:     //photos selected
                // Re-reads MyApplication.uploadCount and applies the 40-photo limit again.
                selectPhotosCheckbox.setText(getString(R.string.hint_select_photos_for_public,
                        String.valueOf(MyApplication.uploadCount)));
                updateSelectionLimit();
                break;
            default:
                break;
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            Log.d("ChinaHiking", "RouteShare:home pressed---");
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if(routeDb != null) routeDb.closeDatabase();
        super.onDestroy();
    }

    @Override
    public void onStop () {
        super.onStop();
        Log.d("ChinaHiking", "RSA:onStop---");
        // Pending share results are dropped once the activity is stopped, so they do not update a
        // hidden screen. Photo-done and route-uploaded messages are kept so the upload chain goes on.
        messageHandler.removeMessages(85);
        messageHandler.removeMessages(90);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The ad appears only when the screen is really closing, not on every pause.
        if(isFinishing() && null != adHelper) {
            Log.d("ChinaHiking", "display Interstitial Ad-----");
            adHelper.show();
        }
    }

    /* Init Qiniu file upload manager */
    public void initUploadManager() {
        Configuration config = new Configuration.Builder()
                .zone(FixedZone.zone0)
                .build();
        uploadManager = new UploadManager(config);
        uploadOptions = new UploadOptions(null, null, false,
                new QiniuProgressHandler(this), null);
        uploadToken = uploader.getSessionId();
        uploadedCount = 0;
        uploadNextPhoto();
    }

    /**
     * Sends one photo per call, and message 91 triggers the next call. Photos the DB already marks
     * as uploaded are skipped by recursing at once. With 3 photos, calls send indexes 0, 1 and 2,
     * and the fourth call uploads the route data. A closed DB ends the chain without sending any
     * message.
     */
    private void uploadNextPhoto() {
        if(uploadedCount >= totalPhotos)  {
            uploadRouteData();  //photos uploaded, upload route data
            return;
        }
        // The status counts from 1, so index 0 of 3 shows as photo 1 of 3.
        showStatus(String.format(resources.getString(R.string.uploading_photo),
                (uploadedCount+1), totalPhotos));
        PhotoBean photo = photos.get(uploadedCount++);
        long lastModifiedMillis = photo.getTakeTime();
        double photoLatitude = photo.getLatitude();
        double photoLongitude = photo.getLongitude();
        String file = photo.getPath();
        Log.d("ChinaHiking", "Photo file:" + file);
        if(routeDb == null  || !routeDb.isDatabaseOpen()) {
            Log.e("ChinaHiking", "RSA: DB closed when upload next photo---");
            return;
        }
        if(routeDb.isPhotoUploaded(file)) {
            uploadNextPhoto();
        } else {
            File compressed;
            try {
                //Compress the photo into the chinaRoutes/compressed folder before uploading
                Compressor compressor = new Compressor(this);
                compressor.setQuality(80);
                compressor.setMaxWidth(1920);
                compressor.setMaxHeight(1280);
                compressor.setDestinationDirectoryPath(Environment.getExternalStorageDirectory().toString() +
                        File.separator + "chinaRoutes" + File.separator + "compressed");
                compressed = compressor.compressToFile(new File(file));
                Log.d("ChinaHiking", "After compressed:" + compressed.length());
            } catch (IOException e) {
                Log.e("ChinaHiking", "IOException when compressing photo to upload", e);
                logEvent("Exception_compressor");
                compressed = new File(file);
            }

            // The key has the form <device id>/<take time in milliseconds>.
            String key = deviceAid + "/" + Long.toString(lastModifiedMillis);
            // PhotoUploadCallback gets the original path, not the compressed one, plus the photo's
            // location and time.
            uploadManager.put(compressed, key, uploadToken,
                    new PhotoUploadCallback(this, file, photoLatitude, photoLongitude, lastModifiedMillis),
                    uploadOptions);
        }
    }

    /**
     * Builds the SharedRouteBean from myRoute and the address that geocoding stored on the current
     * route. If photos are selected and found, they are matched to track locations, counted, and a
     * Qiniu token is fetched; the route data then waits for the last photo. Otherwise the route
     * data goes up at once.
     */
    public void prepareRouteUpload() {
        if(null == myRoute) return;
        showStatus(resources.getString(R.string.route_uploading));

        sharedRoute = new SharedRouteBean(0, 0, deviceAid, nickname,
                myRoute.getRouteName(), myRoute.getRouteDesc(),
                myRoute.getRouteType(), beginTime, endTime, myRoute.getDuration(),
                myRoute.getDistance(), myRoute.getAverageSpeed(), myRoute.getMaxSpeed(), 0, 0,
                0, 0, 0, MyApplication.currentRoute.getCountry(),
                MyApplication.currentRoute.getProvince(), MyApplication.currentRoute.getCity());
        //Upload photos selected only
        if(photosSelected) {
            photos = HikingUtils.queryFilteredPhotos(contentResolver, routeDb, beginTime, endTime);
            if(photos != null && photos.size() > 0) {
                routeDb.matchPhotoLocations(beginTime, endTime, photos);
                totalPhotos = photos.size();
                Log.d("ChinaHiking","photo numbers:" + totalPhotos);
                sharedRoute.setPhotos(totalPhotos);
                //First upload photos to cloud then upload route data later
                uploader.fetchQiniuToken();
                return;
            }
        }
        uploadRouteData();
    }

    /**
     * Called directly or after the last photo. Points come back compressed using the route's speed
     * threshold. An empty string ends the upload with the no-points status; otherwise points,
     * markers and photos are attached and sent, and dispatchMessage handles the result as 82.
     */
    private void uploadRouteData() {
        if(routeDb == null  || !routeDb.isDatabaseOpen()) {
            Log.e("ChinaHiking", "RSA: DB closed when upload route info---");
            return;
        }
        showStatus(resources.getString(R.string.route_uploading));
        final int pruneThreshold = myRoute.getSpeedThreshold();
        String pointsJson = routeDb.getCompressedPointsJson(beginTime, endTime, pruneThreshold);
        if("".equals(pointsJson)) {
            showStatus(resources.getString(R.string.noPointsInRoute));
            resetProgressBar();
        } else {
            sharedRoute.setPoints(pointsJson);
            sharedRoute.setMarkerList(routeDb.getMarkersByTime(beginTime, endTime));
            sharedRoute.setPhotoList(photos);
            uploader.uploadRouteToShare(sharedRoute);
        }
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int errorCode) {
        String s;
        if (errorCode == 1000) {
            RegeocodeAddress rgcAddress = result.getRegeocodeAddress();
            if (rgcAddress != null) {
                MyApplication.currentRoute.setCountry(rgcAddress.getCountry());
                MyApplication.currentRoute.setProvince(rgcAddress.getProvince());
                MyApplication.currentRoute.setCity(rgcAddress.getCity());
                s = "Regeocode:" + rgcAddress.getCountry()
                        + ":" + rgcAddress.getProvince() + ":" + rgcAddress.getCity();
            } else {
                showStatus("没有解析到地址。");
                s = "Regeocode: 没有解析到地址。";
            }
        } else {
            showStatus("地址解析失败:" + errorCode);
            s = "Regeocode: 地址解析失败:" + errorCode;
        }
        Log.d("ChinaHiking", s);
        prepareRouteUpload();
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int errorCode) {
        Log.d("ChinaHiking", "Geocode:" + errorCode);
        if(1000 != errorCode) showStatus("GeoCode result:" + errorCode);
    }


    //Search address for first point
    private void requestRegeocode() {
        countryCode = Locale.getDefault().getCountry();
        LatLngBean first = routeDb.getFirstPoint(beginTime, endTime);
        if(first.getLatitude() < -500) {
            prepareRouteUpload();
        } else {
            showStatus("地址编码中...");
            Log.d("ChinaHiking", "Regeocoding...");
            RegeocodeQuery query = new RegeocodeQuery(
                    new LatLonPoint(first.getLatitude(), first.getLongitude()), 200.0f, "autonavi");
            geocodeSearch.getFromLocationAsyn(query);
        }
    }

    /**
     * With no saved nickname, a typed name is required and is saved to preferences; blank input
     * shows a hint and blocks the upload.
     */
    private boolean validateAuthorName() {
        if(nickname.length() < 1) {
            String input = ((TextInputEditText)findViewById(R.id.tetMyName))
                    .getText().toString().trim();
            if(input.length() < 1) {
                Snackbar.make(findViewById(R.id.container),
                        "Please input your name as the route's author.", Snackbar.LENGTH_SHORT).show();
                return false;
            }
            nickname = input;
            HikingUtils.setDefaultPrefString(this, "pref_nickname_by_aid", nickname);
        }
        return true;
    }
}
