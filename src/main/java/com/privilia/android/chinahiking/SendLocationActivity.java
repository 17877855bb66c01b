/*
 * Reads the starting position from the launching intent and shows its time and accuracy in the
 * hint, and registers PositionReceiver for the local position-display broadcast. Starting a live
 * broadcast checks the trial deadline and the network, then sends a start request through
 * CloudClient. The reply comes back on BroadcastHandler, which passes it to dispatchMessage for
 * cases 98, 198 and 199. A successful reply stores the begin time, a counter, the broadcast id and
 * the watch page in preferences and shares the page. A stored begin time above 10000 puts the
 * screen in its live state when it opens again, and every failure re-enables the button so the
 * user can retry.
 */
package com.privilia.android.chinahiking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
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
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.privilia.android.chinahiking.bean.ResponseBean;
import com.google.android.material.snackbar.Snackbar;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

/**
 * Shows the current position as the location service reports it, shares it as text, and starts
 * a live broadcast of the position on the cloud server. The location service uploads the
 * positions while the broadcast's begin time is stored.
 */
public class SendLocationActivity extends AppCompatActivity implements View.OnClickListener {

    Context context;
    Location location;
    /**
     * 0 means no position yet; both the hint and the send button test it against 0.
     */
    long locationTime;
    float latitude;
    float longitude;
    int accuracy;
    /**
     * Tracks the lifecycle: set to true in onPause and to false in onResume.
     */
    boolean paused;
    TextView hintText;
    String successText;
    String unit;

    private Button liveButton;
    /**
     * Replies to its requests arrive on handler, set in onCreate.
     */
    private CloudClient broadcaster;
    private ConnectivityManager connectivityManager;
    private PositionReceiver positionReceiver;
    private String deviceId;
    /**
     * Built in startLiveBroadcast and written to preferences only when the server accepts it; kept
     * in a field because the reply arrives later.
     */
    private String encryptedId;
    private long beginTime;
    /**
     * Receives CloudClient replies on the main thread through BroadcastHandler.
     */
    private final Handler handler = new BroadcastHandler(this);

    /**
     * Holds the activity weakly so queued replies do not keep a closed screen alive; a reply that
     * arrives after the activity is collected is logged and dropped.
     */
    private static class BroadcastHandler extends Handler {
        private final WeakReference activityRef;

        BroadcastHandler(SendLocationActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SendLocationActivity activity = (SendLocationActivity) activityRef.get();
            if (activity != null) {
                activity.dispatchMessage(msg);
            } else {
                Log.e("ChinaHiking", "SLA: WeakReference is GCed====");
            }
        }
    }

    private void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 98:    // reply to starting the live broadcast
                handleStartResponse((ResponseBean) msg.obj);
                break;
            // 198 and 199 re-enable the button that startLiveBroadcast disabled, so the user can
            // try again.
            case 198:
                showSnackbar(getString(R.string.error_parsing_response));
                liveButton.setEnabled(true);
                break;
            case 199:
                showSnackbar(getString(R.string.network_error));
                liveButton.setEnabled(true);
                break;
            default:
                Log.v("ChinaHiking", "Unhandled message: " + msg.what);
                break;
        }
    }

    /**
     * Record count 1 means the broadcast was started; the message then holds the page where it
     * can be watched.
     */
    private void handleStartResponse(ResponseBean response) {
        // Both checks must pass: an error code of 0 with any record count other than 1 is treated
        // as a failure.
        if (response.getErrorCode() == 0 && response.getRecordsNumber() == 1) {
            HikingUtils.setPrefLong(context, "pref_live_broadcast_begin_time", beginTime);
            // The counter is reset to 0 for each new broadcast.
            HikingUtils.setPrefInt(context, "pref_live_broadcast_number", 0);
            HikingUtils.setPrefString(context, "pref_live_broadcast_encrypted", encryptedId);
            HikingUtils.setPrefString(context, "pref_live_broadcast_url", response.getMessage());
            logEvent("Live_broadcast_started");
            // The button stays disabled while the broadcast is live.
            showLiveState();
            shareText(response.getMessage());
        } else {
            Log.e("ChinaHiking", "Error of start live broadcast:" + response.getMessage());
            showSnackbar(getString(R.string.live_broadcast_failed));
            liveButton.setEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_location);

        // setStatusBarColor needs API 21, so older devices keep the default bar.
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
        broadcaster = new CloudClient(this);
        broadcaster.setHandler(handler);

        hintText = (TextView) findViewById(R.id.tvLocationHint);
        successText = getString(R.string.position_received);
        unit = " m";
        liveButton = (Button) findViewById(R.id.btnStartLive);
        liveButton.setOnClickListener(this);
        findViewById(R.id.btnSendLocation).setOnClickListener(this);

        // The extra may be missing; the position fields then stay 0 and the hint asks the user to
        // wait.
        location = (Location) getIntent().getParcelableExtra("com.privilia.android.chinahiking.intentExtraName_position");
        if (location != null) {
            locationTime = location.getTime();
            latitude = (float) location.getLatitude();
            longitude = (float) location.getLongitude();
            // Truncated to whole metres, e.g. 12.7 shows as 12 m; anything under 1 m becomes 0 and
            // the accuracy part is left out of the hint.
            accuracy = (int) location.getAccuracy();
        }
        if (locationTime > 0) {
            hintText.setText(successText + " "
                    + HikingUtils.formatTimestampRelative(locationTime, 19, true, "")
                    + (accuracy > 0 ? "   Accuracy: " + accuracy + unit : ""));
        } else {
            hintText.setText(R.string.waiting_for_position);
        }

        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        positionReceiver = new PositionReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(positionReceiver,
                new IntentFilter("com.privilia.android.chinahiking.positionDisplay"));

        // A stored begin time above 10000 marks the screen as live; the default of 0 leaves the
        // button enabled.
        if (HikingUtils.getPrefLong(context, "pref_live_broadcast_begin_time", 0L) > 10000) {
            showLiveState();
        }
    }

    private void showLiveState() {
        liveButton.setEnabled(false);
        ((TextView) findViewById(R.id.tvLiveHint)).setText(R.string.hint_now_in_live);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnStartLive:
                startLiveBroadcast();
                break;
            case R.id.btnSendLocation:
                // A position must exist before sharing; latitude and longitude go into the text as
                // floats.
                if (locationTime > 0) {
                    logEvent("Send_location");
                    shareText(getString(R.string.my_position_text, latitude, longitude,
                            HikingUtils.formatTimestamp(locationTime, 19)));
                } else {
                    showSnackbar(getString(R.string.waiting_for_position));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Live broadcast is a paid feature once the trial is over. The broadcast is known to the
     * server by the device id followed by its begin time in hex.
     */
    private void startLiveBroadcast() {
        // Past the deadline, the unlock hint is shown and no request is sent.
        if (HikingUtils.isPastDeadline(context)) {
            showExpiredHint();
            return;
        }
        if (!HikingUtils.isNetworkConnected(connectivityManager)) {
            showSnackbar(getString(R.string.connect_to_interent));
            return;
        }
        // Example: a begin time of 1000 ms gives the hex "3e8", so the id becomes the device id
        // followed by "3e8".
        beginTime = System.currentTimeMillis();
        encryptedId = deviceId + Long.toHexString(beginTime);
        // Disabled until the reply arrives so the user cannot send a second start request; it is
        // re-enabled only on failure.
        liveButton.setEnabled(false);
        broadcaster.startLiveBroadcast(1, encryptedId);
    }

    private void shareText(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser uses the shared text as its title.
        startActivity(Intent.createChooser(intent, text));
    }

    protected void showExpiredHint() {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.container),
                R.string.hint_expired, Snackbar.LENGTH_LONG);
        // The unlock action is handled by AlipayClickListener; a paid result returns through
        // onActivityResult with request code 121.
        snackbar.setAction(R.string.button_unlock, new AlipayClickListener(this));
        snackbar.show();
    }

    private void showSnackbar(String text) {
        Snackbar.make(findViewById(R.id.container), text, Snackbar.LENGTH_SHORT).show();
    }

    private void logEvent(String event) {
        MobclickAgent.onEvent(context, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 121: the pay page, which stores the new deadline itself.
        if (requestCode == 121 && resultCode == Activity.RESULT_OK) {
            showSnackbar(getString(R.string.hint_succeed_pay));
        }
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
        paused = false;
        // The analytics session is resumed and paused together with the activity.
        MobclickAgent.onResume(context);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        MobclickAgent.onPause(context);
    }

    @Override
    protected void onDestroy() {
        // Removes the receiver registered in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(positionReceiver);
        super.onDestroy();
    }
}
