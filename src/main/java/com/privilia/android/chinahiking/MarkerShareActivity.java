/*
 * Lets the user pick one of this device's groups and send the collected markers to it. onCreate
 * reads the groups from the local track database into a spinner, onClick checks markers, group and
 * network before asking CloudClient to send, and CloudClient's reply comes back as a Message on
 * ShareHandler, which passes it to dispatchMessage on the main thread. The share button and
 * progress bar show whether a request is in flight: sending disables the button and spins the bar,
 * and any reply re-enables the button.
 */
package com.privilia.android.chinahiking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.privilia.android.chinahiking.bean.GroupBean;
import com.privilia.android.chinahiking.bean.ResponseBean;
import com.google.android.material.snackbar.Snackbar;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Sends the markers kept in MyApplication.markers to one of the groups this device belongs to.
 */
public class MarkerShareActivity extends AppCompatActivity implements View.OnClickListener {

    ArrayList<GroupBean> groups;
    /**
     * -1 means no group chosen yet; onClick refuses to send while it is negative.
     */
    long selectedGroupId = -1;
    Button shareButton;
    ProgressBar progressBar;

    private Context context;
    private ConnectivityManager connectivityManager;
    private CloudClient markerSender;
    private String deviceId;
    /**
     * Created along with the activity on the main thread, so messages from CloudClient are handled
     * there.
     */
    private final Handler handler = new ShareHandler(this);

    private static class ShareHandler extends Handler {
        /**
         * A weak reference lets the activity be collected while a reply is still queued; such late
         * messages are then only logged.
         */
        private final WeakReference activityRef;

        ShareHandler(MarkerShareActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MarkerShareActivity activity = (MarkerShareActivity) activityRef.get();
            if (activity != null) {
                activity.dispatchMessage(msg);
            } else {
                Log.e("ChinaHiking", "MSA: WeakReference is GCed====");
            }
        }
    }

    private void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 93:    // markers shared
                onShareResult((ResponseBean) msg.obj);
                break;
            // Both 198 and 199 end the request, so the button is re-enabled as well as the error
            // being shown.
            case 198:
                showSnackbar(getString(R.string.error_parsing_response));
                resetProgress();
                break;
            case 199:
                showSnackbar(getString(R.string.network_error));
                resetProgress();
                break;
            default:
                Log.v("ChinaHiking", "Unhandled message: " + msg.what);
                break;
        }
    }

    private void onShareResult(ResponseBean responseBean) {
        resetProgress();
        // An error code of 0 means success; any other code shows the server's message text.
        if (responseBean.getErrorCode() == 0) {
            progressBar.setProgress(100);
            logEvent("Share_markers_group");
            showSnackbar(getString(R.string.ok));
        } else {
            Log.e("ChinaHiking", "Share markers Error:" + responseBean.getMessage());
            showSnackbar(responseBean.getMessage());
        }
    }

    private void resetProgress() {
        // The bar stays visible but stops spinning; on success it is then filled to 100.
        progressBar.setIndeterminate(false);
        shareButton.setEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marker_share);

        // The translucent flag is cleared and system-bar drawing enabled because setStatusBarColor
        // has no effect otherwise; these calls exist only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        context = this;
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        deviceId = HikingUtils.getDeviceId(this);
        markerSender = new CloudClient(this);
        markerSender.setHandler(handler);

        shareButton = (Button) findViewById(R.id.btnShare);
        shareButton.setOnClickListener(this);
        // Stays disabled until other code enables it, such as resetProgress after a reply.
        shareButton.setEnabled(false);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.tvMarkerCount)).setText(
                getString(R.string.markers_to_share, MyApplication.markers.size()));

        TrackDatabase groupStore = new TrackDatabase(this);
        groupStore.open();
        // The database is opened only for this read and closed straight after.
        groups = groupStore.getGroups(deviceId, false);
        groupStore.closeDatabase();

        // Names are added in the order of groups, so a spinner position indexes the matching
        // GroupBean.
        ArrayList<String> groupNames = new ArrayList<>();
        for (GroupBean group : groups) {
            groupNames.add(group.getGroupName());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item, groupNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner groupSpinner = (Spinner) findViewById(R.id.spGroup);
        groupSpinner.setAdapter(adapter);
        groupSpinner.setOnItemSelectedListener(new MarkerShareGroupSelectListener(this));
        // With no groups the spinner is empty, so the user is told a group is needed.
        if (groupNames.size() < 1) {
            showSnackbar(getString(R.string.select_group_hint));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.btnShare) return;
        // Checks run in this order: markers present, group chosen, network up; only when all pass
        // is a request sent.
        if (MyApplication.markers.size() < 1) {
            showSnackbar(getString(R.string.select_markers_first));
        } else if (selectedGroupId < 0) {
            showSnackbar(getString(R.string.select_group_hint));
        } else if (HikingUtils.isNetworkConnected(connectivityManager)) {
            shareButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
            // The nickname defaults to empty when it was never set.
            String nickname = HikingUtils.getDefaultPrefString(context, "pref_nickname_by_aid", "");
            markerSender.shareMarkersToGroup(selectedGroupId, deviceId, nickname);
        } else {
            showSnackbar(getString(R.string.connect_to_interent));
        }
    }

    private void showSnackbar(String text) {
        Snackbar.make(findViewById(R.id.container), text, Snackbar.LENGTH_SHORT).show();
    }

    private void logEvent(String event) {
        MobclickAgent.onEvent(context, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(context);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(context);
    }
}
